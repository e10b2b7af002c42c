// Stand-in for the sheet renderer, which is not rebuilt: the view of a shape on a sheet view.
package app.sheet;

import app.drawing.EdgeRect;
import app.model.BaseController;
import app.model.BaseView;
import app.model.ViewContext;
import app.shape.ViewAdapterHost;
import app.shapes.Shape;

/**
 * The view of a shape on a sheet view, with the controller that takes its mouse events.
 * Stand-in: no shape is shown, so the shape is null until a subclass sets it; the host takes no
 * UI events and the view makes no widgets.
 */
public abstract class ShapeViewBase {

	// the host of a view that runs without a screen: it takes no events
	private static final ViewAdapterHost.Adapter HEADLESS = new ViewAdapterHost.Adapter() {
		public boolean wantsUIEvents() {
			return false;
		}

		public int getMouseX() {
			return 0;
		}

		public int getMouseY() {
			return 0;
		}

		public void fireUIEvent(SheetActionContext context) {
		}
	};

	// the widgets of a view without a screen: no popup opens
	private static final WidgetFactory NO_WIDGETS = new WidgetFactory() {
		public DropDownList createComboBoxPopup(ControlHost.View cbview) {
			return null;
		}
	};

	protected final ShapeOwner m_owner;
	protected final ViewContext m_context;
	protected BaseView m_view;
	protected BaseController m_controller;
	protected Shape m_shape;
	// where the shape is shown, in pixels of the sheet view
	protected final EdgeRect m_rc = new EdgeRect();

	protected ShapeViewBase(ShapeOwner owner, ViewContext context) {
		m_owner = owner;
		m_context = context;
	}

	public Shape getShape() {
		return m_shape;
	}

	/** The host the view runs in. */
	public ViewAdapterHost.Adapter getAdapter() {
		return HEADLESS;
	}

	/** The controller that takes the mouse events of the shape. */
	public BaseController getController() {
		return m_controller;
	}

	/** The factory of the widgets the view shows. */
	public WidgetFactory getClientAdapter() {
		return NO_WIDGETS;
	}

	/** Where the shape is shown, in pixels. */
	public EdgeRect getRC() {
		return m_rc;
	}

	abstract BaseController createController(FormulaParseState fs);

	abstract BaseView createView(FormulaParseState fs);
}

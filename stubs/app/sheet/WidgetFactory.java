// Stand-in for the sheet renderer, which is not rebuilt: makes the widgets of a sheet view.
package app.sheet;

/**
 * Makes the widgets a sheet view shows (text areas, popups, chart views). Stand-in: only the
 * member that is called.
 */
public interface WidgetFactory {

	/** The list that drops down from a combo box control; null when the view shows none. */
	DropDownList createComboBoxPopup(ControlHost.View cbview);
}

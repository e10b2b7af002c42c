package chart2;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.controller.DrawingController;
import app.controller.DrawingModule;
import app.controller.TextboxEditor;
import app.drawing.EdgeRect;
import app.model.HitTarget;
import app.model.ViewController;
import app.sheet.TextObject;
import app.ui.InputView;
import app.ui.ScreenArea;

/**
 * Controller for chart shapes; it has no editable text box.
 */
public class EditableShape extends ViewController implements TextboxEditor {
    private ChartView owner;
    private InvalidNameException hit;
    private ControllerSource controllerSource;

    /**
     * Handles selection and hit testing for a chart view. All text-box editing calls are no-ops.
     */
    public EditableShape(ChartView owner) {
        super(owner);
        this.owner = owner;
        hit = new InvalidNameException(owner, this);
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        // Copying this controller always throws.
        throw new UnsupportedOperationException();
    }

    public DrawingController createDrawingController(DrawingModule module) {
        return new DrawingController(this, module);
    }

    @Override
    protected boolean findHitTarget(HitTarget[] actions) {
        // The base targets take precedence. The shape's own hit target only fills slot 0 when none
        // of them matched.
        boolean result = super.findHitTarget(actions);
        if (!result) {
            if (hit.hit()) {
                result = true;
                actions[0] = hit;
            }
        }
        return result;
    }

    @Override
    public boolean keyPressed(InputView key, int code) {
        // Keys are never consumed here.
        return false;
    }

    public void setControllerSource(ControllerSource source) {
        this.controllerSource = source;
    }

    public void endEditTextbox(boolean isCommit) {
        // no edit-able textbox
    }

    public ScreenArea getEditTextboxArea() {
        return null;
    }

    public boolean isEditTextbox(TextObject view) {
        return false;
    }

    public boolean isEditTextbox(InputView key) {
        return false;
    }

    public void setEditTextboxBounds(EdgeRect bounds) {
        // no edit-able textbox
    }

    public void startEditTextbox(TextObject v, EdgeRect vRect) {
        // no edit-able textbox
    }
}

/*
 * Exposes an FcFieldButton shape through the shape view base: getShape() is cast to FcFieldButton,
 * and getChart reaches the chart through that button.
 */
package app.sheet;

import chart2.ChartImpl;

import app.model.BaseController;
import app.model.BaseView;
import app.model.ViewContext;

public class FcFieldShapeProxy extends ShapeViewBase {

    public FcFieldShapeProxy( ShapeOwner owner, ViewContext wrappedWorkbook) {
        super(owner, wrappedWorkbook);
    }

    public ChartImpl getChart() {
        return getFcFieldButton().getChart();
    }

    public FcFieldButton getFcFieldButton() {
        return (FcFieldButton)getShape();
    }

    /**
     * Casts m_view to the button's View, so the view from createView must already exist when this
     * runs.
     */
    @Override
    BaseController createController( FormulaParseState fs) {
        return new FcFieldButton.Controller( (FcFieldButton.View)m_view);
    }

    @Override
    BaseView createView( FormulaParseState fs) {
        return new FcFieldButton.View( this);
    }

}

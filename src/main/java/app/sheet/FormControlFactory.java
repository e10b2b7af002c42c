/*
 * Creates the shape for a new form control on the view's current sheet, chosen by the type code
 * given at construction: code 5 builds a chart with default settings fed from the view's
 * selection, code 20 builds a control host, and any other code yields null.
 */
package app.sheet;

import app.collation.ApiBase;
import app.shape.CreationInfo;
import app.shape.FormControlCreator;
import app.shape.ViewAdapterHost;

public class FormControlFactory extends ApiBase implements FormControlCreator {
	ShapeOwner view;
	short formType;
	
	FormControlFactory(ShapeOwner view, short typ) {
		this.view = view;
		formType = typ;
	}

	@Override
	public ViewAdapterHost createFormControl(CreationInfo a) {
		switch(formType) {
		case 5:
			ChartObject chart = new ChartObject(currentSheet(), a);
            chart.setDefaults();
			chart.parseSelection(view.getSelection());
			return chart;
		case 20: return new ControlHost(currentSheet(), a);
		default:
		}
		return null;
	}

	private DrawingContext currentSheet() {
		return view.getSheet();
	}
}

/*
 * Extends a fill format with a pivot range button flag. The setter also marks the property as
 * defined, and copy takes the flag from the source before the inherited copy runs.
 * validateProperty swallows ErrorCode for Fill properties only, so any other property that fails
 * inherited validation still throws.
 */
package app.sheet;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ErrorCode;
import app.collation.PropertyHolder;
import app.drawing.Fill;
import app.drawing.FillFormat;

public class PivotRangeButton
extends FillFormat
implements PivotAware  {

	private boolean pivotRangeButton;

	protected PivotRangeButton(PivotRangeButton original,
							   CopyContext copyDepth) {
		super(original, copyDepth);
	}

	public PivotRangeButton(CellFormat parent) {
		super(parent);
	}

	public ContextInstance newInstance(CopyContext state){
		return new PivotRangeButton(this, state);
	}

	public void copy(CopyTarget a, CopyContext state){
		// The source must be a PivotRangeButton; any other CopyTarget fails the cast.
		pivotRangeButton = ((PivotRangeButton)a).pivotRangeButton;

		super.copy(a, state);
	}

	public boolean isPivotRangeButton() {
		return pivotRangeButton;
	}
	public void setPivotRangeButton(boolean show) {
		pivotRangeButton = show;
		setDefineProp(ePivotRangeButton, true);
	}

	public void validateProperty(PropertyHolder.EProperty s) throws ErrorCode {
		try {
			super.validateProperty(s);
		} catch(ErrorCode ec) {
			// A rejected Fill property is accepted silently here.
			if(!(s instanceof Fill.EProperty))
				throw ec;
		}
	};
}

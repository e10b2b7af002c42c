/*
 * Abstract cursor over the fields and items of a pivot selection, holding the selection, its pivot
 * range and an engine context for subclasses. bindSheet must be called before getSheet or getRange
 * return anything. It reads the range once, so a later change to the selection's range is not
 * seen. Subclasses supply the walk through start and next, and the queries for each position.
 */
package app.pivot;

import app.collation.EngineContext;

public abstract class PivotFieldIterator {
	private PivotSelection sheet;

	private PivotRangeImpl range;

	private EngineContext engineContext;

	PivotFieldIterator(EngineContext fc) {
		engineContext = fc;
	}

	void bindSheet(PivotSelection referencingSheet) {
		sheet = referencingSheet;
		// The range is fetched once at bind time and returned from then on by getRange.
		range = sheet.getPivotRange();
	}

	final PivotSelection getSheet() {
		return sheet;
	}

	final PivotRangeImpl getRange() {
		return range;
	}
	
	abstract void start();
	
	abstract boolean next();
	
	abstract int getFieldIndex(FieldRef ref);
	
	abstract Separator getPivotArea();
	
	abstract boolean isFieldTitles();
	
	abstract LineItem getLineItem();
	
	abstract int getLineItemIndex();
	
	abstract int getFieldCount();
	
	abstract int getDataFieldIndex();
	
	abstract DataItem getItem(int position);
	
	abstract FieldRef getField(int position);
	
	abstract short getItemType();
	
	abstract int getFirstSelectedFieldIndex();
	
	abstract int getLastSelectedFieldIndex();
	
	abstract int getMaxViewIndex();
}

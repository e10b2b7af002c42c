/*
 * Adds per-property change tracking to a format. setChangeProp marks or clears a property in a
 * set, and setAllChanged(false) wipes the set after values are loaded. The isChanged queries let a
 * writer skip untouched properties.
 */
package app.drawing;

import java.util.HashSet;
import java.util.Set;

import app.collation.CopyContext;
import app.collation.PropertyHolder;

/**
 * A format part that also records which properties were changed since the last load, so that only
 * changed values are written back to the cells (the borders of a cell format).
 */
public abstract class PaletteFormat extends FormatBase {

	/**
	 * Holds each changed property once; marking a property twice changes nothing.
	 */
	private final Set<PropertyHolder.EProperty>	changed	= new HashSet<PropertyHolder.EProperty>();

	protected PaletteFormat(FormatOwner owner) {
		super(owner);
	}

	protected PaletteFormat(PaletteFormat source, CopyContext copyContext) {
		super(source, copyContext);
		// The copy starts with the same change flags, so pending changes survive duplication.
		this.changed.addAll(source.changed);
	}

	public void setChangeProp(PropertyHolder.EProperty property, boolean value) {
		if (value) {
			this.changed.add(property);
		} else {
			this.changed.remove(property);
		}
	}

	/** Whether any property was changed. */
	public boolean isChanged() {
		return !this.changed.isEmpty();
	}

	public boolean isChangedAndDefined(PropertyHolder.EProperty property) {
		// A property counts only when it is flagged here and isDefineProp also holds for it.
		return this.changed.contains(property) && isDefineProp(property);
	}

	/**
	 * With false, clears every change flag, as after loading values from the cells. Properties are
	 * marked changed one at a time through setChangeProp, so true leaves the flags as they are.
	 */
	public void setAllChanged(boolean value) {
		if ( !value) {
			this.changed.clear();
		}
	}
}

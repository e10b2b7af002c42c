/*
 * Keeps the five alignment settings of a cell format, together with FormatBase flags saying
 * whether each one is defined. Setters store a value and mark it defined. add merges further cells
 * in, so a setting that differs across a selection ends up undefined while the first cell's value
 * stays stored. copy takes the five fields before deferring to the base class, and compare
 * consults the base class first.
 */
package app.drawing;

import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ErrorCode;
import app.collation.PropertyHolder;

/**
 * The alignment part of a format. Each setter marks its property defined; add narrows the defined
 * flags to the values shared by every added cell.
 */
public class AlignFormat extends FormatBase implements FormatSettings, FormatComponent {

	/**
	 * BaseFormat.setHorizontalAlignment checks for 0 to 7 before calling in, but set and add store
	 * any value unchecked.
	 */
	private short	horizontal;

	private short	vertical;

	private boolean	wordWrap;

	/**
	 * Coming through BaseFormat.setOrientation, this is 0 to 180 or 255. Its defined flag is
	 * eOrientation.
	 */
	private short	rotation;

	private short	readingOrder;

	public AlignFormat(FormatOwner owner) {
		super(owner);
	}

	protected AlignFormat(AlignFormat source, CopyContext copyContext) {
		super(source, copyContext);
	}

	/** Bottom-aligned general text without wrap or rotation. */
	@Override
	public void init() {
		super.init();
		this.horizontal = 0;
		this.vertical = 2;
		this.wordWrap = false;
		this.rotation = 0;
		this.readingOrder = 0;
	}

	public short getHorizontalAlignment() {
		return this.horizontal;
	}

	public void setHorizontalAlignment(short alignment) {
		this.horizontal = alignment;
		// Every setter marks its key defined even when the value is unchanged, so a setter called
		// after add makes that property defined again.
		setDefineProp(eHorizontalAlignment, true);
	}

	public short getVerticalAlignment() {
		return this.vertical;
	}

	public void setVerticalAlignment(short alignment) {
		this.vertical = alignment;
		setDefineProp(eVerticalAlignment, true);
	}

	public boolean isWordWrap() {
		return this.wordWrap;
	}

	public void setWordWrap(boolean wordWrap) {
		this.wordWrap = wordWrap;
		setDefineProp(eWordWrap, true);
	}

	public short getRotation() {
		return this.rotation;
	}

	public void setRotation(short rotation) {
		this.rotation = rotation;
		setDefineProp(eOrientation, true);
	}

	public short getReadingOrder() {
		return this.readingOrder;
	}

	public void setReadingOrder(short readingOrder) {
		this.readingOrder = readingOrder;
		setDefineProp(eReadingOrder, true);
	}

	public void set(short horizontal, short vertical, short rotation, boolean wordWrap, short readingOrder) {
		setHorizontalAlignment(horizontal);
		setVerticalAlignment(vertical);
		setRotation(rotation);
		setWordWrap(wordWrap);
		setReadingOrder(readingOrder);
	}

	/**
	 * Adds the alignment of one more cell: the first one is taken over, after that each property
	 * stays defined only while the added value equals the stored one.
	 */
	public void add(short horizontal, short vertical, short rotation, boolean wordWrap, short readingOrder) {
		// Example: horizontal 1 is stored and defined. Adding a cell with 3 clears the flag while
		// 1 stays stored. A later cell with 1 cannot set the flag again, because the old flag is
		// anded in.
		narrow(eHorizontalAlignment, this.horizontal == horizontal);
		narrow(eVerticalAlignment, this.vertical == vertical);
		narrow(eOrientation, this.rotation == rotation);
		narrow(eWordWrap, this.wordWrap == wordWrap);
		narrow(eReadingOrder, this.readingOrder == readingOrder);
		// If horizontal alignment is not in use, no cell is taken as loaded yet. All five values
		// are then stored and marked defined through set.
		if ( !isUseProp(eHorizontalAlignment)) {
			set(horizontal, vertical, rotation, wordWrap, readingOrder);
		}
	}

	/**
	 * Properties not in use are skipped, so merging leaves their flags unchanged.
	 */
	private void narrow(PropertyHolder.EProperty property, boolean same) {
		if (isUseProp(property)) {
			setDefineProp(property, isDefineProp(property) && same);
		}
	}

	@Override
	public void validateProperty(PropertyHolder.EProperty property) throws ErrorCode {
		// Only the alignment keys of FormatSettings are accepted; a key belonging to another part
		// throws ErrorCode.
		if ( !(property instanceof FormatSettings.EProperty)) {
			throw new ErrorCode();
		}
	}

	@Override
	public void copy(CopyTarget copyTarget, CopyContext copyContext) {
		// The cast requires an AlignFormat source. The five fields are taken before super.copy
		// runs.
		AlignFormat source = (AlignFormat)copyTarget;
		this.horizontal = source.horizontal;
		this.vertical = source.vertical;
		this.wordWrap = source.wordWrap;
		this.rotation = source.rotation;
		this.readingOrder = source.readingOrder;
		super.copy(copyTarget, copyContext);
	}

	@Override
	public int compare(CopyTarget copyTarget, CopyContext copyContext) {
		int result = super.compare(copyTarget, copyContext);
		if (result != 0) {
			return result;
		}
		AlignFormat other = (AlignFormat)copyTarget;
		// Gives only 0 or 1, so the result tells equal from different and does not give an order.
		return (this.horizontal == other.horizontal && this.vertical == other.vertical
				&& this.wordWrap == other.wordWrap && this.rotation == other.rotation
				&& this.readingOrder == other.readingOrder) ? 0 : 1;
	}
}

/*
 * Subclasses write the records of a pivot range through stream() and share writeFormatInfo for
 * format rules. Each record is opened with start, filled with shorts and sent with write.
 */
package app.pivot;

import app.sheet.RecordStream;

/**
 * Base of the writers of pivot records into the record stream of a binary (BIFF8) book: it holds
 * the stream and writes the areas of format rules.
 */
public abstract class PivotFieldRecord
{
	private final RecordStream stream;

	protected PivotFieldRecord (RecordStream stream)
	{
		this.stream = stream;
	}

	protected final RecordStream stream ()
	{
		return stream;
	}

	/**
	 * Writes the records of a pivot range.
	 */
	public abstract void write (PivotRangeImpl range) throws Exception;

	/**
	 * Writes the area of rule: an SXRULE record (0xF0) with the area, then for each filter an
	 * SXFILT record (0xF2) with its field, axis, subtotals and item count, followed by an SXITM
	 * record (0xF5) with the items' indexes when it has items.
	 */
	protected void writeFormatInfo (FormatRule rule) throws Exception
	{
		// Axis keeps its low four bits and the extra field position its low eight; the rule type
		// goes in bits 4 to 7 of the flags.
		int axis = rule.getAxis () & 0x0f;
		int position = rule.getExtraFieldPos () & 0xff;

		int flags = axis | (rule.getType () & 0x0f) << 4;
		if (rule.isNoHeader ()) flags |= 0x0100;
		if (rule.isNoData ()) flags |= 0x0200;
		if (rule.isRowGrandTotal ()) flags |= 0x0400;
		if (rule.isColumnGrandTotal ()) flags |= 0x0800;
		if (rule.isCacheBased ()) flags |= 0x1000;
		if (rule.isIndentedHeading ()) flags |= 0x2000;
		if (rule.m_bCollapsedLevelsAreSubtotals) flags |= 0x4000;

		// The field positions on the row and column axes share one short.
		int rowPosition = axis == 1 ? position : 0xff;
		int columnPosition = axis == 2 ? position : 0xff;

		stream ().start (0xF0);
		// Example: axis 1 at position 3 writes 0xFF03, axis 2 at position 3 writes 0x03FF, and any
		// other axis writes 0xFFFF.
		stream ().putShort ((short) (rowPosition | columnPosition << 8));
		stream ().putShort ((short) flags);
		stream ().putShort ((short) 0);
		stream ().putShort ((short) rule.getFilterCount ());
		stream ().write ();

		for (int i = 0; i < rule.getFilterCount (); ++i)
		{
			ItemFilter filter = rule.getFilter (i);
			// The filter axis is the field's axis for a PivotField, 8 for a data field reference
			// and 0 otherwise; bit 0x10 marks a selected filter.
			int filterAxis = 0;
			AbstractPivotField field = filter.getAbstractField ();
			if (field instanceof PivotField)
				filterAxis = ((PivotField) field).getAxis ();
			else if (field instanceof FieldRef && ((FieldRef) field).isDataField ())
				filterAxis = 8;

			int count = filter.getItemCount ();
			stream ().start (0xF2);
			stream ().putShort ((short) (filterAxis | (filter.isSelected () ? 0x10 : 0)));
			stream ().putShort ((short) filter.getFieldIndex ());
			stream ().putShort ((short) filter.getApplyFlags ());
			stream ().putShort ((short) count);
			stream ().write ();

			// A filter without items writes no item list.
			if (count > 0)
			{
				stream ().start (0xF5);
				for (int k = 0; k < count; ++k)
					stream ().putShort ((short) filter.getItem (k).getLegacyNewIndex ());
				stream ().write ();
			}
		}
	}
} // PivotFieldRecord

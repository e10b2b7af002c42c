/*
 * Reads one pivot area from the record stream into a PivotArea. read first decodes the fixed
 * fields of the record already open, then reads records until 248 or the end of the stream. Each
 * 251 adds a reference that later 382 records give cache indexes to, so the reader must stand just
 * after record 247 when read is called.
 */
package app.pivot;

import app.collation.XmlParseException;
import app.sheet.RecordReader;

import java.io.IOException;
import java.util.List;

/**
 * Reads a pivot area of an xlsb part into a PivotArea, the way DataBar.writeBinaryPivotArea
 * writes it: record 247 with the area, then 249 to 250 with the references (251 for each, 382
 * for each of its items, 252 to end it), and 248 to end the area.
 */
public class PivotAreaReader
{
	private final RecordReader reader;

	public PivotAreaReader (RecordReader reader)
	{
		this.reader = reader;
	}

	/**
	 * Reads the area whose record 247 the reader has just read, up to and including its record
	 * 248. Records the area does not know are added to skipped when it is given.
	 */
	public void read (PivotArea area, List skipped) throws XmlParseException, IOException
	{
		int field = reader.getInt ();
		int type = reader.getByte ();
		int flags = reader.getByte () & 0xff;
		// The low 4 bits are the axis and the rest the field position; 0x0032, for example, gives
		// axis 2 and position 3.
		int axisAndPosition = reader.getShort () & 0xffff;

		// A negative field leaves the area's field as it was.
		if (field >= 0)
			area.setField (field);
		area.setType (type);
		area.setIsDataOnly ((flags & 0x01) != 0);
		area.setIsLabelOnly ((flags & 0x02) != 0);
		area.setIsRowGrandTotal ((flags & 0x04) != 0);
		area.setIsColumnGrandTotal ((flags & 0x08) != 0);
		area.setIsCacheIndex ((flags & 0x10) != 0);
		area.setIsOutline ((flags & 0x20) != 0);
		area.setCollapsedLevelsAreSubtotals ((flags & 0x80) != 0);
		area.setAxis (axisAndPosition & 0x0f);
		area.setFieldPosition (axisAndPosition >> 4);

		PivotReference reference = null;
		while (true)
		{
			int id = reader.readRecord ();
			switch (id)
			{
				// The end of the stream ends the area like 248, so a cut-off area returns without
				// an error.
				case -1:
				case 248:
					return;
				case 249:
				case 250:
				case 252:
				case 383:
					break;
				case 251:
				{
					int referenceField = reader.getInt ();
					int count = reader.getInt ();
					int applyFlags = reader.getShort () & 0xffff;
					boolean selected = (reader.getByte () & 0x01) != 0;
					// Any negative field, such as -1, is stored as -2.
					reference = area.addReference (referenceField < 0 ? -2 : referenceField, selected);
					reference.setItemIndexCount (count);
					reference.setApplyFlags (applyFlags);
					break;
				}
				case 382:
					// A 382 before the first 251 is ignored and its value is not read.
					if (reference != null)
						reference.setCacheIndex (reader.getInt ());
					break;
				default:
					if (skipped != null)
						skipped.add (Integer.valueOf (id));
					break;
			}
		}
	}
} // PivotAreaReader

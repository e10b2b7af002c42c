/*
 * Serialises a pivot cache's records, either as the pivotCacheRecords XML part or as a stream of
 * binary records. Both paths first run findUsedFields and numberItems so that the field items
 * exist and carry identity indexes. They then loop over every record row and every database field.
 * A field with shared items writes only the index of its item, and other fields write the value
 * itself according to the item's kind.
 */
package app.pivot;

import app.sheet.RecordWriter;
import app.sheet.XmlUtil;

import app.collation.XmlParseException;
import app.collation.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;

public class PivotCacheWriter2 {

	PivotCacheWriter2() {
	}

	/**
	 * Write the pivotCacheRecords XML
	 * 
	 * @throws IOException
	 */
	protected void writeXml(PivotCache cc, StringWriter s) throws IOException {
		// A failure here is only printed and writing continues; the binary path ignores it
		// silently.
		try {
			cc.findUsedFields();
		} catch (XmlParseException e) {
			e.printStackTrace();
		}
		// Also written as the count attribute, which must match the number of r elements written
		// below.
		int total = cc.getRecordCount();
		numberItems(cc);

		String Header = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
				+ "<pivotCacheRecords xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" " +
				"xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" " + "count=\"" + total + "\">";
		s.write(Header);

		for (int row = 0; row < total; row++) {
			s.write("<r>");

			int fields = cc.getFieldCount();
			for (int i = 0; i < fields; i++) {
				PivotField2 f = cc.getField(i);
				// a calculated field, or one grouping another, is no database field: its records hold no value of it
				if (!f.isDatabaseField())
					continue;
				Item item = f.recordAt(row);
				// Each item is bound to the cache's engine context before its index or value is
				// read.
				item.setGroup(cc.getEngineContext());
				if (f.hasSharedItems()) {
					// The index is the one that numberItems assigned.
					s.write("<x v=\"" + item.getIndex() + "\"/>");
				} else {
					writeItem(item, s);
				}
			}
			s.write("</r>");
		}
		s.write("</pivotCacheRecords>");
	}

	// the records go first: the items are made and numbered here as the definition lists them
	private static void numberItems(PivotCache cc) {
		// The item count is requested for its side effect of building the items; the returned
		// value is unused.
		for (int i = 0; i < cc.getFieldCount(); i++) {
			cc.getField(i).getItemCount();
			cc.getField(i).resetIdentityIndex();
		}
	}

	private void writeItem(Item item, StringWriter s) throws IOException {
		// Picks the element name from the item kind. A blank writes an m element with no value,
		// and an item of no known kind falls back to e with no v attribute.
		String type;

		if (item.isNumber())
			type = "n";
		else if (item.isString())
			type = "s";
		else if (item.isDate())
			type = "d";
		else if (item.isBoolean())
			type = "b";
		else if (item.isBlank())
			type = "m";
		else if (item.isError())
			type = "e";
		else
			type = "e";

		s.write("<" + type + " ");

		if (item.isNumber())
			s.write("v=\"" + item.getNumberValue() + "\" ");
		else if (item.isString())
			s.write("v=\"" + XmlUtil.encodeXML(item.getStringValue()) + "\" ");
		else if (item.isDate())
			s.write("v=\"" + XmlUtil.encodeXML(XmlWriter.CalendarToString(item.getDateValue())) + "\" ");
		else if (item.isBoolean())
			s.write("v=\"" + item.getBooleanValue() + "\" ");
		else if (!item.isBlank() && item.isError())
			s.write("v=\"" + XmlUtil.encodeXML(item.getErrorValue()) + "\" ");

		s.write("/>");
	}

	/**
	 * Write the pivot cache records as binary records
	 * 
	 * @throws IOException
	 */
	protected void writeBinary(PivotCache cc, RecordWriter s) throws IOException {
		try {
			cc.findUsedFields();
		} catch (XmlParseException e) {
		}

		int total = cc.getRecordCount();
		numberItems(cc);
		// The stream opens with a record holding the row count, then one record per row, then a
		// closing record that is empty.
		s.start(193);
		s.putInt(total);
		s.write();

		for (int row = 0; row < total; row++) {
			s.start(33);

			int fields = cc.getFieldCount();
			for (int i = 0; i < fields; i++) {
				PivotField2 f = cc.getField(i);
				// a calculated field, or one grouping another, is no database field: its records hold no value of it
				if (!f.isDatabaseField())
					continue;
				Item item = f.recordAt(row);
				item.setGroup(cc.getEngineContext());

				// The checks run in a different order from writeItem: error comes before date, and
				// an item of no known kind is written as a double.
				if (f.hasSharedItems()) {
					s.putInt(item.getIndex());
				} else if (item.isNumber()) {
					s.putDouble(item.getNumberValue());
				} else if (item.isString()) {
					s.putXLWideString(item.getStringValue());
				} else if (item.isBoolean()) {
					s.putByte((byte) (item.getBooleanValue() ? 0x0001 : 0x0000));
				} else if (item.isError()) {
					s.putByte((byte) ((ErrorItem) item).getErrorCode());
				} else if (item.isDate()) {
					// Written as year and month shorts, with the month made 1-based from
					// Calendar's 0-based MONTH, followed by day, hour, minute and second bytes.
					Calendar c = item.getDateValue();
					int year = c.get(Calendar.YEAR);
					int month = c.get(Calendar.MONTH) + 1;
					byte day = (byte) c.get(Calendar.DATE);
					byte hour = (byte) c.get(Calendar.HOUR_OF_DAY);
					byte minute = (byte) c.get(Calendar.MINUTE);
					byte second = (byte) c.get(Calendar.SECOND);

					s.putShort(year);
					s.putShort(month);
					s.putByte(day);
					s.putByte(hour);
					s.putByte(minute);
					s.putByte(second);

				} else {
					s.putDouble(item.getNumberValue());
				}
			}

			s.write();

		}
		s.start(194);
		s.write();
	}

}

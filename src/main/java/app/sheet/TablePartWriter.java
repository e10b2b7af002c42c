/*
 * Writes a table definition into a package part in one of two encodings. The first
 * SerializeTableParts builds the whole table XML in a StringWriter (table attributes, autoFilter,
 * columns, style info) and writes it as UTF-8 to the part created for filename. The second emits a
 * fixed sequence of binary records through a RecordWriter and calls CreatePart partway through for
 * the range records. Both read the same Table and TableColumn getters, and both treat totals as
 * shown when the flag is set or any totals rows exist.
 */
package app.sheet;

import com.selnotia.enums.TableBuiltInStyles;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import app.packaging.PackageArchive;

import app.collation.BiffString;
import app.collation.XmlParseException;

public class TablePartWriter {

    /**
     * Formats the four corners of area into reference text through CellRefs.formatArea, which
     * fills bs; the same text serves the table ref attribute and the built autoFilter ref.
     */
    private String AutoFilterStream(CellRange area) {
        DrawingContext workbook = (DrawingContext)area.getSheet1();
        final BiffString bs = new BiffString();
        CellRefs.formatArea(area.getRow1(), area.getCol1(),
                area.getRow2(), area.getCol2(),
                false, false,
                false, false,
                true, bs);
        return bs.toString();
    }
    
    @SuppressWarnings("boxing")
	public void SerializeTableParts(PackageArchive pa, DrawingContext workbook, Table table, String filename)
            throws IOException, XmlParseException {
        OutputStream ostm = pa.CreatePart(filename, "application/vnd.openxmlformats-officedocument.spreadsheetml.table+xml");
        // All markup collects in this buffer and reaches ostm only once, in the single UTF-8 write
        // at the end.
        StringWriter sw = new StringWriter();

        int id = table.getIndex();
        String name = XmlUtil.encodeXML(table.getName());
        String displayName = XmlUtil.encodeXML(table.getDisplayName());
        String tableType = table.getTableType();
        String autoFilterId = AutoFilterStream(table.getLocation());
        int insertRowShift = table.getInsertRowShift();
        int totalsRowCount = table.getTotalRowCount();
        // Example: with isTotalRowShown false and a count of 2, this is still true, so
        // totalsRowShown="0" is left out and totalsRowCount="2" is written.
        boolean totalsRowShown = table.isTotalRowShown() || totalsRowCount != 0;

        /* table tag. */
        sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"+
                 "<table xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" ");
        sw.write("id=\"" + id +  "\" ");
        sw.write("name=\"" + name + "\" ");
        sw.write("displayName=\"" + displayName + "\" ");
        sw.write("ref=\"" + autoFilterId + "\" ");
        // Worksheet is the implied type, so the attribute is written only for other, non-null
        // types; the match ignores case.
        if (tableType != null && !tableType.equalsIgnoreCase("worksheet")){
            sw.write("tableType=\"" + tableType + "\" ");
        }
        if (insertRowShift != 0) {
            sw.write("insertRowShift=\"" + insertRowShift + "\" ");
        }
        if (!totalsRowShown) {
            sw.write("totalsRowShown=\"0\" ");
        }
        if (totalsRowCount != 0){
            sw.write("totalsRowCount=\"" + totalsRowCount + "\" ");
        }
        sw.write(">");

        /* autoFilter tag */
        String autoFilter = table.AutoFilterStream;
        // Stored autoFilter markup on the table wins and is copied verbatim; an element is built
        // from the location only when that markup is null and the type is worksheet.
        if (autoFilter != null) {
            sw.write(autoFilter);
        } else if (tableType != null && tableType.equalsIgnoreCase("worksheet")){
            // the autoFilter range leaves out the totals rows
            CellRange loc = table.getLocation();
            // Example: a location ending at row 10 with 1 totals row gives an autoFilter ending at
            // row 9, while the table ref above still spans the full location.
            if (totalsRowCount > 0)
                loc = new CellRange(loc.getRow1(), loc.getCol1(), loc.getRow2()-totalsRowCount, loc.getCol2(), loc.getSheet1());
            String autoFilterStream = AutoFilterStream(loc);
            sw.write("<autoFilter ref=\"" + autoFilterStream + "\"/>");
        }

        /* tableColumns tag. */
        int cols = table.getColumns().size();
        // With no columns the whole tableColumns element is omitted rather than written with count
        // 0.
        if (cols > 0) {   // has column information
            sw.write("<tableColumns count=\"" + cols + "\">");
            for (int i = 0; i < cols; i++) {
                TableColumn col = (TableColumn)table.getColumns().get(i);
                int columnId = col.getId();
                String columnName = XmlUtil.encodeXML(col.getName());
                String uniqueName = XmlUtil.encodeXML(col.getUniqueName());
                String totalsRowLabel = XmlUtil.encodeXML(col.getTotalRowLabel());
                String totalsCalculation = col.getTotalscalculation();
                String calculatedFormula = XmlUtil.encodeXML(col.getCalculatedFormula());
                String xmlColumnPr = col.m_xmlColumnPr;
                sw.write("<tableColumn id=\"" + columnId + "\" " +
                                "name=\"" + columnName + "\" ");
                if (uniqueName != null) {
                    sw.write("uniqueName=\"" + uniqueName + "\" ");
                }
                if (totalsRowLabel != null) {
                    sw.write("totalsRowLabel=\"" + totalsRowLabel + "\" ");
                }
                // A totals calculation of none, in any case, writes no totalsRowFunction
                // attribute, the same as a null one.
                if (totalsCalculation != null && !totalsCalculation.equalsIgnoreCase("none")){
                    sw.write("totalsRowFunction=\"" + totalsCalculation + "\" ");
                }
                sw.write(">");
                if (calculatedFormula != null) {
                    sw.write("<calculatedColumnFormula>" + 
                               calculatedFormula + 
                               "</calculatedColumnFormula>");
                }
                if (xmlColumnPr != null) {
                    sw.write(xmlColumnPr);
                }
                sw.write("</tableColumn>");
            }
            sw.write("</tableColumns>"); 
        }

        /* tableStyleInfo tag */ 
        TableBuiltInStyles tableStyleIn = table.getTableBuiltInStyles();
        // Style info is written only for a non-null style whose name is not TableStyleMedium28,
        // ignoring case; first and last column display always go out as 0.
        if (tableStyleIn != null && !tableStyleIn.name().equalsIgnoreCase("TableStyleMedium28")) {
            boolean rowStripes = table.isRowStripes();
            boolean columnStripes = table.isColumnStripes();
            sw.write("<tableStyleInfo name=\"" + tableStyleIn + "\" ");
            sw.write("showFirstColumn=\"0\" ");
            sw.write("showLastColumn=\"0\" ");
            sw.write("showRowStripes=\"" + (rowStripes ? "1" : "0") + "\" ");
            sw.write("showColumnStripes=\"" + (columnStripes ? "1" : "0") + "\" ");
            sw.write("/>");
        }
        
        sw.write("</table>");

        ostm.write(sw.toString().getBytes("UTF-8"));
    }
    
    @SuppressWarnings( "boxing")
    public void SerializeTableParts(PackageArchive pa, DrawingContext workbook, 
            Table table, String filename, RecordWriter recordWriter) throws IOException, XmlParseException {
        recordWriter.init( pa.CreatePart( filename, "application/vnd.ms-excel.table"));
        
        CellRange loc = table.getLocation();
        final int row1 = loc.getRow1();
        final int row2 = loc.getRow2();
        final int column1 = loc.getCol1();
        final int column2 = loc.getCol2();
        final int lastUsedColumn = 0;
        final int id = table.getIndex();
        final int autoFilterID = 1;
        final int totalsRowCount = table.getTotalRowCount();
        final int unused2 = -1;
        final int unused3 = -1;
        final int unused4 = -1;
        final int unused5 = -1;
        final int unused6 = -1;
        final int unused7 = -1;
        final int unused8 = 0;

        int flags = 0;
        int openTablePartControlled;
        int openTablePartChartLegend;
        int insertRowShift;
        int showFormula;
            
        // Bit 0x01 follows the same totals rule as the XML path; bits 0x02, 0x04 and 0x10 are
        // never set here, so the three values masked from them are always 0.
        boolean totalsRowShown = table.isTotalRowShown() || totalsRowCount != 0;
        if (totalsRowShown)
            flags |= 0x01;
        openTablePartControlled = flags & 0x02;
        openTablePartChartLegend = flags & 0x04;
        
        // Only a shift of exactly 1 sets bit 0x08, so a shift of 2 gives 0 here, while the XML
        // path writes any nonzero shift. Example: totals shown plus a shift of 1 gives flags 0x09.
        insertRowShift = table.getInsertRowShift() == 1 ? 1 : 0;
        if (insertRowShift != 0)
            flags |= 0x08;
        
        showFormula = flags & 0x10;

        // Header record: the location corners, id, totals count and flags as ints, then six
        // nullable wide strings, of which only the second (the display name) carries a value and
        // the third is empty rather than null.
        recordWriter.start(0x0157);
        recordWriter.putInt(row1);
        recordWriter.putInt(row2);
        recordWriter.putInt(column1);
        recordWriter.putInt(column2);
        recordWriter.putInt(lastUsedColumn);
        recordWriter.putInt(id);
        recordWriter.putInt(autoFilterID);
        recordWriter.putInt(totalsRowCount);
        recordWriter.putInt(flags);
        recordWriter.putInt(unused2);
        recordWriter.putInt(unused3);
        recordWriter.putInt(unused4);
        recordWriter.putInt(unused5);
        recordWriter.putInt(unused6);
        recordWriter.putInt(unused7);
        recordWriter.putInt(unused8);
        recordWriter.putNullableWideString(null);
        recordWriter.putNullableWideString(table.getDisplayName());     //displayName
        recordWriter.putNullableWideString("");
        recordWriter.putNullableWideString(null);
        recordWriter.putNullableWideString(null);
        recordWriter.putNullableWideString(null);
        recordWriter.write();

        // CreatePart must run here, after the header record and before the column-count record, so
        // that its range records land between them in the stream.
        CreatePart(workbook, table, recordWriter);
        int tableColumCount = table.getColumns().size();
        recordWriter.start(0x0159);
        recordWriter.putInt(tableColumCount);
        recordWriter.write();

        // Each column gets its own record, an optional formula record, and then an empty 0x015C
        // record that closes it.
        for (int i = 0; i < tableColumCount; i++) {
            TableColumn column = (TableColumn)table.getColumns().get(i);
            String columnName = column.getName();
            String totalRowLabel = column.getTotalRowLabel();
            String totalscalculation = column.getTotalscalculation();
            String calculatedFormula = column.getCalculatedFormula();
            FormulaRef calFormula = column.getCalCulaFormulaPlaceholder();
            int id1 = column.getId();
            final int unused9 = -1;
            final int unused10 = -1;
            final int unused11 = 0;
            // the totals row function by its place in AggregateFunction, as the reader takes it
            final int formula = totalscalculation != null ? AggregateFunction.valueOf(totalscalculation).ordinal() : 0;
            final int unused12 = -1;
            
            recordWriter.start(0x015B);
            recordWriter.putInt(id1);
            recordWriter.putInt(formula);
            recordWriter.putInt(unused9);
            recordWriter.putInt(unused10);
            recordWriter.putInt(unused12);
            recordWriter.putInt(unused11);
            recordWriter.putNullableWideString(null);
            recordWriter.putNullableWideString(columnName); // columnName
            recordWriter.putNullableWideString(totalRowLabel); // totalRowLabel
            recordWriter.putNullableWideString(null);
            recordWriter.putNullableWideString(null);
            recordWriter.putNullableWideString(null);
            recordWriter.write();

            // prepareFormula must run before start, because the record carries the formula's byte
            // length ahead of the bytes that writeFormula then emits.
            if (calFormula != null) {
                final byte flags2 = 0;
                int dataLength = recordWriter.prepareFormula(calFormula, 0, 0, 0);
                recordWriter.start(0x015F);
                recordWriter.putByte(flags2);
                recordWriter.putInt(dataLength);
                recordWriter.writeFormula();
                recordWriter.write();
            }

            recordWriter.start(0x015C);
            recordWriter.write();
        }
        recordWriter.start(0x015A);
        recordWriter.write();

        TableBuiltInStyles tableStyleIn = table.getTableBuiltInStyles();
        boolean rowStripes = table.isRowStripes();
        boolean columnStripes = table.isColumnStripes();

        // flags is reset and reused for the style record; bits 0x01 and 0x02 stay clear, so both
        // show-column booleans are false. Example: row and column stripes both on give 0x0C.
        flags = 0;

        boolean showFirstColumn = (flags & 0x00000001) != 0;
        boolean showLastColumn = (flags & 0x00000002) != 0;

        if (rowStripes) flags |= 0x00000004;
        if (columnStripes) flags |= 0x00000008;

        recordWriter.start(0x0201);
        recordWriter.putShort(flags);
        // A null style writes a null wide string and still emits the record, whereas the XML path
        // drops tableStyleInfo altogether.
        recordWriter.putNullableWideString(tableStyleIn != null ? tableStyleIn.toString() : null);
        recordWriter.write();

        recordWriter.start(0x0158);
        recordWriter.write();
    }
        
    /**
     * Writes the range as one record of four ints (the location with its totals rows cut from the
     * bottom), followed by an empty 0xA2 record. Example: rows 5 to 20 with 2 totals rows are
     * written as 5 to 18, and the columns are unchanged.
     */
    private void CreatePart(DrawingContext workbook, Table table, RecordWriter recordWriter) throws IOException, XmlParseException {
        
        CellRange oldLoc = table.getLocation();
        int offset = table.getTotalRowCount();
        int row1 = oldLoc.getRow1();
        int row2 = oldLoc.getRow2() - offset;
        int col1 = oldLoc.getCol1();
        int col2 = oldLoc.getCol2();

        recordWriter.start(0xA1);
        recordWriter.putInt(row1);
        recordWriter.putInt(row2);
        recordWriter.putInt(col1);
        recordWriter.putInt(col2);
        recordWriter.write();

        recordWriter.start(0xA2);
        recordWriter.write();
    }
}

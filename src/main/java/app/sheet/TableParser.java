/*
 * Reads a worksheet's table definition part into a Table on the sheet, in two ways. ParseTablePart
 * pulls attributes and child elements through an XmlReader keyed by the Element4Table and
 * Attribute4Table enums, and it also parses calculated column formulas with the book's CalcEngine.
 * ParseTableParts loads the part as a DOM, resolves its path and relations, and hands the
 * autoFilter, tableColumns and tableStyleInfo children to private helpers. Both create the Table
 * from its name and ref range before setting anything else, and both map a column element onto an
 * entry of the table's column list by position.
 */
package app.sheet;

import app.packaging.PackageArchive;
import app.packaging.XmlUtil;

import app.collation.CellRefParser;
import app.collation.EngineContext;
import app.collation.StringParser;
import app.collation.XmlParseException;

import com.selnotia.enums.TableBuiltInStyles;

import xml.XlsxParseException;
import xml.XmlNamespaceMap;
import xml.XmlReader;
import xml.XmlReaderFactory;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TableParser {

    public void ParseTablePart(InputStream tableDefStream, Workbook book, Worksheet sheet, Hashtable relations) throws XlsxParseException, XmlParseException {
        try {
            CalcEngine engine = book.getCalcEngine();
            EngineContext context = book.group;
            XmlReaderFactory factory = new XmlReaderFactory();
            // The main spreadsheetml namespace is the default, and the prefix "r" is bound to the
            // relationships namespace.
            XmlNamespaceMap nsMap = new XmlNamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            nsMap.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            XmlReader reader = factory.createXMLReader(nsMap, Element4Table.class, Attribute4Table.class, tableDefStream, book.group);

            // The table attributes are gathered first because Create needs the name and range;
            // these initial values are the ones used when an attribute is absent.
            String name = null;
            CellRange listRange = null;
            String tableType = "worksheet";
            int id = -1;
            String displayName = null;
            int totalsRowCount = 0;
            boolean totalsRowShown = false;
            boolean insertRowShift = false;

            // Only attributes present on the table element are visited; constants without a case,
            // such as count, fall through the switch without effect.
            for (Attribute4Table attribute : reader.<Attribute4Table>attributes()) {
                switch (attribute) {
                    case name:
                        name = reader.getText();
                        break;
                    case ref: {
                        String ref = reader.getText();
                        CellRefParser parser = new CellRefParser();
                        CellRange2 range = parser.getArea(ref);
                        // The ref text, for example "A1:D10", becomes a range tied to this sheet,
                        // used both for Create and as the origin of formula parsing below.
                        listRange = new CellRange(range, sheet);
                        break;
                    }
                    case id:
                        id = reader.getInt();
                        break;
                    case displayName:
                        displayName = reader.getText();
                        break;
                    case tableType:
                        tableType = reader.getText();
                        break;
                    case totalsRowCount:
                        totalsRowCount = reader.getInt();
                        break;
                    case totalsRowShown:
                        totalsRowShown = reader.getBoolean();
                        break;
                    case insertRowShift:
                        insertRowShift = reader.getBoolean();
                        break;
                }
            }
            // The Table is created from the name and range before the remaining attributes are set
            // on it.
            Table list = sheet.getListObjects().Create(name, listRange);
            list.setIndex(id);
            list.setDisplayName(displayName);
            list.setTableType(tableType);
            list.setTotalRowCount(totalsRowCount);
            // totalsRowShown set to true overrides the count read above: with totalsRowCount="1"
            // and totalsRowShown="1" the count ends at 0, while with false the count is kept.
            if (totalsRowShown) {
                list.setTotalRowShown(totalsRowShown);
                list.setTotalRowCount(0);
            }
            // The boolean is stored as 1 or 0.
            list.setInsertRowShift(insertRowShift?1:0);

            // The tableColumns case indexes into list.getColumns(), so that list must already hold
            // an entry for each column element.
            for (Element4Table element : reader.<Element4Table>childElements()) {
                switch (element) {
                    case tableColumns: {
                        // colInd advances only when an id attribute is read, so the n-th column
                        // element that has an id fills the n-th Table column.
                        int colInd = 0;
                        ArrayList listColumns = list.getColumns();
                        Iterable<Element4Table> childElements = reader.childElements(Element4Table.tableColumn);
                        for (Element4Table element1 : childElements) {
                            // listCol is set only by the id case, so id must come before name,
                            // uniqueName and the totals attributes in each column's attribute
                            // order.
                            TableColumn listCol = null;
                            for (Attribute4Table a : reader.<Attribute4Table>attributes()) {
                                switch (a) {
                                    case name:
                                        listCol.setName(reader.getText());
                                        break;
                                    case id:
                                        int val = reader.getInt();
                                        listCol = (TableColumn) listColumns.get(colInd++);
                                        listCol.setId(val);
                                        break;
                                    case uniqueName:
                                        listCol.setUniqueName(reader.getText());
                                        break;
                                    case totalsRowLabel:
                                        listCol.setTotalRowLabel(reader.getText());
                                        break;
                                    case totalsRowFunction:
                                        listCol.setTotalcalculation(reader.getText());
                                        break;

                                }
                            }
                            for (Element4Table elementCol : reader.<Element4Table>childElements()) {
                                switch (elementCol) {
                                    case calculatedColumnFormula: {
                                        String calcFormula = reader.getText();
                                        listCol.setCalculatedFormula(calcFormula);
                                        // The parser is borrowed from the engine context and
                                        // released in the finally block, whether parsing succeeds
                                        // or throws.
                                        StringParser parser = context.getStringParser(calcFormula);
                                        try {
                                            TableManager tableManager = new TableManager(book);
                                            // The parsed form is kept beside the raw text stored
                                            // above. It is parsed in the first data row, so that
                                            // [@Col] finds this table; if parsing throws, the
                                            // error goes to the caller.
                                            listCol.setCalculatedFormula(engine.parse(parser, tableManager, book, null, listRange.startRow + 1, listRange.startCol, 0x401000, null, book.getGroup().getBasicLocaleInfo(0x20000000)));
                                            // The raw text is stored once more after the parsed
                                            // form, and the TableManager built for this parse is
                                            // then cleared.
                                            listCol.setCalculatedFormula(calcFormula);
                                            tableManager.clear();
                                        }
                                        catch (FormulaException exp) {
                                            throw exp;
                                        }
                                        finally {
                                            context.release(parser);
                                        }
                                        break;
                                    }
                                    case xmlColumnPr:
                                        // The xmlColumnPr element is kept as raw text rather than
                                        // interpreted.
                                        listCol.m_xmlColumnPr = reader.getElementText(null, new HashMap<>());
                                        break;
                                }
                            }
                        }
                    }
                    break;
                    case tableStyleInfo: {
                        for (Attribute4Table a : reader.<Attribute4Table>attributes()) {
                            switch (a) {
                                case name:
                                    try {
                                        // The style name must match a TableBuiltInStyles constant
                                        // exactly, since valueOf is case-sensitive.
                                        list.setTableBuiltInStyles(TableBuiltInStyles.valueOf(reader.getText()));
                                    }
                                    catch (IllegalArgumentException ex) {
                                        // A custom style name leaves the built-in style unset.
                                    }
                                    break;
                                case showRowStripes:
                                    list.setRowStripes(reader.getBoolean());
                                    break;
                                case showColumnStripes:
                                    list.setColumnStripes(reader.getBoolean());
                                    break;
                            }
                        }
                    }
                    break;
                    case autoFilter:
                        // The autoFilter element is kept as raw element text, not parsed into
                        // filter settings.
                        list.AutoFilterStream = reader.getElementText(null, null);
                        break;
                }
            }
        }
        catch (Throwable e) {
            throw e;
        }
    }


    /**
     * Reads one table part as a DOM instead of through the pull reader; PartUri is taken relative
     * to "xl/worksheets/", and the path of its relations part is derived from the same combined
     * path. Any exception is printed and not rethrown, so a Table created before a failure stays
     * on the sheet with only the properties set up to that point.
     */
    public void ParseTableParts(PackageArchive fs, WorkbookModel workbook, String PartUri) {
        Worksheet sheet = workbook.sheetImpl();
        Workbook book = workbook.bookImpl();

        String tablePartUri = PathUtils.CombinePath("xl/worksheets/", PartUri);
        try {
            String corrTablePartUri = PathUtils.GetCorrespondingRelations(tablePartUri);
            Hashtable relations = SerialContext.ReadRelationPart(fs, "/" + corrTablePartUri);
            // The part is read from the archive with a leading "/" added to the combined path.
            Element tableEle = XmlUtil.parseXML(fs.GetPart("/" + tablePartUri)).getDocumentElement();

            String name = null;
            if (XmlUtil.hasAttribute(tableEle, "name"))
                name = XmlUtil.getAttribute(tableEle, "name");

            CellRange listRange = null;
            if (XmlUtil.hasAttribute(tableEle, "ref")) {
                String ref = XmlUtil.getAttribute(tableEle, "ref");
                CellRefParser parser = new CellRefParser();
                CellRange2 range = parser.getArea(ref);
                // Here the range is built without the sheet, unlike in ParseTablePart.
                listRange = new CellRange(range);
            }

            Table list = sheet.getListObjects().Create(name, listRange);
            // Only this path records the name in the book's table-name list; ParseTablePart does
            // not.
            book.getTableNamesList().add(name);

            if (XmlUtil.hasAttribute(tableEle, "id")) {
                int id = XmlUtil.getAttributeAsInt(tableEle, "id");
                list.setIndex(id);
            }

            if (XmlUtil.hasAttribute(tableEle, "displayName")) {
                String displayName = XmlUtil.getAttribute(tableEle, "displayName");
                list.setDisplayName(displayName);
            }


            if (XmlUtil.hasAttribute(tableEle, "totalsRowCount")) {
                int totalsRowCount = XmlUtil.getAttributeAsInt(tableEle, "totalsRowCount");
                list.setTotalRowCount(totalsRowCount);
            }
            // Whenever this attribute is present, even with the value false, the total row count
            // is reset to 0; ParseTablePart resets it only for true.
            if (XmlUtil.hasAttribute(tableEle, "totalsRowShown")) {
                boolean totalsRowShown = XmlUtil.getAttributeAsBoolean(tableEle, "totalsRowShown");
                list.setTotalRowShown(totalsRowShown);
                list.setTotalRowCount(0);
            }
            if (XmlUtil.hasAttribute(tableEle, "insertRowShift")) {
                // The value is read as an integer here, whereas ParseTablePart reads a boolean and
                // stores 1 or 0.
                int insertRowShift = XmlUtil.getAttributeAsInt(tableEle, "insertRowShift");
                list.setInsertRowShift(insertRowShift);
            }


            // Children are applied in the order autoFilter, tableColumns, tableStyleInfo, so a
            // failure in one leaves the later ones unapplied.
            Element autoFilterEle = XmlUtil.getChildNodeByTagName(tableEle, "autoFilter");
            if (autoFilterEle != null) {
                AutoFilterStream(list, autoFilterEle, relations);
            }

            Element tableColEle = XmlUtil.getChildNodeByTagName(tableEle, "tableColumns");
            if (tableColEle != null) {
                applyTableColumns(list, tableColEle, relations);
            }


            Element tableStyleInfoEle = XmlUtil.getChildNodeByTagName(tableEle, "tableStyleInfo");
            if (tableStyleInfoEle != null) {
                applyTableStyleInfo(list, tableStyleInfoEle, relations);
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike in the streaming path, valueOf is not guarded here: a style name that is not a
     * TableBuiltInStyles constant throws IllegalArgumentException, which ParseTableParts catches,
     * so the stripe flags are then not set.
     */
    private void applyTableStyleInfo(Table list, Element tableStyleInfoEle, Hashtable relations) {
        if (XmlUtil.hasAttribute(tableStyleInfoEle, "name"))
            list.setTableBuiltInStyles(TableBuiltInStyles.valueOf(XmlUtil.getAttribute(tableStyleInfoEle, "name")));
        if (XmlUtil.hasAttribute(tableStyleInfoEle, "showRowStripes"))
            list.setRowStripes(XmlUtil.getAttributeAsBoolean(tableStyleInfoEle, "showRowStripes"));
        if (XmlUtil.hasAttribute(tableStyleInfoEle, "showColumnStripes"))
            list.setColumnStripes(XmlUtil.getAttributeAsBoolean(tableStyleInfoEle, "showColumnStripes"));
    }

    private void applyTableColumns(Table list, Element tableColEle, Hashtable relations) {
        ArrayList listColumns = list.getColumns();
        NodeList tableColNodes = XmlUtil.getChildNodesByTagName(tableColEle, "tableColumn");
        for (int i = 0; i < tableColNodes.getLength(); ++i) {
            Element tableColumnEle = (Element) tableColNodes.item(i);
            TableColumn listCol = null;
            // The column is looked up by the element's position i, and only when the element has
            // an id; the attributes below need that id to be present.
            if (XmlUtil.hasAttribute(tableColumnEle, "id")) {
                int val = XmlUtil.getAttributeAsInt(tableColumnEle, "id");
                listCol = (TableColumn) listColumns.get(i);
                listCol.setId(val);
            }
            if (XmlUtil.hasAttribute(tableColumnEle, "name"))
                listCol.setName(XmlUtil.getAttribute(tableColumnEle, "name"));

            if (XmlUtil.hasAttribute(tableColumnEle, "totalsRowLabel"))
                listCol.setTotalRowLabel(XmlUtil.getAttribute(tableColumnEle, "totalsRowLabel"));
            if (XmlUtil.hasAttribute(tableColumnEle, "totalsRowFunction"))
                listCol.setTotalcalculation(XmlUtil.getAttribute(tableColumnEle, "totalsRowFunction"));

            //subnodes - calculatedColumnFormula
            Element calculatedColumnElement = XmlUtil.getChildNodeByTagName(tableColumnEle, "calculatedColumnFormula");
            if (calculatedColumnElement != null) {
                // Only the raw formula text is stored; unlike ParseTablePart, this path parses
                // nothing.
                listCol.setCalculatedFormula(XmlUtil.getValue(calculatedColumnElement));
            }
        }

    }

    private void AutoFilterStream(Table list, Element autoFilterEle, Hashtable relations) {
        //convert the XML to sheet.Autofilter stream
        StringWriter sw = new StringWriter();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // A TransformerException is ignored, leaving whatever had already been written,
            // possibly nothing, in the buffer.
            transformer.transform(new DOMSource(autoFilterEle), new StreamResult(sw));
        }
        catch (TransformerException te) {
        }

        String uglyString = sw.toString();

        // The identity transform puts an XML declaration first; cutting after its "?>" keeps only
        // the autoFilter element.
        uglyString = uglyString.substring(uglyString.indexOf("?>") + 2);
        list.AutoFilterStream = uglyString;
    }

    /**
     * Element names handled by the pull reader in ParseTablePart, spelled as they appear in the
     * table part XML.
     */
    public enum Element4Table {
        table,
        autoFilter,
        tableColumns,
        tableColumn,
        calculatedColumnFormula,
        xmlColumnPr,
        tableStyleInfo
    }

    /**
     * Attribute names for the same reader; a single constant such as name or id serves the table,
     * column and style elements alike.
     */
    public enum Attribute4Table {
        id,
        count,
        name,
        uniqueName,
        displayName,
        tableType,
        ref,
        totalsRowCount,
        totalsRowShown,
        insertRowShift,
        showFirstColumn,
        showLastColumn,
        showRowStripes,
        showColumnStripes,
        totalsRowLabel,
        totalsRowFunction
    }

}

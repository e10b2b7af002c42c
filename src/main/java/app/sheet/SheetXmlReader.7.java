package app.sheet;

import app.collation.BiffString;
import app.collation.CellRefParser;
import app.collation.XmlParseException;
import app.drawing.TextProperties;
import R.AutoFilter;
import R.AutoFilterManager;
import app.part.PartRelation;
import app.part.PartRelations;
import xml.XlsxParseException;
import xml.XmlNamespaceMap;
import xml.XmlReader;
import xml.XmlReaderFactory;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Reads worksheet parts of a spreadsheetml package (print setup, auto filters, hyperlinks,
 * conditional formats and shared strings) into the current workbook and sheet from BookFactory.
 * Every reader walks attributes first and child elements second, and ignores any attribute or
 * element its switch does not list.
 */
public class SheetXmlReader extends BaseReader {

    /**
     * Shared string items in the order of their si elements, so a cell's string index picks the
     * matching entry; plain items are held as BiffString and rich ones as TextProperties.
     */
    private java.util.ArrayList sharedStrings;

    /*
            <pageMargins left="0.75" right="0.75" top="1" bottom="1" header="0.5" footer="0.5"/>
        */
    private void readPageMargins(XmlReader xmlReader)
        throws XlsxParseException, XmlParseException
    {
        Worksheet worksheet = BookFactory.sheetImpl();
        PrintInfo printInfo = worksheet.getPrintInfo();
        Iterator iterator = xmlReader.attributes().iterator();

        while(iterator.hasNext()) {
            Object attrObj = iterator.next();
            Attribute4Sheet attr = (Attribute4Sheet)attrObj;

            switch(attr) {
                case bottom:
                    printInfo.setBottomPageMargin(xmlReader.getDouble());
                    continue;
                case header:
                    printInfo.setHeaderPageMargin(xmlReader.getDouble());
                    continue;
                case footer:
                    printInfo.setFooterPageMargin(xmlReader.getDouble());
                    continue;
                case left:
                    printInfo.setLeftPageMargin(xmlReader.getDouble());
                    continue;
                case right:
                    printInfo.setRightPageMargin(xmlReader.getDouble());
                    continue;
                case top:
                    printInfo.setTopPageMargin(xmlReader.getDouble());
                    continue;
            }
        }
    }

    /**
     * A package without a shared strings part returns at once and leaves the list unchanged.
     */
    private void readSharedStrings() {
        try {
            Workbook workbook = BookFactory.bookImpl();
            InputStream inputstream = PartStore.GetPart("/xl/sharedStrings.xml");
            if(inputstream == null)
                return;
            XmlReaderFactory xmlreaderfactory = new XmlReaderFactory();
            // SpreadsheetML main is the default namespace, with the usual r and mc prefixes added
            // for relationship and markup-compatibility attributes.
            XmlNamespaceMap xmlnamespacemap = new XmlNamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            xmlnamespacemap.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            xmlnamespacemap.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            XmlReader xmlreader = xmlreaderfactory.createXMLReader(xmlnamespacemap, Element4Sheet.class, Attribute4Sheet.class, inputstream, workbook.group);
            Iterator iterator = xmlreader.childElements().iterator();
            do {
                if(!iterator.hasNext())
                    break;
                Object obj = iterator.next();
                Element4Sheet element4sheet = (Element4Sheet)obj;
                switch(element4sheet) {
                case si:
                    TextProperties textproperties = readStringItem(xmlreader);
                    // An item with no text runs is stored as a plain BiffString; an item with runs
                    // keeps its TextProperties so the formatting survives.
                    if(textproperties.getTextRuns().isEmpty())
                        sharedStrings.add(new BiffString(textproperties));
                    else
                        sharedStrings.add(textproperties);
                    break;
                }
            } while(true);
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /*
             <autoFilter ref="A1:A9">
                <filterColumn colId="0">
                    <customFilters and="1">
                        <customFilter operator="lessThan" val="B1"/>
                        <customFilter operator="greaterThan" val="A1"/>
                    </customFilters>
                </filterColumn>
            </autoFilter>
        */
    private void readAutoFilter(XmlReader xmlReader)
        throws XlsxParseException, XmlParseException
    {
        Worksheet worksheet = BookFactory.sheetImpl();
        AutoFilterManager dataFilter = worksheet.getDataFilter();

        Iterator iterator = xmlReader.attributes().iterator();

        while(iterator.hasNext()) {
            Object attrObj = iterator.next();
            Attribute4Sheet attr = (Attribute4Sheet)attrObj;

            switch(attr) {
                case ref:
                    // The filter range is started before any filterColumn child is read, so the
                    // column filters attach to it.
                    String area = xmlReader.getText();
                    CellRefParser cellRefParser = new CellRefParser();
                    CellRange areaRef = cellRefParser.getArea(area);
                    dataFilter.startAutoFilter(areaRef);
                    break;
            }
        }
        Iterator elementsIterator = xmlReader.childElements().iterator();
        while(elementsIterator.hasNext()) {
            Object elementObj = elementsIterator.next();
            Element4Sheet element4sheet = (Element4Sheet)elementObj;

            switch(element4sheet) {
                case filterColumn:
                    readFilterColumn(xmlReader, dataFilter);
                    break;
            }
        }
    }

    //<filterColumn colId="0">
    private void readFilterColumn(XmlReader xmlReader, AutoFilterManager dataFilter)
        throws XlsxParseException, XmlParseException
    {
        // Stays null when the element has no colId.
        AutoFilter dataFilterObj = null;
        Iterator iterator = xmlReader.attributes().iterator();

        while(iterator.hasNext()) {
            Object attrObj = iterator.next();
            Attribute4Sheet attr = (Attribute4Sheet)attrObj;

            switch(attr) {
                // colId is the column offset within the filter range, e.g. 0 is its first column.
                case colId:
                    int colIdValue = xmlReader.getInt();
                    dataFilterObj = dataFilter.getAutoFilter(colIdValue);
                    break;
            }
        }
        Iterator elementsIterator = xmlReader.childElements().iterator();
        while(elementsIterator.hasNext()) {
            Object elementObj = elementsIterator.next();
            Element4Sheet element4sheet = (Element4Sheet)elementObj;

            switch(element4sheet) {
                case customFilters:
                    readCustomFilters(dataFilterObj, xmlReader);
                    break;
                case filters:
                    readFilters(dataFilterObj, xmlReader);
                    break;
                case top10:
                    readTop10Filter(dataFilterObj, xmlReader);
                    break;
            }
        }
    }

    //<customFilters and="1">
    private void readCustomFilters(AutoFilter dataFilterObj, XmlReader xmlReader)
            throws XlsxParseException, XmlParseException
    {
        int[] opers = new int[2];
        opers[0] = 0;
        opers[1] = 0;
        String[] vals = new String[2];
        vals[0] = vals[1] = null;
        // Without an and attribute the two conditions are joined with or.
        boolean join = false;  // join: and => YES; or => NO
        int filterCount = 0;

        Iterator iteratorCustomFilters = xmlReader.attributes().iterator();

        while (iteratorCustomFilters.hasNext()) {
            Object attrCusObj = iteratorCustomFilters.next();
            Attribute4Sheet attrCus = (Attribute4Sheet)attrCusObj;

            switch(attrCus) {
                case and:
                    join = xmlReader.getBoolean();
                    break;
            }
        }

        Iterator elementsIterator = xmlReader.childElements().iterator();

        while (elementsIterator.hasNext()) {
            Object elementCusObj = elementsIterator.next();
            Element4Sheet elementCus = (Element4Sheet)elementCusObj;

            switch (elementCus) {
                case customFilter:
                    Iterator iterator = xmlReader.attributes().iterator();
                    while (iterator.hasNext()) {
                        Object attrObj = iterator.next();
                        Attribute4Sheet attr = (Attribute4Sheet) attrObj;
                        switch (attr) {
                            case operator:
                                // Slots start at 0, so the stored code is the parsed operator plus
                                // one, e.g. a parsed 2 is passed on as 3.
                                opers[filterCount]= parseCompareOperator(xmlReader.getText()) + 1;
                                break;
                            case val:
                                vals[filterCount]=xmlReader.getText();
                                break;
                        }
                    }

            // two custom filters make one complete criteria pair
            filterCount++;
            if (filterCount == 2) {
                dataFilterObj.initializeCustomFilter(opers[0],opers[1],vals[0],vals[1],join);
                filterCount = 0;
            }
            break;
        }
        }
        // A lone custom filter is still passed on; if it is the only one, the second operator
        // stays 0 and the second value stays null.
        if (filterCount == 1)
            dataFilterObj.initializeCustomFilter(opers[0],opers[1],vals[0],vals[1],join);
    }

    //<filters blank="1">
    private void readFilters(AutoFilter dataFilterObj, XmlReader xmlReader)
            throws XlsxParseException, XmlParseException
    {
        boolean isShowBlack = false;
        Iterator iteratorFilter = xmlReader.attributes().iterator();

        while (iteratorFilter.hasNext()) {
            Object attrFilObj = iteratorFilter.next();
            Attribute4Sheet attrFil = (Attribute4Sheet)attrFilObj;

            switch (attrFil) {
                case blank:
                    isShowBlack = xmlReader.getBoolean();
                    break;
            }
        }

        int filterCount = 0;
        String[] filtervalues = new String[2];

        // a blank entry takes the first criteria slot
        if (isShowBlack) {
            filtervalues[filterCount] = null;
            filterCount++;
        }

        Iterator elementsFilterIterator = xmlReader.childElements().iterator();

        while(elementsFilterIterator.hasNext()) {
            Object elementFilObj = elementsFilterIterator.next();
            Element4Sheet elementFil = (Element4Sheet)elementFilObj;

            switch(elementFil) {
                case filter:
                    Iterator iteratorF = xmlReader.attributes().iterator();

                    while (iteratorF.hasNext()) {
                        Object attrObjF = iteratorF.next();
                        Attribute4Sheet attrF = (Attribute4Sheet) attrObjF;

                        switch (attrF) {
                            case val:
                                filtervalues[filterCount] = xmlReader.getText();
                                filterCount++;
                                // Values are handed over in pairs as they fill up; a single value
                                // left over is flushed after the loop with the second slot as it
                                // stands.
                                if (filterCount == 2) {
                                    dataFilterObj.initializeFilterCriteriaValues(filtervalues[0],filtervalues[1]);
                                    filterCount = 0;
                                }
                                break;
                        }
                    }
                    break;
            }
        }
        if (filterCount == 1)
            dataFilterObj.initializeFilterCriteriaValues(filtervalues[0],filtervalues[1]);
    }

    //<top10 top="1" percent="1" val="10" filterVal="7.4"/>
    private void readTop10Filter(AutoFilter dataFilterObj, XmlReader xmlReader)
            throws XlsxParseException, XmlParseException
    {
        // The defaults apply when attributes are absent: value 0, not percent, top.
        double valHaveFilter = 0;
        boolean isPercent = false;
        boolean isTop = true;
        double valueDouble = 0;

        Iterator iterator = xmlReader.attributes().iterator();

        while (iterator.hasNext()) {
            Object attrObj = iterator.next();
            Attribute4Sheet attr = (Attribute4Sheet)attrObj;

            switch (attr) {
                case filterVal:
                    valHaveFilter = xmlReader.getDouble();
                    break;
                case top:
                    isTop = xmlReader.getBoolean();
                    break;
                case percent:
                    isPercent = xmlReader.getBoolean();
                    break;
                case val:
                    valueDouble = xmlReader.getDouble();
                    break;
            }
        }
        // filterVal is passed as the text of a double, e.g. 7.4 becomes "7.4" and an absent one
        // becomes "0.0". val is truncated toward zero, e.g. 10.9 becomes 10. Without a top
        // attribute the filter counts as top, not bottom.
        dataFilterObj.initializeTop10Filter(String.valueOf(valHaveFilter),isTop,isPercent,(int)valueDouble);
    }

    /*
             <printOptions gridLines="0" gridLinesSet="1"/>
        */
    private void readPrintOptions(XmlReader xmlReader)
        throws XlsxParseException, XmlParseException
    {
        Worksheet worksheet = BookFactory.sheetImpl();
        PrintInfo printInfo = worksheet.getPrintInfo();
        Iterator iterator = xmlReader.attributes().iterator();

        while(iterator.hasNext()) {
            Object attrObj = iterator.next();
            Attribute4Sheet attr = (Attribute4Sheet)attrObj;

            switch(attr) {
                // gridLinesSet is not listed, so only gridLines decides whether grid lines print.
                case gridLines:
                    boolean gridLines = xmlReader.getBoolean();
                    printInfo.setShowGridLines(gridLines);
                    continue;
                // One headings flag sets both the row and the column headings.
                case headings:
                    boolean headings = xmlReader.getBoolean();
                    printInfo.setShowRowHeadings(headings);
                    printInfo.setShowColHeadings(headings);
                    continue;
                case horizontalCentered:
                    printInfo.setHorizontalCentered(xmlReader.getBoolean());
                    continue;
                case verticalCentered:
                    printInfo.setVerticalCentered(xmlReader.getBoolean());
                    continue;
            }
        }
    }

    /*
             <pageSetup orientation="portrait" paperSize="1" blackAndWhite="1"/>
        */
    private void readPageSetup(XmlReader xmlReader, PartRelations partrelations)
        throws XlsxParseException, XmlParseException
    {
        // These defaults stand for attributes the element leaves out.
        int paperSize = 1;
        int scale = 100;
        int firstPageNumber = 1;
        int fitToWidth = 1;
        int fitToHeight = 1;
        int numberOfCopies = 1;
        String pageOrder = "";
        String orientation = "";
        boolean blackAndWhite = false;

        Workbook workbook = BookFactory.bookImpl();
        Worksheet worksheet = BookFactory.sheetImpl();
        PrintInfo printInfo = worksheet.getPrintInfo();

        Iterator iterator = xmlReader.attributes().iterator();

        while(iterator.hasNext()) {
            Object attrObj = iterator.next();
            Attribute4Sheet attr = (Attribute4Sheet)attrObj;

            switch(attr) {
                case paperSize:
                    paperSize = xmlReader.getInt();
                    // Sizes above 41 fall back to 1, and line 433 does the same for 0 or below, so
                    // the stored size is always 1 to 41.
                    if(paperSize > 41)
                        paperSize = 1;
                    continue;
                case scale:
                    scale = xmlReader.getInt();
                    continue;
                case firstPageNumber:
                    firstPageNumber = xmlReader.getInt();
                    continue;
                case fitToWidth:
                    fitToWidth = xmlReader.getInt();
                    continue;
                case fitToHeight:
                    fitToHeight = xmlReader.getInt();
                    continue;
                case blackAndWhite:
                    blackAndWhite = xmlReader.getBoolean();
                    continue;
                case copies:
                    numberOfCopies = xmlReader.getInt();
                    continue;
                case pageOrder:
                    pageOrder = xmlReader.getText();
                    continue;
                case orientation:
                    orientation = xmlReader.getText();
                    continue;
                // The relation is kept twice: as a Control on the sheet and, resolved against
                // xl/worksheets, in the workbook's preserve-relation-target list.
                case r_id:
                    String s = xmlReader.getText();
                    PartRelation relation = partrelations.getRelation(s);
                    printInfo.setRID(s);
                    Control control = new Control();
                    control.id = s;
                    control.relation = relation;
                    worksheet.getControls().add(control);
                    String s2 = CombinePath("xl/worksheets", relation.getTarget());
                    workbook.getPreserveRelTarget().add(s2);
                    continue;
            }
        }

        printInfo.setPaperSize((paperSize>0) ? (short)paperSize : (short)1);
        printInfo.setScale(scale);
        printInfo.setFirstPageNumber(firstPageNumber);
        printInfo.setFitToWidth(fitToWidth);
        printInfo.setFitToHeight(fitToHeight);
        // Only "overThenDown" (any case) sets left-to-right; an absent or other pageOrder leaves
        // it false, and likewise only "landscape" sets landscape.
        printInfo.setLeftToRight(pageOrder.equalsIgnoreCase("overThenDown"));
        printInfo.setLandscape(orientation.equalsIgnoreCase("landscape"));
        printInfo.setNoColor(blackAndWhite);
        printInfo.setNumberOfCopies(numberOfCopies);
    }


    /*
      <headerFooter differentOddEven="0" differentFirst="0" scaleWithDoc="1" alignWithMargins="1">
        <oddHeader></oddHeader>
        < evenHeader >  < / evenHeader >
        < firstHeader >  < / firstHeader >
        <oddFooter></oddFooter>
        < evenFooter >  < / evenFooter >
        < firstFooter >  < / firstFooter >
     < / headerFooter >
    */
    private void readHeaderFooter(XmlReader xmlReader)
        throws XlsxParseException, XmlParseException
    {
        Worksheet worksheet = BookFactory.sheetImpl();
        PrintInfo printInfo = worksheet.getPrintInfo();
        PrintInfo.OOHeaderFooter headerFooter = printInfo.getHeaderFooter();

        Iterator iterator = xmlReader.attributes().iterator();
        while(iterator.hasNext()) {
            Object attrObj = iterator.next();
            Attribute4Sheet attr = (Attribute4Sheet)attrObj;

            switch(attr) {
                case differentOddEven:
                    headerFooter.differentOddEven = xmlReader.getBoolean();
                    continue;
                case differentFirst:
                    headerFooter.differentFirst = xmlReader.getBoolean();
                    continue;
                case scaleWithDoc:
                    headerFooter.scaleWithDoc = xmlReader.getBoolean();
                    continue;
                case alignWithMargins:
                    headerFooter.alignWithMargins = xmlReader.getBoolean();
                    continue;
            }
        }

        Iterator iterator2 = xmlReader.childElements().iterator();
        while(iterator2.hasNext()) {
            Object elementObj = iterator2.next();
            Element4Sheet element = (Element4Sheet)elementObj;

            switch(element) {
                // The odd header and footer are stored as the full header and footer strings; the
                // even and first ones go into the separate headerFooter fields.
                case oddHeader:
                    printInfo.setFullHeaderString(xmlReader.getText());
                    continue;
                case oddFooter:
                    printInfo.setFullFooterString(xmlReader.getText());
                    continue;
                case evenHeader:
                    headerFooter.evenHeader = xmlReader.getText();
                    continue;
                case evenFooter:
                    headerFooter.evenFooter = xmlReader.getText();
                    continue;
                case firstHeader:
                    headerFooter.firstHeader = xmlReader.getText();
                    continue;
                case firstFooter:
                    headerFooter.firstFooter = xmlReader.getText();
                    continue;
            }
        }
    }

    /**
     * Row and column breaks share one element layout and are read by readBreaks into their own
     * lists.
     */
    private void readRowBreaks(XmlReader xmlReader)
        throws XlsxParseException, XmlParseException
    {
        Worksheet worksheet = BookFactory.sheetImpl();
        PrintInfo printInfo = worksheet.getPrintInfo();
        readBreaks(printInfo.getRowBreaks(), xmlReader);
    }

    private void readColBreaks(XmlReader xmlReader)
        throws XlsxParseException, XmlParseException
    {
        Worksheet worksheet = BookFactory.sheetImpl();
        PrintInfo printInfo = worksheet.getPrintInfo();
        readBreaks(printInfo.getColBreaks(), xmlReader);
    }

    private void readBreaks(PageBreaks pageBreaks, XmlReader xmlReader)
        throws XlsxParseException, XmlParseException
    {
        int count = 0;
        int manualBreakCount = 0;

        Iterator iterator = xmlReader.attributes().iterator();
        while(iterator.hasNext()) {
            Object attrObj = iterator.next();
            Attribute4Sheet attr = (Attribute4Sheet)attrObj;

            switch(attr) {
                case count:
                    count = xmlReader.getInt();
                    continue;
                case manualBreakCount:
                    manualBreakCount = xmlReader.getInt();
                    continue;
            }
        }

        int breaks[] = new int[0];
        int nCountBreak = 0;

        Iterator iterator2 = xmlReader.childElements().iterator();
        while(iterator2.hasNext()) {
            Object elementObj = iterator2.next();
            Element4Sheet element = (Element4Sheet)elementObj;

            switch(element) {
                // Only id attributes add a break; a brk without one adds nothing, and count and
                // manualBreakCount do not size the array.
                case brk:
                    Iterator iterator3 = xmlReader.attributes().iterator();
                    while(iterator3.hasNext()) {
                        Object attrObj2 = iterator3.next();
                        Attribute4Sheet attr2 = (Attribute4Sheet)attrObj2;

                        switch(attr2) {
                            case id:
                                // The array doubles when full, starting at 8, e.g. nine ids give
                                // capacities 8 and then 16, and the copy below trims it to length
                                // 9.
                                if(nCountBreak == breaks.length)
                                    breaks = Arrays.copyOf(breaks, Math.max(8, breaks.length * 2));
                                breaks[nCountBreak++] = xmlReader.getInt();
                                continue;
                        }
                    }

                    continue;
            }
        }

        // The stored array holds only the ids read, in document order.
        pageBreaks.setBreaks(Arrays.copyOf(breaks, nCountBreak));
    }

    /*
             <hyperlink ref="C5" r:id="rId_HYPERLINK_2"/>
        */
    private void readHyperlinks(XmlReader xmlreader, PartRelations partRelations)
        throws XlsxParseException, XmlParseException
    {
        Worksheet worksheet = (Worksheet)BookFactory.sheet();
        Iterator iterator = xmlreader.childElements().iterator();
        do {
            if(!iterator.hasNext())
                break;
            Object obj = iterator.next();
            Element4Sheet element4sheet = (Element4Sheet)obj;
            switch(element4sheet) {
            case hyperlink:
                String area = null;
                String ridLink = null;
                String tipValue = null;
                String showValue = null;
                String targetValue = "";
                Iterator iterator1 = xmlreader.attributes().iterator();
                while(iterator1.hasNext()) {
                    Object obj1 = iterator1.next();
                    Attribute4Sheet attribute4sheet = (Attribute4Sheet)obj1;
                    switch(attribute4sheet) {
                    case ref:
                        area = xmlreader.getText();
                        break;

                    // Both the plain id and r:id attributes name the relationship that holds the
                    // target.
                    case id:
                    case r_id:
                        ridLink = xmlreader.getText();
                        break;

                    case tooltip:
                        tipValue = xmlreader.getText();
                        break;

                    case display:
                        showValue = xmlreader.getText();
                        break;

                    case location:
                        targetValue = xmlreader.getText();
                        break;
                    }
                }
                CellRefParser cellRefParser = new CellRefParser();
                CellRange areaRef = cellRefParser.getArea(area);
                int k = -1;
                if(ridLink != null) {
                    targetValue = partRelations.getTarget(ridLink);
                    if(targetValue.startsWith("file:///")) {
                        targetValue = targetValue.substring("file:///".length());
                        k = 3;
                    } else
                        if(targetValue.startsWith("mailto:") || targetValue.indexOf("://") >= 0)
                            k = 1;
                        else
                            k = 4;
                } else
                    k = 0;
                // Encoded spaces are decoded, e.g. "My%20File.xlsx" becomes "My File.xlsx"; no
                // other escapes are touched.
                if(targetValue != null)
                    targetValue = targetValue.replaceAll("%20", " ");
                worksheet.addHyperlink(areaRef.getRow1(), areaRef.getCol1(), areaRef.getRow2(), areaRef.getCol2(), targetValue, k, tipValue, false, false)
                        .setLinkShowString(showValue);
                break;
            }
        } while(true);
    }

    private void readConditionalFormatting(XmlReader xmlReader)
        throws XlsxParseException, XmlParseException
    {
        Worksheet worksheet = BookFactory.sheetImpl();
        String sqref = null;
        Iterator attriIter = xmlReader.attributes().iterator();
        boolean pivot = false;
        while(attriIter.hasNext()) {
            Attribute4Sheet att = (Attribute4Sheet)attriIter.next();
            switch(att) {
            case sqref:
                sqref = xmlReader.getText();
                break;

            case pivot:
                pivot = xmlReader.getBoolean();
                break;
            }
        }
        int top = 0;
        int left = 0;
        // sqref may list several ranges separated by spaces; each one is parsed and kept.
        String areas[] = sqref.split(" ");
        int len = areas.length;

        CellRangeList areaList = new CellRangeList();
        for(int i = 0; i < len; i++) {
            String tmp = areas[i];
            CellRefParser cellRefParser = new CellRefParser();
            areaList.add(cellRefParser.getArea(tmp));
        }

        // Rules are read relative to the top-left corner of the bounding box of all ranges, e.g.
        // "B2:C3 A5" gives the row of B2 and column A.
        CellArea bounds = areaList.getBounds();
        top = bounds.getRow1();
        left = bounds.getCol1();
        ArrayList crlist = new ArrayList();
        Iterator elementIter = xmlReader.childElements().iterator();
        do {
            if(!elementIter.hasNext())
                break;
            Element4Sheet elem = (Element4Sheet)elementIter.next();
            switch(elem) {
            case cfRule:
                ConditionalFormat ruleBase = new ConditionalFormat(worksheet);
                readConditionalFormatRule(xmlReader, ruleBase, top, left);
                crlist.add(ruleBase);
                break;
            }
        } while(true);
        int crlistLen = crlist.size();
        ConditionalFormat crarr[] = new ConditionalFormat[crlistLen];
        for(int i = 0; i < crlistLen; i++)
            crarr[i] = (ConditionalFormat)crlist.get(i);


        // rules are applied in ascending priority order
        java.util.Arrays.sort(crarr, new Comparator() {

            public int compare(ConditionalFormat vb, ConditionalFormat vb1) {
                if(vb.m_priority > vb1.m_priority)
                    return 1;
                if(vb.m_priority < vb1.m_priority)
                    return -1;
                else
                    return 0;
            }

            public int compare(Object obj, Object obj1) {
                return compare((ConditionalFormat)obj, (ConditionalFormat)obj1);
            }

        });
        worksheet.addConditionalFormatsWithoutShrink(crarr, (CellArea[])areaList.getAreas().toArray());
        // The pivot flag is set on the format info found at the top-left cell, so this must run
        // after the formats have been added.
        if(len > 0 && pivot) {
            ConditionalFormatInfo cdBase = worksheet.getConditionalFormatInfo(new CellRange(top, left));
            if(cdBase != null)
                cdBase.m_bPivot = true;
        }
    }
}

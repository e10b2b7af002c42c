package app.sheet;

import app.collation.BiffString;
import app.collation.CorruptDataException;
import app.collation.EngineContext;
import app.collation.LocaleInfo;
import app.collation.StringParser;
import app.collation.ValueFormat;
import app.collation.XmlParseException;
import app.drawing.ColorValue;
import app.drawing.Font;
import app.pivot.PivotCache;
import app.pivot.PivotCacheReader;
import opc.PartRelation;
import opc.PartRelations;
import opc.XmlUtil;
import xml.XlsxParseException;
import xml.XmlNamespaceMap;
import xml.XmlReader;
import xml.XmlReaderFactory;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import org.w3c.dom.Element;

public class SheetXmlReader extends BaseReader
{
    // styles
    private ArrayList fills;
    private ArrayList fonts;
    private HashMap numberFormats;

    private ArrayList sheetElements;
    private int activeTab;
    private PivotCacheReader pivotCacheReader;

    private ArrayFormulaInfo[] arrayFormulas;
    private ArrayList flags;
    private boolean readFlag = false;

    private StringParser stringParser;

        public enum Attribute4Style
        {
            numFmtId, formatCode,
            count,
            diagonalDown, diagonalUp, outline,
            style,
            patternType,
            val,
            applyAlignment, applyBorder, applyFill, applyFont, applyNumberFormat, applyProtection,
            borderId, fillId,
            fontId, pivotButton, quotePrefix,
            xfId,
            name, builtinId, iLevel, hidden, customBuiltin,
            horizontal, indent, justifyLastLine, readingOrder, relativeIndent, shrinkToFit, textRotation, vertical, wrapText,
            locked,
            rgb,
            type, top, bottom, left, right, degree
        };

        public enum Element4Style
        {
              styleSheet, 
              numFmts,
              numFmt,
              borders,
              border,
              top, left, right, bottom,
              horizontal, vertical, diagonal,
              color, 
              
              fills, fill, patternFill, bgColor, fgColor,

              fonts, font, b, charset, condense, extend, family,name,  i, outline, scheme, shadow, strike, sz, u, vertAlign,

              cellStyleXfs, xf, alignment, protection,

              cellStyles, cellStyle,

              cellXfs,

              colors, indexedColors, rgbColor,

              dxfs, dxf,
              extLst,
              rFont,
              gradientFill,stop
        };

        public enum Attribute4Workbook
        {

            // fileVersion
            appName, lastEdited, lowestEdited, rupBuild,

            // workbookPr
            codeName,

            name, sheetId,
            state,
            r_id,

            // workbookView
            activeTab, firstSheet, minimized, showSheetTabs, tabRatio, windowHeight, windowWidth, xWindow, yWindow,

            // workbookProtection
            lockStructure, lockWindows, workbookPassword,

            localSheetId,
            hidden,
            function,
            functionGroupId,
            vbProcedure,
            cacheId,

            // calcPr
            calcId, calcMode, refMode, calcOnSave, concurrentCalc

        };

        public enum Element4Workbook
        {
            workbook, fileVersion, workbookPr, bookViews, workbookView, sheets, sheet,
            workbookProtection, definedNames, definedName, calcPr,
            externalReferences, externalReference,
            pivotCaches, pivotCache
        };

        private void readCodeName(XmlReader reader, BookImpl book) throws
            XlsxParseException,
            XmlParseException,
            FileNotFoundException
        {
            for (
                Attribute4Workbook a
                :
                reader. <Attribute4Workbook> attributes()
            )
                switch (a) {
                   case codeName:
                        {
                            book.setCodeName(reader.getText());
                            break;
                        }
                }

        }

        private void readBookViews(XmlReader reader, BookImpl book) throws
            XlsxParseException,
            XmlParseException,
            FileNotFoundException
        {
            for (
                Element4Workbook a
                :
                reader. <Element4Workbook> childElements(Element4Workbook.workbookView)
            ) {

                activeTab = 0;
                int firstSheet = 0;
                boolean minimized = false;
                boolean showSheetTabs = true;
                int tabRatio = 600;
                int windowHeight = 100;
                int windowWidth = 100;
                int windowLeft = 0;
                int windowTop = 0;

                for (
                    Attribute4Workbook b
                    :
                    reader. <Attribute4Workbook> attributes()
                )
                    switch (b) {
                       case activeTab:
                            {
                                activeTab = reader.getInt();
                                break;
                            }

                       case firstSheet:
                            {
                                firstSheet = reader.getInt();
                                break;
                            }
                        case minimized:
                            {
                                minimized = reader.getBoolean();
                                break;
                            }

                        case showSheetTabs:
                            {
                                showSheetTabs = reader.getBoolean();
                                break;
                            }

                        case tabRatio:
                            {
                                tabRatio = reader.getInt();
                                break;
                            }

                        case windowHeight:
                            {
                                windowHeight = reader.getInt();
                                break;
                            }

                        case windowWidth:
                            {
                                windowWidth = reader.getInt();
                                break;
                            }

                        case xWindow:
                            {
                                windowLeft = reader.getInt();
                                break;
                            }

                        case yWindow:
                            {
                                windowTop = reader.getInt();
                                break;
                            }
                }

                BookFactory.getBookViewInfo().init(
                   windowLeft, windowTop,
                   windowLeft + windowWidth, windowTop + windowHeight,
                   activeTab,
                   firstSheet,
                   tabRatio / 1000.0,
                   false,
                   minimized,
                   showSheetTabs ? ((short) 1) : ((short) 0)
                );
            }
        }

        private void readWorkbookProtection(XmlReader reader, BookImpl book) throws
            XlsxParseException,
            XmlParseException,
            FileNotFoundException
        {
            boolean lockStructure = false;
            boolean lockWindows = false;
            int password = 0;

            for (
                Attribute4Workbook a
                :
                reader. <Attribute4Workbook> attributes()
            )
                switch (a) {
                   case lockStructure:
                        {
                            lockStructure = reader.getBoolean();
                            break;
                        }

                        case lockWindows:
                            {
                                lockWindows = reader.getBoolean();
                                break;
                            }

                        case workbookPassword:
                            {
                                password = ((int) Long.parseLong(reader.getText(), 16));
                                break;
                            }
                }

            if (
                lockStructure ||
                lockWindows
            ) {
                book.setProtection(
                   true,
                   null,
                    (lockStructure ? (int) 0x80000000 : 0) |
                    (lockWindows   ? (int) 0x40000000 : 0)
                );
                book.protectionPassword = (short) password;
            }
        }

        private void readDefinedNames(XmlReader reader, BookImpl book) throws
            XlsxParseException,
            XmlParseException,
            FileNotFoundException
        {
            for (
                Element4Workbook b
                :
                reader. <Element4Workbook> childElements(Element4Workbook.definedName)
            ) {
                String name = null;
                int localSheetKey = -1;
                DefinedName n = book.makeDefinedName(book.getDefinedNameCount());

                for (
                    Attribute4Workbook a
                    :
                    reader. <Attribute4Workbook> attributes()
                )
                    switch (a) {
                       case hidden:
                            {
                                n.setHidden(reader.getBoolean());
                                break;
                            }

                        case function:
                            {
                                n.setFunction(reader.getBoolean());
                                break;
                            }

                        case vbProcedure:
                            {
                                n.setProc(reader.getBoolean());
                                break;
                            }

                        case functionGroupId:
                            {
                                n.setFunctionGroup(reader.getInt());
                                break;
                            }

                        case name:
                            {
                                name = reader.getText();

                                // lop off system generated pseudo name
                                final String Namespace1 = "_xlnm.";
                                if (name.startsWith(Namespace1)) {
                                    name = name.substring(Namespace1.length());
                                }

                                break;
                            }

                        case localSheetId:
                            {
                                localSheetKey = reader.getInt();
                                break;
                            }
                }

                String nameFormula = normalizeFormula(reader.getText());
                try {
                    if ( // corrupt
                        nameFormula == null ||
                        nameFormula.indexOf("#REF") != -1
                    ) {
                        nameFormula = "#REF!";
                    }

                    if (name.equalsIgnoreCase("BoundsCheck.IPM.RAWR.LOAD.ON")) {
                        int foo = 0;
                        foo++;
                    }

                    // name scope
                    Worksheet localSheet = null;
                    if (localSheetKey != -1) {
                        localSheet = (Worksheet) book.getSheet(localSheetKey);
                    }

            try {
                        StringParser formulaString = book.getGroup().getStringParser(nameFormula);

                        n.setFormula(
                            book.getCalcEngine().parse(
                                formulaString,
                                book,
                                null,
                                0,
                                0,
                                4198400,
                                null,
                                book.getGroup().getBasicLocaleInfo(0x20000000)
                            )
                        );
                        n.setName(name); // after parse
                        n.m_sheet = localSheet; // after parse

                    } // try
                    catch (FormulaException za) {
                        System.out.println("name:"+name+" nameFormula:"+nameFormula);
                    }

                } // try
                catch (XmlParseException pf) {
                    pf.printStackTrace();

                } // catch

            }

        } // readDefinedNames

        private void readExternalLinks(XmlReader reader, BookImpl book, Hashtable relations) throws
            XlsxParseException,
            XmlParseException,
            IOException
        {
            if (
                externalLinks == null
            ) {
                externalLinks = new Hashtable();
            }

            int externalSheetIndex = 1;
            for (
                Element4Workbook b
                :
                reader. <Element4Workbook> childElements(Element4Workbook.externalReference)
            ) {
                for (
                    Attribute4Workbook a
                    :
                    reader. <Attribute4Workbook> attributes()
                )
                    switch (a) {
                        case r_id:
                            {
                                PartRelation relation = (PartRelation) relations.get(reader.getText());

                                String target = relation.getTarget();

                                // make absolute
                                if (!target.startsWith("/xl/")) {
                                    target = "/xl/" + target;
                                }

                                // the part's relationships live in <dir>/_rels/<name>.rels
                                int i = target.lastIndexOf('/');
                                PartRelations rels = loadPartRelations(
                                   target.substring(0, i) + "/_rels/" + target.substring(i + 1) + ".rels"
                                );

                                // resolve
                                target = resolvePath(target, rels);
                                externalLinks.put(String.valueOf(externalSheetIndex++), target);
                                break;
                            }
                }
            }
        }

        private void readPivotCaches(XmlReader reader, BookImpl book, Hashtable relations) throws Exception
        {
            // load pivot caches
            ArrayList pivotCacheRIds = new ArrayList();
            ArrayList pivotCacheKeys = new ArrayList();

            for (
                Element4Workbook b
                :
                reader. <Element4Workbook> childElements(Element4Workbook.pivotCache)
            ) {
                int localPivotCacheId = -1;
                String r_id = null;

                for (
                    Attribute4Workbook a
                    :
                    reader. <Attribute4Workbook> attributes()
                )
                    switch (a) {
                       case cacheId:
                            localPivotCacheId = reader.getInt();
                            break;

                        case r_id:
                            r_id = reader.getText();
                            break;
                }

                if (localPivotCacheId >= 0 && r_id != null) {
                    PivotCache cache = book.makePivotCache();
                    pivotCacheReader.add(localPivotCacheId, cache);

                    pivotCacheKeys.add(Integer.valueOf(localPivotCacheId));
                    int cacheIndex = cache.getIndex();

                    while (pivotCacheRIds.size() <= cacheIndex) { // ensure[cacheIndex]
                        pivotCacheRIds.add(null);
                    }

                    pivotCacheRIds.set(cacheIndex, r_id); // pivotCacheRIds[cacheIndex] = r_id
                } else {
                    throw new CorruptDataException();
                }
            }

            // pivot caches
            for (int i = 0; i < pivotCacheRIds.size(); ++i) {
                PivotCache cache = book.getPivotCache(i);

                String r_id = (String) pivotCacheRIds.get(i);
                PartRelation relation = (PartRelation) relations.get(r_id);
                String target = CombinePath("xl/", relation.getTarget());

                // cache ref
                String relsName = GetCorrespondingRelations(target);

                PartRelations rels = loadPartRelations("/" + relsName);

                // read cache xml
                Element root = XmlUtil.parseXML(partStore.GetPart("/" + target)).getDocumentElement();
                Object referencedCache = pivotCacheReader.read(cache, root, rels, partStore, "/" + target);

                if (
                    referencedCache == null
                ) {
                    book.removePivotCache(cache);
                    // remove from map
                    pivotCacheReader.removeCache((Integer) pivotCacheKeys.get(i));
                }
            }
        }

        private void readStyles()
        {
            try {
                BookImpl book = BookFactory.bookImpl();
                InputStream stream = partStore.GetPart("/xl/styles.xml");

                if (stream != null) {
                    XmlReaderFactory factory = new XmlReaderFactory();

                    XmlNamespaceMap namespaces = new XmlNamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
                    namespaces.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                    namespaces.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");

                    XmlReader reader = factory.createXMLReader(
                      namespaces,
                      Element4Style.class, Attribute4Style.class,
                      stream,
                      book.readerContext
                    );

                    for (
                        Element4Style b
                        :
                        reader. <Element4Style> childElements()
                    )
                        switch (b) {
                           case numFmts:
                                {
                                    readNumFormats(reader);
                                    break;
                                }

                                case fonts:
                                    {
                                        readFonts(reader);
                                        break;
                                    }

                                case fills:
                                    {
                                        readFills(reader);
                                        break;
                                    }

                                case borders:
                                    {
                                        readBorders(reader);
                                        break;
                                    }

                                case colors:
                                    {
                                        readIndexedColors(reader);
                                        break;
                                    }

                                case cellXfs:
                                    {
                                        readCellXfs(reader);
                                        break;
                                    }

                                case dxfs:
                                    {
                                        readDxfs(reader);
                                        break;
                                    }
                    }

                }
            } // try

            catch (Exception e) {
                e.printStackTrace();

            } // catch

        }

        private void readIndexedColors(XmlReader reader) throws
            XlsxParseException,
            CorruptDataException
        {
            int c = 0;

            for (
                Element4Style a
                :
                reader. <Element4Style> childElements(Element4Style.indexedColors)
            ) {
                if (a != Element4Style.indexedColors) {
                    throw new AssertionError();
                }

                for (
                    Element4Style b
                    :
                    reader. <Element4Style> childElements(Element4Style.rgbColor)
                ) {
                    if (b != Element4Style.rgbColor) {
                        throw new AssertionError();
                    }

                    String rgb = XmlUtil.getAttribute(reader, Attribute4Style.rgb);

                    if (rgb != null) {
                        int rgbhex = ((int) Long.parseLong(rgb, 16)); // hex

                        BookFactory.getBook().getPalette().setRGB(c, rgbhex);
                    }

                    ++c;
                }
            }

        }

        private void readNumFormats(XmlReader reader) throws
            XlsxParseException
        {
            for (
                Element4Style a
                :
                reader. <Element4Style> childElements(Element4Style.numFmt)
            ) {
                if (a != Element4Style.numFmt) {
                    throw new AssertionError();
                }

                String id = null;
                String code = "@";

                for (
                    Attribute4Style b
                    :
                    reader. <Attribute4Style> attributes()
                )
                    switch (b) {
                       case numFmtId:
                            {
                                id = reader.getText();
                                break;
                            }

                        case formatCode:
                            {
                                code = reader.getText();
                                break;
                            }
                }

                // add to list
                numberFormats.put(id, code);

                // add to book valueformatpool
                int val_id = -1;

                try {
                    val_id = Integer.parseInt(id);

                } catch (Exception ex) {

                }

                if (val_id != -1) {
                    BookImpl book = BookFactory.bookImpl();

                    // ensure that a value format exists for every id up to val_id
                    for (int f = 0; f <= val_id; ++f) {
                        if (book.getValueFormat(f) == null) {
                            book.makeValueFormat(f, f, false);
                        }

                    }

                    // change builtinformat
                    ValueFormat format = book.getValueFormat(val_id);
                    LocaleInfo basicLocaleInfo = book.getGroup().getBasicLocaleInfo(0x40000001);
                    StringParser parser = new StringParser(book.getGroup(), new BiffString(code));
                    format.parse(
                        book.getGroup(),
                        parser,
                        null,
                        basicLocaleInfo
                    );
                }

            }

        }

        private void readFonts(XmlReader reader) throws
            XlsxParseException,
            XmlParseException
        {
            for (
                Element4Style a
                :
                reader. <Element4Style> childElements(Element4Style.font)
            ) {
                Font font = new Font((EngineContext) null);
                font.m_name = "Arial";

                readFont(reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class), font);
                fonts.add(font);
            }

            // the first font is the workbook's default font
            if (fonts.size() >= 1) {
                Font baseFont = (Font) fonts.get(0);

                BookFactory.setDefaultFont(baseFont.m_name, baseFont.m_nHeight);
            }

        }

        private void readFills(XmlReader reader) throws
            XlsxParseException
        {
            for (
                Element4Style a
                :
                reader. <Element4Style> childElements(Element4Style.fill)
            ) {
                for (
                    Element4Style b
                    :
                    reader. <Element4Style> childElements()
                ) {
                    FillPatternData data = new FillPatternData();

                    switch(b) {
                    case patternFill:
                        data.pattern = StringToFillPattern(XmlUtil.getAttribute(reader, Attribute4Style.patternType));

                        for (
                            Element4Style c
                            :
                            reader. <Element4Style> childElements()
                        )
                            switch (c) {
                               case fgColor:
                                    {
                                        data.foregroundColor = readColor(reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class));
                                        break;
                                    }

                                case bgColor:
                                    {
                                        data.backgroundColor = readColor(reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class));
                                        break;
                                    }
                        }
                        break;
                    case gradientFill:
                        this.readGradientFill(reader,data);
                        break;
                    }
                    fills.add(data);
                }
            }
        }

        private void readGradientFill(XmlReader reader, FillPatternData data) throws XlsxParseException{
            double top = 0;
            double bottom=0;
            double left=0;
            double right=0;
            double degree = 0;
            String type = null;
            ArrayList colorVariants = new ArrayList();

            for (Attribute4Style A :
                reader. <Attribute4Style>attributes()){
                switch (A){
                    case type:
                        type = reader.getText();
                        break;
                    case top:
                        top = reader.getDouble();
                        break;
                    case bottom:
                        bottom = reader.getDouble();
                        break;
                    case left:
                        left = reader.getDouble();
                        break;
                    case right:
                        right = reader.getDouble();
                        break;
                    case degree:
                        degree = reader.getDouble();
                        break;
                }
            }
            for (Element4Style S :
                 reader. <Element4Style>childElements(Element4Style.stop)){
                for (Element4Style C :
                         reader. <Element4Style>childElements(Element4Style.color)){
                      colorVariants.add(readColor(reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class)));
                }
            }
            if(type!=null&&type.equalsIgnoreCase("path")){
                if(top==0.5&&bottom==0.5&&left==0.5&&right==0.5){
                  data.GradientStyle=StringToExcelGradientStyle("From_Center");
                  data.GradientVariant=1;
                }
                else if (top==1&&bottom==1&&left==1&&right==1){
                  data.GradientStyle=StringToExcelGradientStyle("From_Corner");
                  data.GradientVariant=4;
                }
                else if(top==1&&bottom==1){
                    data.GradientStyle=StringToExcelGradientStyle("From_Corner");
                    data.GradientVariant=3;
                }
                else if(left==1&&right==1){
                    data.GradientStyle=StringToExcelGradientStyle("From_Corner");
                    data.GradientVariant=2;
                }
                else if(top==0&&bottom==0&&left==0&&right==0){
                    data.GradientStyle=StringToExcelGradientStyle("From_Corner");
                    data.GradientVariant=1;
                }
            }
            else{
                if(colorVariants.size()==3)
                {
                  data.GradientVariant=3;
                  if(degree==90)
                  data.GradientStyle= StringToExcelGradientStyle("Horizontal");
                  if(degree==135)
                  data.GradientStyle= StringToExcelGradientStyle("Diagonl_Down");
                  if(degree==0)
                  data.GradientStyle= StringToExcelGradientStyle("Vertical");
                  if(degree==45)
                  data.GradientStyle= StringToExcelGradientStyle("Diagonl_Up");
                }
                else
                  this.SetGradientStyleVariant(data, degree);

            }
            data.foregroundColor = (ColorValue)colorVariants.get(0);
            data.backgroundColor = (ColorValue)colorVariants.get(1);
            data.pattern = 51;
        }

}

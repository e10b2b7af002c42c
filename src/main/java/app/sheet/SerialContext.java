/*
 * Reads the drawing-related parts of a worksheet package into the sheet model and writes them back
 * out. On the reading side, ParseVmlShapes, ParseComments and ParseDrawings each load one XML part
 * through PackageArchive. They resolve its relationship part into a table of PartRelation keyed by
 * id, then turn anchors, VML shapes and comment text into shapes in the current sheet's drawing
 * container. On the writing side, the Generate...Name methods hand out numbered part names and
 * remember them under their counters. SerializeDrawings, SerializeChartSheetDrawings,
 * SerializeVmlDrawings and SerializeVmlHFDrawings build each part as a string, then flush the
 * chart parts, text-box images and relationship part that the shape writers queued in this
 * object's tables. The instance keeps mutable state between calls (the current sheet, the package
 * writer, counters, scratch anchors and pending parts), and the drawing writers depend on a
 * drawing name having been generated first.
 */
package app.sheet;

import app.drawing.EdgeRect;
import app.drawing.Extent;
import app.drawing.Font;
import app.drawing.FontRun;
import app.drawing.RichRuns;
import app.drawing.RichText;
import app.drawing.localPointi;
import app.collation.BiffString;
import app.collation.CellRefParser;
import app.collation.DrawingException;
import app.collation.EngineContext;
import app.collation.XmlParseException;
import app.imaging.ImageDataSource;
import app.packaging.PackageArchive;
import app.packaging.PartRelation;
import app.packaging.PartRelations;
import app.packaging.XmlUtil;
import R.AutoFilterRecord;
import app.shapes.CommentShape;
import app.shapes.PictureShape;
import app.shapes.Shape;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SerialContext
{

    /**
     * Supplies the shared control relation map used by SerializeVmlDrawings and
     * countVisibleShapes, and is what getXlsxDirector returns.
     */
    protected BaseReader director;
    private boolean textBoxesPending = false;
    /**
     * Scratch EMU offsets for the anchor being read: left and top come from the from marker, right
     * and bottom from the to marker, and a shape's drawing converts them together with
     * clientAnchor.
     */
    private EdgeRect edgeRect = new EdgeRect();
    /**
     * Scratch anchor reused for each anchor in a drawing part and cleared at the start of each
     * one; the same instance is then passed to setClientAnchor of the shape being built.
     */
    private AnchoredRange clientAnchor = new AnchoredRange();

    /**
     * Sheet being read or written; each public Parse or Serialize method that takes a
     * WorkbookModel replaces it, and the private helpers read it without checking it.
     */
    private WorkbookModel worksheetContext;

    PartRelations spareRelations;

    /*
     * serialization data
     */
    // drawing
    PartRelations drawingRelations;
    /**
     * Set by each Serialize method; GeneratePicturesName registers content types through it, so
     * one of those calls must have run on this instance before images are named.
     */
    PackageArchive packageWriter;
    String pendingName;
    /**
     * Highest drawing number handed out; together with drawingNames it identifies the current
     * drawing part, so GenerateDrawingsName must run before SerializeDrawings or
     * SerializeChartSheetDrawings.
     */
    int drawingCounter;
    int spareCounter;
    int shapeCounter;
    /**
     * Maps each drawing counter, as a decimal string, to the part name generated for it, e.g. "1"
     * to "xl/drawings/drawing1.xml".
     */
    Hashtable drawingNames = new Hashtable();
    String drawingPathTemp;
    int tablePartCounter;
    private Hashtable vmlDrawingNames = new Hashtable();
    int imageCounter;
    private Hashtable mediaPaths = new Hashtable();

    /**
     * Bare file names of preserved relation targets, filled by collectUsedImageNames, so
     * GeneratePicturesName skips numbers whose file name is taken: with imageCounter at 0 and a
     * preserved "image1.png", the next png becomes "image2.png".
     */
    ArrayList usedImageFileNames = new ArrayList();
    String sheetPathTemp;
    int commentCounter;
    private Hashtable tablePartNames = new Hashtable();

    /**
     * Shapes whose image data still has to be written, keyed by their relation id in
     * drawingRelations; flushTextBoxes writes and empties it.
     */
    Hashtable textBoxes = new Hashtable();

    /**
     * Chart XML buffers keyed by their relation id in drawingRelations, written out and cleared by
     * flushChartParts.
     */
    Hashtable pendingChartParts = new Hashtable();
    /**
     * Per chart id, a list whose element 0 is a StringWriter holding the chart's rels, and, when
     * longer, element 1 a list of PartRelation and element 2 the target path for a further rels
     * file.
     */
    Hashtable chartRelationLists = new Hashtable();
    /**
     * Maps a VML shape type id to a type number string; dispatchVmlShapes looks each shape's type
     * up here and skips shapes with no entry.
     */
    Hashtable shapeTypeNames = new Hashtable();

    /**
     * Starts with empty relation sets; drawingRelations then collects the current drawing's
     * relations during serialization.
     */
    public SerialContext(BaseReader xlsxSerializer)
    {
        director = xlsxSerializer;
        
        spareRelations = new PartRelations();
        drawingRelations = new PartRelations();
    }

    public BaseReader getXlsxDirector()
    {
        return director;
    }

    /**
     * Loads a comments part relative to xl/worksheets/, collects its author list, and fills in the
     * author and text of comment shapes already present in the sheet's drawing. Any exception is
     * printed and ends the parse, which leaves the comments after the failing one unfilled.
     */
    public void ParseComments
    (PackageArchive container, WorkbookModel sheetModel, String partPath, BaseReader reader)
     {
        worksheetContext = sheetModel;

        String slash = "/";
        String comments = "";
        String filePath = BaseReader.CombinePath("xl/worksheets/", partPath);
        String fullPath = "/" + filePath;

        Document domDoc;
        Element root;

        try
        {
            domDoc = XmlUtil.parseXML(container.GetPart(fullPath));
            root = domDoc.getDocumentElement();

            // Authors are kept in document order because each comment refers to one by its
            // zero-based position.
            ArrayList authors = readAuthors(root);

            readCommentElements(XmlUtil.getChildNodeByTagName(root, "commentList"), authors, reader);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Walks each comment element, finds the shape at the top-left cell of its ref range, and sets
     * the author by index. It then rebuilds the rich text by appending each run's text to the
     * shape's character buffer while recording the offset where each run starts.
     */
    private void readCommentElements(Element commentListElement, ArrayList authors, BaseReader reader) throws XmlParseException
    {
        NodeList commentList;
        Element commentElement;
        CellRange2 range;
        CommentShape comment;

        commentList = XmlUtil.getChildNodesByTagName(commentListElement, "comment");

        for (int i = 0; i < commentList.getLength(); i++)
        {
            commentElement = (Element) commentList.item(i);
            String reference = XmlUtil.getAttribute(commentElement, "ref");
            // Only row1 and col1 of the parsed range are used, so a ref of B3 and a range B3:D5
            // both pick the shape at B3.
            range = new CellRefParser().getArea(reference);

            // The matching shape must already be in the sheet's drawing container; this method
            // only fills it and never creates one.
            comment = findCommentShape(range.getRow1(), range.getCol1());

            // author

            String authorId = XmlUtil.getAttribute(commentElement, "authorId");
            // authorId is an index into the author list; a non-numeric value or one outside the
            // list throws, and through ParseComments that stops the whole part.
            String author = (String) authors.get(Integer.parseInt(authorId));
            comment.setAuthor(author);

            // rich text

            RichText richText = comment.m_ct.getMFText();
            Element textElt = XmlUtil.getChildNodeByTagName(commentElement, "text");
            NodeList tList = XmlUtil.getChildNodesByTagName(textElt, "r");
            int N = tList.getLength();
            // Text is appended to the shape's existing buffer, so run positions are counted from
            // whatever the buffer already held.
            BiffString bs = richText.getCharBuffer();
            FontRun[] fr = new FontRun[N];

            // fr has one slot per r element, so N runs produce N FontRun entries in document
            // order.
            for (int j = 0; j < tList.getLength(); j++)
            {
                fr[j] = new FontRun();
                Element tElt = (Element) tList.item(j);
                Element pElt = XmlUtil.getChildNodeByTagName(tElt, "rPr");
                Font font = new Font((EngineContext) null);
                // Each run's font is read from its rPr, and the same Font object is also
                // registered in the workbook's font table.
                reader.readFont(pElt, font);
                ((Workbook)worksheetContext.getBook()).addFontEntry(font);
                fr[j].m_font = font;
                // A run starts at the buffer length before its text is appended: runs "Bob:" and "
                // hi" on an empty buffer start at 0 and 4.
                fr[j].m_iPos = bs.length();
                bs.append(XmlUtil.getValue(XmlUtil.getChildNodeByTagName(tElt, "t")));
            }

            Element plainText = XmlUtil.getChildNodeByTagName(textElt, "t");
            // A comment with only a bare t child keeps its text with an empty run array; when runs
            // exist, a direct t child is ignored.
            if (N == 0 && plainText != null)
            {
                bs.append(XmlUtil.getValue(plainText));
            }

            richText.setRuns(new RichRuns(fr));
        }
    }

    /**
     * Linear search of the sheet's drawing for the first CommentShape of kind 4 whose row and
     * column equal the given cell; returns null when none matches.
     */
    private CommentShape findCommentShape(int row, int col)
    {
        DrawingContainer container = worksheetContext.sheetImpl().getDrawingImpl();
        final int N = container.getShapeCount();
        Shape shape;
        int row2, col2;

        for (int i = 0; i < N; i++)
        {
            shape = container.getShapeImpl(i);

            if (!(shape instanceof CommentShape))
            {
                continue;
            }

            // 4: comment shape
            if (shape.m_eShape != 4)
            {
                continue;
            }

            row2 = ((CommentShape) shape).getRow();
            col2 = ((CommentShape) shape).getCol();

            if (row == row2 && col == col2)
            {
                return (CommentShape) shape;
            }
        }

        return null;
    }

    /**
     * Returns the text of each author element in order; an authors element with no author children
     * gives an empty list.
     */
    private ArrayList readAuthors(Element root)
    {
        ArrayList authors = new ArrayList();
        Element authorsNode = XmlUtil.getChildNodeByTagName(root, "authors");
        NodeList authorsNodes = XmlUtil.getChildNodesByTagName(authorsNode, "author");

        for (int i = 0; i < authorsNodes.getLength(); i++)
        {
            authors.add(XmlUtil.getValue((Element)authorsNodes.item(i)));
        }

        return authors;
    }

    /**
     * Reads a VML drawing part relative to xl/worksheets/: loads its relationship part, stores the
     * shapelayout markup, registers shape types and then creates shapes. Shape types are parsed
     * before shapes because dispatchVmlShapes resolves each shape's type through shapeTypeNames.
     * isHeaderFooter only suppresses the creation of picture shapes.
     */
    public void ParseVmlShapes
    (PackageArchive container, WorkbookModel sheetModel, String partPath, boolean isHeaderFooter)
    {
        worksheetContext = sheetModel;

        String slash = "";
        String filePath = PathUtils.CombinePath("xl/worksheets/", partPath);
        String fullPath = "/" + filePath;

        Document domDoc;
        Element root;
        Hashtable relations;

        try
        {
            // get package relations

            String relationPart = PathUtils.GetCorrespondingRelations(filePath);
            // The picture and shape parsers use these relations to resolve image references by id.
            relations = ReadRelationPart(container, "/" + relationPart);

            // read document

            domDoc = XmlUtil.parseXML(container.GetPart(fullPath));
            root = domDoc.getDocumentElement();

            // shape layout

            readShapeLayout(root);

            // shape types

            parseShapeTypes(root);

            // shapes

            dispatchVmlShapes(container, root, relations, isHeaderFooter);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates one sheet shape per v:shape child of the root, choosing the parser from the type
     * number the shape's type attribute maps to.
     */
    private void dispatchVmlShapes
    (PackageArchive container, Element root, Hashtable relations, boolean isHeaderFooter)
     throws DrawingException {
        NodeList shapes;
        Element e;
        String typeIdFull, typeId;
        DrawingContext container2;

        shapes = XmlUtil.getChildNodesByTagName(root, "v:shape");

        for (int i = 0; i < shapes.getLength(); i++)
        {
            e = (Element) shapes.item(i);

            container2 = worksheetContext.sheetImpl();
            typeIdFull = XmlUtil.getAttribute(e, "type");
            // The type attribute loses its first character before the lookup, so the table must be
            // keyed by the id without that leading character.
            typeId = typeIdFull.substring(1);
            typeId = (String) shapeTypeNames.get(typeId);

            // Unmapped types are skipped. Mapped ones are dispatched by number: 202 to the text
            // box parser, 75 to the picture parser, and 201 or any other number to the generic
            // shape parser.
            if (typeId == null)
            {
                continue;
            }

            // create discrete parser

            if (typeId.equalsIgnoreCase("202"))
            {
                new TextBoxVmlParser().ParseShape(e, container2);
            }
            else if (typeId.equalsIgnoreCase("75"))
            {
                // the pictures of the page header and footer are no shapes of the sheet
                if (!isHeaderFooter)
                    new PictureVmlParser().ParseShape(container, e, container2, relations);
            }
            else if (typeId.equalsIgnoreCase("201"))
            {
                new ShapeVmlParser().ParseShape(e, container2, relations);
            }
            else
            {
                new ShapeVmlParser().ParseShape(e, container2, relations);
            }
        }
    }

    /**
     * Keeps the shapelayout element as serialized text on the sheet's drawing context so
     * SerializeVmlDrawings can write it back unchanged; if serialization fails, elementToString
     * returns null and no shapelayout is written later.
     */
    private void readShapeLayout(Element root) throws DrawingException
    {
        Element e;
        DrawingContext container;

        e = XmlUtil.getElementByLocalName(root, "shapelayout");
        container = worksheetContext.sheetImpl();
        container.shapelayoutElementString = elementToString(e);
    }

    /**
     * Hands each shapetype whose o:spt is 202, 201 or 75 to the matching parser together with this
     * object; types without o:spt or with another number are ignored here.
     */
    private void parseShapeTypes(Element root) throws DrawingException
    {
        NodeList shapeTypes;
        Element e;
        String typeId;
        DrawingContext container;

        container = worksheetContext.sheetImpl();

        shapeTypes = XmlUtil.getChildNodesByTagName(root, "v:shapetype");

        for (int i = 0; i < shapeTypes.getLength(); i++)
        {
            e = (Element) shapeTypes.item(i);

            typeId = XmlUtil.getAttribute(e, "o:spt");
            
            if (typeId == null)
            {
                continue;
            }
            
            if (typeId.equalsIgnoreCase("202"))
            {
                new TextBoxVmlParser().ParseShapeType(e, container, this);
            }
            else if (typeId.equalsIgnoreCase("201"))
            {
                new ShapeVmlParser().ParseShapeType(e, container, this);
            }
            else if (typeId.equalsIgnoreCase("75"))
            {
                new PictureVmlParser().ParseShapeType(e, container, this);
            }
        }
    }

    /**
     * Reads a DrawingML drawing part relative to xl/worksheets/ and turns its anchors into shapes.
     * Anchors are taken by kind: two-cell first, then one-cell, then absolute, then those inside
     * AlternateContent choices. Shapes are therefore added in that order rather than in document
     * order. The whole part runs in one try, so an exception in any anchor is printed and the
     * remaining anchors are not read.
     */
    public void ParseDrawings
    (PackageArchive container, WorkbookModel sheetModel, String partPath)
    {
        worksheetContext = sheetModel;

        String filePath = PathUtils.CombinePath("xl/worksheets/", partPath);
        String fullPath = "/" + filePath;

        Document domDoc;
        Element root;
        Hashtable relations;

        try
        {
            // get relations

            int slashPos = partPath.lastIndexOf('/');
            String relationPart = PathUtils.GetCorrespondingRelations(filePath);
            relations = ReadRelationPart(container, "/" + relationPart);

            // read document

            domDoc = XmlUtil.parseXML(container.GetPart(fullPath));
            root = domDoc.getDocumentElement();

            // anchors

            NodeList anchors = XmlUtil.getChildNodesByTagName(root, "xdr:twoCellAnchor");

            for (int i = 0; i < anchors.getLength(); i++)
            {
                Element twoCellAnchor = (Element) anchors.item(i);
                parseAnchor(container, twoCellAnchor, relations);
            }

            anchors = XmlUtil.getChildNodesByTagName(root, "xdr:oneCellAnchor");

            for (int i = 0; i < anchors.getLength(); i++)
            {
                Element oneCellAnchor = (Element) anchors.item(i);
                parseAnchor(container, oneCellAnchor, relations);
            }

            anchors = XmlUtil.getChildNodesByTagName(root, "xdr:absoluteAnchor");

            for (int i = 0; i < anchors.getLength(); i++)
            {
                Element anchor = (Element) anchors.item(i);
                readAbsoluteAnchor(container, anchor, relations);
            }

            // anchors inside markup-compatibility choices
            
            NodeList alternateContentList =
                root.getElementsByTagNameNS
                ("http://schemas.openxmlformats.org/markup-compatibility/2006", "AlternateContent");
            
            // getElementsByTagNameNS matches descendants at any depth, so AlternateContent nested
            // anywhere in the part is found, not only direct children of the root.
            for (int i = 0; i < alternateContentList.getLength(); i++)
            {
                Element AlternateContent = (Element) alternateContentList.item(i);
                NodeList choiceList =
                    AlternateContent.getElementsByTagNameNS
                        ("http://schemas.openxmlformats.org/markup-compatibility/2006", "Choice");
                
                for (int j = 0; j < choiceList.getLength(); j++)
                {
                    Element Choice = (Element) choiceList.item(j);
                    
                    // Within a choice a two-cell anchor is preferred over a one-cell one; an
                    // absolute anchor in the same choice is read as well.
                    Element anchor = XmlUtil.getElementByLocalName(Choice, "twoCellAnchor");
                    
                    if (anchor == null)
                    {
                        anchor = XmlUtil.getElementByLocalName(Choice, "oneCellAnchor");
                    }
                    
                    if (anchor != null)
                    {
                        parseAnchor(container, anchor, relations);
                    }
                    
                    anchor = XmlUtil.getElementByLocalName(Choice, "absoluteAnchor");
                    
                    if (anchor != null)
                    {
                        readAbsoluteAnchor(container, anchor, relations);
                    }

                }
            }
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a table of PartRelation keyed by relationship Id from a .rels part. It returns null
     * if the parser yields no document; if parsing throws, the exception is printed and an empty
     * or partly filled table is returned. A TargetMode of External, in any letter case, marks the
     * relation as external, and a later duplicate Id replaces the earlier entry in the table.
     */
    public static Hashtable ReadRelationPart(PackageArchive container, String fullRelationPart)
    {
        Hashtable relations = new Hashtable();

        try
        {
            // read document

            Document domDoc = XmlUtil.parseXML(container.GetPart(fullRelationPart));

            if (domDoc == null)
            {
                return null;
            }

            Element root = domDoc.getDocumentElement();

            NodeList nl = XmlUtil.getChildNodesByTagName(root, "Relationship");

            for (int i = 0; i < nl.getLength(); i++)
            {
                Element e = (Element) nl.item(i);
                String target;

                String type = XmlUtil.getAttribute(e, "Type");

                String id = XmlUtil.getAttribute(e, "Id");
                target = XmlUtil.getAttribute(e, "Target");

                String targetMode = XmlUtil.getAttribute(e, "TargetMode");
                boolean isExernal =
                    (targetMode != null && targetMode.equalsIgnoreCase("External")) ? true : false;

                relations.put(id, new PartRelation(target, type, id, isExernal));
            }

            domDoc = null;
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        return relations;
    }

    /**
     * Handles only a graphic frame holding a chart inside an absolute anchor; any other content
     * returns without creating a shape. The chart becomes a new ChartObject in the sheet's
     * drawing, sized from xdr:ext, and its part is read from the relation target.
     */
    private void readAbsoluteAnchor
    (PackageArchive container, Element anchorElement, Hashtable relations) throws XmlParseException
    {
        DrawingContext container2;
        Element pos;
        Element ext;

        container2 = worksheetContext.sheetImpl();

        // Only the left and top offsets are reset here because an absolute anchor has no from
        // marker; the anchor itself is cleared.
        this.edgeRect.left = 0;
        this.edgeRect.top = 0;
        clientAnchor.clear();

        ext = XmlUtil.getChildNodeByTagName(anchorElement, "xdr:ext");
        Extent extent = new Extent();
        if (ext != null) {
            extent.cx = XmlUtil.getAttributeAsInt(ext, "cx");
            extent.cy = XmlUtil.getAttributeAsInt(ext, "cy");
        }
        pos = XmlUtil.getChildNodeByTagName(anchorElement, "xdr:graphicFrame");

        if (pos != null)
        {
            Element graphic;

            // graphic
            
            graphic = XmlUtil.getChildNodeByTagName(pos, "a:graphic");
            
            if (graphic == null)
            {
                return;
            }

            Element graphicData = XmlUtil.getChildNodeByTagName(graphic, "a:graphicData");
            
            if (graphicData == null)
            {
                return;
            }
            
            Element chart = XmlUtil.getChildNodeByTagName(graphicData, "c:chart");
            
            if (chart == null)
            {
                return;
            }
            

            String chartID = XmlUtil.getAttribute(chart, "r:id");
            // The chart's r:id must be present in relations; its target is turned into an absolute
            // part path before the chart part is read.
            String chartTarget = ((PartRelation) relations.get(chartID)).getTarget();
            
            // create chart
            
            ChartObject chartShape = new ChartObject(container2, new AnchoredRange());
            // The shape is added to the drawing before the chart part is read, so it is already in
            // place when ChartPartReader fills it.
            container2.getDrawingImpl().addShape(chartShape);
            
            chartShape.m_dg.convertShapeOffsetsFromEmus(clientAnchor, edgeRect);
            // An explicit size is applied only when both extents are non-zero. The multiplier is
            // 1/9525 and the cast truncates, so a cx of 14287 EMUs (about 1.5 px) gives a width of
            // 1. The anchor is then marked to move with cells but not resize, and fixup is called
            // with the sheet.
            if (extent.cx != 0 && extent.cy != 0) {
                // EMUs to pixels (1 / 9525)
                final double s = 0.00010498687664041995;
                clientAnchor.m_nWidth = (long) (extent.cx * s);
                clientAnchor.m_nHeight = (long) (extent.cy * s);
                clientAnchor.m_bDontSize = true;
                clientAnchor.m_bDontMove = false;
                clientAnchor.fixup(container2);
            }
            chartShape.setClientAnchor(clientAnchor);
            
            // read part
            
            new ChartPartReader().Parse(this, chartShape, container, BaseReader.getAbsolutePath(chartTarget));
        }
    }
    
    /**
     * Reads the from and to markers and the extent of a one- or two-cell anchor into the scratch
     * anchor. It then builds one shape from the first content found in this order: picture, chart
     * graphic frame, then sp, cxnSp or grpSp. Anchors with none of these add nothing.
     */
    private void parseAnchor
    (PackageArchive container, Element anchorElement, Hashtable relations) throws XmlParseException
    {
        Shape shape;
        DrawingContext container2;
        String editAs;
        Element from;
        Element to;
        Element ext;
        boolean isBox = false;
        boolean isGroup = false;
        
        shape = null;
        container2 = worksheetContext.sheetImpl();
        editAs = XmlUtil.getAttribute(anchorElement, "editAs");
        from = XmlUtil.getChildNodeByTagName(anchorElement, "xdr:from");
        // Both scratch objects are cleared so that a marker missing from this anchor leaves
        // cleared values rather than the previous anchor's.
        this.clientAnchor.clear();
        this.edgeRect.clear();
        if (from != null) {
            readFromMarker(clientAnchor, edgeRect, from);
        }
        to = XmlUtil.getChildNodeByTagName(anchorElement, "xdr:to");
        if (to != null) {
            readToMarker(clientAnchor, edgeRect, to);
        }
        // When there is no ext element both extents stay zero, and no explicit size is applied to
        // the shape built below.
        ext = XmlUtil.getChildNodeByTagName(anchorElement, "xdr:ext");
        Extent extent = new Extent();
        if (ext != null) {
            extent.cx = XmlUtil.getAttributeAsInt(ext, "cx");
            extent.cy = XmlUtil.getAttributeAsInt(ext, "cy");
        }
        
        // picture

        Element pic;
        AnchorPlacement shapePlacement;
        AnchorPlacement.EPlacement placement;

        pic = XmlUtil.getChildNodeByTagName(anchorElement, "xdr:pic");

        if (pic != null)
        {
            // readPicture returns null if the image could not be loaded or placed, and the anchor
            // is then dropped.
            shape = readPicture(container, pic, relations);

            if (shape == null)
            {
                return;
            }

            shapePlacement = (AnchorPlacement) shape.getShapeAnchor();

            // editAs maps oneCell to eMove, twoCell to eMoveAndSize and absolute to eFreeFloating,
            // and any other value falls back to eMoveAndSize; when editAs is absent, the placement
            // readPicture produced is left as it is.
            if (editAs != null)
            {
                placement = AnchorPlacement.eMoveAndSize;

                if (editAs.equalsIgnoreCase("oneCell"))
                {
                    placement = AnchorPlacement.eMove;
                }
                else if (editAs.equalsIgnoreCase("twoCell"))
                {
                    placement = AnchorPlacement.eMoveAndSize;
                }
                else if (editAs.equalsIgnoreCase("absolute"))
                {
                    placement = AnchorPlacement.eFreeFloating;
                }

                shapePlacement.setPlacementStyle(placement);
                shape.setShapeAnchor(shapePlacement);
            }

            return;
        }

        pic = XmlUtil.getChildNodeByTagName(anchorElement, "xdr:graphicFrame");

        if (pic != null)
        {
            Element nvGraphicFramePr;
            Element graphic;
            String idAttribute;
            String shapeName;
            String descr;
            Element nvPr;
            
            nvGraphicFramePr = XmlUtil.getChildNodeByTagName(pic, "xdr:nvGraphicFramePr");
            nvPr = XmlUtil.getChildNodeByTagName(nvGraphicFramePr, "xdr:cNvPr");
            idAttribute = XmlUtil.getAttribute(nvPr, "id");
            shapeName = XmlUtil.getAttribute(nvPr, "name");
            descr = XmlUtil.getAttribute(nvPr, "descr");

            graphic = XmlUtil.getChildNodeByTagName(pic, "a:graphic");
            
            if (graphic == null)
            {
                return;
            }

            Element graphicData = XmlUtil.getChildNodeByTagName(graphic, "a:graphicData");
            
            if (graphicData == null)
            {
                return;
            }
            
            Element chart = XmlUtil.getChildNodeByTagName(graphicData, "c:chart");
            
            if (chart == null)
            {
                return;
            }
            

            String chartID = XmlUtil.getAttribute(chart, "r:id");
            String chartTarget = ((PartRelation) relations.get(chartID)).getTarget();
            
            // create chart
            
            ChartObject chartShape = new ChartObject(container2, new AnchoredRange());
            // Charts inside one- and two-cell anchors follow the same steps as in
            // readAbsoluteAnchor, using the markers read above, and additionally take the frame's
            // name.
            container2.getDrawingImpl().addShape(chartShape);
            
            chartShape.m_dg.convertShapeOffsetsFromEmus(clientAnchor, edgeRect);
            if (extent.cx != 0 && extent.cy != 0) {
                // EMUs to pixels (1 / 9525)
                final double s = 0.00010498687664041995;
                clientAnchor.m_nWidth = (long) (extent.cx * s);
                clientAnchor.m_nHeight = (long) (extent.cy * s);
                clientAnchor.m_bDontSize = true;
                clientAnchor.m_bDontMove = false;
                clientAnchor.fixup(container2);
            }
            chartShape.setClientAnchor(clientAnchor);
            chartShape.setName(shapeName);
            
            // read part
            
            new ChartPartReader().Parse(this, chartShape, container, BaseReader.getAbsolutePath(chartTarget));

            return;
        }
        
        // sp
        
        Element sp = null;
        
        // sp is tried first, then cxnSp, then grpSp; isGroup becomes true only when both the sp
        // and cxnSp lookups fail.
        sp = XmlUtil.getChildNodeByTagName(anchorElement, "xdr:sp");
        isGroup = false;
        
        if (sp == null)
        {
            sp = XmlUtil.getChildNodeByTagName(anchorElement, "xdr:cxnSp");
        }
        
        if (sp == null)
        {
            sp = XmlUtil.getChildNodeByTagName(anchorElement, "xdr:grpSp");
            isGroup = true;
        }
        
        
        
        if (sp != null)
        {
            isBox = isTextBox(sp);
            int type;
            
            // Text boxes are created with type 3, everything else with type 1.
            if (isBox)
            {
                type = 3;
            }
            else
            {
                type = 1;
            }
            
            // made as a shape of its own: addGRObject gives a chart for kind 5
            shape = new CommentShape(container2.getDrawingImpl(), new AnchoredRange(), (short) type);
            // The shape is added to the drawing before its anchor and markup are set.
            container2.getDrawingImpl().addShape(shape);
            
            CommentShape mergeShape = (CommentShape) shape;
            
            mergeShape.m_dg.convertShapeOffsetsFromEmus(clientAnchor, edgeRect);
            if (extent.cx != 0 && extent.cy != 0) {
                // EMUs to pixels (1 / 9525)
                final double s = 0.00010498687664041995;
                clientAnchor.m_nWidth = (long) (extent.cx * s);
                clientAnchor.m_nHeight = (long) (extent.cy * s);
                clientAnchor.m_bDontSize = true;
                clientAnchor.m_bDontMove = false;
                clientAnchor.fixup(container2);
            }
            mergeShape.setClientAnchor(clientAnchor);
            
            // The element's markup is kept as a string with everything up to the XML declaration's
            // "?>" cut off, and SerializeDrawings writes shapes of kinds other than 3 back from
            // this string. A transformer failure is printed and leaves the shape without stored
            // markup.
            StringWriter sw = new StringWriter();
                
            try
            {
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer tr = tf.newTransformer();
                tr.transform(new DOMSource(sp), new StreamResult(sw));
            
                String objString = sw.toString();
                objString = objString.substring(objString.indexOf("?>") + 2);
                mergeShape.setOpenXMLStringBuffer(objString);
            }
            
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            // Text boxes also have their text parsed into the shape, and SerializeDrawings writes
            // kind 3 from that parsed state.
            if (isBox)
            {
                DrawingShapeParser shapeParser = new DrawingShapeParser(this);
                shapeParser.ParseTextBox(shape, sp);
            }
            
            // Groups record the relations their nested pictures and hyperlinks refer to, so
            // SerializeDrawings can add them back to the drawing relations when the group is
            // written from its markup.
            if (isGroup)
            {
                Workbook book = worksheetContext.bookImpl();
                
                collectPreservedRels(book, shape, sp, relations);
            }
        }
        
        Element clientData = XmlUtil.getChildNodeByTagName(anchorElement, "xdr:clientData");
    }

    /**
     * Recursively walks a group and its nested groups. For each picture's blip embed and each sp
     * hyperlink it adds the target, combined with xl/drawings, to the workbook's preserve list,
     * and adds a copy of the relation to the top-level shape. Each referenced id has to be present
     * in relations.
     */
    private void collectPreservedRels(Workbook book, Shape shape, Element group, Hashtable relations)
    {
        // picture 
        
        NodeList preservePicList = XmlUtil.getChildNodesByTagName(group, "xdr:pic");
        
        for (int i = 0; i < preservePicList.getLength(); i++)
        {
            
            Element pic = (Element) preservePicList.item(i);
            
            Element blipFill = XmlUtil.getChildNodeByTagName(pic, "xdr:blipFill");
            
            if (blipFill != null)
            {
                Element blip = XmlUtil.getChildNodeByTagName(blipFill, "a:blip");
                
                if (blip != null)
                {
                    String id = XmlUtil.getAttributeNS
                    (blip, "embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                    
                    PartRelation rel = (PartRelation) relations.get(id);
                    
                    String target = rel.getTarget();
                    String targetPath = BaseReader.CombinePath("xl/drawings", target);
                    book.getPreserveRelTarget().add(targetPath);
                    shape.getPreservePicRels().add(new PartRelation(rel));
                }
                
            }
        }
        
        // group
        
        NodeList preserveGroupList = XmlUtil.getChildNodesByTagName(group, "xdr:grpSp");
        
        // Nested groups recurse with the same top-level shape, so all relations found at any depth
        // land on it.
        for (int i = 0; i < preserveGroupList.getLength(); i++)
        {
            
            Element g = (Element) preserveGroupList.item(i);
            
            collectPreservedRels(book, shape, g, relations);
        }
        
        // sp
        
        NodeList preserveShapeList = XmlUtil.getChildNodesByTagName(group, "xdr:sp");
        
        for (int i = 0; i < preserveShapeList.getLength(); i++)
        {
            
            Element shapeX = (Element) preserveShapeList.item(i);
            
            Element nvSpPr = XmlUtil.getChildNodeByTagName(shapeX, "xdr:nvSpPr");
            
            if (nvSpPr != null)
            {
                Element cNvPr = XmlUtil.getChildNodeByTagName(nvSpPr, "xdr:cNvPr");
                
                if (cNvPr != null)
                {
                    Element hlinkClick = XmlUtil.getChildNodeByTagName(cNvPr, "a:hlinkClick");
                    
                    if (hlinkClick != null)
                    {
                        String id = XmlUtil.getAttributeNS
                        (hlinkClick, "id", 
                            "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                        
                        PartRelation rel = (PartRelation) relations.get(id);
                        
                        String target = rel.getTarget();
                        String targetPath = BaseReader.CombinePath("xl/drawings", target);
                        book.getPreserveRelTarget().add(targetPath);
                        shape.getPreservePicRels().add(new PartRelation(rel));
                    }
                }
            }
            
        }
            
    }

    /**
     * Serializes an element with a default Transformer and drops everything up to and including
     * the XML declaration's "?>"; returns null after printing any transformer exception.
     */
    private String elementToString(Element node)
    {
        String objString;

        StringWriter sw = new StringWriter();

        try
        {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer tr = tf.newTransformer();
            tr.transform(new DOMSource(node), new StreamResult(sw));

            objString = sw.toString();
            objString = objString.substring(objString.indexOf("?>") + 2);

            return objString;
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
    
    /**
     * True only when nvSpPr/cNvSpPr carries a txBox attribute equal to "1" in any letter case; a
     * missing element or attribute, or another value such as "0", gives false.
     */
    private boolean isTextBox(Element shape)
    {
        Element nonVisual;
        Element cNvSpPr;
        
        nonVisual = XmlUtil.getChildNodeByTagName(shape, "xdr:nvSpPr");
        
        if (nonVisual == null)
        {
            return false;
        }
        
        cNvSpPr = XmlUtil.getChildNodeByTagName(nonVisual, "xdr:cNvSpPr");
        
        if (cNvSpPr == null)
        {
            return false;
        }
        
        if (XmlUtil.hasAttribute(cNvSpPr, "txBox"))
        {
            if (XmlUtil.getAttribute(cNvSpPr, "txBox").equalsIgnoreCase("1"))
            {
                return true;
            }
        }
        
        return false;
    }
 
    /**
     * Loads the image of a picture element through its blip embed id and creates a picture shape
     * in the sheet from the bytes. The shape is positioned by the current scratch anchor and named
     * from cNvPr. Returns null if reading or creating the shape throws.
     */
    private Shape readPicture
    (PackageArchive container, Element pic, Hashtable relations) throws DrawingException {
        Element nvPicPr;
        Element nvPr;
        Element blipFill;
        Element blip;
        Element pShapePr;
        String idAttribute;
        String shapeName;
        String descr;
        String embedAttrValue;
        String imagePath;

        // properties

        nvPicPr = XmlUtil.getChildNodeByTagName(pic, "xdr:nvPicPr");
        nvPr = XmlUtil.getChildNodeByTagName(nvPicPr, "xdr:cNvPr");
        idAttribute = XmlUtil.getAttribute(nvPr, "id");
        shapeName = XmlUtil.getAttribute(nvPr, "name");
        descr = XmlUtil.getAttribute(nvPr, "descr");
        pShapePr = XmlUtil.getChildNodeByTagName(nvPicPr, "xdr:cNvPicPr");

        // image

        blipFill = XmlUtil.getChildNodeByTagName(pic, "xdr:blipFill");
        blip = XmlUtil.getChildNodeByTagName(blipFill, "a:blip");
        embedAttrValue = XmlUtil.getAttributeNS
        (blip, "embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

        PartRelation rel = (PartRelation) relations.get(embedAttrValue);
        imagePath = rel.getTarget();
        imagePath = PathUtils.CombinePath("xl/drawings/", imagePath);

        try
        {
            InputStream s;
            int n, ntot, nrem, nread;
            byte[] nBytes;
            Shape shape;

            // The buffer is sized from available(), then filled by repeated reads until that many
            // bytes have arrived or the stream ends.
            s = container.GetPart("/" + imagePath);
            n = s.available();
            nBytes = new byte[n];
            ntot = 0;
            nrem = n;

            while (ntot < n && (nread = s.read(nBytes, ntot, nrem)) >= 0)
            {
                ntot += nread;
                nrem -= nread;
            }

            s.close();

            // store image

            shape = worksheetContext.addPicture(0.0, 0.0, 1.0, 1.0, nBytes).getShapeImpl();
            shape.m_dg.convertShapeOffsetsFromEmus(clientAnchor, edgeRect);
            shape.setClientAnchor(clientAnchor);
            if (shapeName != null)
            {
                shape.setName(shapeName);
            }
            
            return shape;
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Counts up from 1 with no clash check: the first call gives "xl/comments1.xml", or
     * "xl/comments1.bin" when isExcelBinary is true.
     */
    public String GenerateCommentsName(boolean isExcelBinary)
    {
        int cc = ++commentCounter;
        String commentsName = "xl/comments" + cc + (isExcelBinary ? ".bin" : ".xml");

        return commentsName;
    }

    /**
     * Advances shapeCounter until the candidate name is not a key of vmlDrawingNames, then stores
     * the name under the counter as a string; the first call yields "xl/drawings/vmlDrawing1.vml".
     */
    public String GenerateVmlDrawingsName()
    {
        String shapeName;

        do
        {
            int sc = ++shapeCounter;
            shapeName = "xl/drawings/vmlDrawing" + sc + ".vml";
        }

        while (vmlDrawingNames.containsKey(shapeName));

        vmlDrawingNames.put(String.valueOf(shapeCounter), shapeName);

        return shapeName;
    }

    /**
     * Same scheme for table parts: the first call gives "xl/tables/table1.xml", or the .bin form
     * for the binary format.
     */
    public String GeneratetablePartsName(boolean isExcelBinary)
    {
        String tableName;

        do
        {
            int tc = ++tablePartCounter;
            tableName = "xl/tables/table" + tc + (isExcelBinary ? ".bin" : ".xml");
        }

        while (tablePartNames.containsKey(tableName));

        tablePartNames.put(String.valueOf(tablePartCounter), tableName);

        return tableName;
    }
    
    /**
     * The entry stored under the counter is what SerializeDrawings, SerializeChartSheetDrawings
     * and writeDrawingRelations read back, so each drawing must be named here before it is
     * written.
     */
    public String GenerateDrawingsName()
    {
        String drawingName;

        do
        {
            int dc = ++drawingCounter;
            drawingName = "xl/drawings/drawing" + dc + ".xml";
        }

        while (drawingNames.containsKey(drawingName));

        drawingNames.put(String.valueOf(drawingCounter), drawingName);

        return drawingName;
    }

    /**
     * Picks the extension from imageType (5 jpeg, -1 gif, 2 emf, 3 wmf, 7 bmp, anything else png)
     * and registers its default content type through packageWriter. It then advances imageCounter
     * until the name is free: with imageCounter at 2 and type 5 it returns "xl/media/image3.jpeg",
     * unless image3.jpeg is among the preserved names.
     */
    public String GeneratePicturesName(int imageType)
    {
        String extension;
        String dotExtension;
        String mediaPath;
        String fileName;

        extension = "png";

        switch (imageType)
        {
            case (5):
                dotExtension = "jpeg";
                this.packageWriter.RegisterDefaultContentTypes
                    (dotExtension, "image/jpeg");
                break;

            case (-1):
                dotExtension = "gif";
                this.packageWriter.RegisterDefaultContentTypes
                    (dotExtension, "image/gif");
                break;

            case (2):
                dotExtension = "emf";
                this.packageWriter.RegisterDefaultContentTypes
                    (dotExtension, "image/emf");
                break;

            case (3):
                dotExtension = "wmf";
                this.packageWriter.RegisterDefaultContentTypes
                    (dotExtension, "image/wmf");
                break;

            case (7):
                dotExtension = "bmp";
                this.packageWriter.RegisterDefaultContentTypes
                    (dotExtension, "image/bmp");
                break;
                
            default:
                dotExtension = "png";
                this.packageWriter.RegisterDefaultContentTypes
                    (dotExtension, "image/png");
                break;
        }

        // The loop repeats while the candidate path is a key of mediaPaths or its bare file name
        // is in usedImageFileNames.
        do
        {
            int ic = ++imageCounter;
            mediaPath = "xl/media/image" + ic + "." + dotExtension;
            fileName = "image" + ic + "." + dotExtension;
        }

        while (mediaPaths.containsKey(mediaPath)
            || usedImageFileNames.indexOf(fileName) != -1);

        mediaPaths.put(String.valueOf(imageCounter), mediaPath);

        return mediaPath;
    }

    /**
     * Writes the current drawing part for a chart sheet, holding only that sheet's single chart,
     * then flushes the parts the chart writer queued.
     */
    public void SerializeChartSheetDrawings
    (PackageArchive container, WorkbookModel sheetModel, DrawingContext container2)
    throws IOException, XmlParseException
    {
        this.worksheetContext = sheetModel;
        this.packageWriter = container;
        ChartObject sheetChart;
        OutputStream outputStream;
        StringWriter buffer;

        Workbook book = worksheetContext.bookImpl();
        // Preserved image names are collected before any writer runs so that images named while
        // writing avoid them.
        collectUsedImageNames(book);

        outputStream = container.CreatePart
        ((String) this.drawingNames.get(String.valueOf(this.drawingCounter)),
        "application/vnd.openxmlformats-officedocument.drawing+xml");
        buffer = new StringWriter();
        buffer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        buffer.write
        ("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" " +
        "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");

        sheetChart = container2.getChartSheetFcChartImpl();
        container2.getDrawingImpl().getShapeCount();

        new ChartObjectWriter().SerializeChartSheet(buffer, sheetChart, this);
        buffer.write("</xdr:wsDr>");

        // The queued chart parts and text-box images are flushed before writeDrawingRelations,
        // because they look up their targets by id in drawingRelations and that method clears it.
        outputStream.write(buffer.toString().getBytes("UTF-8"));
        
        // chart parts
        
        flushChartParts();
        
        // start textboxes

        flushTextBoxes();

        // relations

        writeDrawingRelations();
    }

    /**
     * Adds the last path segment of each preserved target, e.g. "xl/media/image2.png" gives
     * "image2.png"; the list is only ever appended to, so repeated calls add duplicates, which do
     * not change the lookup.
     */
    private void collectUsedImageNames(Workbook book)
    {
        String target;
        String fileName;

        ArrayList rtarget = book.getPreserveRelTarget();

        for (int i = 0; i < rtarget.size(); i++)
        {
            target = (String) rtarget.get(i);
            int pos = target.lastIndexOf('/');
            fileName = target.substring(pos + 1);
            this.usedImageFileNames.add(fileName);
        }
    }
    
    /**
     * Writes the sheet's DrawingML part under the name last generated by GenerateDrawingsName.
     * Relations preserved on shapes are registered in drawingRelations first. Each non-transient
     * shape other than a kind 4 comment then goes to its writer, and finally the queued chart
     * parts, text-box images and the relationship part are written.
     */
    public void SerializeDrawings
    (PackageArchive container, WorkbookModel sheetModel, DrawingContext container2)
    throws IOException, XmlParseException
    {
        Shape shape;
        ArrayList preserveRels;
        PartRelation rel;
        this.worksheetContext = sheetModel;
        this.packageWriter = container;
        OutputStream outputStream;
        StringWriter buffer;
        int N;

        Workbook book = worksheetContext.bookImpl();
        collectUsedImageNames(book);

        outputStream = container.CreatePart
        ((String) this.drawingNames.get(String.valueOf(this.drawingCounter)),
        "application/vnd.openxmlformats-officedocument.drawing+xml");
        buffer = new StringWriter();
        buffer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        buffer.write
        ("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" " +
        "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");

        N = container2.getDrawingImpl().getShapeCount();

        // start external relations
        
        for (int  i = 0; i < N; i++)
        {
            // Every shape's preserved relations are added, under their original ids, before any
            // shape is written.
            shape = container2.getDrawingImpl().getShapeImpl(i);
            preserveRels = shape.getPreservePicRels();
            
            for (int j = 0; j < preserveRels.size(); j++)
            {
                rel = (PartRelation) preserveRels.get(j);
                
                drawingRelations.Add(rel.getID(), new PartRelation(rel));
            }
        }
        
        // start shapes except comments
        
        for (int i = 0; i < N; i++)
        {

            shape = container2.getDrawingImpl().getShapeImpl(i);
            // Transient shapes are never written to the drawing part.
            if (shape.isTransient())
            {
                continue;
            }

            // comment

            if (shape instanceof CommentShape)
            {
                // Kind 4 comments belong to the VML part and are written by SerializeVmlDrawings
                // instead.
                if (shape.m_eShape == 4)
                {
                    continue;
                }
                
                // A shape other than a text box that carries its source markup is written back
                // from that markup; a text box is written from what it holds now. A failure there
                // is printed and the remaining shapes are still written.
                if (shape.m_eShape != 3 && ((CommentShape) shape).getOpenXMLStringBuffer() != null)
                {
                    try
                    {
                    new CellAnchorWriter().Serialize(buffer, shape, this);
                    }
                    
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                
                else if (shape.m_eShape == 3)
                {
                    new ColorSink().Serialize(buffer, shape, this);
                }
                
            }

            // image

            if (shape instanceof PictureShape)
            {
                new PictureShapeWriter().Serialize(buffer, shape, this);
            }
            else if (shape instanceof ChartObject)
            {
                new ChartObjectWriter().Serialize(buffer, shape, this);
            }
        }

        // finish sheet
        
        buffer.write("</xdr:wsDr>");

        // The whole part is built in memory and written in one call as UTF-8.
        outputStream.write(buffer.toString().getBytes("UTF-8"));
        
        // chart parts
        
        flushChartParts();
        
        // start textboxes

        flushTextBoxes();

        // relations

        writeDrawingRelations();
    }

    /**
     * For each queued chart, writes its XML to the part named by its drawing relation target
     * without the first character, e.g. "/xl/charts/chart1.xml" becomes "xl/charts/chart1.xml". If
     * relation data was queued for the same id, element 0 becomes the chart's rels part. When the
     * list is longer, element 1 is written as a further rels file at the element 2 path, again
     * without its first character. An IOException skips the rest of that chart only, and both
     * queues are cleared at the end.
     */
    private void flushChartParts()
    {
        String id;
        String target;
        String partName;
        StringWriter buffer;

        for (Object idx : pendingChartParts.keySet()) {
            id = (String) idx;

            buffer = (StringWriter) pendingChartParts.get(id);
            target = ((PartRelation) drawingRelations.getRelations().get(id)).getTarget();

            try
            {
                partName = target.substring(1);
                packageWriter.CreatePart(partName,
                "application/vnd.openxmlformats-officedocument.drawingml.chart+xml"
                ).write(buffer.toString().getBytes("UTF-8"));
                ArrayList relationList = (ArrayList) chartRelationLists.get(id);
                if (relationList != null)
                {
                    int pos;
                    String chartRelPath;
                    OutputStream chartRelStream;
                    buffer = (StringWriter) relationList.get(0);
                    // The rels path inserts _rels before the file name: "xl/charts/chart1.xml"
                    // gives "xl/charts/_rels/chart1.xml.rels".
                    pos = partName.lastIndexOf('/');
                    chartRelPath =
                            partName.substring(0, pos) +
                            "/_rels/" +
                            partName.substring(pos + 1) +
                            ".rels";
                    chartRelStream = packageWriter.CreateNewEntry(chartRelPath);
                    chartRelStream.write(buffer.toString().getBytes("UTF-8"));
                    if (relationList.size() > 1)
                    {
                        PartRelation dataRel;
                        String dataTarget;
                        ArrayList tempRelList;
                        OutputStream dataStream;

                        tempRelList = (ArrayList) relationList.get(1);
                        dataTarget = (String) relationList.get(2);
                        dataTarget = dataTarget.substring(1);
                        dataStream = packageWriter.CreateNewEntry(dataTarget);
                        buffer = new StringWriter();
                        buffer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
                        buffer.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
                        for (int i = 0; i < tempRelList.size(); i++)
                        {
                            dataRel = (PartRelation) tempRelList.get(i);
                            buffer.write
                                    (
                                            "<Relationship Id=\""
                                            + dataRel.getID()
                                            + "\" Type=\""
                                            + dataRel.getType()
                                            + "\" Target=\""
                                            + dataRel.getTarget()
                                            + "\" "
                                    );
                            if (dataRel.IsExternal())
                            {
                                buffer.write("TargetMode=\"External\" ");
                            }
                            buffer.write("/>");
                        }
                        buffer.write("</Relationships>");
                        dataStream.write(buffer.toString().getBytes("UTF-8"));
                    }
                }
            }

            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        pendingChartParts.clear();
        chartRelationLists.clear();
    }

    /**
     * Writes the image bytes of each queued shape to the target of its drawing relation minus the
     * first character, then empties the queue; an IOException is printed and only that entry is
     * skipped.
     */
    private void flushTextBoxes()
    {
        String id;
        String consPart, target;
        PictureShape shape;

        for (Object idx : textBoxes.keySet()) {
            id = (String) idx;

            shape = (PictureShape) textBoxes.get(id);
            target = ((PartRelation) drawingRelations.getRelations().get(id)).getTarget();

            try
            {
                consPart = target.substring(1);
                OutputStream s = packageWriter.CreateNewEntry(consPart);
                s.write(new ImageDataSource(shape).getImageData());
            }

            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        textBoxes.clear();
    }

    /**
     * Writes the rels part of the current drawing, named from drawingCounter, with one
     * Relationship per entry in Hashtable key order, which need not match insertion order. Targets
     * are XML-encoded here, unlike in writeRelationPart. Nothing is written when the set is empty,
     * but it is cleared in either case so the next drawing starts empty.
     */
    private void writeDrawingRelations() throws IOException, XmlParseException {
        int pos;
        String drawingName;
        String drawingRelsPath;
        StringWriter buffer;
        OutputStream drawingRelsStream;

        if (drawingRelations.getCount() > 0)
        {
            drawingName = (String) drawingNames.get(String.valueOf(drawingCounter));
            pos = drawingName.lastIndexOf('/');
            // For "xl/drawings/drawing1.xml" this gives "xl/drawings/_rels/drawing1.xml.rels".
            drawingRelsPath = drawingName.substring(0, pos) + "/_rels/" + drawingName.substring(pos + 1) + ".rels";
            drawingRelsStream = packageWriter.CreateNewEntry(drawingRelsPath);
            buffer = new StringWriter();
            buffer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            buffer.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");

            Hashtable relations = drawingRelations.getRelations();
            PartRelation drawingRel;

            for (Object mapKey : relations.keySet()) {
                String id = (String) mapKey;
                drawingRel = (PartRelation) relations.get(id);
                buffer.write
                (
                    "<Relationship Id=\""
                    + id
                    + "\" Type=\""
                    + drawingRel.getType()
                    + "\" Target=\""
                    + app.sheet.XmlUtil.encodeXML(drawingRel.getTarget())
                    + "\" " );

                String relationshipFlag;
                // Only external relations get a TargetMode attribute; internal ones are written
                // without it.
                relationshipFlag = drawingRel.IsExternal() ? "External" : "Internal";

                if (relationshipFlag.equalsIgnoreCase("External"))
                {
                    buffer.write("TargetMode=\"External\" ");
                }

                buffer.write("/>");
            }

            buffer.write("</Relationships>");
            drawingRelsStream.write(buffer.toString().getBytes("UTF-8"));
        }

        drawingRelations.Clear();
    }

    /**
     * Writes the given relations as the rels part of destPartName, e.g.
     * "xl/drawings/vmlDrawing1.vml" gives "xl/drawings/_rels/vmlDrawing1.vml.rels". Targets go in
     * as stored, without encoding, and the set is left as it is; an empty set writes nothing.
     */
    private void writeRelationPart
    (PartRelations drawingRelations, String destPartName) throws IOException, XmlParseException
     {
        int pos;
        String drawingRelsPath;
        StringWriter buffer;
        OutputStream drawingRelsStream;

        if (drawingRelations.getCount() > 0)
        {
            pos = destPartName.lastIndexOf('/');
            drawingRelsPath = 
                destPartName.substring(0, pos) + 
                "/_rels/" + 
                destPartName.substring(pos + 1) + 
                ".rels";
            drawingRelsStream = packageWriter.CreateNewEntry(drawingRelsPath);
            buffer = new StringWriter();
            buffer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            buffer.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");

            Hashtable relations = drawingRelations.getRelations();
            PartRelation drawingRel;

            for (Object mapKey : relations.keySet()) {
                String id = (String) mapKey;
                drawingRel = (PartRelation) relations.get(id);
                buffer.write
                (
                        "<Relationship Id=\""
                        + id
                        + "\" Type=\""
                        + drawingRel.getType()
                        + "\" Target=\""
                        + drawingRel.getTarget()
                        + "\" "
                );

                if (drawingRel.IsExternal())
                {
                    buffer.write("TargetMode=\"External\" ");
                }

                buffer.write("/>");
            }

            buffer.write("</Relationships>");
            drawingRelsStream.write(buffer.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Writes the sheet's VML part at name: the shapelayout markup when any shape would be written,
     * each kind 4 comment, and each control not tied to an AutoFilter. Relations carried by
     * controls are gathered into a local set that becomes this part's rels. They are also copied
     * into the director's controlRelations under the sheet name prefixed to the id.
     */
    public void SerializeVmlDrawings
    (PackageArchive container, DrawingContext container2, String name) throws IOException, XmlParseException
     {
        int N;
        Shape shape;
        StringWriter buffer;

        this.packageWriter = container;
        // The vml extension's content type is registered before the part entry is created.
        container.RegisterDefaultContentTypes
            ("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");

        OutputStream s = container.CreateNewEntry(name);

        buffer = new StringWriter();
        buffer.write("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
        buffer.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
        buffer.write(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");

        // shape layout 
        
        if (countVisibleShapes(container2) > 0)
        
        {
            // The layout stored by readShapeLayout is written verbatim, only when
            // countVisibleShapes finds something and only if it is not null.
            String shapeLayoutElement = container2.shapelayoutElementString;

            if (shapeLayoutElement != null)
            {
                buffer.write(shapeLayoutElement);
            }
            
            
        }

        // shapes

        N = container2.getDrawingImpl().getShapeCount();

        ControlHost controlHost;
        Object[] relKeys;
        String key;
        PartRelation rel;
        HashMap controlRels = director.controlRelations;
        PartRelations xkpartRelations = new PartRelations();

        for (int i = 0; i < N; i++)
        {
            shape = container2.getDrawingImpl().getShapeImpl(i);

            // Transient shapes are skipped here just as in countVisibleShapes.
            if (shape.isTransient())
            {
                continue;
            }

            // comment
            
            if (shape instanceof CommentShape)
            {
                if (shape.m_eShape == 4)
                {
                    // Comment shapes of kind 4 go through CommentVmlWriter here, the counterpart
                    // of their being skipped in SerializeDrawings.
                    CommentVmlWriter commentSink = new CommentVmlWriter();
                    commentSink.Serialize(buffer, shape, this);
                }
            } 
            
            // control host 
            
            if (shape instanceof ControlHost)
            {
                controlHost = (ControlHost) shape;
                
                // skip AutoFilter buttons
                
                if (controlHost.isUsedByFilter())
                {
                    continue;
                }
                
                // skip filtering auto filter areas as buttons as well
                
                if (((ControlHost.Model) controlHost.getModel()).getHandler() instanceof AutoFilterRecord)
                {
                    continue;
                }
                
                // drawing relations
                
                HashMap drawsRels = controlHost.getDrawsRels();
                
                if (drawsRels != null && drawsRels.size() > 0)
                {
                     // Each relation is added to this part's relations under its own id. In
                     // controlRels it is stored under the sheet name followed by the id, e.g.
                     // sheet "Sheet1" with "rId2" gives "Sheet1rId2", whether or not the bare id
                     // is already a key.
                     relKeys = drawsRels.keySet().toArray();
                     
                     for (int j = 0; j < relKeys.length; j++)
                     {
                         key = (String) relKeys[j];
                         rel = (PartRelation) drawsRels.get(key);
                         xkpartRelations.Add(key, rel);
                         
                         // also overwrite what is in the master controls hash table
                         
                         if (!controlRels.containsKey(key))
                         {
                             
                             controlRels.put(container2.getName() + key, rel);
                         }
                         
                         // overwrite relation
                         
                         else
                         {
                             controlRels.put(container2.getName() + key, rel);
                         }
                         
                         
                     }
                }
                
                // Stored control markup takes precedence. Without it, only the control kinds 20,
                // 11 and 18 (list box) are written, each preceded by its own shape type; other
                // kinds produce no VML.
                if (controlHost.getOpenXMLStringBuffer() != null)
                {
                    // pick up xml string if exists
                    
                    new ControlWriter().Serialize(buffer, shape, this);
                    
                    
                }
                
                else
                {

                // 20: drop-down, 11: check box
                if (controlHost.m_eControl == 20)
                {
                    ShapeAnchorWriter writer = new ListBoxVmlWriter();
                    writer.SerializeShapeType(buffer);
                    writer.Serialize(buffer, shape, this);
                }

                else if (controlHost.m_eControl == 11)
                {
                    ShapeAnchorWriter writer = new CheckBoxVmlWriter();
                    writer.SerializeShapeType(buffer);
                    writer.Serialize(buffer, shape, this);
                }

                else if (controlHost.m_eControl == 18)
                {
                    ShapeAnchorWriter writer = new ListBoxVmlWriter();
                    writer.SerializeShapeType(buffer);
                    writer.Serialize(buffer, shape, this);
                }
                }
            }
        }

        // The root element is closed and the whole part written as UTF-8 before its rels part is
        // written.
        buffer.write("</xml>");
        s.write(buffer.toString().getBytes("UTF-8"));

        // relations

        writeRelationPart(xkpartRelations, name);
    }
    
    /**
     * Counts the shapes SerializeVmlDrawings would visit: non-transient kind 4 comments plus
     * controls not used by or tied to an AutoFilter, each control counted whatever its kind. The
     * skip rules must match those in SerializeVmlDrawings, or the shapelayout decision will
     * disagree with what gets written.
     */
    int countVisibleShapes(DrawingContext container2)
    {
        Shape shape;
        int count = 0;
        int N = container2.getDrawingImpl().getShapeCount();
        ControlHost controlHost;
        HashMap controlRels = director.controlRelations;
        PartRelations xkpartRelations = new PartRelations();

        for (int i = 0; i < N; i++)
        {
            shape = container2.getDrawingImpl().getShapeImpl(i);

            if (shape.isTransient())
            {
                continue;
            }

            // comment
            
            if (shape instanceof CommentShape)
            {
                if (shape.m_eShape == 4)
                {
                    count++;
                }
            }
            
            
            // control host 
            
            if (shape instanceof ControlHost)
            {
                controlHost = (ControlHost) shape;
                
                // skip AutoFilter buttons
                
                if (controlHost.isUsedByFilter())
                {
                    continue;
                }
                
                // skip filtering auto filter areas as buttons as well
                
                if (((ControlHost.Model) controlHost.getModel()).getHandler() instanceof AutoFilterRecord)
                {
                    continue;
                }
                
                count++;
            }
        }

        return count;
    }

    /**
     * Writes a VML part holding header and footer pictures, each preceded by its own shape type.
     * drawingRelations is written as this part's rels and then used by flushTextBoxes to find the
     * targets of queued images. It is cleared only after both.
     */
    public void SerializeVmlHFDrawings
    (PackageArchive container, DrawingContext container2, PictureCollection rObjs, String name)
     throws IOException, XmlParseException
     {
        int N;
        PictureShape shape;
        StringWriter buffer;

        this.packageWriter = container;
        container.RegisterDefaultContentTypes
            ("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");

        OutputStream s = container.CreateNewEntry(name);

        buffer = new StringWriter();
        buffer.write("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
        buffer.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
        buffer.write(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");

        // shapes

        N = rObjs.getSize();

        for (int i = 0; i < N; i++)
        {
            shape = rObjs.get(i);

            // image

            HeaderFooterVmlWriter writer = new HeaderFooterVmlWriter();
            writer.SerializeShapeType(buffer);
            writer.Serialize(buffer, shape, this);
        }

        buffer.write("</xml>");

        s.write(buffer.toString().getBytes("UTF-8"));

        // relations

        writeRelationPart(drawingRelations, name);

        // text box texts
        
        flushTextBoxes();
        drawingRelations.Clear();
    }

    /*
     * anchor markers
     */
    private void readFromMarker(AnchoredRange clientAnchor2, EdgeRect edgeRect, Element fromMarker)
    {
        // The from marker supplies the top-left cell and its EMU offsets: x is the column and y
        // the row.
        localPointi P1 = new localPointi();
        localPointi P2 = new localPointi();

        readMarker(P1, P2, fromMarker);

        clientAnchor2.setCol1(P1.x);
        clientAnchor2.setRow1(P1.y);

        edgeRect.left = P2.x;
        edgeRect.top = P2.y;
    }

    private void readToMarker(AnchoredRange clientAnchor2, EdgeRect edgeRect, Element toMarker)
    {
        // The to marker supplies the bottom-right cell and its offsets, filling col2, row2, right
        // and bottom.
        localPointi P1 = new localPointi();
        localPointi P2 = new localPointi();

        readMarker(P1, P2, toMarker);

        clientAnchor2.setCol2(P1.x);
        clientAnchor2.setRow2(P1.y);

        edgeRect.right = P2.x;
        edgeRect.bottom = P2.y;
    }

    private void readMarker(localPointi cellPos, localPointi offsetPos, Element markerElement)
    {
        // Each of col, colOff, row and rowOff is parsed as an int; a non-numeric or out-of-range
        // value throws NumberFormatException, which in ParseDrawings ends the whole drawing part.
        cellPos.x = Integer.parseInt
        (XmlUtil.getValue(XmlUtil.getChildNodeByTagName(markerElement, "xdr:col")));

        offsetPos.x = Integer.parseInt
        (XmlUtil.getValue(XmlUtil.getChildNodeByTagName(markerElement, "xdr:colOff")));

        cellPos.y = Integer.parseInt
        (XmlUtil.getValue(XmlUtil.getChildNodeByTagName(markerElement, "xdr:row")));

        offsetPos.y =  Integer.parseInt
        (XmlUtil.getValue(XmlUtil.getChildNodeByTagName(markerElement, "xdr:rowOff")));
    }
}

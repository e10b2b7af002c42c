/*
 * Reads a VML control shape from a drawing part into a ControlHost on the worksheet that
 * ParseShapeType last recorded, so ParseShapeType must be called before ParseShape. ParseShape
 * builds and registers the host and keeps the element's serialized XML. It then hands the style,
 * fill, textbox and x:ClientData nodes to the ShapeBase helpers, which call back into the
 * applyText, applyCheckBoxProperties and applyListProperties overrides here. The list override
 * ends by running the check-box one, so list controls also get a cell link, checked state and
 * shading.
 */
package app.sheet;

import app.packaging.PartRelations;
import app.packaging.XmlUtil;

import app.collation.ShapeParseException;
import app.collation.XmlParseException;

import app.shapes.Shape;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class ControlShapeParser extends ShapeBase {

    /**
     * Only stores the worksheet for the following ParseShape call; it builds no shape and always
     * returns null.
     */
    public Shape ParseShapeType(Element shapeElement, Worksheet sheet) {
        worksheet = sheet;
        return null;
    }

    public boolean ParseShape(Element shapeElement, Shape shape, PartRelations relations, String drawingEntryName) throws ShapeParseException {
        // A getSID result of -1 selects the anchor-based constructor below; any other value is
        // passed to the constructor that takes it.
        int customVal = getSID(shapeElement);
        DrawingContainer shapes = worksheet.getDrawingImpl();
        AnchoredRange anchor = new AnchoredRange();
        // Runs before any host is constructed or added to the container.
        shapes.getClient().checkAllowNewShapes();
        ControlHost newShape = null;
        String type = XmlUtil.getAttribute(XmlUtil.getChildNodeByTagName(shapeElement, "x:ClientData"), "ObjectType");
        try {
            if (customVal != -1)
                newShape = new ControlHost(worksheet, customVal);
            else
                newShape = new ControlHost(worksheet, anchor);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        newShape.setClientAnchor(anchor);
        // Picks the control kind from ObjectType, ignoring case: "Drop" gives 20, "List" gives 18,
        // and anything else, including a missing attribute, gives 11.
        newShape.m_eControl = (short) ("Drop".equalsIgnoreCase(type) ? 20 : "List".equalsIgnoreCase(type) ? 18 : 11);
        newShape.initProperties();
        shapes.addShape(newShape);
        shapes.invalidateObjLayout();

        // keep the shape's XML for saving
        StringWriter sw = new StringWriter();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(new DOMSource(shapeElement), new StreamResult(sw));
            String uglyString = sw.toString();
            // The identity transform writes an XML declaration first; everything up to and
            // including its closing "?>" is cut off, so only the shape element is stored.
            uglyString = uglyString.substring(uglyString.indexOf("?>") + 2);
            newShape.setOpenXMLStringBuffer(uglyString);
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        if (XmlUtil.hasAttribute(shapeElement, "style"))
            applyStyle(shapeElement, newShape);

        if (XmlUtil.hasAttribute(shapeElement, "fillColor"))
            applyFillColor(shapeElement, newShape);

        int rs = 1;

        Element textbox = XmlUtil.getChildNodeByTagName(shapeElement, "v:textbox");
        if (textbox != null)
            parseTextBox(textbox, newShape);

        // parse the control's client data node
        Element clientData = XmlUtil.getChildNodeByTagName(shapeElement, "x:ClientData");
        if (clientData != null)
            parseClientData(clientData, newShape);

        return true;
    }

    @Override
    protected void applyText(Element textNode, Shape shape) {
        // The textbox text becomes the control's caption, and its vertical alignment is set to 1.
        shape.setText(XmlUtil.getValue(textNode));
        shape.m_ct.getMFText().setVerticalAlignment(1);

    }

    @Override
    protected void applyCheckBoxProperties(Element clientDataNode, Shape shape) {
        ControlHost ctrl = (ControlHost) shape;
        ListControlModel model = (ListControlModel) ctrl.getModel();
        // Shading is turned on first and switched off only when an x:NoThreeD element exists,
        // whatever that element contains.
        model.setUse3dShading(true);
        Element fmlaLinkNode = XmlUtil.getChildNodeByTagName(clientDataNode, "x:FmlaLink");
        if (fmlaLinkNode != null)
            ctrl.setCellLink(XmlUtil.getValue(fmlaLinkNode));
        Element checkEle = XmlUtil.getChildNodeByTagName(clientDataNode, "x:Checked");
        // The x:Checked text is read as a number and narrowed to a byte; for example, "1" gives
        // check state 1.
        if (checkEle != null)
            model.setCheckState((byte) XmlUtil.getValueAsDouble(checkEle));
        Element threeDeffect = XmlUtil.getChildNodeByTagName(clientDataNode, "x:NoThreeD");
        if (threeDeffect != null)
            model.setUse3dShading(false);
    }

    @Override
    protected void applyListProperties(Element clientDataNode, Shape shape) {
        ControlHost ctrl = (ControlHost) shape;
        Element rangeNode = XmlUtil.getChildNodeByTagName(clientDataNode, "x:FmlaRange");
        try {
            if (rangeNode != null)
                ctrl.getModel().setPrimaryFormula(ctrl.parse(XmlUtil.getValue(rangeNode)), true);
        }
        catch (XmlParseException e) {
            // a range on a sheet not read yet gives no items
        }
        // The choice is taken before the link is set, so the linked cell keeps what the file gave it.
        Element selNode = XmlUtil.getChildNodeByTagName(clientDataNode, "x:Sel");
        if (selNode != null)
            ctrl.getModel().setSelection((int) XmlUtil.getValueAsDouble(selNode), false);
        // Lists share the check-box handling, so the cell link, checked state and shading are
        // applied here too.
        applyCheckBoxProperties(clientDataNode, shape);
    }
}

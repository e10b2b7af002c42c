package app.sheet;

import util.XmlUtil;
import app.collation.BiffString;
import app.collation.LocaleFormatSpec;
import app.collation.StringParser;
import app.collation.ValueFormat;
import app.collation.XmlParseException;
import app.drawing.ColorValue;
import app.drawing.Font;
import xml.XlsxParseException;
import xml.XmlReader;
import java.util.ArrayList;
import java.util.HashMap;

// Reads style records: borders, cell formats and differential formats.
public class SheetXmlReader extends BaseReader
{
	/**
	 * Holds BordersData records in border-element order, so a borderId of n selects the (n+1)th
	 * entry.
	 */
	private ArrayList bordersList;
	private ArrayList cellFormats;
	private ArrayList cellFormat2List;
	/**
	 * Elements are cast to FillPatternData when read, and fontList entries are cast to Font.
	 */
	private ArrayList fillList;
	private ArrayList fontList;
	/**
	 * Maps numFmtId text to a format code string, and values are cast to String when read.
	 */
	private HashMap formatCodes;

    public static enum Attribute4Style
    {
    	numFmtId,
    	formatCode,
    	count,
    	diagonalDown,
    	diagonalUp,
    	outline,
    	style,
    	patternType,
    	val,
    	applyAlignment,
    	applyBorder,
    	applyFill,
    	applyFont,
    	applyNumberFormat,
    	applyProtection,
    	borderId,
    	fillId,
    	fontId,
    	pivotButton,
    	quotePrefix,
    	xfId,
    	name,
    	builtinId,
    	iLevel,
    	hidden,
    	customBuiltin,
    	horizontal,
    	indent,
    	justifyLastLine,
    	readingOrder,
    	relativeIndent,
    	shrinkToFit,
    	textRotation,
    	vertical,
    	wrapText,
    	locked,
    	rgb,
    	type,
    	top,
    	bottom,
    	left,
    	right,
    	degree
    }

    public static enum Element4Style
    {
    	styleSheet,
    	numFmts,
    	numFmt,
    	borders,
    	border,
    	top,
    	left,
    	right,
    	bottom,
    	horizontal,
    	vertical,
    	diagonal,
    	color,
    	fills,
    	fill,
    	patternFill,
    	bgColor,
    	fgColor,
    	fonts,
    	font,
    	b,
    	charset,
    	condense,
    	extend,
    	family,
    	name,
    	i,
    	outline,
    	scheme,
    	shadow,
    	strike,
    	sz,
    	u,
    	vertAlign,
    	cellStyleXfs,
    	xf,
    	alignment,
    	protection,
    	cellStyles,
    	cellStyle,
    	cellXfs,
    	colors,
    	indexedColors,
    	rgbColor,
    	dxfs,
    	dxf,
    	extLst,
    	rFont,
    	gradientFill,
    	stop
    }

    private void FindRelationByContentType(XmlReader xmlReader) throws XlsxParseException
    {
    	  for (Element4Style el: xmlReader.childElements(Element4Style.border)) 
    	  {
    	      BaseReader.BordersData brd = new BaseReader.BordersData();
    	      boolean bDiagonalUp = false;
    	      boolean bDiagonalDown = false;
    	      boolean bDefault = true;
    	      for (Attribute4Style a: xmlReader.attributes())
    	      {
    	    	  switch(a)
    	    	  {
    	    	  	  case diagonalUp:
    	    	  		  bDiagonalUp = xmlReader.getBoolean();
    	    	  		  bDefault = false;
    	    	  		  break;
    	    	  	  case diagonalDown:
    	    	  		  bDiagonalDown = xmlReader.getBoolean();
    	    	  		  bDefault = false;
    	    	  		  break;
    	    	  }
    	      }
    	      // Without diagonal attributes both diagonals are taken as set
    	      if(bDefault)
    	      {
    	    	  bDiagonalDown = true;
    	          bDiagonalUp = true;
    	      }
    	      // Slots 0 to 4 are top, bottom, left, right and diagonal. GetPart reads the same
    	      // slots, so both places must keep this numbering.
    	      for (Element4Style s : xmlReader.childElements())
    	      {
    	    	  switch(s)
    	    	  {
    	    	  	  case top:
    	    	  		  FindRelationByContentTypes(xmlReader, brd, 0);
    	    	  		  break;
    	    	  	  case bottom:
    	    	  		  FindRelationByContentTypes(xmlReader, brd, 1);
    	    	  		  break;
    	    	  	  case left:
    	    	  		  FindRelationByContentTypes(xmlReader, brd, 2);
    	    	  		  break;
    	    	  	  case right:
    	    	  		  FindRelationByContentTypes(xmlReader, brd, 3);
    	    	  		  break;
    	    	  	  case diagonal:
    	    	  		  FindRelationsByContentTypes(xmlReader, brd, bDiagonalUp, bDiagonalDown);
    	    	  		  break;
    	    	  }
    	      }
    	      bordersList.add(brd);
    	  }
    }

    /**
     * A missing style, or "none" in any letter case, leaves the slot untouched, and GetPart then
     * skips that side.
     */
    private void FindRelationByContentTypes(XmlReader xmlReader, BaseReader.BordersData brd, int m_nBorderType) throws XlsxParseException
    {

    	  String attrName = null;
    	  XmlReader xmlTemp;
    	  attrName=XmlUtil.getAttribute(xmlReader, Attribute4Style.style);
    	  if (attrName!=null && !attrName.equalsIgnoreCase("none"))
    	  {
    	      brd.BorderStyle[m_nBorderType] = parseBorderStyle(attrName);
    	  }
    	  // If there are several color children, the last one's index wins.
    	  for ( Element4Style svElement : xmlReader.childElements(Element4Style.color))
    	  {
    		  // The color is read with the sheet element and attribute sets, and add turns it into
    		  // the index stored for this side.
    		  xmlTemp=xmlReader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
    	      brd.BorderColorIndex[m_nBorderType] = this.add(xmlTemp);
    	  }
    }

    private void FindRelationsByContentTypes(XmlReader xmlReader, BaseReader.BordersData brd, boolean m_bDiagonalUp, boolean m_bDiagonalDown) throws XlsxParseException
    {

    	  String attrName = null;
    	  XmlReader xmlTemp;
    	  attrName=XmlUtil.getAttribute(xmlReader, Attribute4Style.style);
    	  if (attrName!=null && !attrName.equalsIgnoreCase("none"))
    	  {
    	      brd.BorderStyle[4] = parseBorderStyle(attrName);
    	  }
    	  for (Element4Style el: xmlReader.childElements(Element4Style.color))
    	  {
    		  xmlTemp = xmlReader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
    		  brd.BorderColorIndex[4] = this.add(xmlTemp);
    	  }
    	  // These flags are set only when a diagonal child exists. Otherwise the record keeps
    	  // whatever BordersData starts with.
    	  brd.m_bDiagonalUp = m_bDiagonalUp;
    	  brd.m_bDiagonalDown = m_bDiagonalDown;
    }

    /**
     * Each xf starts from these defaults and GetPart overwrites only what the element supplies, so
     * the defaults must be set first. A vertical alignment of 2 is the same code that "Bottom"
     * maps to. Formats are appended in document order, so list position is the xf index.
     */
    private void GetCorrespondingRelations(XmlReader xmlReader) throws XmlParseException, XlsxParseException
    {

    	 CellFormat cFormat;
    	 Workbook book=BookFactory.bookImpl();
    	 for(Element4Style v : xmlReader.childElements(Element4Style.xf))
    	 {
        	cFormat=new CellFormat();
        	cFormat.m_eVAlignment=2;
        	cFormat.m_bLocked=true;
        	cFormat.m_bHidden=false;
        	cFormat.setFont(book.getFont(0));
        	cFormat.I(book.getValueFormat(0));
        	cFormat.setValidationRule(book.getValidationRule(0));
        	cFormat=GetPart(xmlReader, cFormat);
        	 cellFormats.add(cFormat);
    	 }
    	 
    }

    private CellFormat GetPart(XmlReader xmlReader, CellFormat cellFormat) throws XmlParseException, XlsxParseException
    {

        Workbook book = BookFactory.bookImpl();

        String strNumFmtId = null;
        String strFontId = null;
        String strFillId = null;
        String strBorderId = null;
        String strXfId = null;
        String strQuotePrefix = null;
        String strApplyNumberFormat = null;
        String strApplyFont = null;
        String strApplyFill = null;
        boolean bApplyBorder = true;
        String strApplyAlignment = null;
        for(Attribute4Style attr : xmlReader.attributes())
        {
        	switch(attr)
        	{
        		case numFmtId:
        			strNumFmtId = xmlReader.getText();
        			break;
        		case fontId:
        			strFontId = xmlReader.getText();
        			break;
        		case fillId:
        			strFillId = xmlReader.getText();
        			break;
        		case borderId:
        			strBorderId = xmlReader.getText();
        			break;
        		case xfId:
        			strXfId = xmlReader.getText();
        			break;
        		case quotePrefix:
        			strQuotePrefix = xmlReader.getText();
        			break;
        		case applyNumberFormat:
        			strApplyNumberFormat = xmlReader.getText();
        			break;
        		case applyFont:
        			strApplyFont = xmlReader.getText();
        			break;
        		case applyFill:
        			strApplyFill = xmlReader.getText();
        			break;
        		case applyBorder:
        			bApplyBorder = xmlReader.getBoolean();
        			break;
        		case applyAlignment:
        			strApplyAlignment = xmlReader.getText();
        			break;
        	}
        }
        
        // An absent id or "0" keeps the default value format set by the caller.
        if((strNumFmtId != null) && (!strNumFmtId.equalsIgnoreCase("0")))
        {
           cellFormat.m_bUseFormat = true;
           
           // Custom codes are looked up by the raw attribute text and take precedence over the
           // built-in format table. If no code matches, the text is parsed as a built-in index,
           // and Integer.parseInt throws NumberFormatException on non-numeric text.
           String m_strFormat = (String)formatCodes.get(strNumFmtId);
     	   
     	   if (m_strFormat != null)
           {
     	       ValueFormat vf=new ValueFormat(0,false);
        	   LocaleFormatSpec mFS = book.getGroup().getBasicLocaleInfo(1073741825);
        	   StringParser sp = new StringParser( book.getGroup(), new BiffString(m_strFormat) );
        	   vf.parse(book.getGroup(), sp, null, mFS);
        	   cellFormat.I(book.newValueFormat(vf));
           }
           else
           {  
               cellFormat.I(book.getValueFormat(Integer.parseInt(strNumFmtId)));
           }
        }
        
        // fontId, fillId and borderId are positions in lists filled in document order. An id past
        // the end makes ArrayList.get throw IndexOutOfBoundsException.
        if(strFontId != null )
        {
            cellFormat.m_bUseFont = true;
            int idx=Integer.parseInt(strFontId);
            Font font=book.newFont((Font)fontList.get(idx));
            cellFormat.setFont(font);
            if(font.getColor().getIndex() == (short)4)
            {
            	cellFormat.m_font.setColor(new ColorValue(0));
            }
        }
        if(strFillId != null)
        {
        	int idx=Integer.parseInt(strFillId);
        	BaseReader.FillPatternData data = (BaseReader.FillPatternData)fillList.get(idx);
        	cellFormat.gradientStyle=data.GradientStyle;
        	cellFormat.gradientVar=data.GradientVariant;
        	cellFormat.setPattern(data.I,data.Z, data.C);
        	cellFormat.m_bUsePattern = true;
        }
        if (strBorderId != null)
        {
            cellFormat.m_bUseBorder = true;
            BookFactory.bookImpl().getPalette();
            int idx=Integer.parseInt(strBorderId);
            BaseReader.BordersData brd=(BaseReader.BordersData)bordersList.get(idx);
            // A border side is copied only when its style is non-zero, and its color goes with it.
            // A zero style leaves that side of the cell format as it was.
            if (brd.BorderStyle[0] != 0)
            {
                cellFormat.m_border.m_nTopStyle = (byte)brd.BorderStyle[0];
                cellFormat.m_border.m_nTopColor = brd.BorderColorIndex[0];
            }
            if (brd.BorderStyle[1] != 0)
            {
                cellFormat.m_border.m_nBottomStyle = (byte)brd.BorderStyle[1];
                cellFormat.m_border.m_nBottomColor = brd.BorderColorIndex[1];
            }
            if (brd.BorderStyle[2] != 0)
            {
                cellFormat.m_border.m_nLeftStyle = (byte)brd.BorderStyle[2];
                cellFormat.m_border.m_nLeftColor = brd.BorderColorIndex[2];
            }
            if (brd.BorderStyle[3] != 0)
            {
                cellFormat.m_border.m_nRightStyle = (byte)brd.BorderStyle[3];
                cellFormat.m_border.m_nRightColor = brd.BorderColorIndex[3];
            }
            // The diagonal flags are copied only when a diagonal style is set, so flags read from
            // the border element have no effect without a styled diagonal.
            if (brd.BorderStyle[4] != 0)
            {
                cellFormat.m_border.m_nDiagonalStyle = (byte)brd.BorderStyle[4];
                cellFormat.m_border.m_nDiagonalColor = brd.BorderColorIndex[4];
            	cellFormat.m_border.m_bDiagonalUp = brd.m_bDiagonalUp;
            	cellFormat.m_border.m_bDiagonalDown = brd.m_bDiagonalDown;
            }
        }
        // A protection element turns on the locked/hidden flag even with no attributes, and then
        // the caller's defaults (locked, not hidden) stay.
        for(Element4Style elem : xmlReader.childElements())
        {
	        switch(elem)
	        {
	        	case alignment:
	        	    GetZipEntry(xmlReader, cellFormat);
	        		break;
	        	case protection:
		        	cellFormat.m_bUseLockedAndHidden = true;
		        	for(Attribute4Style attr: xmlReader.attributes())
		        	{
		        		switch(attr)
		        		{
		        			case locked:
		    		        	cellFormat.m_bLocked=xmlReader.getBoolean();
		    		        	break;
		        			case hidden:
		    		        	cellFormat.m_bHidden=xmlReader.getBoolean();
		    		        	break;
		        		}
		        	}
	        		break;
	        	}
        }
        // Only the text "1" sets the apostrophe flag, and any other value leaves it unchanged.
        if(strQuotePrefix != null)
        {
	        if(strQuotePrefix.equalsIgnoreCase("1"))
	        {
	        	cellFormat.IsFirstSymbolApostrophe = true;
	        }
        }
        return cellFormat;
    }

    /**
     * Alignment is marked as used as soon as the element is present, even if none of its
     * attributes are recognised.
     */
    private void GetZipEntry(XmlReader xmlReader, CellFormat cellFormat) throws XmlParseException, XlsxParseException
    {

        cellFormat.m_bUseAlignmentAndWrap = true;
        String strVertical = null;
        String strHorizontal = null;
        String strIndent = null;
        String strWrapText = null;
        String strShrinkToFit = null;
        String strTextRotation = null;
        String strReadingOrder = null;
        for(Attribute4Style attr : xmlReader.attributes())
        {
        	switch(attr)
        	{
        		case vertical:
        			strVertical = xmlReader.getText();
        			break;
        		case horizontal:
        			strHorizontal = xmlReader.getText();
        			break;
        		case indent:
        			strIndent = xmlReader.getText();
        			break;
        		case wrapText:
        			strWrapText = xmlReader.getText();
        			break;
        		case shrinkToFit:
        			strShrinkToFit = xmlReader.getText();
        			break;
        		case textRotation:
        			strTextRotation = xmlReader.getText();
        			break;
        		case readingOrder:
        			strReadingOrder = xmlReader.getText();
        			break;
        	}
        }
        // Codes are Top 0, Center 1, Bottom 2, justify 3 and distributed 4. An unknown value keeps
        // the current setting, which is 2 for formats built from an xf.
        if (strVertical != null)
        {
            if (strVertical.equalsIgnoreCase("Top"))
            {
                cellFormat.m_eVAlignment = (short)0;
            }
            else if (strVertical.equalsIgnoreCase("Center"))
            {
                cellFormat.m_eVAlignment = (short)1;
            }
            else if (strVertical.equalsIgnoreCase("Bottom"))
            {
                cellFormat.m_eVAlignment = (short)2;
            }
            else if (strVertical.equalsIgnoreCase("justify"))
            {
                cellFormat.m_eVAlignment = (short)3;
            }
            else if (strVertical.equalsIgnoreCase("distributed"))
            {
                cellFormat.m_eVAlignment = (short)4;
            }
        }
        // Codes run from General 0 to distributed 7, and "Across" and "centerContinuous" both map
        // to 6. Unknown text leaves the alignment unchanged.
        if (strHorizontal != null)
        {
            if (strHorizontal.equalsIgnoreCase("General"))
            {
                cellFormat.setHorizontalAlignment((short)0);
            }
            else if (strHorizontal.equalsIgnoreCase("Left"))
            {
                cellFormat.setHorizontalAlignment((short)1);
            }
            else if (strHorizontal.equalsIgnoreCase("Center"))
            {
                cellFormat.setHorizontalAlignment((short)2);
            }
            else if (strHorizontal.equalsIgnoreCase("Right"))
            {
                cellFormat.setHorizontalAlignment((short)3);
            }
            else if (strHorizontal.equalsIgnoreCase("Fill"))
            {
                cellFormat.setHorizontalAlignment((short)4);
            }
            else if (strHorizontal.equalsIgnoreCase("Justify"))
            {
                cellFormat.setHorizontalAlignment((short)5);
            }
            else if (strHorizontal.equalsIgnoreCase("Across") || strHorizontal.equalsIgnoreCase("centerContinuous"))
            {
                cellFormat.setHorizontalAlignment((short)6);
            }
            else if (strHorizontal.equalsIgnoreCase("distributed"))
            {
                cellFormat.setHorizontalAlignment((short)7);
            }
        }
        if (strWrapText != null)
        {
        	cellFormat.m_bWrap = true;
        }
        if(strTextRotation != null)
        {
            // The rotation is passed through ScaleCrop and then narrowed to short. Non-integer
            // text makes Integer.parseInt throw NumberFormatException.
            cellFormat.m_eOrientation = (short)(ScaleCrop(Integer.parseInt(strTextRotation)));
        }
        if (strIndent != null)
        {
            cellFormat.setIndent(Integer.parseInt(strIndent));
        }
        if(strReadingOrder != null)
        {
        	// The reading order number is stored as-is, with no range check.
        	cellFormat.m_eReadingOrder = (short)(Integer.parseInt(strReadingOrder));
        }
    }

    /**
     * Each differential format is bound to the worksheet returned by BookFactory.sheetImpl() at
     * call time, and appended in dxf order.
     */
    private void GradientStyle(XmlReader xmlReader) throws XmlParseException, XlsxParseException
    {
    	 Worksheet m_sheet=BookFactory.sheetImpl();
    	 String attr=XmlUtil.getAttribute(xmlReader, Attribute4Style.count);
    	 CellFormat2 cellFormat2;
    	 for(Element4Style el : xmlReader.childElements(Element4Style.dxf))
    	 {
    		 // One differential format per dxf element
    		 cellFormat2 = new CellFormat2(m_sheet);
    		 this.GradientVariant(xmlReader, cellFormat2);
    		 cellFormat2List.add(cellFormat2);
    	 }
    }
}

package app.sheet;

import xml.XmlReader;
import xml.XlsxParseException;
import app.collation.XmlParseException;
import app.pack.PartRelation;
import app.pack.PartRelations;
import app.pack.XmlUtil;
import app.pivot.PivotCacheReader;
import app.pivot.PivotRange;
import app.pivot.PivotTableReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;

public class SheetXmlReader extends BaseReader
{	
	private ArrayList elementSheets;
    private PivotCacheReader cacheReader;
	private ArrayList attributeRelations;
	
	/**
	 * Reads the children of a differential format (numFmt, alignment, border, fill, font) into
	 * fmt. Each part sets its matching IsXxxDefined flag, so only the parts present in the markup
	 * are marked as defined.
	 */
	private void readCellFormat(XmlReader reader, CellFormat2 fmt) throws XmlParseException, XlsxParseException
	{
		BookFactory.bookImpl();
		String str;
		
		Iterator<Element4Style> elements = reader.childElements().iterator();
		
		
		while (elements.hasNext()) {
			switch (elements.next()) {
			case numFmt: {
				fmt.setIsValueFormatDefined(true);
				String formatID = null;
				String formatCode = null;
				
				Iterator<Attribute4Style> attributes = reader.attributes().iterator();
				
				while(attributes.hasNext()) {
					switch(attributes.next()) {
					case formatCode:
						formatCode = reader.getText();
						break;
					case numFmtId:
						formatID = reader.getText();
						break;
					}
				}
				
				
				// formatIndex stays -1 when numFmtId is absent or not an integer. Integer.parseInt
				// throws on null as well as on bad text, and the exception is swallowed, so
				// getDxfValueFormat must accept -1.
				int formatIndex = -1;
				try
				{
					formatIndex = Integer.parseInt(formatID);
				}
				catch(Exception e) {
				}
				
				// formatCode may be null when the numFmt has no formatCode attribute.
				fmt.setValueFormat(this.getDxfValueFormat(formatIndex, formatCode));
			}
			break;
			case alignment: {
				fmt.setIsAlignDefined(true);
				String vertical = null;
				String horizontal = null;
				String indent = null;
				String wrapText = null;
				String textRotation = null;
				String readingOrder = null;
				
				Iterator<Attribute4Style> attributes = reader.attributes().iterator();
				
				while (attributes.hasNext()) {
					switch (attributes.next()) {
					case horizontal:
						horizontal = reader.getText();
						break;
					case indent:
						indent = reader.getText();
						break;
					case readingOrder:
						readingOrder = reader.getText();
						break;
					case shrinkToFit:
						reader.getText();
						break;
					case vertical:
						vertical = reader.getText();
						break;
					case wrapText:
						wrapText = reader.getText();
						break;
					case textRotation:
						textRotation = reader.getText();
						break;
					}
				}
				// An unrecognised vertical value still sets the defined flag but leaves the
				// alignment unchanged. Top, Center, Bottom, justify and distributed map to 0
				// through 4, compared case-insensitively.
				if (vertical != null) {
					fmt.setIsVAlignDefined(true);
					if (vertical.equalsIgnoreCase("Top"))
						fmt.setVAlignment(0);
					else if (vertical.equalsIgnoreCase("Center"))
						fmt.setVAlignment(1);
					else if (vertical.equalsIgnoreCase("Bottom"))
						fmt.setVAlignment(2);
					else if (vertical.equalsIgnoreCase("justify"))
						fmt.setVAlignment(3);
					else if (vertical.equalsIgnoreCase("distributed"))
						fmt.setVAlignment(4);
				}
				// "Across" and "centerContinuous" both map to 6. As with vertical, an unknown
				// value sets the flag without changing the alignment.
				if (horizontal != null) {
					fmt.setIsHAlignDefined(true);
					if (horizontal.equalsIgnoreCase("General"))
						fmt.setHAlignment(0);
					else if (horizontal.equalsIgnoreCase("Left"))
						fmt.setHAlignment(1);
					else if (horizontal.equalsIgnoreCase("Center"))
						fmt.setHAlignment(2);
					else if (horizontal.equalsIgnoreCase("Right"))
						fmt.setHAlignment(3);
					else if (horizontal.equalsIgnoreCase("Fill"))
						fmt.setHAlignment(4);
					else if (horizontal.equalsIgnoreCase("Justify"))
						fmt.setHAlignment(5);
					else if (horizontal.equalsIgnoreCase("Across") || horizontal.equalsIgnoreCase("centerContinuous"))
						fmt.setHAlignment(6);
					else if (horizontal.equalsIgnoreCase("distributed"))
						fmt.setHAlignment(7);
				}
				if (wrapText != null) {
					fmt.setIsWrapDefined(true);
					fmt.setIsWrap(true);
				}
				if (textRotation != null) {
					fmt.setIsRotateDefined(true);
					// Unlike numFmtId, a non-numeric textRotation, indent or readingOrder is not
					// caught. The NumberFormatException propagates out of readCellFormat.
					fmt.setRotation((short) normalizeRotation(Integer.parseInt(textRotation)));
				}
				if (indent != null) {
					fmt.setIsIndentDefined(true);
					fmt.setIndent(Integer.parseInt(indent));
				}
				if (readingOrder != null) {
					fmt.setIsReadingOrderDefined(true);
					fmt.setReadingOrder((short) Integer.parseInt(readingOrder));
				}
			}
			break;
			case border: {
				fmt.setIsBorderDefined(true);
				String style = null;
				Iterator<Element4Style> borderElements = reader.childElements().iterator();
				int nBorderStyle = 0;
				while (borderElements.hasNext()) {
					// style is declared outside the side loop and is never reset, so a side with
					// no style attribute of its own takes the style read for an earlier side.
					Iterator<Attribute4Style> attributes = reader.attributes().iterator();
					while(attributes.hasNext()) {
						switch(attributes.next()) {
						case style:
							style = reader.getText();
							break;
						}
					}
					switch(borderElements.next()) {
					case bottom: {
						fmt.setIsBottomBorderDefined(true);
						// The style code from borderStyleOf is narrowed to a byte. Values outside
						// -128..127 would wrap.
						nBorderStyle = this.borderStyleOf(style);
						fmt.getBorder().m_nBottomStyle = (byte)nBorderStyle;
						
						//read color
						Iterator<Element4Style> elementIt = reader.childElements().iterator();
						while (elementIt.hasNext()) {
							XmlReader subreader = null;
							switch (elementIt.next()) {
							case color:
								subreader = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
								fmt.getBorder().m_nBottomColor = this.add(subreader);
								break;
							}
						}
					}
					break;
					case top: {
						fmt.setIsTopBorderDefined(true);
						nBorderStyle = this.borderStyleOf(style);
						fmt.getBorder().m_nTopStyle = (byte)nBorderStyle;
						
						//read color
						Iterator<Element4Style> elementIt = reader.childElements().iterator();
						while (elementIt.hasNext()) {
							XmlReader subreader = null;
							switch (elementIt.next()) {
							case color:
								subreader = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
								fmt.getBorder().m_nTopColor = this.add(subreader);
								break;
							}
						}
					}
					break;
					case left: {
						fmt.setIsLeftBorderDefined(true);
						nBorderStyle = this.borderStyleOf(style);
						fmt.getBorder().m_nLeftStyle = (byte)nBorderStyle;
						
						//read color
						Iterator<Element4Style> elementIt = reader.childElements().iterator();
						while (elementIt.hasNext()) {
							XmlReader subreader = null;
							switch (elementIt.next()) {
							case color:
								subreader = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
								fmt.getBorder().m_nLeftColor = this.add(subreader);
								break;
							}
						}
					}
					break;
					case right: {
						fmt.setIsRightBorderDefined(true);
						nBorderStyle = this.borderStyleOf(style);
						fmt.getBorder().m_nRightStyle = (byte)nBorderStyle;
						
						//read color
						Iterator<Element4Style> elementIt = reader.childElements().iterator();
						while (elementIt.hasNext()) {
							XmlReader subreader = null;
							switch (elementIt.next()) {
							case color:
								subreader = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
								fmt.getBorder().m_nRightColor = this.add(subreader);
								break;
							}
						}
					}
					break;
					case horizontal: {
						fmt.setIsHorizontalBorderDefined(true);
						nBorderStyle = this.borderStyleOf(style);
						fmt.getBorder().m_nHorizontalStyle = (byte)nBorderStyle;
						
						//read color
						Iterator<Element4Style> elementIt = reader.childElements().iterator();
						while (elementIt.hasNext()) {
							XmlReader subreader = null;
							switch (elementIt.next()) {
							case color:
								subreader = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
								fmt.getBorder().m_nHorizontalColor = this.add(subreader);
								break;
							}
						}
					}
					break;
					case vertical: {
						fmt.setIsVerticalBorderDefined(true);
						nBorderStyle = this.borderStyleOf(style);
						fmt.getBorder().m_nVerticalStyle = (byte)nBorderStyle;
						
						//read color
						Iterator<Element4Style> elementIt = reader.childElements().iterator();
						while (elementIt.hasNext()) {
							XmlReader subreader = null;
							switch (elementIt.next()) {
							case color:
								subreader = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
								fmt.getBorder().m_nVerticalColor = this.add(subreader);
								break;
							}
						}
					}
					break;
					}
				}
			}
			break;
			case fill: {
				fmt.setIsPatternDefined(true);
				Iterator<Element4Style> it = reader.childElements().iterator();
				while (it.hasNext()) {
					XmlReader subreader = null;
					switch (it.next()) {
					case patternFill: {
						fmt.setIsFillPatternDefined(true);
						
						str = XmlUtil.getAttribute(reader, Attribute4Style.patternType);
						if (str != null) {
							fmt.setFillPattern((byte)this.StringToFillPattern(str));
						}
						else {
							// A patternFill without patternType is treated as solid (1). Together
							// with the bgColor branch below, this means such a fill takes its
							// colour from the foreground.
							fmt.setFillPattern((byte)1); //solid fill
						}
						
						Iterator<Element4Style> fillIt = reader.childElements().iterator();
						while(fillIt.hasNext()) {
							switch(fillIt.next()) {
							case fgColor:
								fmt.setIsPatternFGDefined(true);
								subreader = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
								fmt.setFGColor(this.add(subreader));
								break;
							case bgColor:
								subreader = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
								// a solid fill takes its colour from the foreground
								if(fmt.getFillPattern() == 1)
								{
									// Writes to the foreground even if fgColor was already read.
									// Whichever colour element comes later wins.
									fmt.setIsPatternFGDefined(true);
									fmt.setFGColor(this.add(subreader));
								}
								else
								{
									fmt.setIsPatternBGDefined(true);
									fmt.setBGColor(this.add(subreader));
								}
								break;
							}
						}
					}
					break;
					}
				}
			}
			break;
			case font: {
				fmt.setIsFontDefined(true);
				Iterator<Element4Style> it = reader.childElements().iterator();
				while (it.hasNext()) {
					switch(it.next()) {
					case b:
						fmt.setIsFontStyleDefined(true);
						fmt.setIsFontBoldDefined(true);
						fmt.setIsFontBold(true);
						break;
					case i:
						fmt.setIsFontStyleDefined(true);
						// Bold and italic set only their own flags plus the shared font-style
						// flag. Neither clears the other.
						fmt.setIsFontItalicDefined(true);
						fmt.setIsFontItalic(true);
						break;
					// No val attribute is read, so every u element sets underline 1.
					case u:	//underline is single by default
						fmt.setIsFontUnderlineDefined(true);
						fmt.setFontUnderline((short)1);
						break;
					case strike:
						// A strike element with no val attribute counts as strikethrough on
						// (default true).
						boolean bStrikethrough = this.getBooleanAttribute(reader, Attribute4Style.val, true); 
						fmt.setIsFontStrikeoutDefined(true);
						fmt.setIsFontStrikeout(bStrikethrough);
						break;
					case color: {
						fmt.setIsFontColorDefined(true);
						XmlReader subreader = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
						// Font colour comes from a sub-reader typed for sheet elements, the same
						// as border and fill colours.
						fmt.setFontColor(this.add(subreader));
					}
					break;
					}
				}
			}
			break;
			}
		}
	}
	
	/**
	 * Locks every protection option except selecting locked or unlocked cells, which stay allowed.
	 * setSheetLocked is explicitly false.
	 */
	private void lockSheet(Worksheet sheet)
	{
		Worksheet.RWSheetImpl impl = sheet.getRWSheet();
		impl.setObjectsLocked(true);
		impl.setScenariosLocked(true);
		impl.setAutoFilterLocked(true);
		impl.setDeleteColumnsLocked(true);
		impl.setDeleteRowsLocked(true);
		impl.setFormatCellsLocked(true);
		impl.setFormatColumnsLocked(true);
		impl.setFormatRowsLocked(true);
		impl.setInsertColumnsLocked(true);
		impl.setInsertHyperlinksLocked(true);
		impl.setInsertRowsLocked(true);
		impl.setPivotTablesLocked(true);
		impl.setSelectLockedCellsLocked(false);
		impl.setSelectUnlockedCellsLocked(false);
		impl.setSheetLocked(false);
		impl.setSortLocked(true);
	}
	
	private void readPivotTables(Worksheet sheet, PartRelations sheetRelations) throws XmlParseException, IOException, SAXException, ParserConfigurationException
	{
		// A sheet with no relations part has no pivot tables to read.
		if (sheetRelations == null) return;
		
		ArrayList tgts = sheetRelations.FindRelationByContentTypes("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable");
		Iterator it = tgts.iterator();
		
		String id;
		
		while (it.hasNext()) {
			id = (String)it.next();
			
			PivotRange pivotRange = sheet.makePivotRange();
			PivotTableReader pivotReader = new PivotTableReader(this, sheet, cacheReader);
			String pivotTablePath = CombinePath("xl/pivotCache/", id);
			String pivotRelationPath = GetCorrespondingRelations(pivotTablePath);
			partRelationsFor("/" + pivotRelationPath);
    		
    		// Part names are looked up with a leading slash, the same way as in readTableParts.
    		pivotReader.read(pivotRange, XmlUtil.parseXML(PartStore.GetPart("/" + pivotTablePath)).getDocumentElement());
		}
	}
	
	/**
	 * Each single-cell-table relation becomes a Control on the sheet. Its resolved path is added
	 * to the book's preserve-target list.
	 */
	private void readSingleCellTables(Worksheet sheet, PartRelations sheetRelations) throws XmlParseException, IOException, SAXException, ParserConfigurationException
	{
		if (sheetRelations == null) return;
		
		ArrayList tgts = sheetRelations.FindRelationsByContentTypes("http://schemas.openxmlformats.org/officeDocument/2006/relationships/tableSingleCells");
		Iterator it = tgts.iterator();
		
		PartRelation tgt;
		
		while (it.hasNext()) {
			tgt = (PartRelation)it.next();
			
			Control ctrl = new Control();
			ctrl.id = tgt.getID();
			ctrl.relation = tgt;
			
			// The control keeps the relation itself as well as its id.
			sheet.getControls().add(ctrl);
			
			String path = CombinePath("xl/worksheets", tgt.getTarget());
			sheet.m_book.getPreserveRelTarget().add(path);
		}
	}

	
	/**
	 * Parses each table relation's target part with its own relations. A target whose stream comes
	 * back null is skipped without error.
	 */
	private void readTableParts(Worksheet sheet, PartRelations sheetRelations)  throws XmlParseException, IOException, SAXException, ParserConfigurationException, XlsxParseException 
	{
		if (sheetRelations == null) return;
		 
		ArrayList tgts = sheetRelations.FindRelationsByContentTypes("http://schemas.openxmlformats.org/officeDocument/2006/relationships/table");
		Iterator it = tgts.iterator();
		Workbook book = BookFactory.bookImpl();
		
		PartRelation tgt;
		while (it.hasNext()) {
			tgt = (PartRelation)it.next();
			// Table targets are resolved relative to xl/worksheets, the same base used for
			// single-cell tables.
			String path = CombinePath("xl/worksheets", tgt.getTarget());
			String relPath = PartPaths.GetCorrespondingRelations(path);
			PartRelations tableResultRels = partRelationsFor("/" + relPath);
			Hashtable tableRels = tableResultRels.getRelations();
			InputStream is = PartStore.GetPart("/" + path);
			if (is != null) {	
				TablePartParser tbParser = new TablePartParser();
				tbParser.ParseTablePart(is, book, sheet, tableRels);
			}
		}
	}
	
	/**
	 * Unknown anchors return 0, the same as bottomRight. str must be non-null, since
	 * equalsIgnoreCase is called on it.
	 */
	int parseIconSetAnchor(String str)
	{
		if (str.equalsIgnoreCase("bottomRight"))
		{
			return 0;
		}
		else if (str.equalsIgnoreCase("topRight"))
		{
			return 1;
		}
		else if (str.equalsIgnoreCase("bottomLeft"))
		{
			return 2;
		}
		else if (str.equalsIgnoreCase("topLeft"))
		{
			return 3;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Both null and unrecognised operators return 0, the same value as lessThan, so callers cannot
	 * tell them apart.
	 */
	private int parseCompareOperator(String s)
	{
		// Comparisons are case-insensitive throughout, as in the other parse methods.
		if (s==null) return 0;
		else if(s.equalsIgnoreCase("lessThan")) return 0;
		else if(s.equalsIgnoreCase("equal")) return 1;
		else if(s.equalsIgnoreCase("lessThanOrEqual")) return 2;
		else if(s.equalsIgnoreCase("greaterThan")) return 3;
		else if(s.equalsIgnoreCase("notEqual")) return 4;
		else if(s.equalsIgnoreCase("greaterThanOrEqual")) return 5;
		return 0;
	}

	/**
	 * null defaults to between, but an unrecognised operator returns -1. Callers must handle -1
	 * themselves.
	 */
	private int parseValidationOperator(String s)
	{
		if ( s == null ) return DataValidation.eBetween;
		else if ( s.equalsIgnoreCase("between") ) return DataValidation.eBetween;
		else if ( s.equalsIgnoreCase("notBetween") ) return DataValidation.eNotBetween;
		else if ( s.equalsIgnoreCase("equal") ) return DataValidation.eEqual;
		else if ( s.equalsIgnoreCase("notEqual") ) return DataValidation.eNotEqual;
		else if ( s.equalsIgnoreCase("greaterThan") ) return DataValidation.eGreater;
		else if ( s.equalsIgnoreCase("lessThan") ) return DataValidation.eLess;
		else if ( s.equalsIgnoreCase("greaterThanOrEqual") ) return DataValidation.eGreaterOrEqual;
		else if ( s.equalsIgnoreCase("lessThanOrEqual") ) return DataValidation.eLessOrEqual;
		else return -1;
	}	

	/**
	 * null defaults to stop, while unrecognised text returns -1.
	 */
	private int parseErrorStyle(String s)
	{
		if ( s == null ) return DataValidation.eStop;
		else if ( s.equalsIgnoreCase("stop") ) return DataValidation.eStop;
		else if ( s.equalsIgnoreCase("warning") ) return DataValidation.eWarning;
		else if ( s.equalsIgnoreCase("information") ) return DataValidation.eInfo;
		else return -1;
	}
	
	/**
	 * Both null and unknown types fall back to eAny. "list" maps to eUser and "custom" maps to
	 * eFormula.
	 */
	private int parseValidationType(String s)
	{
		if (s == null) return DataValidation.eAny;
		else if(s.equalsIgnoreCase("none")) return DataValidation.eAny;
		else if(s.equalsIgnoreCase("whole")) return DataValidation.eInteger;
		else if(s.equalsIgnoreCase("decimal")) return DataValidation.eDecimal;
		else if(s.equalsIgnoreCase("list")) return DataValidation.eUser;
		else if(s.equalsIgnoreCase("date")) return DataValidation.eDate;
		else if(s.equalsIgnoreCase("time")) return DataValidation.eTime;
		else if(s.equalsIgnoreCase("textLength")) return DataValidation.eTextLength;
		else if(s.equalsIgnoreCase("custom")) return DataValidation.eFormula;
		else return DataValidation.eAny;
	}	
	
	/**
	 * Returns the position of the name in this list, 0 to 16, for example "4Rating" gives 11.
	 * Unknown names give 0, the same as 3Arrows, and s must be non-null.
	 */
	private int parseIconSetName(String s)
	{
		if (s.equalsIgnoreCase("3Arrows")) return 0;
		if (s.equalsIgnoreCase("3ArrowsGray")) return 1;
		if (s.equalsIgnoreCase("3Flags")) return 2;
		if (s.equalsIgnoreCase("3TrafficLights1")) return 3;
		if (s.equalsIgnoreCase("3TrafficLights2")) return 4;
		if (s.equalsIgnoreCase("3Signs")) return 5;
		if (s.equalsIgnoreCase("3Symbols")) return 6;
		if (s.equalsIgnoreCase("3Symbols2")) return 7;
		if (s.equalsIgnoreCase("4Arrows")) return 8;
		if (s.equalsIgnoreCase("4ArrowsGray")) return 9;
		if (s.equalsIgnoreCase("4RedToBlack")) return 10;
		if (s.equalsIgnoreCase("4Rating")) return 11;
		if (s.equalsIgnoreCase("4TrafficLights")) return 12;
		if (s.equalsIgnoreCase("5Arrows")) return 13;
		if (s.equalsIgnoreCase("5ArrowsGray")) return 14;
		if (s.equalsIgnoreCase("5Rating")) return 15;
		if (s.equalsIgnoreCase("5Quarters")) return 16;
		return 0;
	}
	
	/**
	 * These constants serve as case labels in readCellFormat. Removing or renaming one that is
	 * used there breaks those switches.
	 */
	public enum Attribute4Style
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
	
	/**
	 * These constants serve as case labels in readCellFormat. Removing or renaming one that is
	 * used there breaks those switches.
	 */
	public enum Element4Style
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
	
}

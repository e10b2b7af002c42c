package app.sheet;

import app.biff.Formula;
import app.collation.XmlParseException;
import app.pivot.PivotCacheReader;
import document.BuiltInDocumentProperties;
import document.CustomDocumentProperties;
import document.Property;
import document.PropertyType;
import xml.XlsxParseException;
import xml.XmlNamespaceMap;
import xml.XmlReader;
import xml.XmlReaderFactory;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

// Reads spreadsheet XML parts. Covered here: defined names, the document's custom, core and
// application property parts turned into document property values, a date helper, and the
// nested enum and helper types used while parsing.
public class SheetXmlReader extends app.sheet.BaseReader {
	private PivotCacheReader AppVersion;



	/**
	 * Adds the text of the name attribute of each definedName child to names, in document order.
	 * Other children and attributes are skipped, and duplicates are kept.
	 */
	private void eGreater(XmlReader xmlReader, ArrayList names) throws XlsxParseException, XmlParseException {
		ArrayList<Element4Sheet> elements = xmlReader.childElements();
		for (app.sheet.SheetXmlReader.Element4Sheet e : elements) {
			switch (e) {
			case definedName:
				ArrayList<Attribute4Sheet> attributes = xmlReader.attributes();
				for (app.sheet.SheetXmlReader.Attribute4Sheet a : attributes) {
					switch (a) {
					case name:
						String name = xmlReader.getText();
						names.add(name);
						break;
					}
				}
				break;
			}
		}
	}



	/**
	 * Holds a formula string together with its sheet index, column and end position.
	 */
	private class FormulaInfo {
		String formula;
		int sheetIndex;
		int endPos;
		int col;

		FormulaInfo(int sheetIndex, int endPos, int col, String formula) {
			this.sheetIndex = sheetIndex;
			this.endPos = endPos;
			this.col = col;
			this.formula = formula;
		}
	}

	
	/**
	 * Pairs an array formula with the cell range it spans, built from r.
	 */
	private static final class ArrayFormulaInfo extends CellRange2 {

		final Formula formula;

		ArrayFormulaInfo(Formula formula, CellRange2 r) {
			super(r);
			this.formula = formula;
		}
	}


	/**
	 * Loads the three document property parts in a fixed order: core, then app, then custom.
	 * Because app runs before custom, a _PID_LINKBASE entry added for HyperlinkBase is in the
	 * custom collection before any entry from the custom part.
	 */
	private void eGreaterOrEqual() {
		BookFactory.bookImpl();
		eInteger();
		eLess();
		eInfo();
	}


	/**
	 * Reads the custom properties part into the workbook's custom collection. A missing part
	 * returns without changes. Any exception is printed and swallowed, so a malformed part leaves
	 * the properties parsed up to that point.
	 */
	private void eInfo() {
		try {
			Workbook wb = BookFactory.bookImpl();
			InputStream is = PartStore.GetPart("/docProps/custom.xml");
			if (is == null) {
				return;
			}

			XmlReaderFactory xmlReaderFactory = new XmlReaderFactory();
			// Each part gets its own default namespace, while the prefixed entries are the same in
			// all three readers.
			XmlNamespaceMap xmlnsMap = new XmlNamespaceMap("http://schemas.openxmlformats.org/officeDocument/2006/custom-properties");
			xmlnsMap.add("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
			xmlnsMap.add("dc", "http://purl.org/dc/elements/1.1/");
			xmlnsMap.add("dcterms", "http://purl.org/dc/terms/");
			xmlnsMap.add("dcmitype", "http://purl.org/dc/dcmitype/");
			xmlnsMap.add("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			xmlnsMap.add("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");

			XmlReader xmlReader = xmlReaderFactory.createXMLReader(xmlnsMap, app.sheet.SheetXmlReader.Element4DocProperties.class, app.sheet.SheetXmlReader.Attribute4DocProperties.class, is, wb.group);

			CustomDocumentProperties custom = wb.getCustomDocumentProperties();

			ArrayList<Element4DocProperties> elements = xmlReader.childElements();
			// Only property children are handled; any other child, including Properties, only
			// prints a message.
			for (app.sheet.SheetXmlReader.Element4DocProperties e : elements) {
				switch (e) {
				case property:
					ParseCustomProperty(xmlReader, custom);                                     
					break;
				default:
					System.out.println("core element need to be handled");
					break;
				}

			}

		}
		catch (Exception ignored) {ignored.printStackTrace();
		}
	}


	/**
	 * Expects the reader to be positioned on a property element, and the name attribute must come
	 * first. Each value child writes into the property that the name attribute created. If several
	 * value children occur, each one overwrites the type and value, so the last one wins.
	 */
	public void ParseCustomProperty(XmlReader xmlReader, document.CustomDocumentProperties custom) throws XlsxParseException {
		document.Property property = null;
		ArrayList<Attribute4DocProperties> elementAttributes = xmlReader.attributes();
		for (app.sheet.SheetXmlReader.Attribute4DocProperties ea : elementAttributes) {
			switch (ea) {
			case name:

				property = custom.Add(xmlReader.getText());
				break;
			}

		}

		// Value children not listed below leave the property with only its name.
		ArrayList<Element4DocProperties> elements1 = xmlReader.childElements();
		for (app.sheet.SheetXmlReader.Element4DocProperties k : elements1) {
			switch (k) {
			case vt_lpwstr:
				property.setPropertyType(document.PropertyType.String);
				property.setText(xmlReader.getText());
				break;
			case vt_filetime:
				property.setPropertyType(document.PropertyType.DateTime);
				property.setDateTime(eLessOrEqual(xmlReader.getText()));
				break;
			case vt_r8:
				property.setPropertyType(document.PropertyType.Double);
				property.setDouble(xmlReader.getDouble());
				break;
			case vt_i4:
				property.setPropertyType(document.PropertyType.Int32);
				property.setInt32(xmlReader.getInt());
				break;
			case vt_int:
				property.setPropertyType(document.PropertyType.Int);
				property.setInteger(xmlReader.getInt());
				break;
			case vt_bool:
				property.setPropertyType(document.PropertyType.Bool);
				property.setBoolean(xmlReader.getBoolean());
				break;
			}
		}

	}


	/**
	 * Reads the core properties part into the built-in properties. Unlike the other two parts,
	 * exceptions here are swallowed without printing anything.
	 */
	private void eInteger() {
		try {
			Workbook wb = BookFactory.bookImpl();
			InputStream is = PartStore.GetPart("/docProps/core.xml");
			if (is == null) {
				return;
			}

			XmlReaderFactory xmlReaderFactory = new XmlReaderFactory();
			XmlNamespaceMap xmlnsMap = new XmlNamespaceMap("http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
			xmlnsMap.add("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
			xmlnsMap.add("dc", "http://purl.org/dc/elements/1.1/");
			xmlnsMap.add("dcterms", "http://purl.org/dc/terms/");
			xmlnsMap.add("dcmitype", "http://purl.org/dc/dcmitype/");
			xmlnsMap.add("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			xmlnsMap.add("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");

			XmlReader xmlReader = xmlReaderFactory.createXMLReader(xmlnsMap, app.sheet.SheetXmlReader.Element4DocProperties.class, app.sheet.SheetXmlReader.Attribute4DocProperties.class, is, wb.group);

			BuiltInDocumentProperties builtIn = wb.getBuiltInDocumentProperties();

			ArrayList<Element4DocProperties> elements = xmlReader.childElements();
			for (app.sheet.SheetXmlReader.Element4DocProperties e : elements) {
				switch (e) {
				case cp_category:
					builtIn.setCategory(xmlReader.getText());
					break;
				case dcterms_created:
					builtIn.setCreationDate(eLessOrEqual(xmlReader.getText()));
					break;
				case dc_creator:
					builtIn.setAuthor(xmlReader.getText());
					break;
				case dc_description:
					builtIn.setComments(xmlReader.getText());
					break;
				case cp_keywords:
					builtIn.setKeywords(xmlReader.getText());
					break;
				case cp_lastModifiedBy:
					builtIn.setLastAuthor(xmlReader.getText());
					break;
				case cp_lastPrinted:
					builtIn.setLastPrinted(eLessOrEqual(xmlReader.getText()));
					break;
				case dcterms_modified:
					builtIn.setLastSaveDate(eLessOrEqual(xmlReader.getText()));
					break;
				case dc_subject:
					builtIn.setSubject(xmlReader.getText());
					break;
				case dc_title:
					builtIn.setTitle(xmlReader.getText());
					break;
				default:
					System.out.println("core element need to be handled");
					break;
				}
			}

		}
		catch (Exception ignored) {
		}
	}


	/**
	 * Reads the application properties part into the built-in properties. Counts are read as int,
	 * flags as boolean, and HeadingPairs and TitlesOfParts as raw element text. Unlisted elements
	 * only print a message, and exceptions are printed and swallowed.
	 */
	private void eLess() {
		try {
			Workbook wb = BookFactory.bookImpl();
			InputStream is = PartStore.GetPart("/docProps/app.xml");
			if (is == null) {
				return;
			}

			XmlReaderFactory xmlReaderFactory = new XmlReaderFactory();

			XmlNamespaceMap xmlnsMap = new XmlNamespaceMap("http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");
			xmlnsMap.add("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
			xmlnsMap.add("dc", "http://purl.org/dc/elements/1.1/");
			xmlnsMap.add("dcterms", "http://purl.org/dc/terms/");
			xmlnsMap.add("dcmitype", "http://purl.org/dc/dcmitype/");
			xmlnsMap.add("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			xmlnsMap.add("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");

			XmlReader xmlReader = xmlReaderFactory.createXMLReader(xmlnsMap, app.sheet.SheetXmlReader.Element4DocProperties.class, app.sheet.SheetXmlReader.Attribute4DocProperties.class, is, wb.group);

			BuiltInDocumentProperties builtIn = wb.getBuiltInDocumentProperties();

			ArrayList<Element4DocProperties> elements = xmlReader.childElements();
			for (app.sheet.SheetXmlReader.Element4DocProperties e : elements) {
				switch (e) {
				case Application:
					builtIn.setApplicationName(xmlReader.getText());
					break;
				case Characters:
					builtIn.setCharCount(xmlReader.getInt());
					break;
				case Company:
					builtIn.setCompany(xmlReader.getText());
					break;
				case Lines:
					builtIn.setLineCount(xmlReader.getInt());
					break;
				case Manager:
					builtIn.setManager(xmlReader.getText());
					break;
				case MMClips:
					builtIn.setMultimediaClipCount(xmlReader.getInt());
					break;
				case Notes:
					builtIn.setSlideCount(xmlReader.getInt());
					break;
				case Pages:
					builtIn.setPageCount(xmlReader.getInt());
					break;
				case Paragraphs:
					builtIn.setParagraphCount(xmlReader.getInt());
					break;
				case PresentationFormat:
					builtIn.setPresentationTarget(xmlReader.getText());
					break;
				case Template:
					builtIn.setTemplate(xmlReader.getText());
					break;
				case TotalTime:
					// The L suffixes keep the arithmetic in long, so a large minute count cannot
					// overflow int before the cast. The minute count is scaled by 600,000,000 per
					// minute, shifted by the two constants (net −116,444,736,000,000,000), and
					// divided by 10,000. For 0 minutes this gives −11,644,473,600,000. The (int)
					// cast then keeps only the low 32 bits of that long.
					builtIn.setEditTime((int) ((xmlReader.getInt() * 10000L * 1000L * 60L + 504911232000000000L - 621355968000000000L) / 10000L));
					break;
				case Words:
					builtIn.setWordCount(xmlReader.getInt());
					break;
				case HyperlinkBase:
					// Only the property name is added here. The element's text is not read, so the
					// new entry has no value set.
					CustomDocumentProperties custom = wb.getCustomDocumentProperties();
					custom.Add("_PID_LINKBASE");
					break;

				case DocSecurity:
					builtIn.DocSecurity = xmlReader.getInt();
					break;

				case ScaleCrop:
					builtIn.ScaleCrop = xmlReader.getBoolean();
					break;

				case HeadingPairs:
					// A fresh empty map is passed on each call, so nothing is shared between
					// HeadingPairs and TitlesOfParts.
					builtIn.HeadingPairs = xmlReader.getElementText(null, new HashMap<>());
					break;
				case TitlesOfParts:
					builtIn.TitlesOfParts = xmlReader.getElementText(null, new HashMap<>());
					break;

				case LinksUpToDate:
					builtIn.LinksUpToDate = xmlReader.getBoolean();
					break;

				case SharedDoc:
					builtIn.SharedDoc = xmlReader.getBoolean();
					break;
				case HyperlinksChanged:
					builtIn.HyperlinksChanged = xmlReader.getBoolean();
					break;

				case AppVersion:
					builtIn.AppVersion = xmlReader.getText();
					break;
				default:
					System.out.println("app element need to be handled");
					break;
				}
			}

		}
		catch (Exception ignored) {ignored.printStackTrace();
		}
	}


	/**
	 * Parses an ISO-style timestamp ending in a literal Z, trying whole seconds first and then
	 * milliseconds. A value such as 2020-01-01T10:00:00.123Z fails the first pattern at the dot
	 * and is read by the second. The Z is matched as text, not as a zone, so the result uses the
	 * JVM default time zone. If both patterns fail, or the input is null, both stack traces are
	 * printed and null is returned, and callers pass that null straight to their setters.
	 */
	private Date eLessOrEqual(String datetime) {
		try {
			// A new SimpleDateFormat is built on every call because instances of that class must
			// not be shared across threads.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			return simpleDateFormat.parse(datetime);
		}
		catch (Throwable t1) {
			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				return simpleDateFormat.parse(datetime);
			}
			catch (Throwable t2) {
				t2.printStackTrace();
			}
			t1.printStackTrace();
		}
		return null;
	}

	
	
	/**
	 * Used as the attribute set for all three property readers, although only the custom part
	 * reads name.
	 */
	public enum Attribute4DocProperties {
		// a name attribute in custom file
		name,
        }

	/**
	 * The property readers are created with this enum's class, so these are the element names
	 * their switches can act on. Constants shared by all three parts are placed in one enum.
	 */
	public enum Element4DocProperties {

		// coreproperties part
		cp_category,
		dcterms_created,
		dc_creator,
		dc_description,
		cp_keywords,
		cp_lastModifiedBy,
		cp_lastPrinted,
		dcterms_modified,
		dc_subject,
		dc_title,

		// custom properties part
		Properties,
		property,

		// custom property value types
		vt_lpwstr,
		vt_filetime,
		vt_r8,
		vt_i4,
		vt_int,
		vt_bool,

		// app properties part
		Application,
		Characters,
		Company,
		Lines,
		Manager,
		MMClips,
		Notes,
		Pages,
		Paragraphs,
		PresentationFormat,
		Template,
		TotalTime,
		Words,
		HyperlinkBase,
                DocSecurity,
                ScaleCrop,
                HeadingPairs,
                TitlesOfParts,
                LinksUpToDate,
                SharedDoc,
                HyperlinksChanged,
                AppVersion,
	}

	
        
        public enum Attribute4Sheet {
		ref, tabSelected, workbookViewId, defaultRowHeight, defaultColWidth, r, spans, t, left, right, top, bottom, header, footer, aca, bx, ca, del1, del2, dt2D, dtr, r1, r2, si, r_id, sqref, dxfId, operator, type, priority, stopIfTrue, bestFit, collapsed, customWidth, customHeight, hidden, max, min, outlineLevel, style, width, tooltip, location, showFormulas, showGridLines, showZeros, showRowColHeaders, showOutlineSymbols, zoomScale, topLeftCell, rightToLeft, defaultGridColor, activePane, state, xSplit, ySplit, activeCell, activeCellId, pane, ht, s, customFormat, colId,
		blank, val, and, filterVal,
		percent,
		blackAndWhite, copies, firstPageNumber, fitToHeight, fitToWidth, orientation, pageOrder, paperSize, scale, codeName, enableFormatConditionsCalculation, filterMode, published,
		syncHorizontal, syncRef, syncVertical, transitionEntry, transitionEvaluation, autoPageBreaks, fitToPage, applyStyles, summaryBelow, summaryRight,
		count, manualBreakCount, id, display,

		gridLines, gridLinesSet, headings, horizontalCentered, verticalCentered, password, autoFilter, deleteColumns, deleteRows, formatCells, formatColumns, formatRows, insertColumns, insertHyperlinks, insertRows, objects, pivotTables, scenarios, selectLockedCells, selectUnlockedCells, sheet, sort, zoomToFit, windowProtection,

		indexed, rgb, theme, tint, minLength, maxLength, showValue, iconSet, reverse, disablePrompts, xWindow, yWindow, allowBlank, error, errorStyle, errorTitle, prompt, promptTitle, showDropDown, showErrorMessage, showInputMessage, name, shapeId, text, view,
		zoomScalePageLayoutView, auto, alignWithMargins, differentFirst, differentOddEven, scaleWithDoc,

		// pivot
		pivot

	}

	public enum Element4Sheet {
		worksheet, chartsheet,

		dimension, sheetViews, sheetView, sheetFormatPr, sheetData, row, c, f, is, v, pageMargins, drawing,

		conditionalFormatting, cfRule, formula, cols, col,

		hyperlinks, hyperlink,

		pane, selection,

		autoFilter, filterColumn, customFilters, customFilter, filters, filter, top10,

		pageSetup,

		sheetPr, pageSetUpPr, outlinePr,

		rowBreaks, colBreaks, brk,

		headerFooter, oddFooter, oddHeader, evenFooter, evenHeader, firstFooter, firstHeader,

		printOptions,

		mergeCells, mergeCell,

		sheetProtection, tabColor,

		r, rPr, t, color, b, i, u, strike, shadow, sz, name, charset, rFont, si,

		// conditionalFormatting
		colorScale, dataBar, iconSet, cfvo,

		// dataValidation
		dataValidations, dataValidation, formula1, formula2,

		legacyDrawing, legacyDrawingHF,

		controls, control,

		externalBook, sheetNames, sheetName, sheetDataSet,

		// workbook
		definedNames, definedName,

		mc_AlternateContent,

		vertAlign, family, scheme, outline,

		tableParts, tablePart };

	public enum Attribute4Style {
		// formats
		numFmtId,
		// numFmt
		formatCode,
		// borders fonts
		count,
		// border
		diagonalDown, diagonalUp, outline,
		style, patternType,
		val,
		// xfs
		applyAlignment, applyBorder, applyFill, applyFont, applyNumberFormat, applyProtection, borderId, fillId, fontId, pivotButton, quotePrefix, xfId,
		// cellStyle style
		name, builtinId, iLevel, hidden, customBuiltin,
		// /styleSheet/cellXfs/xf/alignment horizontal

		horizontal, indent, justifyLastLine, readingOrder, relativeIndent, shrinkToFit, textRotation, vertical, wrapText,
		// /cellXfs/xf/protection
		locked,
		// color

		rgb,

		type,

		// gradientFill
		top, bottom, left, right, degree };

	public enum Element4Style {

		styleSheet, numFmts, numFmt, borders, border, top, left, right, bottom, horizontal, vertical, diagonal, color, fills, fill, patternFill, bgColor, fgColor, fonts, font, b, charset, condense, extend, family, name, i, outline, scheme, shadow, strike, sz, u, vertAlign, cellStyleXfs, xf, alignment, protection, cellStyles, cellStyle, cellXfs,

		colors, indexedColors, rgbColor, dxfs, dxf, extLst,

		rFont,

		gradientFill, stop };

	public enum Attribute4Workbook {
		// fileVersion
		appName, lastEdited, lowestEdited, rupBuild, codeName,

		// /workbook/sheets/sheet
		name, sheetId, state, r_id,

		// /workbook/bookViews/workbookView
		activeTab, firstSheet, minimized, showSheetTabs, tabRatio, windowHeight, windowWidth, xWindow, yWindow,

		// workbookProtection
		lockStructure, lockWindows, workbookPassword,

		// /workbook/definedNames/definedName
		localSheetId, hidden,

		function, functionGroupId, vbProcedure,

		// /workbook/pivotCaches/pivotCache
		cacheId,

		// /workbook/calcPr
		calcId, calcMode, refMode, calcOnSave, concurrentCalc };

	public enum Element4Workbook {
		workbook, fileVersion, workbookPr, bookViews, workbookView, sheets, sheet, workbookProtection, definedNames, definedName, calcPr, externalReferences, externalReference, pivotCaches, pivotCache };

	public enum Attribute4Relations {
		// Relationship
		Type, Id, Target };

	public enum Element4Relations {
		Relationship };

}

/*
 * Loads a spreadsheetml package from a PackageArchive into a WorkbookModel. Construct runs fixed
 * steps: theme, styles.xml, shared strings, the workbook and each sheet, then document properties,
 * so the theme colours, font, fill, border and cell-format lists and sharedStrings are filled
 * before any cell refers to them by index. The workbook part is read twice. The first pass skips
 * definedNames, creates the sheets and reads only each sheet's table parts; the second reads
 * definedNames and then the full sheet XML. Cell formulas that fail to parse are queued in
 * formulaInfos and rebuilt with a TableManager after every sheet is read.
 */
package app.sheet;

import R.AutoFilter;
import R.AutoFilterManager;
import app.biff.Formula;
import app.calc.ExternalBook;
import app.model.PrintInfo;
import app.collation.BiffString;
import app.collation.CellRefParser;
import app.collation.CorruptDataException;
import app.collation.EngineContext;
import app.collation.LocaleFormatSpec;
import app.collation.LocaleRef;
import app.collation.StringParser;
import app.collation.ValueFormat;
import app.collation.XmlParseException;
import app.drawing.ColorValue;
import app.drawing.Font;
import app.drawing.FontRun;
import app.drawing.TextRuns;
import app.drawing.TextProperties;
import app.drawing.TintedColorValue;
import app.packaging.PackageArchive;
import app.packaging.PartRelation;
import app.packaging.PartRelations;
import app.packaging.XmlUtil;
import app.pivot.PivotCache;
import app.pivot.PivotCacheReader;
import app.pivot.PivotRangeImpl;
import app.pivot.PivotTableReader;
import document.DocumentProperties;
import document.CustomDocumentProperties;
import document.Property;
import document.PropertyType;
import xml.XlsxParseException;
import xml.XmlNamespaceMap;
import xml.XmlReader;
import xml.XmlReaderFactory;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * XLSX读取类
 * 
 */
public class SheetXmlReader extends BaseReader {
	/**
	 * Attribute names the workbook readers switch on. The XmlReader reports each attribute as one
	 * of these constants, and r_id is the one read wherever a relationship id is expected: sheets,
	 * externalReference and pivotCache.
	 */
	public static enum Attribute4Workbook {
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

		/**
		 * Flags of a definedName; readDefinedNames copies them onto the name object before its
		 * formula is parsed.
		 */
		function, functionGroupId, vbProcedure,

		// /workbook/pivotCaches/pivotCache
		cacheId,

		// /workbook/calcPr
		calcId, calcMode, refMode, calcOnSave, concurrentCalc, iterate, iterateCount, iterateDelta };

	/**
	 * Element names of the workbook part. readSheetNames dispatches on the top-level ones, and an
	 * element with no case in its switch is passed over without being read.
	 */
	public static enum Element4Workbook {
		workbook, fileVersion, workbookPr, bookViews, workbookView,

		sheets, sheet,

		workbookProtection,

		definedNames, definedName, calcPr,

		externalReferences, externalReference,

		pivotCaches, pivotCache,
	}

	/**
	 * Attributes of a Relationship element; readPartRelations keeps all three on a PartRelation
	 * keyed by Id.
	 */
	public static enum Attribute4Relations {
		// Relationship
		Type, Id, Target,
	}

	/**
	 * The only element of a relations part; any other child has no case and is skipped.
	 */
	public static enum Element4Relations {
		Relationship;
	}

	/**
	 * 待解析的公式信息
	 * Holds a formula string together with its sheet index, column and end position.
	 */
	private class FormulaInfo {
		int sheetIndex;
		/**
		 * Holds the cell's row, not a text position: String passes cellPosition.getRow() here, and
		 * applyFormulaInfos hands it to buildFormulaCell as the row argument.
		 */
		int endPos;
		int col;
		String formula;

		FormulaInfo(int sheetIndex, int endPos, int col, String formula) {
			this.sheetIndex = sheetIndex;
			this.endPos = endPos;
			this.col = col;
			this.formula = formula;
		}
	}

	/**
	 * An array formula with the range it covers. String stores one instance in every column slot
	 * of arrayFormulas that the range spans, and SharedDoc gives that formula to cells of the
	 * range that carry no f element of their own.
	 */
	private static final class ArrayFormulaInfo extends CellRange2 {

		final Formula formula;

		ArrayFormulaInfo(Formula formula, CellRange2 r) {
			super(r);
			this.formula = formula;
		}
	}

	private ArrayList sheetList;
	private ArrayList workbookList;
	private ArrayList styleList;
	private ArrayList docPropertiesList;
	private ArrayList relationsList;
	/**
	 * List<CellFormatRecord>, in dxf order; readConditionalFormatRule looks entries up by dxfId.
	 */
	private ArrayList dxfList;

	private HashMap docPropertiesMap;

	/**
	 * Maps a dxf number-format id to the ValueFormat built from its code, so the two-argument
	 * getDxfValueFormat parses each id once and then returns the cached object for any later call
	 * with that id.
	 */
	private HashMap valueFormatCache;
	// 主题
	private Document themeDocument = null;
	/**
	 * Filled by loadTheme; readColor asks it for theme colours, so the theme must be loaded before
	 * styles.xml or any sheet colour is read.
	 */
	private ThemeParser theme = new ThemeParser();
	/**
	 * Index of the active tab. The first workbook pass resets it to 0, readBookViews overwrites it
	 * from activeTab, and applySheetStyles makes it the model's current sheet after all sheets are
	 * read.
	 */
	private int activeSheet;
	/**
	 * Replaced on the first workbook pass. readPivotCaches registers every cache in it under the
	 * file's cacheId, and readPivotTables gives it to each PivotTableReader.
	 */
	private PivotCacheReader pivotCacheReader;
	/** 数组公式 */
	private ArrayFormulaInfo[] arrayFormulas;

	/** FormulaInfo */
	private ArrayList formulaInfos;
	private boolean stateFlag = false;
	private StringParser stringParser;
	/** Reads comments, VML and drawing parts; its name tables persist across sheets. */
	private SerialContext partLoader;

	/**
	 * Creates empty style tables, the shared-string list and a SerialContext bound to this reader.
	 * Nothing is read here: Construct does the reading later, in a fixed order.
	 */
	public SheetXmlReader(PackageArchive packageArchive,
			WorkbookModel model) {
		super(packageArchive, model);
		sheetList = new ArrayList();
		workbookList = new ArrayList();
		styleList = new ArrayList();
		docPropertiesList = new ArrayList();
		relationsList = new ArrayList();
		dxfList = new ArrayList();
		docPropertiesMap = new HashMap();
		valueFormatCache = new HashMap();
		fills = new ArrayList();
		fonts = new ArrayList();
		numberFormats = new HashMap();
		bordersList = new ArrayList();
		cellFormats = new ArrayList();
		sharedStrings = new ArrayList();
		partLoader = new SerialContext(this);

		stringParser = new StringParser(model.bookImpl().group);
	}

	/** 根据索引index获取CellFormatRecord */
	@Override
	public CellFormatRecord getDxf(int index) {
		// Index is the dxfId from a conditional format; an id past the formats collected by
		// readDxfs throws IndexOutOfBoundsException.
		return (CellFormatRecord) dxfList.get(index);
	}

	/**
	 * Returns a format cached by the two-argument overload if one exists for index. Otherwise it
	 * returns the workbook's value format at index, and it returns null only when index is -1 and
	 * nothing is cached.
	 */
	@Override
	public ValueFormat getDxfValueFormat(int index) {
		ValueFormat ns = (ValueFormat) valueFormatCache.get(index);
		Workbook yi = this.model.bookImpl();
		if (ns != null) {
			return (ValueFormat) ns;
		}

		if (index != -1) {
			return yi.getValueFormat(index);
		}

		return null;
	}

	/**
	 * Builds and caches a ValueFormat from a dxf numFmt's code. Example: index 164 with code
	 * "0.00%" is parsed once, registered with newValueFormat and stored under 164; a later call
	 * with 164 returns that object whatever formats it passes. With index -1 or no code nothing is
	 * parsed, and the workbook's value format at index is returned instead.
	 */
	public ValueFormat getDxfValueFormat(int index, String formats) {
		ValueFormat ns = (ValueFormat) valueFormatCache.get(index);
		Workbook yi = this.model.bookImpl();
		if (ns != null) {
			return (ValueFormat) ns;
		}

		ValueFormat valueFormat;

		if (index != -1 && formats != null) {
			valueFormat = new ValueFormat();

			LocaleFormatSpec shared = yi.getGroup().getBasicLocaleInfo(
					1073741825);
			StringParser parser = new StringParser(yi.getGroup(),
					new BiffString(formats));

			// The code is parsed with the workbook's locale info, and the object returned by
			// newValueFormat, not the local one, is the one that is cached and returned.
			valueFormat.parse(yi.getGroup(), parser, null, shared);
			valueFormat = (ValueFormat) yi.newValueFormat(valueFormat);
			valueFormatCache.put(index, valueFormat);
		} else {
			return yi.getValueFormat(index);
		}

		return valueFormat;
	}

	/** 对象构造方法 */
	@Override
	public void Construct() {
		// The order matters. readColor needs the theme, and sheet cells index the cell formats and
		// shared strings, so loadTheme, readStyles and readSharedStrings run before
		// applySheetStyles. readStyles and readSharedStrings catch their own failures. An
		// exception from applySheetStyles lands here, is printed, and skips readDocProperties and
		// invalidateOrder.
		try {
			// 读取主题属性
			loadTheme();
			readStyles();
			readSharedStrings();
			applySheetStyles();
			readDocProperties();

			Workbook yi = this.model.bookImpl();
			yi.invalidateOrder();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads theme1 twice. The first read parses a DOM tree, which is serialised back to text and
	 * stored with setThemeContent; the second feeds a fresh stream of the same part to
	 * ThemeParser, since the first stream has been consumed by the parse. A failure in serialising
	 * is printed; any other exception is swallowed by the outer catch, leaving the theme parser as
	 * it was.
	 */
	private void loadTheme() {
		InputStream inputStream = null;
		try {
			themeDocument = XmlUtil.parseXML(partStore
					.GetPart("/xl/theme/theme1.xml"));
			Element node = themeDocument.getDocumentElement();

			inputStream = partStore.GetPart("/xl/theme/theme1.xml");
			if (null != inputStream) {
				theme.parseThemeStream(inputStream);

				StringWriter strWtr = new StringWriter();
				StreamResult strResult = new StreamResult(strWtr);
				try {
					TransformerFactory tFactory = TransformerFactory
							.newInstance();
					javax.xml.transform.Transformer transformer = tFactory
							.newTransformer();
					transformer.transform(new DOMSource(node), strResult);

					String _theme = strWtr.toString();
					model.bookImpl().setThemeContent(_theme);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}
	}

	/** 获取主题属性 */
	@Override
	public ThemeParser getTheme() {
		return theme;
	}

	/** 根据字符串获取对应数字-边框 */
	private static int parseBorderStyleIndex(String ns) {
		// Maps a border style name to its numeric code without regard to case. "thin" gives 1, and
		// "MediumDashed" lowercases to "mediumdashed" and gives 8. Null and "none" give 0. A name
		// outside the table makes get return null, and Integer.parseInt(null) then throws
		// NumberFormatException.
		if (ns != null && !ns.equalsIgnoreCase("none")) {
			HashMap hashMap = new HashMap();
			hashMap.put("none", "0");
			hashMap.put("thin", "1");
			hashMap.put("medium", "2");
			hashMap.put("dashed", "3");
			hashMap.put("dotted", "4");
			hashMap.put("thick", "5");
			hashMap.put("double", "6");
			hashMap.put("hair", "7");
			hashMap.put("mediumdashed", "8");
			hashMap.put("dashdot", "9");
			hashMap.put("mediumdashdot", "10");
			hashMap.put("dashdotdot", "11");
			hashMap.put("mediumdashdotdot", "12");
			hashMap.put("slantdashdot", "13");
			return Integer.parseInt((String) hashMap.get(ns.toLowerCase()));
		}

		return 0;
	}

	/** 读取工作簿及各工作表（两遍） */
	private void applySheetStyles() throws XmlParseException,
			XlsxParseException, IOException, SAXException,
			ParserConfigurationException {
		// The workbook's relations map r:id values to sheet, pivot-cache and external-link parts,
		// and both workbook passes use this same table.
		Hashtable relations = this.readRelations();
		boolean externals = true;
		// First pass: every workbook element except definedNames. It creates the sheets and
		// returns their part paths in sheet order. Each sheet then reads only its table parts, so
		// the tables already exist when the second pass parses names and cell formulas.
		String[] sheetNames = this.readSheetNames(relations, externals);

		int i;
		for (i = 0; i < sheetNames.length; ++i) {
			model.setSheet(i);
			this.readSheet(sheetNames[i], externals);
		}

		// Second pass: only definedNames is read. The array it returns is not needed, since
		// sheetNames from the first pass still lists the sheet paths.
		externals = false;
		this.readSheetNames(relations, externals);

		for (i = 0; i < sheetNames.length; ++i) {
			model.setSheet(i);
			this.readSheet(sheetNames[i], externals);
		}

		// Formulas that failed to parse during the sheet pass are rebuilt only now, when every
		// sheet, table and name exists.
		this.applyFormulaInfos();
		// The active tab read from bookViews becomes the model's current sheet before
		// saveViewInfo, so the saved view refers to that sheet and not to the last sheet read.
		model.setSheet(this.activeSheet);
		model.saveViewInfo();
	}

	/**
	 * Retries each queued formula in queue order, on the sheet it came from. A formula that fails
	 * again is dropped without a trace and its cell keeps whatever it already had. One
	 * TableManager serves all retries and is cleared at the end.
	 */
	private void applyFormulaInfos() throws XmlParseException,
			XlsxParseException, IOException, SAXException,
			ParserConfigurationException {
		if (this.formulaInfos != null && this.formulaInfos.size() > 0) {
			Workbook yi = this.model.bookImpl();
			TableManager tableManager = new TableManager(yi);

			for (int i = 0; i < this.formulaInfos.size(); ++i) {
				FormulaInfo formulaInfo = (FormulaInfo) this.formulaInfos.get(i);
				int sheetIndex = formulaInfo.sheetIndex;
				int endPos = formulaInfo.endPos;
				int col = formulaInfo.col;
				String formula = formulaInfo.formula;

				DrawingContext impl = yi.getSheetImpl(sheetIndex);

				try {
					this.buildFormulaCell(yi, impl, tableManager, formula,
							endPos, col);
				} catch (Exception re) {
				}
			}

			tableManager.clear();
		}

	}

	/**
	 * Parses formula at (row, col) of impl and returns a new calculated cell that holds it. With
	 * tables in the workbook the parser gets the TableManager directly; without tables,
	 * cvtNams2Range first rewrites the text with the manager, and the rewritten text is parsed.
	 * The shared parser is released in finally on every path. A FormulaException propagates, so no
	 * cell is created when parsing fails.
	 */
	private Cell buildFormulaCell(Workbook yi,
			DrawingContext impl, TableManager tm, String formula,
			int row, int col) throws FormulaException {
		EngineContext group = yi.getGroup();
		boolean hasTables = tm.hasTables();

		FormulaRef f = null;
		StringParser ast = group.getStringParser();

		CalcEngine calc = yi.getCalcEngine();
		try {

			if (hasTables) {
				ast.init(formula);
				f = calc.parse(ast, tm, yi, impl, row, col,
						4206592, null,
						group.getBasicLocaleInfo(1073741828));
			} else {
				StringParser namesParser = group.getStringParser(formula);
				String rangeFormula = tm.cvtNams2Range(namesParser, row, col);
				group.release(namesParser);
				ast.init(rangeFormula);
				f = calc.parse(ast, yi, impl, row, col,
						4206592, null,
						group.getBasicLocaleInfo(1073741828));
			}

		} catch (FormulaException re) {
			throw re;
		} finally {
			group.release(ast);
		}

		// initRow makes sure the row exists before the existing cell is looked up and the
		// calculated cell is created in it.
		AbsRow row_obj = impl.initRow(row);
		Cell cell = row_obj.getCell(col);
		Cell calCell = impl.newCalcCell(row, col, false, true, false);
		calCell.setFormula(f);
		if (cell != null) {
			calCell.copy(cell);
		}

		return calCell;
	}

	/** 读取关联项 */
	private Hashtable readRelations() {
		// Reads the workbook relations and, while scanning them, keeps three kinds on the
		// workbook: the VBA project's bytes, and the target paths of the connections and xmlMaps
		// parts. Any exception prints a trace and makes the method return null instead of the
		// table.
		Workbook yi = this.model.bookImpl();
		// Cleared first; it stays null unless a vbaProject relation is found below.
		yi.vbaProject_bin = null;

		Hashtable hash = null;
		try {
			hash = (Hashtable) (this.readPartRelations("/xl/_rels/workbook.xml.rels"))
					.getRelations();

			for (Enumeration enumeration = hash.keys(); enumeration
					.hasMoreElements();) {
				Object object = hash.get((String) enumeration.nextElement());
				PartRelation relations = (PartRelation) object;
				String type = relations.getType();
				InputStream inputStream;

				if (type.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
					String target = relations.getTarget();
					// A relative target is made absolute under /xl/, so "vbaProject.bin" becomes
					// "/xl/vbaProject.bin", the form GetZipEntry and GetPart are given.
					if (!target.startsWith("/xl/")) {
						target = "/xl/" + target;
					}

					ZipEntry zip = partStore.GetZipEntry(target);

					inputStream = partStore.GetPart(target);
					// The buffer is sized from available(). The loop keeps reading at offset until
					// read returns 0 or -1; once offset reaches fileLen the requested length is 0
					// and the loop ends.
					int fileLen = inputStream.available();

					byte[] bs = new byte[fileLen];
					int offset = 0;
					int cnt;
					while ((cnt = inputStream.read(bs, offset, fileLen - offset)) > 0) {
						offset += cnt;
					}

					// The stored item takes its name from the zip entry and its content from the
					// buffer just read.
					yi.vbaProject_bin = new ZipArchiveItem(zip.getName(),
							bs);
				} else if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections")) {
					relations.getID();
					yi.connections_xml = relations.getTarget();
				} else if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/xmlMaps")) {
					relations.getID();
					yi.xmlMaps_xml = relations.getTarget();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return hash;
	}

	/**
	 * 解析Sheet状态<br>
	 * 2:VERY_HIDDEN 1:HIDDEN 0:显示
	 **/
	private int parseSheetVisibility(String ns) {
		// Matching ignores case. Null, "visible" and any unknown value all give 0.
		if (ns != null) {
			if (ns.equalsIgnoreCase("visible")) {
				return 0;
			}

			if (ns.equalsIgnoreCase("hidden")) {
				return 1;
			}

			if (ns.equalsIgnoreCase("veryHidden")) {
				return 2;
			}
		}

		return 0;
	}

	/**
	 * 解析部分关系
	 * xl/_rels/workbook.xml.rels
	 * /xl/_rels/sharedStrings.xml.rels
	 * /xl/_rels/worksheets/sheet1.xml.rels
	 * /xl/_rels/worksheets/sheet2.xml.rels
	 * /xl/_rels/worksheets/sheet3.xml.rels
	 * /xl/_rels/worksheets/sheet4.xml.rels
	 * ...
	 */
	private PartRelations readPartRelations(String relationsUri) {
		// Returns an empty PartRelations, not null, when the part is missing; if parsing throws,
		// the relations read before the failure are kept and returned. A Relationship lacking an
		// attribute stores null for it, and each relation is added under its Id.
		PartRelations relations = new PartRelations();
		Workbook yi = this.model.bookImpl();

		PartRelation tempRelations = null;

		InputStream inputStream;
		try {
			inputStream = partStore.GetPart(relationsUri);
			if (inputStream == null) {
				return relations;
			}
			XmlNamespaceMap namespace = new XmlNamespaceMap(
					"http://schemas.openxmlformats.org/package/2006/relationships");
			XmlReaderFactory factory = new XmlReaderFactory();

			XmlReader reader = factory.createXMLReader(namespace,
					Element4Relations.class, Attribute4Relations.class,
					inputStream, yi.group);

			Iterable children = reader.childElements();
			Iterator iterator = children.iterator();

			while (iterator.hasNext()) {
				Element4Relations element = (Element4Relations) iterator.next();
				switch (element) {
				case Relationship:
					String type = null;
					String id = null;
					String target = null;

					Iterator iterator2 = reader.attributes()
							.iterator();

					while (iterator2.hasNext()) {
						Attribute4Relations attribute = (Attribute4Relations) iterator2
								.next();
						switch (attribute) {
						case Type:
							type = reader.getText();
							break;
						case Id:
							id = reader.getText();
							break;
						case Target:
							target = reader.getText();
							break;
						}
					}

					tempRelations = new PartRelation(target, type, id);
					relations.Add(id, tempRelations);
					break;
				}
			}
		} catch (Exception e) {
		}

		return relations;
	}

	/**
	 * 读取sheet工作表名称
	 */
	private String[] readSheetNames(Hashtable hashtable, boolean isLaterAnyWay) {
		// Reads /xl/workbook.xml in one of two modes chosen by isLaterAnyWay. When true, it resets
		// activeSheet and the pivot cache reader, reads every top-level element except
		// definedNames, creates the sheets and returns their part paths in sheet order. When
		// false, it reads definedNames alone and returns an empty array. Any exception prints a
		// trace and returns null.
		hashtable.size();
		ArrayList names = new ArrayList();

		Iterable children;

		Workbook yi = this.model.bookImpl();
		if (isLaterAnyWay) {
			this.activeSheet = 0;
		}

		// The caches are read on the first pass; the second keeps their ids for the pivot tables.
		if (isLaterAnyWay)
			this.pivotCacheReader = new PivotCacheReader(this, yi);
		if (isLaterAnyWay) {
			this.passContext = null;
		}

		InputStream inputStream = null;
		try {
			inputStream = partStore.GetPart("/xl/workbook.xml");
			XmlReaderFactory factory = new XmlReaderFactory();

			XmlNamespaceMap namespace = new XmlNamespaceMap(
					"http://schemas.openxmlformats.org/spreadsheetml/2006/main");
			namespace
					.add("r",
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			namespace.add("mc",
					"http://schemas.openxmlformats.org/markup-compatibility/2006");

			XmlReader reader = factory.createXMLReader(namespace,
					Element4Workbook.class, Attribute4Workbook.class,
					inputStream, yi.group);

			children = reader.childElements();

			Iterator elementIterator = children.iterator();

			Iterable<Element4Workbook> sheetElements;
			while (elementIterator.hasNext()) {
				Element4Workbook element = (Element4Workbook) elementIterator.next();
				int sheetIndex;

				// 第一遍跳过definedNames，第二遍只读definedNames
				if (isLaterAnyWay && element == Element4Workbook.definedNames) {
					continue;
				}

				if (!isLaterAnyWay && element != Element4Workbook.definedNames) {
					continue;
				}

				switch (element) {
				case fileVersion:
					readFileVersion(reader, yi);
					break;
				case bookViews:
					readBookViews(reader, yi);
					break;
				case calcPr:
					readCalcPr(reader, yi);
					break;
				case sheets:
					// Sheets are created at positions 0, 1, 2 in the order their sheet elements
					// appear, counting only sheets whose relation has a type.
					sheetIndex = 0;

					sheetElements = (Iterable<Element4Workbook>) reader.childElements(Element4Workbook.sheet);
					for (Element4Workbook sheetElement : sheetElements) {
						String name = null;
						String state = null;
						String sheetId = null;
						String r_id = null;

						Iterator attributeIterator = reader.attributes().iterator();
						while (attributeIterator.hasNext()) {
							Attribute4Workbook attribute = (Attribute4Workbook) attributeIterator.next();
							switch (attribute) {
							case name:
								name = reader.getText();
								break;
							case sheetId:
								sheetId = reader.getText();
								break;
							case state:
								state = reader.getText();
								break;
							case r_id:
								r_id = reader.getText();
								break;
							}
						}

						// sheetId is parsed as an integer, so a missing or non-numeric sheetId
						// throws, and the whole pass ends in the outer catch.
						int sheetNumber = Integer.parseInt(sheetId) - 1;
						int visibility = this.parseSheetVisibility(state);
						// The sheet's r:id picks its relation; an r:id missing from the table
						// makes relations null and fails the pass. The target is combined with
						// "xl/" by CombinePath and given a leading slash to form the part path
						// that readSheet opens.
						PartRelation relations = (PartRelation) hashtable
								.get(r_id);
						names.add("/"
								+ this.CombinePath("xl/",
										relations.getTarget()));
						String type = relations.getType();

						// 添加sheet工作表
						if (type != null) {
							DrawingContext impl = yi
									.ensureSheet(sheetIndex++, null);
							impl.configure(name, false, false);
							impl.setHiddenState((short) visibility, null);
							// A chartsheet relation type turns the sheet into a chart sheet; every
							// other typed relation leaves a plain sheet.
							if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet")) {
								impl.initChartSheet();
							}
						}
					}
					break;
				// Reached only on the second pass. A name's formula may refer to any sheet or
				// table, and by then all of them exist.
				case definedNames:
					readDefinedNames(reader, yi);
					break;
				// External books are registered on the first pass, before any name or cell formula
				// that refers to them is parsed.
				case externalReferences:
					readExternalReferences(reader, yi, hashtable);
					break;
				case pivotCaches:
					readPivotCaches(reader, yi, hashtable);
					break;
				case workbookPr:
					readWorkbookPr(reader, yi);
					break;
				case workbookProtection:
					readWorkbookProtection(reader, yi);
					break;
				}
			}

			yi.updateBookViewInfos();

			return (String[]) names.toArray(new String[names.size()]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 读取xl/workbook.xml中的calcPr */
	private void readCalcPr(XmlReader reader, Workbook yi) throws XlsxParseException, XmlParseException, FileNotFoundException {
		// Copies calcPr attributes into the workbook's CalcPr. calcOnSave, iterate, iterateCount
		// and iterateDelta are set in the same assignment on the workbook's own fields as well, so
		// both copies hold equal values after reading. calcMode and refMode have no case and are
		// left unread.
		Workbook.CalcPr calcPr = yi.getCalcPr();
		Iterator attributeIterator = reader.attributes().iterator();
		Attribute4Workbook attribute;

		while(attributeIterator.hasNext()) {
		 attribute = (Attribute4Workbook)attributeIterator.next();
		switch(attribute) {
		 case calcId:
			calcPr.calcId = reader.getInt();
			break;
		 case calcOnSave:
			yi.recalcPending = calcPr.calcOnSave = reader.getBoolean();
			break;
		 case concurrentCalc:
			calcPr.concurrentCalc = reader.getBoolean();
			break;
		 case iterate:
			yi.m_bIteration = calcPr.iterate = reader.getBoolean();
			break;
		 case iterateCount:
			yi.m_nMaxIterations = calcPr.iterateCount = reader.getInt();
			break;
		 case iterateDelta:
			yi.m_nMaxChange = calcPr.iterateDelta = reader.getDouble();
			break;
		}
		}

		return;
	}

	/** 读取xl/workbook.xml
	 * <fileVersion appName="xl" lastEdited="4" lowestEdited="4" rupBuild="4506"/>
	 */
	private void readFileVersion(XmlReader reader, Workbook wb) throws XlsxParseException, XmlParseException, FileNotFoundException {
		// Only rupBuild, lowestEdited, lastEdited and codeName are kept, all as text; appName and
		// any other attribute fall to the default case.
		Workbook.FileVersion fileVersion = wb.getFileVersion();

		for (Object item : reader.attributes()) {
			Attribute4Workbook attribute = (Attribute4Workbook) item;
			switch (attribute) {
			case rupBuild:
				fileVersion.BuildVersion = reader.getText();
				break;
			case lowestEdited:
				fileVersion.LowestEdited = reader.getText();
				break;
			case lastEdited:
				fileVersion.LastEdited = reader.getText();
				break;
			case codeName:
				fileVersion.CodeName = reader.getText();
				break;
			default:
				break;
			}
		}
	}

    // styles
    /**
     * Elements are cast to FillPatternData when read, and fonts entries are cast to Font.
     */
    private ArrayList fills;
    /**
     * Fonts in styles.xml order. A cell format's fontId indexes this list, and its first entry
     * sets the workbook's default font.
     */
    private ArrayList fonts;
    /**
     * Custom formats from numFmts, keyed by numFmtId as text, with the format code as value.
     * GetPart looks an xf's numFmtId up here first and falls back to the workbook's built-in
     * formats when it is absent.
     */
    private HashMap numberFormats;

    private ArrayList sheetElements;
    // external link targets by their 1-based index
    private Hashtable externalLinks;

    private ArrayList flags;
    private boolean readFlag = false;

        /**
         * Only codeName is taken from workbookPr; every other attribute has no case.
         */
        private void readWorkbookPr(XmlReader reader, Workbook book) throws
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

        /**
         * Each workbookView resets the defaults and overwrites the model's book view, so with
         * several views the last one wins. activeSheet is the field, not a local, so the last
         * view's activeTab is also the sheet selected after loading.
         */
        private void readBookViews(XmlReader reader, Workbook book) throws
            XlsxParseException,
            XmlParseException,
            FileNotFoundException
        {
            for (
                Element4Workbook a
                :
                reader. <Element4Workbook> childElements(Element4Workbook.workbookView)
            ) {

                activeSheet = 0;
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
                                activeSheet = reader.getInt();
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

                // The window is stored as left, top, right, bottom. xWindow 240, yWindow 105,
                // windowWidth 14805 and windowHeight 8010 give (240, 105, 15045, 8115). tabRatio
                // is divided by 1000, so the default 600 becomes 0.6.
                model.getBookViewInfo().init(
                   windowLeft, windowTop,
                   windowLeft + windowWidth, windowTop + windowHeight,
                   activeSheet,
                   firstSheet,
                   tabRatio / 1000.0,
                   false,
                   minimized,
                   showSheetTabs ? ((short) 1) : ((short) 0)
                );
            }
        }

        /**
         * Protection is set only when structure or windows are locked. The flags are ORed,
         * 0x80000000 for structure and 0x40000000 for windows, giving 0xC0000000 when both are
         * set. The password is hex text read as a long and narrowed to short, so "CC3D" becomes
         * -13251. A password without either lock is parsed but not stored.
         */
        private void readWorkbookProtection(XmlReader reader, Workbook book) throws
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

        /**
         * Each definedName gets a name object made with the current name count before its
         * attributes are read. The "_xlnm." prefix is removed, so "_xlnm.Print_Area" becomes
         * "Print_Area". The formula is parsed with no sheet, at row 0, column 0. The name and its
         * scope are set only after a successful parse; a FormulaException prints the name and text
         * and leaves both unset.
         */
        private void readDefinedNames(XmlReader reader, Workbook book) throws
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

                // The element text is the name's formula. It is normalised first, so the #REF
                // check below sees the text that will be parsed.
                String nameFormula = normalizeFormula(reader.getText());
                try {
                    if ( // corrupt
                        nameFormula == null ||
                        nameFormula.indexOf("#REF") != -1
                    ) {
                        // Any formula that still holds a #REF, such as "Sheet1!#REF!", is replaced
                        // by the bare "#REF!", so the name parses to a reference error.
                        nameFormula = "#REF!";
                    }

                    if (name.equalsIgnoreCase("BoundsCheck.IPM.RAWR.LOAD.ON")) {
                        int foo = 0;
                        foo++;
                    }

                    // name scope
                    Worksheet localSheet = null;
                    // localSheetId picks the sheet the name is scoped to; without the attribute it
                    // stays -1 and the name's sheet stays null.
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
                        n.m_sheet = (DrawingContext) localSheet; // after parse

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

        /**
         * Numbers external references from 1 in document order and maps each number, as a string,
         * to the name that readExternalBookPart returns for that link. A link's own relations are
         * read from its _rels folder: "/xl/externalLinks/externalLink1.xml" gives
         * "/xl/externalLinks/_rels/externalLink1.xml.rels".
         */
        private void readExternalReferences(XmlReader reader, Workbook book, Hashtable relations) throws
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
                                PartRelations rels = readPartRelations(
                                   target.substring(0, i) + "/_rels/" + target.substring(i + 1) + ".rels"
                                );

                                // resolve
                                target = readExternalBookPart(target, rels);
                                // Keys are "1", "2", "3" in the order the externalReference
                                // elements appear, counted only for elements that have an r:id.
                                externalLinks.put(String.valueOf(externalSheetIndex++), target);
                                break;
                            }
                }
            }
        }

        /**
         * Works in two loops. The first registers each pivotCache: it makes a book cache, maps it
         * under the file's cacheId in pivotCacheReader, and stores its r:id at the cache's own
         * index, padding with nulls. A cacheId below 0 or a missing r:id throws
         * CorruptDataException. The second loop reads each cache definition part with its
         * relations.
         */
        private void readPivotCaches(XmlReader reader, Workbook book, Hashtable relations) throws Exception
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

                    // pivotCacheRIds is indexed by book cache index, not file order: caches at
                    // book indexes 0 and 1 give [rId5, rId6] for r:ids rId5 and rId6.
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
                // The relation target is combined with "xl/"; GetCorrespondingRelations gives the
                // path of its relations part, read with a leading slash.
                String target = CombinePath("xl/", relation.getTarget());

                // cache ref
                String relsName = GetCorrespondingRelations(target);

                PartRelations rels = readPartRelations("/" + relsName);

                // read cache xml
                Element root = XmlUtil.parseXML(partStore.GetPart("/" + target)).getDocumentElement();
                Object referencedCache = pivotCacheReader.read(cache, root, rels, partStore, "/" + target);

                // When read returns null the cache is taken out of the book and out of the
                // reader's map, using the cacheId recorded at the same position of pivotCacheKeys.
                if (
                    referencedCache == null
                ) {
                    book.removePivotCache(cache);
                    // remove from map
                    pivotCacheReader.removeCache((Integer) pivotCacheKeys.get(i));
                }
            }
        }

        /**
         * Reads the top-level sections of styles.xml in document order. Each section appends to a
         * list that GetPart and readCellFormat index by id, so numFmts, fonts, fills and borders
         * come before cellXfs, as the spreadsheetml schema orders them. A missing part leaves
         * every style list empty. An exception prints a trace and stops the remaining sections.
         */
        private void readStyles()
        {
            try {
                Workbook book = model.bookImpl();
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
                      book.group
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

        /**
         * Overwrites palette entries in rgbColor order from slot 0, so the third rgbColor sets
         * slot 2. An rgbColor without rgb leaves its slot unchanged but still advances c.
         */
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
                        // The rgb text is ARGB hex, read as a long and cast to int, so "FF000000"
                        // becomes 0xFF000000 with alpha in the top byte.
                        int rgbhex = ((int) Long.parseLong(rgb, 16)); // hex

                        model.getBook().getPalette().setRGB(c, rgbhex);
                    }

                    ++c;
                }
            }

        }

        /**
         * Stores each numFmt's code in numberFormats under its id text. When the id is numeric, it
         * also parses the code into the workbook's value format at that id. A missing formatCode
         * defaults to "@". A non-numeric id leaves val_id at -1 and skips the workbook pool.
         */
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

                // A first numFmt with id 164 fills every missing slot from 0 to 164, so the pool
                // holds 165 entries before that format is parsed.
                if (val_id != -1) {
                    Workbook book = model.bookImpl();

                    // ensure that a value format exists for every id up to val_id
                    for (int f = 0; f <= val_id; ++f) {
                        if (book.getValueFormat(f) == null) {
                            book.makeValueFormat(f, f, false);
                        }

                    }

                    // change builtinformat
                    ValueFormat format = book.getValueFormat(val_id);
                    // The parse overwrites the format at val_id, so a numFmt that reuses a
                    // built-in id such as 14 replaces that built-in for the whole workbook.
                    LocaleFormatSpec basicLocaleInfo = book.getGroup().getBasicLocaleInfo(0x40000001);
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

        /**
         * Each font starts as Arial with the Font defaults and is filled by readFont. readFont
         * switches on Element4Sheet, so it gets a sub-reader made with the sheet enums. The list
         * order is the fontId order that GetPart indexes.
         */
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

                // m_nHeight comes from readFont in twentieths of a point, so sz 11 gives 220, and
                // it is passed on unchanged.
                model.setDefaultFont(baseFont.m_name, baseFont.m_nHeight);
            }

        }

        /**
         * Appends one FillPatternData per child of each fill element. With one child per fill,
         * fillId in cellXfs indexes this list directly. A patternFill takes its pattern type and
         * its fgColor and bgColor; a gradientFill goes to readGradientFill. A child of any other
         * kind still appends an empty record.
         */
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
                                        data.foreground = readColor(reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class));
                                        break;
                                    }

                                case bgColor:
                                    {
                                        data.background = readColor(reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class));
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

        /**
         * Turns gradient attributes into the GradientStyle and GradientVariant pair. Edge values
         * and degree default to 0. Every color of every stop is collected in order, and the first
         * two become foreground and background with pattern 51. A gradient with fewer than two
         * colours therefore makes get throw IndexOutOfBoundsException.
         */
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
            // For a path gradient the four edge values choose the pair. All 0.5 gives From_Center,
            // variant 1. All 1 gives From_Corner 4. Top and bottom 1 gives variant 3, left and
            // right 1 gives 2, and all 0 gives 1. All 1 is tested before the two-edge cases, so it
            // gives 4, not 3. Other combinations leave both fields unset.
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
                // A linear gradient with exactly three colours is variant 3, and degree picks the
                // style: 90, 135, 0 or 45. Any other degree leaves the style unset. With any other
                // number of colours, SetGradientStyleVariant chooses both from degree.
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
            data.foreground = (ColorValue)colorVariants.get(0);
            data.background = (ColorValue)colorVariants.get(1);
            data.pattern = 51;
        }

    // Reads style records: borders, cell formats and differential formats.
	private ArrayList bordersList;

    /**
     * Appends one BordersData per border element, so borderId indexes bordersList. The side slots
     * are 0 top, 1 bottom, 2 left, 3 right and 4 diagonal, the layout GetPart reads back. When
     * only one diagonal attribute is present, the other flag stays false.
     */
    private void readBorders(XmlReader xmlReader) throws XlsxParseException
    {
    	  for (Element4Style el : xmlReader.<Element4Style>childElements(Element4Style.border)) 
    	  {
    	      BaseReader.BordersData brd = new BaseReader.BordersData();
    	      boolean bDiagonalUp = false;
    	      boolean bDiagonalDown = false;
    	      boolean bDefault = true;
    	      for (Attribute4Style a : xmlReader.<Attribute4Style>attributes())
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
    	      for (Element4Style s : xmlReader.<Element4Style>childElements())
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
     * Reads one border side into slot m_nBorderType: its style code unless the style is absent or
     * "none", and the colour of its last color child. A side with neither keeps the BordersData
     * defaults, which GetPart then skips as style 0.
     */
    private void FindRelationByContentTypes(XmlReader xmlReader, BaseReader.BordersData brd, int m_nBorderType) throws XlsxParseException
    {

    	  String attrName = null;
    	  XmlReader xmlTemp;
    	  attrName=XmlUtil.getAttribute(xmlReader, Attribute4Style.style);
    	  if (attrName!=null && !attrName.equalsIgnoreCase("none"))
    	  {
    	      brd.BorderStyle[m_nBorderType] = parseBorderStyleIndex(attrName);
    	  }
    	  for ( Element4Style svElement : xmlReader.<Element4Style>childElements(Element4Style.color))
    	  {
    		  // The color is read with the sheet element and attribute sets, and readColor turns it into
    		  // the index stored for this side.
    		  xmlTemp=xmlReader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
    	      brd.BorderColorIndex[m_nBorderType] = this.readColor(xmlTemp);
    	  }
    }

    /**
     * Does for slot 4 what the single-side reader does, and also stores the diagonal direction
     * flags worked out in readBorders. Those flags reach BordersData only when a diagonal child is
     * present.
     */
    private void FindRelationsByContentTypes(XmlReader xmlReader, BaseReader.BordersData brd, boolean m_bDiagonalUp, boolean m_bDiagonalDown) throws XlsxParseException
    {

    	  String attrName = null;
    	  XmlReader xmlTemp;
    	  attrName=XmlUtil.getAttribute(xmlReader, Attribute4Style.style);
    	  if (attrName!=null && !attrName.equalsIgnoreCase("none"))
    	  {
    	      brd.BorderStyle[4] = parseBorderStyleIndex(attrName);
    	  }
    	  for (Element4Style el : xmlReader.<Element4Style>childElements(Element4Style.color))
    	  {
    		  xmlTemp = xmlReader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
    		  brd.BorderColorIndex[4] = this.readColor(xmlTemp);
    	  }
    	  brd.m_bDiagonalUp = m_bDiagonalUp;
    	  brd.m_bDiagonalDown = m_bDiagonalDown;
    }

    /**
     * Every xf starts from the same baseline: vertical alignment 2, which GetZipEntry maps from
     * "Bottom"; locked and not hidden; the workbook's font 0, value format 0 and validation rule
     * 0. GetPart then overrides whatever the xf sets. The list order is the s index that rows and
     * cells use in SharedDoc.
     */
    private void readCellXfs(XmlReader xmlReader) throws XmlParseException, XlsxParseException
    {

    	 FormatAttributes cFormat;
    	 Workbook book=model.bookImpl();
    	 for(Element4Style v : xmlReader.<Element4Style>childElements(Element4Style.xf))
    	 {
        	cFormat=new FormatAttributes();
        	cFormat.m_eVAlignment=2;
        	cFormat.m_bLocked=true;
        	cFormat.m_bHidden=false;
        	cFormat.setFont(book.getFont(0));
        	cFormat.setValueFormat(book.getValueFormat(0));
        	cFormat.setValidationRule(book.getValidationRule(0));
        	cFormat=GetPart(xmlReader, cFormat);
        	 cellFormats.add(cFormat);
    	 }
    	 
    }

    /**
     * Collects the xf's attributes first and applies them afterwards in a fixed order: number
     * format, font, fill, border, then the alignment and protection children, then quotePrefix.
     * The order of attributes in the XML therefore makes no difference. Every id is an index into
     * a list read earlier from styles.xml, and an out-of-range id throws
     * IndexOutOfBoundsException.
     */
    private FormatAttributes GetPart(XmlReader xmlReader, FormatAttributes cellFormat) throws XmlParseException, XlsxParseException
    {

        Workbook book = model.bookImpl();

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
        for(Attribute4Style attr : xmlReader.<Attribute4Style>attributes())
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
        
        // numFmtId 0 and a missing id keep the baseline format. A custom id found in numberFormats
        // is parsed into a new format registered with newValueFormat. Any other id is taken as a
        // workbook format index, so 14 gives book.getValueFormat(14).
        if((strNumFmtId != null) && (!strNumFmtId.equalsIgnoreCase("0")))
        {
           cellFormat.m_bUseFormat = true;
           
           String m_strFormat = (String)numberFormats.get(strNumFmtId);
     	   
     	   if (m_strFormat != null)
           {
     	       ValueFormat vf=new ValueFormat(0,false);
        	   LocaleFormatSpec mFS = book.getGroup().getBasicLocaleInfo(1073741825);
        	   StringParser sp = new StringParser( book.getGroup(), new BiffString(m_strFormat) );
        	   vf.parse(book.getGroup(), sp, null, mFS);
        	   cellFormat.setValueFormat(book.newValueFormat(vf));
           }
           else
           {  
               cellFormat.setValueFormat(book.getValueFormat(Integer.parseInt(strNumFmtId)));
           }
        }
        
        // The fontId entry is passed through newFont before being set, so the format holds
        // newFont's result rather than the entry in the fonts list.
        if(strFontId != null )
        {
            cellFormat.m_bUseFont = true;
            int idx=Integer.parseInt(strFontId);
            Font font=book.newFont((Font)fonts.get(idx));
            cellFormat.setFont(font);
            if(font.getColor().getIndex() == (short)4)
            {
            	cellFormat.m_font.setColor(new ColorValue(0));
            }
        }
        // The fill record supplies the gradient pair and the pattern with both colours together,
        // and the pattern is marked as used whenever fillId is present.
        if(strFillId != null)
        {
        	int idx=Integer.parseInt(strFillId);
        	BaseReader.FillPatternData data = (BaseReader.FillPatternData)fills.get(idx);
        	cellFormat.gradientStyle=data.GradientStyle;
        	cellFormat.gradientVar=data.GradientVariant;
        	cellFormat.setPattern(data.pattern, data.foreground, data.background);
        	cellFormat.m_bUsePattern = true;
        }
        // Only sides with a non-zero style code are copied, so a side whose style is none keeps
        // cellFormat's existing border. The diagonal direction flags are copied only together with
        // a non-zero diagonal style.
        if (strBorderId != null)
        {
            cellFormat.m_bUseBorder = true;
            model.bookImpl().getPalette();
            int idx=Integer.parseInt(strBorderId);
            BaseReader.BordersData brd=(BaseReader.BordersData)bordersList.get(idx);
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
            if (brd.BorderStyle[4] != 0)
            {
                cellFormat.m_border.m_nDiagonalStyle = (byte)brd.BorderStyle[4];
                cellFormat.m_border.m_nDiagonalColor = brd.BorderColorIndex[4];
            	cellFormat.m_border.m_bDiagonalUp = brd.m_bDiagonalUp;
            	cellFormat.m_border.m_bDiagonalDown = brd.m_bDiagonalDown;
            }
        }
        for(Element4Style elem : xmlReader.<Element4Style>childElements())
        {
	        switch(elem)
	        {
	        	case alignment:
	        	    GetZipEntry(xmlReader, cellFormat);
	        		break;
	        	case protection:
		        	cellFormat.m_bUseLockedAndHidden = true;
		        	for(Attribute4Style attr : xmlReader.<Attribute4Style>attributes())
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
        // Only the text "1" sets the leading-apostrophe flag; any other value leaves it unset.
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
     * Reads an alignment element into cellFormat. Vertical names map top 0, center 1, bottom 2,
     * justify 3 and distributed 4. Horizontal names map general 0, left 1, center 2, right 3, fill
     * 4, justify 5, Across or centerContinuous 6, and distributed 7. Matching ignores case, and an
     * unknown name keeps the current value.
     */
    private void GetZipEntry(XmlReader xmlReader, FormatAttributes cellFormat) throws XmlParseException, XlsxParseException
    {

        cellFormat.m_bUseAlignmentAndWrap = true;
        String strVertical = null;
        String strHorizontal = null;
        String strIndent = null;
        String strWrapText = null;
        String strShrinkToFit = null;
        String strTextRotation = null;
        String strReadingOrder = null;
        for(Attribute4Style attr : xmlReader.<Attribute4Style>attributes())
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
        // wrapText turns wrapping on whenever the attribute is present, whatever its value.
        if (strWrapText != null)
        {
        	cellFormat.m_bWrap = true;
        }
        if(strTextRotation != null)
        {
            // The rotation is passed through normalizeRotation and then narrowed to short. Non-integer
            // text makes Integer.parseInt throw NumberFormatException.
            cellFormat.m_eOrientation = (short)(normalizeRotation(Integer.parseInt(strTextRotation)));
        }
        // indent and readingOrder must be integer text; other text throws NumberFormatException
        // out of GetPart.
        if (strIndent != null)
        {
            cellFormat.setIndent(Integer.parseInt(strIndent));
        }
        if(strReadingOrder != null)
        {
        	cellFormat.m_eReadingOrder = (short)(Integer.parseInt(strReadingOrder));
        }
    }

    /**
     * Each differential format is bound to the worksheet returned by model.sheetImpl() at
     * call time, and appended in dxf order.
     */
    private void readDxfs(XmlReader xmlReader) throws XmlParseException, XlsxParseException
    {
    	 Worksheet m_sheet=model.sheetImpl();
    	 String attr=XmlUtil.getAttribute(xmlReader, Attribute4Style.count);
    	 CellFormatRecord cellFormat2;
    	 for(Element4Style el : xmlReader.<Element4Style>childElements(Element4Style.dxf))
    	 {
    		 // One differential format per dxf element
    		 cellFormat2 = new CellFormatRecord((DrawingContext) m_sheet);
    		 this.readCellFormat(xmlReader, cellFormat2);
    		 dxfList.add(cellFormat2);
    	 }
    }

	private ArrayList elementSheets;
	private ArrayList attributeRelations;
	
	/**
	 * Reads one dxf's children into fmt. Unlike GetPart, each part it reads also sets the matching
	 * is...Defined flag, so fmt records which properties the differential format overrides and
	 * leaves the rest undefined. Children with no case here, such as protection, are skipped.
	 */
	private void readCellFormat(XmlReader reader, CellFormatRecord fmt) throws XmlParseException, XlsxParseException
	{
		model.bookImpl();
		String str;
		
		Iterator<Element4Style> elements = reader.<Element4Style>childElements().iterator();
		
		while (elements.hasNext()) {
			switch (elements.next()) {
			case numFmt: {
				fmt.setIsValueFormatDefined(true);
				String formatID = null;
				String formatCode = null;
				
				Iterator<Attribute4Style> attributes = reader.<Attribute4Style>attributes().iterator();
				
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
				
				// A missing or non-numeric numFmtId stays -1, and getDxfValueFormat then falls
				// back to the workbook's format at -1.
				int formatIndex = -1;
				try
				{
					formatIndex = Integer.parseInt(formatID);
				}
				catch(Exception e) {
				}
				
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
				
				Iterator<Attribute4Style> attributes = reader.<Attribute4Style>attributes().iterator();
				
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
				// The alignment names map to the same numbers as in GetZipEntry. An unknown name
				// still sets the Defined flag but leaves the alignment value unchanged.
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
				// As in GetZipEntry, a present wrapText sets wrapping on whatever its value;
				// shrinkToFit is read and not applied.
				if (wrapText != null) {
					fmt.setIsWrapDefined(true);
					fmt.setIsWrap(true);
				}
				if (textRotation != null) {
					fmt.setIsRotateDefined(true);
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
			// Every side present is marked defined; a side without a style gets code 0 from
			// parseBorderStyleIndex. Its colour comes from readBorderColor, which keeps the
			// current colour when the side has no color child. A diagonal child has no case here
			// and is skipped.
			case border: {
				fmt.setIsBorderDefined(true);
				String style = null;
				Iterator<Element4Style> borderElements = reader.<Element4Style>childElements().iterator();
				int nBorderStyle = 0;
				while (borderElements.hasNext()) {
					// style is reset for every side, so a side with no style attribute of its own
					// has no style rather than the one read for an earlier side.
					style = null;
					Iterator<Attribute4Style> attributes = reader.<Attribute4Style>attributes().iterator();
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
						// The style code from parseBorderStyleIndex is narrowed to a byte. Values outside
						// -128..127 would wrap.
						nBorderStyle = this.parseBorderStyleIndex(style);
						fmt.getBorder().m_nBottomStyle = (byte)nBorderStyle;
						
						fmt.getBorder().m_nBottomColor = readBorderColor(reader, fmt.getBorder().m_nBottomColor);
					}
					break;
					case top: {
						fmt.setIsTopBorderDefined(true);
						nBorderStyle = this.parseBorderStyleIndex(style);
						fmt.getBorder().m_nTopStyle = (byte)nBorderStyle;
						
						fmt.getBorder().m_nTopColor = readBorderColor(reader, fmt.getBorder().m_nTopColor);
					}
					break;
					case left: {
						fmt.setIsLeftBorderDefined(true);
						nBorderStyle = this.parseBorderStyleIndex(style);
						fmt.getBorder().m_nLeftStyle = (byte)nBorderStyle;
						
						fmt.getBorder().m_nLeftColor = readBorderColor(reader, fmt.getBorder().m_nLeftColor);
					}
					break;
					case right: {
						fmt.setIsRightBorderDefined(true);
						nBorderStyle = this.parseBorderStyleIndex(style);
						fmt.getBorder().m_nRightStyle = (byte)nBorderStyle;
						
						fmt.getBorder().m_nRightColor = readBorderColor(reader, fmt.getBorder().m_nRightColor);
					}
					break;
					case horizontal: {
						fmt.setIsHorizontalBorderDefined(true);
						nBorderStyle = this.parseBorderStyleIndex(style);
						fmt.getBorder().m_nHorizontalStyle = (byte)nBorderStyle;
						
						fmt.getBorder().m_nHorizontalColor = readBorderColor(reader, fmt.getBorder().m_nHorizontalColor);
					}
					break;
					case vertical: {
						fmt.setIsVerticalBorderDefined(true);
						nBorderStyle = this.parseBorderStyleIndex(style);
						fmt.getBorder().m_nVerticalStyle = (byte)nBorderStyle;
						
						fmt.getBorder().m_nVerticalColor = readBorderColor(reader, fmt.getBorder().m_nVerticalColor);
					}
					break;
					}
				}
			}
			break;
			case fill: {
				fmt.setIsPatternDefined(true);
				Iterator<Element4Style> it = reader.<Element4Style>childElements().iterator();
				while (it.hasNext()) {
					XmlReader subreader = null;
					switch (it.next()) {
					// A patternFill without patternType is taken as solid, code 1; this code is
					// what decides where a bgColor goes below.
					case patternFill: {
						fmt.setIsFillPatternDefined(true);
						
						str = XmlUtil.getAttribute(reader, Attribute4Style.patternType);
						if (str != null) {
							fmt.setFillPattern((byte)this.StringToFillPattern(str));
						}
						else {
							fmt.setFillPattern((byte)1); //solid fill
						}
						
						Iterator<Element4Style> fillIt = reader.<Element4Style>childElements().iterator();
						while(fillIt.hasNext()) {
							switch(fillIt.next()) {
							case fgColor:
								fmt.setIsPatternFGDefined(true);
								subreader = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
								fmt.setFGColor(this.readColor(subreader));
								break;
							case bgColor:
								subreader = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
								// a solid fill takes its colour from the foreground
								if(fmt.getFillPattern() == 1)
								{
									fmt.setIsPatternFGDefined(true);
									fmt.setFGColor(this.readColor(subreader));
								}
								else
								{
									fmt.setIsPatternBGDefined(true);
									fmt.setBGColor(this.readColor(subreader));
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
			// b and i set bold or italic when the element is present, without reading val. u
			// always sets underline 1 whatever its val. strike reads val with true as the default.
			// Size and face name have no case here and are skipped.
			case font: {
				fmt.setIsFontDefined(true);
				Iterator<Element4Style> it = reader.<Element4Style>childElements().iterator();
				while (it.hasNext()) {
					switch(it.next()) {
					case b:
						fmt.setIsFontStyleDefined(true);
						fmt.setIsFontBoldDefined(true);
						fmt.setIsFontBold(true);
						break;
					case i:
						fmt.setIsFontStyleDefined(true);
						fmt.setIsFontItalicDefined(true);
						fmt.setIsFontItalic(true);
						break;
					case u:	//underline is single by default
						fmt.setIsFontUnderlineDefined(true);
						fmt.setFontUnderline((short)1);
						break;
					case strike:
						boolean bStrikethrough = this.getBooleanAttribute(reader, Attribute4Style.val, true); 
						fmt.setIsFontStrikeoutDefined(true);
						fmt.setIsFontStrikeout(bStrikethrough);
						break;
					case color: {
						fmt.setIsFontColorDefined(true);
						XmlReader subreader = reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class);
						fmt.setFontColor(this.readColor(subreader));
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
	 * Resets the sheet's protection options before sheetProtection is read: sheetLocked false,
	 * selecting locked and unlocked cells allowed, and every other option locked.
	 * readSheetProtection then overrides only the attributes the file contains.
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
	
	/**
	 * For each pivotTable relation of the sheet, makes a pivot range and fills it from the table
	 * part with a PivotTableReader that shares pivotCacheReader, so cache ids resolve to caches
	 * read on the first workbook pass. Returns at once when the sheet has no relations.
	 */
	private void readPivotTables(Worksheet sheet, PartRelations sheetRelations) throws XmlParseException, IOException, SAXException, ParserConfigurationException
	{
		if (sheetRelations == null) return;
		
		ArrayList tgts = sheetRelations.FindRelationByContentTypes("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable");
		Iterator it = tgts.iterator();
		
		String id;
		
		while (it.hasNext()) {
			id = (String)it.next();
			
			PivotRangeImpl pivotRange = sheet.makePivotRange();
			PivotTableReader pivotReader = new PivotTableReader(this, sheet, pivotCacheReader);
			String pivotTablePath = CombinePath("xl/pivotCache/", id);
			String pivotRelationPath = GetCorrespondingRelations(pivotTablePath);
			readPartRelations("/" + pivotRelationPath);
    		
    		pivotReader.read(pivotRange, XmlUtil.parseXML(partStore.GetPart("/" + pivotTablePath)).getDocumentElement());
		}
	}
	
	/**
	 * Keeps tableSingleCells relations without parsing them. Each one becomes a Control holding
	 * its relation, and its target combined with "xl/worksheets" joins the workbook's preserved
	 * relation targets.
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
			ctrl.rid = tgt.getID();
			ctrl.relation = tgt;
			
			sheet.getControls().add(ctrl);
			
			String path = CombinePath("xl/worksheets", tgt.getTarget());
			sheet.m_book.getPreserveRelTarget().add(path);
		}
	}

	/**
	 * First-pass reader: every table relation of the sheet is parsed by TableParser along with
	 * that table's own relations, and a table part missing from the package is skipped. The
	 * tableParts element met on the second pass then finds these tables already counted.
	 */
	private void readTableParts(Worksheet sheet, PartRelations sheetRelations)  throws XmlParseException, IOException, SAXException, ParserConfigurationException, XlsxParseException 
	{
		if (sheetRelations == null) return;
		 
		ArrayList tgts = sheetRelations.FindRelationsByContentTypes("http://schemas.openxmlformats.org/officeDocument/2006/relationships/table");
		Iterator it = tgts.iterator();
		Workbook book = model.bookImpl();
		
		PartRelation tgt;
		while (it.hasNext()) {
			tgt = (PartRelation)it.next();
			String path = CombinePath("xl/worksheets", tgt.getTarget());
			String relPath = GetCorrespondingRelations(path);
			PartRelations tableResultRels = readPartRelations("/" + relPath);
			Hashtable tableRels = tableResultRels.getRelations();
			InputStream is = partStore.GetPart("/" + path);
			if (is != null) {	
				TableParser tbParser = new TableParser();
				tbParser.ParseTablePart(is, book, sheet, tableRels);
			}
		}
	}
	
	/**
	 * Maps a pane name, ignoring case: bottomRight 0, topRight 1, bottomLeft 2, topLeft 3,
	 * anything else 0. readSheetViews uses it for the activePane attribute.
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
	 * readCustomFilters adds 1 to the result, so lessThan becomes 1 and greaterThanOrEqual 6. Null
	 * and unknown names give 0, the same as lessThan.
	 */
	private int parseCompareOperator(String s)
	{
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
	 * Null means between; an unknown name gives -1 rather than one of the DataValidation
	 * constants.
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
	 * Null means stop; an unknown name gives -1.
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
	 * "list" maps to eUser and "custom" to eFormula; null, "none" and unknown names all give eAny.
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
	 * Gives the name's position in a fixed list, from 3Arrows 0 through 5Quarters 16, ignoring
	 * case. An unknown name gives 0, the same as 3Arrows, and null throws NullPointerException.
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
	 * Attribute names read from styles.xml. One constant can serve several elements: top, bottom,
	 * left and right are gradientFill edges, and style is a border side's style.
	 */
	public enum Attribute4Style
	{
		// formats
		numFmtId,
		// numFmt
		formatCode,
		// borders fonts
		count,
		// border
		diagonalDown,
		diagonalUp,
		outline,
		style,
		patternType,
		val,
		// xfs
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
		// cellStyle style
		name,
		builtinId,
		iLevel,
		hidden,
		customBuiltin,
		// /styleSheet/cellXfs/xf/alignment horizontal
		horizontal,
		indent,
		justifyLastLine,
		readingOrder,
		relativeIndent,
		shrinkToFit,
		textRotation,
		vertical,
		wrapText,
		// /cellXfs/xf/protection
		locked,
		// color
		rgb,
		type,
		// gradientFill
		top,
		bottom,
		left,
		right,
		degree
	}
	
	/**
	 * Element names read from styles.xml. top, left, right, bottom, horizontal, vertical and
	 * diagonal are border sides; b, i, u, strike, sz and name are font children.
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

	// Reads the XML of a worksheet part.
	private ArrayList sharedStrings; // vector of BiffString
	private ArrayList cellFormats; // vector of CellFormat
	private Document styleDocument = null;

	/**
	 * Maps num 0, min 1, max 2, percent 3, formula 4 and percentile 5, ignoring case. An unknown
	 * type gives 0, and a null type, which readCfvo passes when the attribute is absent, throws
	 * NullPointerException.
	 */
	private int parseCfvoType(String type)
	{
		if (type.equalsIgnoreCase("num"))
			return 0;
		else if (type.equalsIgnoreCase("min"))
			return 1;
		else if (type.equalsIgnoreCase("max"))
			return 2;
		else if (type.equalsIgnoreCase("percent"))
			return 3;
		else if (type.equalsIgnoreCase("formula"))
			return 4;
		else if (type.equalsIgnoreCase("percentile"))
			return 5;
		else
			return 0;
	}

	/**
	 * Creates a new array of length <code>extend</code> with the component type of <code>arr</code>,
	 * initialized with as much of the contents of <code>arr</code> as fits, and returns it.
	 */
	public static Object[] makeNewArray(Object[] arr, int extend)
	{
		// Shrinking works too: extend 2 on a five-element array keeps the first two elements.
		// Growing leaves the new slots null, as SharedDoc needs for arrayFormulas.
		Object[] result = (Object[])java.lang.reflect.Array.newInstance(arr.getClass().getComponentType(),
				extend);
		System.arraycopy(arr, 0, result, 0, Math.min(arr.length, extend));
		return result;
	}

	/**
	 * Creates a calculated cell at row and col that holds formula; SharedDoc and String use it for
	 * shared, array and ordinary cell formulas alike.
	 */
	private CellValueCell ParseDrawings(Worksheet worksheet, int row, int col, Formula formula)
	{
		CellValueCell c = worksheet.newCalcCell(row, col, false, true, false);
		c.setFormula(formula);
		return c;
	}

	/**
	 * Maps the f element's t attribute: array 0, dataTable 1, normal 2, shared 3, ignoring case.
	 * Anything else gives 0, the array code.
	 */
	int ParseTablePart(String text)
	{
		if (text.equalsIgnoreCase("array"))
			return 0;
		else if (text.equalsIgnoreCase("dataTable"))
			return 1;
		else if (text.equalsIgnoreCase("normal"))
			return 2;
		else if (text.equalsIgnoreCase("shared"))
			return 3;
		else
			return 0;
	}

	int ParseVmlShapes(String text)
	{
		// Maps an error literal to its error code; unknown literals count as #VALUE!
		if (text.equalsIgnoreCase("#NULL!"))
			return 1;
		else if (text.equalsIgnoreCase("#DIV/0!"))
			return 2;
		else if (text.equalsIgnoreCase("#VALUE!"))
			return 3;
		else if (text.equalsIgnoreCase("#REF!"))
			return 4;
		else if (text.equalsIgnoreCase("#NAME?"))
			return 5;
		else if (text.equalsIgnoreCase("#NUM!"))
			return 6;
		else if (text.equalsIgnoreCase("#N/A"))
			return 7;
		else
			return 3;
	}

	/**
	 * Maps a cell's t attribute: b 0, e 1, inlineStr 2, n 3, s 4, str 5, ignoring case. Anything
	 * else gives 3, the number code, which is also SharedDoc's default when t is absent.
	 */
	int parseCellType(String text)
	{
		if (text.equalsIgnoreCase("b"))
			return 0;
		else if (text.equalsIgnoreCase("e"))
			return 1;
		else if (text.equalsIgnoreCase("inlineStr"))
			return 2;
		else if (text.equalsIgnoreCase("n"))
			return 3;
		else if (text.equalsIgnoreCase("s"))
			return 4;
		else if (text.equalsIgnoreCase("str"))
			return 5;
		else
			return 3;
	}

	/**
	 * Keeps 0 to 180 and 255 as they are. Any other value above 180 becomes 0, so 200 gives 0
	 * while 135 stays 135. Negative values pass through unchanged.
	 */
	private int normalizeRotation(int svalue)
	{
		if (svalue > 90)
		{
			if (svalue > 180)
			{
				if (svalue == 255)
					return 255;
				else
					return 0;
			}
			else
				return svalue;
		}
		else
			return svalue;
	}

	/**
	 * Reads one sheet part into model.sheetImpl(), the sheet the caller chose with setSheet. Both
	 * passes reset arrayFormulas, the default protection and the header and footer, then read the
	 * sheet's relations. The first pass stops after table parts. The second walks the top-level
	 * elements in document order, commits row and column info, reads pivot and single-cell tables,
	 * and resumes protection. styleDocument is cleared on every exit.
	 */
	private void readSheet(String path, boolean partOfGroup)
			throws XmlParseException, XlsxParseException, IOException, SAXException, ParserConfigurationException
	{
		try
		{
			Worksheet worksheet = model.sheetImpl();
			Workbook workbook = model.bookImpl();
			arrayFormulas = new ArrayFormulaInfo[0];
			lockSheet(worksheet);
			worksheet.getPrintInfo().setHeader("");
			worksheet.getPrintInfo().setFooter("");
			int lio;
			lio = path.lastIndexOf("/");
			PartRelations rels;
			// "/xl/worksheets/sheet1.xml" gives "/xl/worksheets/_rels/sheet1.xml.rels";
			// substring(lio) keeps the leading slash of the file name.
			rels = readPartRelations(path.substring(0, lio) + "/_rels" + path.substring(lio) + ".rels");
			if (partOfGroup)
			{ // read only the relations, not the sheet document
				readTableParts(worksheet, rels);
				return;
			}
			InputStream is = partStore.GetPart(path);
			XmlReaderFactory factory = new XmlReaderFactory();
			XmlNamespaceMap nsMap = new XmlNamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
			nsMap.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			nsMap.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
			XmlReader reader = factory.createXMLReader(nsMap, Element4Sheet.class, Attribute4Sheet.class, is, workbook.group);
			// Protection is read, then suspended while the remaining elements are written to the
			// sheet, and the saved options are resumed at the end. Without a sheetProtection
			// element, options stays 0.
			int options = 0;
			Iterator it = reader.childElements().iterator();
			while (it.hasNext())
			{

				switch ((Element4Sheet) it.next())
				{
					case sheetPr:
							TitlesOfParts(reader);
						break;
					case dimension:
						readDimension(reader);
						break;
					case sheetViews:
						readSheetViews(reader);
						break;
					case sheetFormatPr:
							readSheetFormatPr(reader);
						break;
					case cols:
							addSheets(reader);
						break;
					case sheetData:
						SharedDoc(reader);
						break;
					case sheetProtection:
							readSheetProtection(worksheet, reader);
						options = worksheet.suspendProtection();
						break;
					case autoFilter:
							readAutoFilter(reader); 
						break;
					case mergeCells:
							addNames(reader);
						break;
					case dataValidations:
							readDataValidations(reader); 
						break;
					case hyperlinks:
							readHyperlinks(reader, rels);
						break;
					case printOptions:
							readPrintOptions(reader);   
						break;
					case pageMargins:
							readPageMargins(reader);
						break;
					case rowBreaks:
							readRowBreaks(reader);
						break;
					case colBreaks:
							readColBreaks(reader);
						break;
					case legacyDrawing:
							readLegacyDrawing(reader, rels);
						break;
					case legacyDrawingHF:
							readVmlDrawing(reader, rels);
						break;
					case drawing:
							parseDrawingPart(reader, rels); 
						break;
					case headerFooter:
							readHeaderFooter(reader);
						break;
					case pageSetup:
							readPageSetup(reader, rels);
						break;
					case conditionalFormatting:
							readConditionalFormatting(reader);
						break;
					case controls:
							readControls(worksheet, reader, rels);
						break;
					case tableParts:
							readTableParts(worksheet, reader, rels);
						break;
					default:
						break;
				}
			}
			if (!partOfGroup)
			{
				worksheet.m_rowInfo.commit();
				worksheet.m_colInfo.commit();
				readPivotTables(worksheet, rels);
				readSingleCellTables(worksheet, rels);
				worksheet.resumeProtection(options);
			}
		}
		finally
		{
			styleDocument = null;
		}
	}

	/**
	 * Reads sheetData row by row. For each row it reads the attributes, sizes the row store,
	 * applies row info when needed, and builds one cell per c child. Per-cell formats are copied
	 * once per style index into createdFormats, so cells with the same s share one
	 * FormatAttributes. sharedForms and shareValues live only for this call, so shared formulas
	 * and array ranges are tracked per sheet.
	 */
	private void SharedDoc(XmlReader reader)
			throws XmlParseException, XlsxParseException
	{
		Worksheet worksheet = model.sheetImpl();
		Workbook workbook = model.bookImpl();
		CellRefParser refPars = new CellRefParser();
		ArrayList sharedForms = new ArrayList();
		HashMap shareValues = new HashMap();
		HashMap createdFormats = new HashMap();
		CellRef2 ref = new CellRef2();
		Iterator it = reader.childElements().iterator();
		while (it.hasNext())
		{
			switch ((Element4Sheet) it.next())
			{
				case row:
					{
						int row = -1;
						int col = 0;
						FormatAttributes XF = null;
						boolean collapsed = false;
						boolean customFormat = false;
						boolean customHeight = false;
						boolean hidden = false;
						int height = worksheet.getDefaultRowHeight();
						int outlevel = 0;
						int cellstyle = 0;
						Iterator it2 = reader.attributes().iterator();
						while (it2.hasNext())
						{
							switch ((Attribute4Sheet) it2.next())
							{
								case r:
									row = reader.getInt();
									break;
								case spans:
									// When spans lists several ranges, only the text before the
									// first space is used. col becomes the second column of the
									// transposed area and sets the row's cell capacity below;
									// without spans it stays 0.
									String colMinMax = reader.getText();
									if (colMinMax.indexOf(' ') != -1)
										colMinMax = colMinMax.substring(0, colMinMax.indexOf(' '));
									CellRange2 range = refPars.getArea(colMinMax);
									range.transpose();
									col = range.getCol2();
									break;
								case s:
									cellstyle = reader.getInt();
									break;
								case customFormat:
									customFormat = reader.getBoolean();
									break;
								case ht:
									// Heights are points times 20, truncated: ht 15 gives 300 and
									// ht 12.75 gives 255.
									height = (int)(reader.getDouble() * 20.0);
									break;
								case hidden:
									hidden = reader.getBoolean();
									break;
								case customHeight:
									customHeight = reader.getBoolean();
									break;
								case outlineLevel:
									outlevel = reader.getInt();
									break;
								case collapsed:
									collapsed = reader.getBoolean();
									break;
								default:
									break;
							}
						}
						if (row >= 0)
						{
							RowData r = null;
							// Rows are 1-based in the file and 0-based in the model, so r 1 is row
							// index 0. A row without r is skipped entirely.
							r = worksheet.initRow(row - 1);
							int largeRow = 5000;
							int m_rowsSize = worksheet.m_rows.getSize();
							// Past row 5000, when the store is shorter than r, it grows to r +
							// 5000 in one step; r 6000 on a smaller store gives size 11000.
							if (row > largeRow && row > m_rowsSize)
							{
								worksheet.m_rows.setSize(row + largeRow, false);
							}
							r.setSize(col + 1, false);
							int xfcount = cellFormats.size();
							// A row gets row info of its own only if one of these flags or an
							// outline level is set. Its format is cell format s when customFormat
							// is set, otherwise format 0, and an out-of-range s also falls back to
							// 0. The arguments passed are auto height as the inverse of
							// customHeight, and whether height equals the sheet default.
							if (customHeight || customFormat || hidden || collapsed || outlevel != 0)
							{
								if (cellstyle < 0 || cellstyle >= xfcount)
									cellstyle = 0;
								XF = workbook.newFormat((FormatAttributes)cellFormats.get(customFormat ? cellstyle : 0));
								worksheet.setRowInfo(row - 1, row - 1, !customHeight, worksheet.getDefaultRowHeight() == height, height, XF, outlevel, collapsed, hidden);
							}
							// arrayFormulas is widened to reach column col, so the per-column
							// lookups below stay in bounds.
							if (arrayFormulas.length <= col)
							{
								arrayFormulas = (ArrayFormulaInfo[])makeNewArray(arrayFormulas, col + 1);
							}
							it2 = reader.childElements().iterator();
							while (it2.hasNext())
							{
								Element4Sheet element = (Element4Sheet) it2.next();
								switch (element)
								{
									case c:
										{
											String att = null;
											String att2 = null;
											Object value = null;
											int cellstylet = 0;
											Iterator it3 = reader.attributes().iterator();
											while (it3.hasNext())
											{
												switch ((Attribute4Sheet) it3.next())
												{
													case r:
														att = reader.getText();
														break;
													case t:
														att2 = reader.getText();
														break;
													case s:
														cellstylet = reader.getInt();
														break;
													default:
														break;
												}
											}
											// A c whose r does not parse breaks out of the element
											// switch, so that cell is skipped with no cell
											// created.
											if (!refPars.getCell(ref, att))
												break;
											// cell type code as returned by parseCellType, "n" by default
											int type = 3;
											if (att2 != null)
												type = parseCellType(att2);
											FormatAttributes XFD = null;
											// An s outside the cell format list falls back to the
											// workbook default format, and the copy made for it is
											// cached under that s like any other.
											if (createdFormats.containsKey(cellstylet))
											{
												XFD = (FormatAttributes)createdFormats.get(new Integer(cellstylet));
											}
											else
											{
												if (cellstylet < 0 || cellstylet >= cellFormats.size())
													XF = workbook.getDefaultFormat();
												else
													XF = (FormatAttributes)cellFormats.get(cellstylet);
												XFD = workbook.newFormat(XF);
												createdFormats.put(new Integer(cellstylet), XFD);
											}
											double d = Double.NaN;
											boolean b = false;
											CellValueCell c = null;
											BiffString s = new BiffString();
											if (att.equalsIgnoreCase("C5"))
											{
												int debugHook = 0;
											}
											// Children fill the value. is gives an inline string.
											// v is read according to the type: numbers, booleans
											// and shared-string indexes as doubles, errors through
											// ParseVmlShapes, and str as text. f builds a formula
											// cell. A failure in String has already been queued in
											// formulaInfos and is swallowed here.
											Iterator it4 = reader.childElements().iterator();
											while (it4.hasNext())
											{
												switch ((Element4Sheet) it4.next())
												{
													case is:
														s = readStringItem(reader);
														b = true;
														break;
													case v:
														b = true;
														switch (type)
														{
															case 0:
															case 2:
															case 3:
															case 4:
																d = reader.getDouble();
																break;
															case 1:
																d = ParseVmlShapes(reader.getText());
																break;
															case 5:
																s = new BiffString(reader.getText());
																break;
															default:
																b = false;
																break;
														}
														break;
													case f:
														try
														{
															c = String(worksheet, reader, sharedForms, ref, shareValues);
														} catch (Exception e)
														{
														}
														break;
													default:
														break;
												}
											}
											// A cell without a formula of its own that lies inside
											// the array range stored for its column gets that
											// array formula. When the stored range no longer
											// contains the cell, the slot is cleared so later rows
											// skip it.
											if (c == null && arrayFormulas.length > ref.getCol())
											{
												ArrayFormulaInfo arrayInfo = (ArrayFormulaInfo) arrayFormulas[ref.getCol()];
												if (arrayInfo != null)
												{
													if (arrayInfo.contains(ref))
													{
														c = ParseDrawings(worksheet, ref.getRow(), ref.getCol(), arrayInfo.formula);
													}
													else
													{
														arrayFormulas[ref.getCol()] = null;
													}
												}
											}
											// Values are set by type: a boolean is d != 0, an
											// error code is narrowed to short, and a shared index
											// picks from sharedStrings, with rich text going
											// through setMFCharBuffer. An index outside the list
											// leaves the cell without a value.
											if (b)
											{
												if (c == null)
													c = new CellValueCell(worksheet, XFD);
												switch (type)
												{
													case 0:
														c.setValue(d != 0);
														break;
													case 1:
														c.setError((short) d);
														break;
													case 2:
														c.setValue(s);
														break;
													case 3:
														c.setValue(d);
														break;
													case 4:
														int sharedIdx = (int)d;
														if (sharedIdx >= 0 && sharedIdx < sharedStrings.size())
														{
															BiffString bs = (BiffString)sharedStrings.get(sharedIdx);
															if (bs instanceof TextProperties)
																c.setMFCharBuffer((TextProperties)bs);
															else
																c.setValue(bs);
														}
														break;
													case 5:
														c.setValue(s);
														break;
													default:
														break;
												}
											}
											// Every c produces a cell, even one without a value,
											// so a styled empty cell keeps its format. A formula
											// cell is created without a format and gets it here.
											if (c == null)
												c = new CellValueCell(worksheet, XFD);
											else
												c.setFormat(XFD);
											r.growCells(ref.getCol());
											r.setCell(ref.getCol(), c);
										}
										break;
									default:
										break;
								}
							}
							r.shrink();
						}
						else
						{
						}
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Parses one f element for the cell at cellPosition and returns a calculated cell, or null. A
	 * shared formula whose si is already stored reuses that Formula at once. Otherwise the text is
	 * parsed at the cell's own row and column; an array formula's range is recorded in
	 * arrayFormulaTexts first. On failure the formula is queued in formulaInfos and the exception
	 * rethrown.
	 */
	private CellValueCell String(Worksheet worksheet, XmlReader reader, ArrayList shared, CellRef2 cellPosition, Map arrayFormulaTexts)
			throws CorruptDataException, IOException, FormulaException, XlsxParseException
	{
		CellRange2 arrayRange = null;
		int sharedIndex = -1;
		// formula type code as returned by ParseTablePart, "normal" by default
		int type = 2;
		CellRefParser refPars = new CellRefParser();
		Workbook workbook = model.bookImpl();
		Iterator it3 = reader.attributes().iterator();
		while (it3.hasNext())
		{
			switch ((Attribute4Sheet) it3.next())
			{
				case ref:
					arrayRange = refPars.getArea(reader.getText());
					break;
				case t:
					String att2 = reader.getText();
					type = ParseTablePart(att2);
					break;
				case si:
					sharedIndex = reader.getInt();
					break;
				default:
					break;
			}
		}
		String formulaAsString = reader.getText();
		Formula f = null;
		// A stored slot that is null was padded for a later index and never filled, so the cell
		// gets no formula.
		if (type == 3 && sharedIndex >= 0 && sharedIndex < shared.size())
		{
			f = (Formula)shared.get(sharedIndex);
			if (f != null)
			{
				return ParseDrawings(worksheet, cellPosition.getRow(), cellPosition.getCol(), f);
			}
			else
				return null;
		}
		else
		{
			boolean grabbed = true;
			// A non-array f inside any array range recorded for this sheet is not parsed, and the
			// cell gets no formula from here.
			if (type != 0)
			{
				Iterator it = arrayFormulaTexts.keySet().iterator();
				while (it.hasNext())
				{
					CellRange2 range = (CellRange2) it.next();
					if (range.contains(cellPosition))
						grabbed = false;
				}
			}
			else
				arrayFormulaTexts.put(new CellRange2(arrayRange), formulaAsString);
			if (!grabbed)
				return null;
			formulaAsString = normalizeFormula(formulaAsString);
			if (formulaAsString.equalsIgnoreCase("vvvvvvvvvvvv"))
			{
				int counter = 0;
				counter++;
			}
			StringParser parser = workbook.getGroup().getStringParser(formulaAsString);
			CalcEngine engine = workbook.getCalcEngine();
			FormulaRef formulaRef = null;
			try
			{
				formulaRef = engine.parse(parser, workbook, worksheet, cellPosition.getRow(), cellPosition.getCol(), 0x3000 | (type == 0 ? 16384 : 0)
						| 0x400000, null, workbook.getGroup().getBasicLocaleInfo(1073741828));
			} catch (FormulaException ex)
			{
				if (formulaInfos == null)
					formulaInfos = new ArrayList();
				formulaInfos.add(new FormulaInfo(worksheet.m_nSheetIndex, cellPosition.getRow(), cellPosition.getCol(), formulaAsString));
				throw ex;
			} finally
			{
				workbook.getGroup().release(parser);
			}
			if (type == 3)
			{
				// The shared list is padded with nulls up to si, so si 3 on an empty list adds
				// four slots and the parsed formula fills the last one.
				while (shared.size() <= sharedIndex)
				{
					shared.add(null);
				}
				shared.set(sharedIndex, formulaRef);
			}
			if (type == 0)
			{
				// arrayFormulas is widened to cover the range's last column, and each column of
				// the range then points at the same ArrayFormulaInfo; a range over columns 2 to 4
				// fills slots 2, 3 and 4.
				if (arrayFormulas.length <= arrayRange.getCol2())
				{
					ArrayFormulaInfo[] newFormulas = new ArrayFormulaInfo[arrayRange.getCol2() + 1];
					if (arrayFormulas.length > 0)
						System.arraycopy(arrayFormulas, 0, newFormulas, 0, arrayFormulas.length);
					arrayFormulas = newFormulas;
				}
				((Formula)formulaRef).setArrayRange(engine, arrayRange.getRow1(), arrayRange.getCol1(), arrayRange.getRow2(), arrayRange.getCol2());
				ArrayFormulaInfo arrayInfo = new ArrayFormulaInfo((Formula)formulaRef, arrayRange);
				for (int i = arrayRange.getCol1(); i <= arrayRange.getCol2(); i++)
				{
					arrayFormulas[i] = arrayInfo;
				}
			}
			return formulaRef != null ? ParseDrawings(worksheet, cellPosition.getRow(), cellPosition.getCol(), (Formula)formulaRef) : null;
		}
	}

	/**
	 * defaultRowHeight is stored as points times 20 and defaultColWidth as the width times 256,
	 * both truncated: 15 gives 300 and 8.43 gives 2158. customHeight true turns automatic default
	 * height off.
	 */
	private void readSheetFormatPr(XmlReader reader)
			throws XmlParseException, XlsxParseException
	{
		Worksheet worksheet = model.sheetImpl();
		Iterator it = reader.attributes().iterator();
		while (it.hasNext())
		{
			switch ((Attribute4Sheet) it.next())
			{
				case defaultRowHeight:
					worksheet.setDefaultRowHeight((int)(reader.getDouble() * 20.0));
					break;
				case defaultColWidth:
					worksheet.setDefaultColumnWidth((int)(reader.getDouble() * 256.0));
					break;
				case customHeight:
					worksheet.setDefRowHeightAuto(!reader.getBoolean());
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Reads each sheetView into the model's SheetViewInfo, then calls itself on the same reader to
	 * read the view's own children. zoomScale is applied at once. A view attribute resets zoom to
	 * 100, and zoomScalePageLayoutView sets it again only if reported after view. Layout zoom is
	 * set only for page layout or a zoom other than 100.
	 */
	private void readSheetViews(XmlReader d_) throws XmlParseException,
			XlsxParseException {
		model.sheetImpl();
		SheetViewInfo svInfo = model.getSheetViewInfo();

		CellRefParser rfParser = new CellRefParser();
		for (Element4Sheet e : d_.<Element4Sheet>childElements()) {
			switch (e) {
			case sheetView: {
				boolean tabSelected = false;
				boolean showFormulas = false; // Whether this sheet is displaying
												// formulas.
				boolean showGridLines = true;// Whether this sheet currently displays
												// gridlines.
				boolean showRowColHeaders = true; // Whether the row and column headings
													// are displayed.
				boolean freezePanes = false;
				boolean showZeros = true;
				boolean defaultGridColor = true; // Whether to use default gridline
													// color.
				boolean rightToLeft = false; // Whether this sheet displays its columns
												// left to right or right to left.
				int topLeftRow = 0;
				int topLeftCol = 0;
				int zoom = 100;
				boolean pageLayoutView = false;
				boolean pageBreakPreview = false;

				Iterator<Attribute4Sheet> it = d_.<Attribute4Sheet>attributes().iterator();
				while (it.hasNext()) {
					Attribute4Sheet attr = it.next();

					switch (attr) {
					case windowProtection:
						d_.getBoolean();
						break;
					case showFormulas:
						showFormulas = d_.getBoolean();
						break;
					case showGridLines:
						showGridLines = d_.getBoolean();
						break;
					case showRowColHeaders:
						showRowColHeaders = d_.getBoolean();
						break;
					case defaultGridColor:
						defaultGridColor = d_.getBoolean();
						break;
					case showZeros:
						showZeros = d_.getBoolean();
						break;
					case rightToLeft:
						rightToLeft = d_.getBoolean();
						break;
					case tabSelected:
						tabSelected = d_.getBoolean();
						break;
					case zoomScale:// current sheet zoom
						zoom = d_.getInt();
						model.getSheetViewInfo().setZoom((short) zoom, (LocaleRef) null);
						break;
					case view:
						String v = d_.getText();
						pageLayoutView = v.equalsIgnoreCase("pageLayout");
						pageBreakPreview = v.equalsIgnoreCase("pageBreakPreview");
						zoom = 100;
						break;
					case zoomScalePageLayoutView:
						zoom = d_.getInt();
						break;
					case topLeftCell:

						CellRef2 tlc = rfParser.getCell(d_.getText());
						topLeftRow = tlc.getRow();
						topLeftCol = tlc.getCol();
						break;
					default:
						break;
					}
				}

				if (pageBreakPreview) {
					svInfo.setPageBreakPreview(true, pageBreakPreview);
				}

				if (pageLayoutView || zoom != 100) {
					svInfo.setLayoutZoom((short) zoom, pageLayoutView);
				}

				svInfo.setViewOptions(showFormulas, showGridLines, showRowColHeaders,
						freezePanes, showZeros, defaultGridColor,
						rightToLeft, false, false, tabSelected,
						topLeftRow, topLeftCol, null);
				// the pane and the selections are children of the sheet view
				readSheetViews(d_);
				break;
			}
			case selection:
				CellRef2 activeCell = null;
				CellRange sqref = null;
				Iterator<Attribute4Sheet> it1 = d_.<Attribute4Sheet>attributes().iterator();
				while (it1.hasNext()) {
					Attribute4Sheet attr = it1.next();
					switch (attr) {
					case activeCell:
						activeCell = rfParser.getCell(d_.getText());
						break;
					case sqref:
						String s = d_.getText();
						String sqrefs[] = s.split(" ");
						// only the first of several selection ranges is used
						if (sqrefs.length > 1) {
							s = sqrefs[0];
						}
						sqref = rfParser.getArea(s);
						break;
					default:
						break;
					}
				}
				// Selection and active cell are applied only when their attributes are present.
				if (sqref != null)
					svInfo.getSelection().setSelection(sqref.getRow1(), sqref.getCol1(),
							sqref.getRow2(), sqref.getCol2());
				if (activeCell != null)
					svInfo.getSelection().setActive(activeCell.getRow(), activeCell.getCol());

				break;
			// The pane's topLeftCell supplies the row and column passed to setPane after the split
			// sizes. activePane defaults to 3, which parseIconSetAnchor gives for topLeft.
			case pane:
				int xSplit = 0;
				int ySplit = 0;
				int numberOfVisibleHorizPanes = 0;
				int numberOfVisibleVertPanes = 0;
				int activePaneIndex = 3;

				String paneType = "";
				Iterator<Attribute4Sheet> it2 = d_.<Attribute4Sheet>attributes().iterator();
				while (it2.hasNext()) {
					Attribute4Sheet attr = it2.next();
					switch (attr) {
					case xSplit:
						xSplit = d_.getInt();
						break;
					case ySplit:
						ySplit = d_.getInt();
						break;
					case topLeftCell:
						CellRef2 erfall = rfParser.getCell(d_.getText());
						numberOfVisibleHorizPanes = erfall.getRow();
						numberOfVisibleVertPanes = erfall.getCol();
						break;
					case activePane:
						activePaneIndex = parseIconSetAnchor(d_.getText());
						break;
					case state:
						paneType = d_.getText();
						break;
					default:
						break;
					}
				}
				if (paneType == null)
					paneType = "";

				// "frozen" and "frozenSplit" both count as frozen, but only "frozen" sets the
				// split flag. A plain "split" state, or none, sets neither.
				boolean freezed = paneType.equalsIgnoreCase("frozen")
						|| paneType.equalsIgnoreCase("frozenSplit");
				boolean split = paneType.equalsIgnoreCase("frozen");

				svInfo.setPane(freezed, split, xSplit, ySplit,
						numberOfVisibleHorizPanes, numberOfVisibleVertPanes,
						activePaneIndex);
				break;
			}
		}
	}

	/**
	 * Only ref is used: the store is sized to the area's second row plus one, so that many rows
	 * exist before sheetData fills them.
	 */
	private void readDimension(XmlReader d_) throws XmlParseException, XlsxParseException {
		Worksheet sheet = model.sheetImpl();
		for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
			Attribute4Sheet attName = (Attribute4Sheet) iterator.next();
			switch (attName) {
			case ref:
				String Ref = d_.getText();
				CellRefParser rfParser = new CellRefParser();
				CellRange area = rfParser.getArea(Ref);
				sheet.m_rows.setSize(area.getRow2() + 1, false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads sheetPr: codeName goes onto the sheet, then among the children the outlinePr summary
	 * flags, the tabColor through readColor, and fitToPage from pageSetUpPr.
	 */
	private void TitlesOfParts(XmlReader d_) throws XmlParseException, XlsxParseException {
		Worksheet sheet = model.sheetImpl();
		for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
			Attribute4Sheet attName = (Attribute4Sheet) iterator.next();
			switch (attName) {
			case codeName:
				sheet.setCodeNameDirect(d_.getText());
				break;
			default:
				break;
			}
		}

		for (Element4Sheet e : d_.<Element4Sheet>childElements()) {
			switch (e) {
            case outlinePr:
                readSummaryFlags(sheet, d_);
                break;
			case tabColor:
				sheet.setSheetTabColor(readColor(d_));
				break;
			case pageSetUpPr:
				for (Iterator it = d_.attributes().iterator(); it.hasNext();)
					if (it.next() == Attribute4Sheet.fitToPage)
						sheet.getPrintInfo().setFitToPage(d_.getBoolean());
				break;
			}
		}
	}

    /**
     * Both flags are stored inverted as before-detail settings, so summaryBelow "0" makes summary
     * rows come before their detail.
     */
    private void readSummaryFlags(Worksheet sheet, XmlReader d_) throws XlsxParseException {
        Worksheet.RWSheetImpl rwSheet = sheet.getRWSheet();
        for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
            Attribute4Sheet attName = (Attribute4Sheet) iterator.next();
            switch (attName) {
                case summaryBelow:
                    rwSheet.setSummaryRowsBeforeDetail(!d_.getBoolean());
                    break;
                case summaryRight:
                    rwSheet.setSummaryColsBeforeDetail(!d_.getBoolean());
                    break;
            }
        }
    }

	// the colour child of a border side, or the side's colour as it stands when it has none
	private ColorValue readBorderColor(XmlReader reader, ColorValue current) throws XlsxParseException {
		ColorValue color = current;
		Iterator<Element4Style> elementIt = reader.<Element4Style>childElements().iterator();
		while (elementIt.hasNext()) {
			switch (elementIt.next()) {
			case color:
				color = this.readColor(reader.getSubReader(null, Element4Sheet.class, Attribute4Sheet.class));
				break;
			}
		}
		return color;
	}

	/**
	 * Builds a ColorValue from the auto, indexed, rgb, theme and tint attributes. auto "1" returns
	 * an automatic colour at once, and indexed returns before rgb, theme or tint are looked at.
	 * Otherwise direct holds the RGB and dc the nearest palette index: rgb sets both, theme
	 * replaces them, and tint recomputes both. A bad number prints a trace and returns the palette
	 * index found so far.
	 */
	ColorValue readColor(XmlReader d_) throws XlsxParseException {
		int dc = 0;
		int themeColorIdx = 0;
		String auto = null;
		String indexed = null;
		String rgb = null;
		String theme = null;
		String tint = null;
		double tintDbl = 0.0;
		for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
			Attribute4Sheet attName = (Attribute4Sheet) iterator.next();
			switch (attName) {
			case auto:
				auto = d_.getText();
				break;
			case indexed:
				indexed = d_.getText();
				break;
			case rgb:
				rgb = d_.getText();
				break;
			case theme:
				theme = d_.getText();
				break;
			case tint:
				tint = d_.getText();
				break;
			default:
				break;
			}
		}
		try {
			if (auto != null) {
				if (auto.equalsIgnoreCase("1"))
					return new ColorValue(true);
			}

			// fixClr receives the index together with dc, which is still 0 at this point.
			if (indexed != null)
				return new ColorValue((fixClr(Integer.parseInt(indexed), dc)));
			int direct = -1;
			if (rgb != null) {
				// rgb is ARGB hex read as a long and cast, so "FF00FF00" keeps its alpha in the
				// top byte; the nearest palette index is searched from it.
				direct = (int) Long.parseLong(rgb, 16);
				dc = model.getBook().getPalette().getNearestPaletteIndex(direct, 8);
			}

			if (theme != null) {
				themeColorIdx = Integer.parseInt(theme);
				Color theme2Color = this.theme.getThemeColor( themeColorIdx);
				direct = theme2Color.getRGB();
				dc = model.getBook().getPalette().getNearestPaletteIndex (direct, 8);
			}

			if (tint != null) {
				tintDbl = Double.parseDouble(tint);
				model.getBook().getPalette().getRed(dc);
				model.getBook().getPalette().getGreen(dc);
				model.getBook().getPalette().getBlue(dc);
				// The tint starts from direct when rgb or theme set it, and otherwise from the
				// palette colour at dc, which is 0 in that case.
				int baseColor = model.getBook().getPalette().getRGB(dc);
				if (direct != -1) baseColor = direct;
				Color cc = ConvertColorByTint(new Color(baseColor), tintDbl);
				direct = cc.getRGB();
				dc = model.getBook().getPalette().getNearestPaletteIndex(direct, 8);
			}
			// With none of rgb, theme or tint present this yields direct -1 with palette index 0.
			// A theme colour is wrapped below so its index and tint are kept.
			ColorValue clrValue = new ColorValue(direct, dc);
			if (theme != null) {
				clrValue = new TintedColorValue(clrValue, themeColorIdx, tintDbl);
			}
            return clrValue;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return new ColorValue(dc);
		}
	}

	/**
	 * Reads an si or is element. Plain t text is appended directly, and each r run is appended by
	 * addExternalBook with its own FontRun in document order. The result always has a TextRuns,
	 * which is empty when there are only t children; readSharedStrings uses that to tell plain
	 * from rich text.
	 */
	private TextProperties readStringItem(XmlReader d_)
			throws XlsxParseException, XmlParseException {
		TextProperties formula = new TextProperties();

		for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
			Attribute4Sheet attName = (Attribute4Sheet) iterator.next();
			switch (attName) {
			default:
				break;
			}
		}

        ArrayList<FontRun> runs = new ArrayList<FontRun>();
		for (Element4Sheet e : d_.<Element4Sheet>childElements()) {
			switch (e) {
			case t:
				formula.append(d_.getText());
				break;
            case r:
                FontRun run = new FontRun();
                addExternalBook(d_, formula, run);
                runs.add(run);
                break;
			}
		}
        FontRun[] asRuns = new FontRun[runs.size()];
        for (int i = 0; i < runs.size(); i++) {
            asRuns[i] = runs.get(i);
        }
        formula.m_textRuns = new TextRuns(asRuns);
		return formula;
	}

	/**
	 * Appends one rich-text run to formula and fills run. The run starts at the text length before
	 * it, so text "ab" followed by the run "cd" gives m_iPos 2. The font starts as a copy of the
	 * workbook default, rPr applies to it through readFont, and the result is passed through
	 * newFont. A run without rPr gets the default copy.
	 */
	private void addExternalBook(XmlReader d_, TextProperties formula, FontRun run) throws XlsxParseException, XmlParseException {
		for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
			Attribute4Sheet attName = (Attribute4Sheet) iterator.next();
			switch (attName) {
			default:
				break;
			}
		}
		Font lastFont = null;
        Workbook book = (Workbook)model.getBook();
        Font defFont = new Font((EngineContext) null);
        defFont.copy(book.getDefaultFont());
        run.m_iPos = formula.length();
		for (Element4Sheet e : d_.<Element4Sheet>childElements()) {
			switch (e) {
			case rPr:
				lastFont = defFont;
				readFont(d_, lastFont);
                lastFont = book.newFont(lastFont);
                run.m_font = lastFont;
                run.m_iPos = formula.length();
				break;
			case t:
				formula.append(d_.getText());
				break;
			default:
				break;
			}
		}
        if (run.m_font == null) run.m_font = defFont;
	}

	/**
	 * Applies font child elements to lastFont in place. sz is points times 20, so 11 gives 220. b,
	 * i, strike, shadow and outline read val with true as the default, so a bare b sets bold. name
	 * and rFont both set the face name. u goes through StringToUnderLine, and any non-zero result
	 * sets the underline flag.
	 */
	private void readFont(XmlReader d_, Font lastFont) throws XlsxParseException, XmlParseException {
		for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
			Attribute4Sheet attName = (Attribute4Sheet) iterator.next();
			switch (attName) {
			default:
				break;
			}
		}

		for (Element4Sheet e : d_.<Element4Sheet>childElements()) {
			switch (e) {
			case sz:
				for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
					Attribute4Sheet attName = (Attribute4Sheet) iterator
							.next();
					switch (attName) {
					case val:
						lastFont.m_nHeight = (int) (20 * d_.getDouble());
						break;
					default:
						break;
					}
				}
				break;
			case charset:
				for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
					Attribute4Sheet attName = (Attribute4Sheet) iterator
							.next();
					switch (attName) {
					case val:
						lastFont.m_iCharSet = d_.getInt();
						break;
					default:
						break;
					}
				}
				break;
			case family:
				for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
					Attribute4Sheet attName = (Attribute4Sheet) iterator
							.next();
					switch (attName) {
					case val:
						lastFont.m_iFamily = d_.getInt();
						break;
					default:
						break;
					}
				}
				break;
			case i:
				lastFont.m_bItalic = getBooleanAttribute(d_, Attribute4Sheet.val, true);
				break;
			case color:
				try {
					lastFont.setColor(readColor(d_));
				} catch (NumberFormatException e1) {
                    e1.printStackTrace();
				}
				break;
			case name:
			case rFont: {

                for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
                    Attribute4Sheet attName = (Attribute4Sheet) iterator
                            .next();
                    switch (attName) {
                        case val:
                            lastFont.m_name = d_.getText();
                            break;
                        default:
                            break;
                    }
                }
			}
				break;
			case b:
				lastFont.m_bBold = getBooleanAttribute(d_, Attribute4Sheet.val, true);
				break;
			case u:
				for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
					Attribute4Sheet attName = (Attribute4Sheet) iterator
							.next();
					switch (attName) {
					case val:
						String strUnderline = d_.getText();
						int u = StringToUnderLine(strUnderline);
						lastFont.m_bUnderline = u != 0;
						lastFont.m_iUnderline = u;
						break;
					default:
						break;
					}
				}
				break;
			case strike:
				lastFont.m_bStrikeout = getBooleanAttribute(d_, Attribute4Sheet.val, true);
				break;
			case shadow:
				lastFont.m_bShadow = getBooleanAttribute(d_, Attribute4Sheet.val, true);
				break;
			case outline:
				lastFont.m_bOutline = getBooleanAttribute(d_, Attribute4Sheet.val, true);
				break;
			case vertAlign: {
				for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
					Attribute4Sheet attName = (Attribute4Sheet) iterator.next();
					switch (attName) {
					case val:
						String vertAlign = d_.getText();
						// Only the exact names subscript and superscript, ignoring case, set a
						// flag; any other value clears both.
						lastFont.m_bSubscript = (vertAlign != null) && (vertAlign.equalsIgnoreCase("subscript"));
						lastFont.m_bSuperscript = (vertAlign != null) && (vertAlign.equalsIgnoreCase("superscript"));
						break;
					default:
						break;
					}
				}
			}
				break;
			case scheme:
				for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
					Attribute4Sheet attName = (Attribute4Sheet) iterator.next();
					switch (attName) {
					case val:
						lastFont.m_scheme = d_.getText();
						lastFont.m_iScheme = getScheme(d_.getText());
						break;
					default:
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Reads mergeCells: each mergeCell's ref is merged with mergeCellsDirect. A mergeCell without
	 * ref is skipped, and any failure propagates unchanged out of the sheet read.
	 */
	private void addNames(XmlReader d_) throws XlsxParseException, XmlParseException {
		Worksheet sheet = (Worksheet) model.sheet();

		for (Element4Sheet e : d_.<Element4Sheet>childElements()) {
			switch (e) {
			case mergeCell:
				String range = null;
				for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
					Attribute4Sheet attName = (Attribute4Sheet) iterator.next();
					switch (attName) {
					case ref:
						range = d_.getText();
						break;
					default:
						break;
					}
				}
				if (range != null){
					try {
						CellRange area = new CellRefParser().getArea(range);
						sheet.mergeCellsDirect(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(),false);
					} catch (Throwable ex) {
						throw ex;
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads cols. Each col covers columns min to max converted to 0-based, with the width times
	 * 256 and its style's cell format copied through newFormat: min 2, max 4, width 12.5 gives
	 * columns 1 to 3 at 3200. width defaults to the sheet default, and outline levels above 7 are
	 * capped at 7.
	 */
	private void addSheets(XmlReader d_) throws XlsxParseException, XmlParseException {

		Worksheet sheet = (Worksheet) model.sheet();
		Workbook bookImpl = model.bookImpl();

		for (Element4Sheet e : d_.<Element4Sheet>childElements()) {
			switch (e) {
			case col:
				int from = -1;
				int to = -1;
				double width = (sheet.getDefaultColWidth()) / 256.0;
				int sheetCellFormatIndex = 0;
				int colInitialOutlineLevel = 0;
				boolean colCollapsed = false;
				int halfWidth = 0;
				boolean hidden = false;

				for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
					Attribute4Sheet attName = (Attribute4Sheet) iterator.next();
					switch (attName) {
					case collapsed:
						colCollapsed = d_.getBoolean();
						break;
					case outlineLevel:
						colInitialOutlineLevel = d_.getInt();
						break;
					case min:
						from = d_.getInt();
						break;
					case max:
						to = d_.getInt();
						break;
					case width:
						width = d_.getDouble();
						break;
					case style:
						sheetCellFormatIndex = d_.getInt();
						break;
					case bestFit:
						boolean bBestFit = d_.getBoolean();
						break;
					case customWidth:
						boolean bCustomWidth = d_.getBoolean();
						break;
					case hidden:
						hidden = d_.getBoolean();
						break;
					default:
						break;
					}
				}
				if (colInitialOutlineLevel > 7) {
					colInitialOutlineLevel = 7;
				}

				// A col lacking min or max is skipped. An out-of-range style index throws
				// IndexOutOfBoundsException from the cell format list.
				if (from > 0 && to > 0) {

					sheet.setColumnInfo(from - 1, to - 1, false, (int) (width * 256),
							bookImpl.newFormat((FormatAttributes) cellFormats.get(sheetCellFormatIndex)),
							colInitialOutlineLevel, colCollapsed, hidden);
				}

				break;
			default:
				break;
			}
		}
	}

    /*
     * Reads worksheet parts of a spreadsheetml package (print setup, auto filters, hyperlinks,
     * conditional formats and shared strings) into the current workbook and sheet from model.
     * Every reader walks attributes first and child elements second, and ignores any attribute or
     * element its switch does not list.
     */

    /*
            <pageMargins left="0.75" right="0.75" top="1" bottom="1" header="0.5" footer="0.5"/>
        */
    private void readPageMargins(XmlReader xmlReader)
        throws XlsxParseException, XmlParseException
    {
        // Each margin goes straight to its PrintInfo setter; absent margins keep whatever the
        // sheet's PrintInfo already holds.
        Worksheet worksheet = model.sheetImpl();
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
     * Fills sharedStrings in si order, the index a cell of type s looks up. An item without rich
     * runs is stored as a plain BiffString of its text, while one with runs keeps its
     * TextProperties, which SharedDoc detects with instanceof. A missing part leaves the list
     * empty, and a failure prints a trace and keeps the strings read so far.
     */
    private void readSharedStrings() {
        try {
            Workbook workbook = model.bookImpl();
            InputStream inputstream = partStore.GetPart("/xl/sharedStrings.xml");
            if(inputstream == null)
                return;
            XmlReaderFactory xmlreaderfactory = new XmlReaderFactory();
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
        // The ref range is handed to startReadAutoFilter before any filterColumn child is passed
        // to the sheet's AutoFilterManager.
        Worksheet worksheet = model.sheetImpl();
        AutoFilterManager dataFilter = worksheet.getDataFilter();

        Iterator iterator = xmlReader.attributes().iterator();

        while(iterator.hasNext()) {
            Object attrObj = iterator.next();
            Attribute4Sheet attr = (Attribute4Sheet)attrObj;

            switch(attr) {
                case ref:
                    String area = xmlReader.getText();
                    CellRefParser cellRefParser = new CellRefParser();
                    CellRange2 areaRef = cellRefParser.getArea(area);
                    worksheet.startReadAutoFilter(areaRef);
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
        // colId picks the AutoFilter from the manager. Without colId, dataFilterObj stays null and
        // is passed to the child readers as it is.
        AutoFilter dataFilterObj = null;
        Iterator iterator = xmlReader.attributes().iterator();

        while(iterator.hasNext()) {
            Object attrObj = iterator.next();
            Attribute4Sheet attr = (Attribute4Sheet)attrObj;

            switch(attr) {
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
        // Collects customFilter entries into a criteria pair with the and flag: operators through
        // parseCompareOperator plus 1, so greaterThan becomes 4, and values as text. A lone filter
        // is sent at the end with the second operator 0 and value null.
        int[] opers = new int[2];
        opers[0] = 0;
        opers[1] = 0;
        String[] vals = new String[2];
        vals[0] = vals[1] = null;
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
        if (filterCount == 1)
            dataFilterObj.initializeCustomFilter(opers[0],opers[1],vals[0],vals[1],join);
    }

    //<filters blank="1">
    private void readFilters(AutoFilter dataFilterObj, XmlReader xmlReader)
            throws XlsxParseException, XmlParseException
    {
        // With blank set, the first slot holds null and counts as one value. Values are sent two
        // at a time to initializeFilterCriteriaValues, and a single leftover is sent at the end,
        // so blank with one value A sends (null, A).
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
        // filterVal is passed as text through String.valueOf, so 7.4 becomes "7.4" and an absent
        // filterVal becomes "0.0". val is truncated to int, so 10.9 gives 10. top defaults to true
        // and percent to false.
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
        dataFilterObj.initializeTop10Filter(String.valueOf(valHaveFilter),isTop,isPercent,(int)valueDouble);
    }

    /*
             <printOptions gridLines="0" gridLinesSet="1"/>
        */
    private void readPrintOptions(XmlReader xmlReader)
        throws XlsxParseException, XmlParseException
    {
        // headings sets row and column headings together; gridLinesSet has no case and is not
        // read.
        Worksheet worksheet = model.sheetImpl();
        PrintInfo printInfo = worksheet.getPrintInfo();
        Iterator iterator = xmlReader.attributes().iterator();

        while(iterator.hasNext()) {
            Object attrObj = iterator.next();
            Attribute4Sheet attr = (Attribute4Sheet)attrObj;

            switch(attr) {
                case gridLines:
                    boolean gridLines = xmlReader.getBoolean();
                    printInfo.setShowGridLines(gridLines);
                    continue;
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
        // Collects attributes first and then writes them all, so an absent attribute takes the
        // default here: paper 1, scale 100, first page 1, fit 1 by 1, one copy, portrait.
        // paperSize above 41 or not positive becomes 1. useFirstPageNumber is applied at once,
        // inverted to auto numbering. An r:id adds a Control for its relation and preserves its
        // target path.
        int paperSize = 1;
        int scale = 100;
        int firstPageNumber = 1;
        int fitToWidth = 1;
        int fitToHeight = 1;
        int numberOfCopies = 1;
        String pageOrder = "";
        String orientation = "";
        boolean blackAndWhite = false;

        Workbook workbook = model.bookImpl();
        Worksheet worksheet = model.sheetImpl();
        PrintInfo printInfo = worksheet.getPrintInfo();

        Iterator iterator = xmlReader.attributes().iterator();

        while(iterator.hasNext()) {
            Object attrObj = iterator.next();
            Attribute4Sheet attr = (Attribute4Sheet)attrObj;

            switch(attr) {
                case paperSize:
                    paperSize = xmlReader.getInt();
                    if(paperSize > 41)
                        paperSize = 1;
                    continue;
                case scale:
                    scale = xmlReader.getInt();
                    continue;
                case firstPageNumber:
                    firstPageNumber = xmlReader.getInt();
                    continue;
                case useFirstPageNumber:
                    printInfo.setAutoPageNumbering(!xmlReader.getBoolean());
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
                case r_id:
                    String s = xmlReader.getText();
                    PartRelation relation = partrelations.getRelation(s);
                    printInfo.setRID(s);
                    Control control = new Control();
                    control.rid = s;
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
        // Only overThenDown sets left to right; any other or absent pageOrder leaves it false.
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
        // The attributes set flags on the sheet's OOHeaderFooter. The odd header and footer go
        // through setFullHeaderString and setFullFooterString, while the even and first texts are
        // stored on the OOHeaderFooter as read.
        Worksheet worksheet = model.sheetImpl();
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

    private void readRowBreaks(XmlReader xmlReader)
        throws XlsxParseException, XmlParseException
    {
        Worksheet worksheet = model.sheetImpl();
        PrintInfo printInfo = worksheet.getPrintInfo();
        readBreaks(printInfo.getRowBreaks(), xmlReader);
    }

    private void readColBreaks(XmlReader xmlReader)
        throws XlsxParseException, XmlParseException
    {
        Worksheet worksheet = model.sheetImpl();
        PrintInfo printInfo = worksheet.getPrintInfo();
        readBreaks(printInfo.getColBreaks(), xmlReader);
    }

    /**
     * Collects brk id values in order into an array that starts at 8 slots and doubles when full,
     * then stores an exact-length copy, so ids 5, 10 and 20 give [5, 10, 20]. The length comes
     * from the brk elements read.
     */
    private void readBreaks(PrintInfo.PageBreaks pageBreaks, XmlReader xmlReader)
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
                case brk:
                    Iterator iterator3 = xmlReader.attributes().iterator();
                    while(iterator3.hasNext()) {
                        Object attrObj2 = iterator3.next();
                        Attribute4Sheet attr2 = (Attribute4Sheet)attrObj2;

                        switch(attr2) {
                            case id:
                                if(nCountBreak == breaks.length)
                                    breaks = Arrays.copyOf(breaks, Math.max(8, breaks.length * 2));
                                breaks[nCountBreak++] = xmlReader.getInt();
                                continue;
                        }
                    }

                    continue;
            }
        }

        pageBreaks.setBreaks(Arrays.copyOf(breaks, nCountBreak));
    }

    /*
             <hyperlink ref="C5" r:id="rId_HYPERLINK_2"/>
        */
    private void readHyperlinks(XmlReader xmlreader, PartRelations partRelations)
        throws XlsxParseException, XmlParseException
    {
        Worksheet worksheet = (Worksheet)model.sheet();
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
                if(targetValue != null)
                    targetValue = targetValue.replaceAll("%20", " ");
                worksheet.addHyperlink(areaRef.getRow1(), areaRef.getCol1(), areaRef.getRow2(), areaRef.getCol2(), targetValue, k, tipValue, false, false)
                        .setLinkShowString(showValue);
                break;
            }
        } while(true);
    }

    /**
     * Reads one conditionalFormatting block. sqref can list space-separated areas; the first row
     * and column of their bounds become the origin each rule's formulas are read against. The
     * rules are added for all areas together. With pivot set, the info found at that origin is
     * marked as a pivot format.
     */
    private void readConditionalFormatting(XmlReader xmlReader)
        throws XlsxParseException, XmlParseException
    {
        Worksheet worksheet = model.sheetImpl();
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
        String areas[] = sqref.split(" ");
        int len = areas.length;

        CellRangeList areaList = new CellRangeList();
        for(int i = 0; i < len; i++) {
            String tmp = areas[i];
            CellRefParser cellRefParser = new CellRefParser();
            areaList.add(cellRefParser.getArea(tmp));
        }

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

            // Equal priorities compare as 0, and Arrays.sort on objects is stable, so rules with
            // the same priority keep their file order.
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
        if(len > 0 && pivot) {
            ConditionalFormatInfo cdBase = worksheet.getConditionalFormatInfo(new CellRange(top, left));
            if(cdBase != null)
                cdBase.m_bPivot = true;
        }
    }

	// Reads xlsx parts
	private final static String XMLNS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
	private final static String XMLNS_R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	private final static String XMLNS_MC = "http://schemas.openxmlformats.org/markup-compatibility/2006";

	private ArrayList elementList;

	/**
	 * Attributes set priority, the stop flag, type, operator, text and the dxf format. dxfList is
	 * filled by readStyles, which Construct runs before any sheet. The first two formula children
	 * become formula1 and formula2, read relative to row and col; any further ones are passed
	 * over.
	 */
	private void readConditionalFormatRule(XmlReader reader, ConditionalFormat format, int row, int col) throws XlsxParseException, XmlParseException {
		for (final Attribute4Sheet attr : reader.<Attribute4Sheet>attributes())
			switch (attr) {
			case priority:
				format.m_priority = reader.getInt();
				break;
			case stopIfTrue:
				format.m_stopIfTrue = reader.getBoolean();
				break;
			case type:
				format.setType(getCFType(reader.getText()));
				break;
			case operator:
				format.setOperatorDrectly(getCFOperator(reader.getText()));
				break;
			case text:
				format.setContainText(reader.getText());
				break;
			case dxfId:
				final String s = reader.getText();
				if (s != null) {
					int id = Integer.parseInt(s);
					// dxfId is an index into dxfList, which must already hold the
					// differential formats. A non-numeric value throws NumberFormatException, and
					// an out-of-range value throws IndexOutOfBoundsException.
					final CellFormatRecord cf = (CellFormatRecord) dxfList.get(id);
					format.setCustomFormat(cf);
				}
				break;
			}
		int index = 0;
		for (final Element4Sheet element : reader.<Element4Sheet>childElements())
			switch (element) {
			case iconSet:
				readIconSet(reader, format.getIconSet());
				break;
			case colorScale:
				readColorScale(reader, format.getColorScale());
				break;
			case dataBar:
				readDataBar(reader, format.getDatabar());
				break;
			case formula:
				if (index == 0) {
					format.setFormula1(reader.getText(), row, col);
					index++;
				} else if (index == 1) {
					format.setFormula2(reader.getText(), row, col);
					index++;
				}
				break;
			}
	}

	/**
	 * Clears the criteria, adds one ColorFormat per cfvo, and gives the n-th color to the n-th
	 * cfvo. cfvo elements must therefore precede the colors, as the schema orders them; a color
	 * with no matching cfvo makes get throw IndexOutOfBoundsException.
	 */
	private void readColorScale(XmlReader reader, ColorScale scale) throws XlsxParseException, XmlParseException {
		final ArrayList criteria = scale.getCriteria();
		criteria.clear();
		int index = 0;
		for (final Element4Sheet element : reader.<Element4Sheet>childElements())
			switch (element) {
			case cfvo:
				final ColorFormat cfvo = new ColorFormat();
				readCfvo(reader, cfvo);
				criteria.add(cfvo);
				break;
			case color:
				final ColorFormat csc = (ColorFormat) criteria.get(index);
				final ColorValue c = readColor(reader);
				csc.setFormatColorRGB(new Color(c.getRGB()));
				index++;
				break;
			}
	}

	/**
	 * The type goes through parseCfvoType and val is kept as text; a cfvo without type throws
	 * NullPointerException from parseCfvoType.
	 */
	private void readCfvo(final XmlReader reader, final Cfvo cfvo) throws XlsxParseException, XmlParseException {
		String scheme = null;
		String value = null;
		for (final Attribute4Sheet attr : reader.<Attribute4Sheet>attributes())
			switch (attr) {
			case type:
				scheme = reader.getText();
				break;
			case val:
				value = reader.getText();
				break;
			}
		cfvo.setType(parseCfvoType(scheme));
		cfvo.setValue(value);
	}

	/**
	 * minLength and maxLength go to the percent setters. The first cfvo is the minimum point and
	 * the second the maximum; later cfvos are read and left unset. With several color children the
	 * last one wins.
	 */
	private void readDataBar(final XmlReader reader, final DataBarSettings bar) throws XlsxParseException, XmlParseException {
		for (final Attribute4Sheet attr : reader.<Attribute4Sheet>attributes())
			switch (attr) {
			case minLength:
				bar.setPercentMin(reader.getInt());
				break;
			case maxLength:
				bar.setPercentMax(reader.getInt());
				break;
			case showValue:
				bar.setShowValue(reader.getBoolean());
				break;
			}
		
		int index = 0;
		for (final Element4Sheet element : reader.<Element4Sheet>childElements())
			switch (element) {
			case cfvo:
				final Cfvo cfvo = new Cfvo();
				readCfvo(reader, cfvo);
				switch (index) {
				case 0:
					bar.setMinPoint(cfvo);
					break;
				case 1:
					bar.setMaxPoint(cfvo);
					break;
				}
				index++;
				break;
			case color:
				final ColorValue c = readColor(reader);
				bar.setBarColor(new Color(c.getRGB()));
				break;
			}
	}

	/**
	 * cfvos fill the icon criteria array from index 0 in document order; more cfvos than the array
	 * holds throw ArrayIndexOutOfBoundsException.
	 */
	private void readIconSet(final XmlReader reader, final IconSetRule icons) throws XlsxParseException, XmlParseException {
		for (final Attribute4Sheet attr : reader.<Attribute4Sheet>attributes())
			switch (attr) {
				case iconSet:
					icons.setIconSet(parseIconSetName(reader.getText()));
					break;
				case percent:
					icons.setPercentileValues(reader.getBoolean());
					break;
				case showValue:
					// showValue="0" shows the icons alone
					icons.setShowIconOnly(!reader.getBoolean());
					break;
				case reverse:
					icons.setReverseOrder(reader.getBoolean());
					break;
			}

		int index = 0;
		final Cfvo[] iconCriteria = icons.getIconCriteria();
		for (final Element4Sheet element : reader.<Element4Sheet>childElements()) {
			switch (element) {
				case cfvo:
					final Cfvo cfvo = new Cfvo();
					readCfvo(reader, cfvo);
					iconCriteria[index] = cfvo;
					index++;
					break;
			}
		}
	}

	/**
	 * Each dataValidation becomes a DataValidation that is added to the sheet once its attributes
	 * and formulas are read. Attributes come before children, so the sqref ranges are already set
	 * when a formula asks for the first area. allowBlank, showInputMessage, showErrorMessage and
	 * showDropDown are read as text and not stored.
	 */
	private void readDataValidations(final XmlReader reader) throws XlsxParseException, XmlParseException {
		final Worksheet worksheet = model.sheetImpl();
		final DataValidationSettings settings = new DataValidationSettings();

		for (final Attribute4Sheet attr : reader.<Attribute4Sheet>attributes())
			switch (attr) {
			case xWindow:
				settings.setPromtBoxHPos(reader.getInt());
				break;
			case yWindow:
				settings.setPromtBoxVPos(reader.getInt());
				break;
			case disablePrompts:
				settings.setPromtBoxVisible(reader.getBoolean());
				break;
			}

		for (final Element4Sheet element : reader.<Element4Sheet>childElements())
			switch (element) {
			case dataValidation:
				final DataValidation validation = new DataValidation(worksheet);
				
				for (final Attribute4Sheet attr : reader.<Attribute4Sheet>attributes()) {
					switch (attr) {
					case type:
						final String typeText = reader.getText();
						validation.setType(parseValidationType(typeText));
						break;
					case allowBlank:
						reader.getText();
						break;
					case showInputMessage:
						reader.getText();
						break;
					case showErrorMessage:
						reader.getText();
						break;
					case showDropDown:
						reader.getText();
						break;
					case errorTitle:
						validation.setErrorBoxTitle(reader.getText());
						break;
					case error:
						validation.setErrorBoxText(reader.getText());
						break;
					case errorStyle:
						final String styleText = reader.getText();
						validation.setErrorStyle(parseErrorStyle(styleText));
						break;
					case operator:
						final String operatorText = reader.getText();
						validation.setOperator(parseValidationOperator(operatorText));
						break;
					case promptTitle:
						validation.setPromtBoxTitle(reader.getText());
						break;
					case prompt:
						validation.setPromtBoxText(reader.getText());
						break;
					case sqref:
						final String refs = reader.getText();
						// sqref lists space-separated areas, for example "A1:A10 C1:C10", and each
						// area is copied into a new CellRange2.
						final String[] split = refs.split(" ");
						final int n = split.length;
						final CellRangeList ranges = new CellRangeList();
						for (int j = 0; j < n; ++j) {
							final String ref = split[j];
							final CellRefParser cellRefParser = new CellRefParser();
							final CellRange2 area = cellRefParser.getArea(ref);
							ranges.add(new CellRange2(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2()));
						}
						validation.setRanges(ranges);
						break;
					}
				}
				
				for (final Element4Sheet element4Sheet : reader.<Element4Sheet>childElements())
					switch (element4Sheet) {
					case formula1:
						// Validation formulas are as seen from the top-left cell of the first range.
						final CellRange2 at = validation.getAreas()[0];
						validation.setFormula1(reader.getText(), at.getRow1(), at.getCol1());
						break;
					case formula2:
						final CellRange2 at2 = validation.getAreas()[0];
						validation.setFormula2(reader.getText(), at2.getRow1(), at2.getCol1());
						break;
					}
				worksheet.addValidation(validation);
				break;
			}
	}

	/**
	 * The VML part named by r:id is read through partLoader first, and the sheet's comment count
	 * is checked only after that. Comments are loaded from the comments relation when the sheet
	 * has some; without that relation they are all cleared.
	 */
	private void readLegacyDrawing(final XmlReader reader, final PartRelations rels) throws XlsxParseException, XmlParseException {
		final Worksheet worksheet = model.sheetImpl();
		for (final Attribute4Sheet attr : reader.<Attribute4Sheet>attributes())
			switch (attr) {
			case r_id:
				final String path = rels.getTarget(reader.getText());
				
				// Read VML shapes
				partLoader.ParseVmlShapes(partStore, model, path, false);
				
				// Read comment content
				if (worksheet.getCommentsCount() > 0) {
					final String commentsPath = rels.FindRelationByContentType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
					if (commentsPath != null) {
						partLoader.ParseComments(partStore, model, commentsPath, this);
					} else {
						worksheet.clearAllComments();
					}
				}
				break;
			}
	}

	private void readVmlDrawing(final XmlReader reader, final PartRelations rels) throws XlsxParseException, XmlParseException {
		for (final Attribute4Sheet attr : reader.<Attribute4Sheet>attributes())
			switch (attr) {
			case r_id:
				final String path = rels.getTarget(reader.getText());
				
				// Read VML shapes: the header and footer pictures are no shapes of the sheet
				partLoader.ParseVmlShapes(partStore, model, path, true);
				break;
			}
	}

	/**
	 * The drawing part is found through the sheet relation named by r:id and handed to partLoader,
	 * which keeps its tables across sheets.
	 */
	private void parseDrawingPart(final XmlReader reader, final PartRelations rels) throws XlsxParseException, XmlParseException {
		for (final Attribute4Sheet attr : reader.<Attribute4Sheet>attributes())
			switch (attr) {
			case r_id:
				final String path = rels.getTarget(reader.getText());
				partLoader.ParseDrawings(partStore, model, path);
				break;
			}
	}

	/**
	 * Each attribute present overwrites the default set by lockSheet. The password hash is hex
	 * text read through getHexInt and narrowed to short. When the sheet ends up locked, objects
	 * and scenarios are unlocked unless the element set them.
	 */
	private void readSheetProtection(final Worksheet worksheet, final XmlReader reader) throws XlsxParseException, XmlParseException {
		final Worksheet.RWSheetImpl sheetImpl = worksheet.getRWSheet();
		boolean objectsSet = false;
		boolean scenariosSet = false;
		for (final Attribute4Sheet attr : reader.<Attribute4Sheet>attributes())
			switch (attr) {
			case formatCells:
				sheetImpl.setFormatCellsLocked(reader.getBoolean());
				break;
			case formatColumns:
				sheetImpl.setFormatColumnsLocked(reader.getBoolean());
				break;
			case formatRows:
				sheetImpl.setFormatRowsLocked(reader.getBoolean());
				break;
			case deleteColumns:
				sheetImpl.setDeleteColumnsLocked(reader.getBoolean());
				break;
			case deleteRows:
				sheetImpl.setDeleteRowsLocked(reader.getBoolean());
				break;
			case insertColumns:
				sheetImpl.setInsertColumnsLocked(reader.getBoolean());
				break;
			case insertRows:
				sheetImpl.setInsertRowsLocked(reader.getBoolean());
				break;
			case insertHyperlinks:
				sheetImpl.setInsertHyperlinksLocked(reader.getBoolean());
				break;
			case selectLockedCells:
				sheetImpl.setSelectLockedCellsLocked(reader.getBoolean());
				break;
			case selectUnlockedCells:
				sheetImpl.setSelectUnlockedCellsLocked(reader.getBoolean());
				break;
			case pivotTables:
				sheetImpl.setPivotTablesLocked(reader.getBoolean());
				break;
			case sheet:
				sheetImpl.setSheetLocked(reader.getBoolean());
				break;
			case autoFilter:
				sheetImpl.setAutoFilterLocked(reader.getBoolean());
				break;
			case objects:
				objectsSet = true;
				sheetImpl.setObjectsLocked(reader.getBoolean());
				break;
			case scenarios:
				scenariosSet = true;
				sheetImpl.setScenariosLocked(reader.getBoolean());
				break;
			case sort:
				sheetImpl.setSortLocked(reader.getBoolean());
				break;
			case password:
				final short passwordHash = (short)CellRefParser.getHexInt(reader.getText());
				sheetImpl.setProtectionPassword(passwordHash);
				break;
			}
		if (sheetImpl.isSheetLocked()) {
			if (!objectsSet) {
				sheetImpl.setObjectsLocked(false);
			}
			if (!scenariosSet) {
				sheetImpl.setScenariosLocked(false);
			}
		}
	}

	/**
	 * An mc:AlternateContent block is kept whole as text in a Control and switches the sheet to
	 * alternate content; each relation id found inside gets its own Control with that relation. A
	 * plain control gets its shape id, name and relation.
	 */
	private void readControls(final Worksheet worksheet, final XmlReader reader, final PartRelations rels) throws XlsxParseException, XmlParseException {
		final Iterator iterator = reader.childElements().iterator();
		while (iterator.hasNext()) {
			final Element4Sheet element = (Element4Sheet) iterator.next();
			switch (element) {
			case mc_AlternateContent:
				final HashMap relations = new HashMap();
				// the alternate content is read from the current position of the child iterator
				final String content = reader.getElementText(iterator, relations);
				final Control alternateControl = new Control();
				alternateControl.content = content;
				
				worksheet.getControls().add(alternateControl);
				worksheet.setUseAlternateContent(true);
				
				for (final String id : (Set<String>) relations.keySet()) {
					final Control relatedControl = new Control();
					relatedControl.rid = id;
					relatedControl.relation = rels.getRelation(relatedControl.rid);
					worksheet.getControls().add(relatedControl);
				}
				break;
			case control:
				final Control shapeControl = new Control();
				for (final Attribute4Sheet attr : reader.<Attribute4Sheet>attributes())
					switch (attr) {
					case shapeId:
						shapeControl.id = reader.getInt();
						break;
					case name:
						shapeControl.name = reader.getText();
						break;
					case r_id:
						shapeControl.rid = reader.getText();
						shapeControl.relation = rels.getRelation(shapeControl.rid);
						break;
					}
				worksheet.getControls().add(shapeControl);
				break;
			}
		}
	}

	/**
	 * The second-pass reader of tableParts. When the count attribute differs from the number of
	 * tables already on the sheet, each tablePart's r:id is resolved and parsed with its
	 * relations, as on the first pass.
	 */
	private void readTableParts(final Worksheet worksheet, final XmlReader reader, final PartRelations rels) throws XlsxParseException, XmlParseException, IOException {
		int tableCount = worksheet.getListObjects().getSize();
		final int size = worksheet.getListObjects().getSize();

		final Workbook workbook = model.bookImpl();

		for (final Attribute4Sheet attr : reader.<Attribute4Sheet>attributes())
			switch (attr) {
			case count:
				tableCount = reader.getInt();
				break;
			}

		// With no count attribute tableCount stays the number of tables the sheet already holds
		// from its relations, so it returns here without reading any tablePart again.
		if (tableCount == size) return;

		for (final Element4Sheet element : reader.<Element4Sheet>childElements())
			switch (element) {
			case tablePart:
				for (final Attribute4Sheet attr : reader.<Attribute4Sheet>attributes())
					switch (attr) {
					case r_id:
						final String tablePartPath = CombinePath("xl/worksheets/", rels.getRelation(reader.getText()).getTarget());
						final String correspondingRelations = GetCorrespondingRelations(tablePartPath);
						final Hashtable relations = readPartRelations("/" + correspondingRelations).getRelations();

						final InputStream stream = partStore.GetPart("/" + tablePartPath);
						if (stream != null) {
							final TableParser tablePartParser = new TableParser();
							tablePartParser.ParseTablePart(stream, workbook, worksheet, relations);
						}
						break;
					}
				break;
			}
	}

	/**
	 * Parses an external link part and returns the name its externalBook element resolves to, or
	 * null when the part has no externalBook.
	 */
	private String readExternalBookPart(final String partName, final PartRelations rels) throws XmlParseException, XlsxParseException, IOException {
		String path = null;
		
		final Workbook workbook = model.bookImpl();
		final CalcEngine calcEngine = workbook.getCalcEngine();
		final InputStream stream = partStore.GetPart(partName);
		final XmlReaderFactory xmlReaderFactory = new XmlReaderFactory();
		final XmlNamespaceMap map = new XmlNamespaceMap(XMLNS);
		map.add("r", XMLNS_R);
		map.add("mc", XMLNS_MC);
		
		final XmlReader reader = xmlReaderFactory.createXMLReader(
			map, Element4Sheet.class,
			Attribute4Sheet.class, stream,
			workbook.group
		);
		
		for (final Element4Sheet element : reader.<Element4Sheet>childElements())
			switch (element) {
			case externalBook:
				path = readExternalBook(reader, workbook, calcEngine, rels);
				break;
			}
		
		return path;
	}

	/**
	 * Creates an external book in the calc engine, names it by the relation target of its r:id,
	 * adds its sheet names in order and its defined names, and registers it with the engine. The
	 * returned name is the value readExternalReferences stores for this link.
	 */
	private String readExternalBook(final XmlReader reader, final Workbook workbook, final CalcEngine calcEngine, final PartRelations rels) throws XlsxParseException, XmlParseException {
		final ExternalBook.RWExternalBook externalBook = calcEngine.makeExternalBook().getRWExternalBook();
		final ArrayList subjectList = new ArrayList();
		final ArrayList definedNameList = new ArrayList();
		String name = null;
		for (final Attribute4Sheet attr : reader.<Attribute4Sheet>attributes())
			switch (attr) {
			case r_id:
				name = rels.getTarget(reader.getText());
				break;
			}

		for (final Element4Sheet element : reader.<Element4Sheet>childElements())
			switch (element) {
			case sheetNames:
				readSheetNames(reader, subjectList);
				break;
			case definedNames:
				readDefinedNames(reader, definedNameList);
				break;
			}

		if (partStore.getZipFilePath() != null) {
			if (!name.startsWith("/")) {
			}
		}
		externalBook.setName(name);
		externalBook.addSheets(subjectList);
		externalBook.addNames(workbook.getGroup(), definedNameList);
		calcEngine.addExternalBook(externalBook.getSupBook(), workbook);
		return name;
	}

	/**
	 * Collects each sheetName's val in document order into list.
	 */
	private void readSheetNames(final XmlReader reader, final ArrayList list) throws XlsxParseException, XmlParseException {
		for (final Element4Sheet element : reader.<Element4Sheet>childElements())
			switch (element) {
			case sheetName:
				for (final Attribute4Sheet attr : reader.<Attribute4Sheet>attributes())
					switch (attr) {
					case val:
						final String s = reader.getText();
						list.add(s);
						break;
					}
				break;
			}
	}

	// Reads spreadsheet XML parts. Covered here: defined names, the document's custom, core and
	// application property parts turned into document property values, a date helper, and the
	// nested enum and helper types used while parsing.

	private void readDefinedNames(XmlReader xmlReader, ArrayList names) throws XlsxParseException, XmlParseException {
		// Collects only the name attribute of each definedName, in document order; nothing else of
		// the element is read.
		Iterable<Element4Sheet> elements = xmlReader.childElements();
		for (app.sheet.SheetXmlReader.Element4Sheet e : elements) {
			switch (e) {
			case definedName:
				Iterable<Attribute4Sheet> attributes = xmlReader.attributes();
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
	 * Reads core.xml, then app.xml, then custom.xml. app.xml's HyperlinkBase adds a custom
	 * property before the custom part is read.
	 */
	private void readDocProperties() {
		model.bookImpl();
		eInteger();
		eLess();
		eInfo();
	}

	// the namespaces of a document properties part: its own by default, and the prefixes all three share
	private static XmlNamespaceMap docPropsNamespaces(String defaultNs) {
		XmlNamespaceMap xmlnsMap = new XmlNamespaceMap(defaultNs);
		xmlnsMap.add("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
		xmlnsMap.add("dc", "http://purl.org/dc/elements/1.1/");
		xmlnsMap.add("dcterms", "http://purl.org/dc/terms/");
		xmlnsMap.add("dcmitype", "http://purl.org/dc/dcmitype/");
		xmlnsMap.add("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		xmlnsMap.add("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");
		return xmlnsMap;
	}

	/**
	 * Reads docProps/custom.xml: each property element adds a custom property, and any other
	 * element prints a notice. A missing part returns with nothing changed, and a failure prints a
	 * trace and keeps the properties already added.
	 */
	private void eInfo() {
		try {
			Workbook wb = model.bookImpl();
			InputStream is = partStore.GetPart("/docProps/custom.xml");
			if (is == null) {
				return;
			}

			XmlReaderFactory xmlReaderFactory = new XmlReaderFactory();
			XmlNamespaceMap xmlnsMap = docPropsNamespaces("http://schemas.openxmlformats.org/officeDocument/2006/custom-properties");

			XmlReader xmlReader = xmlReaderFactory.createXMLReader(xmlnsMap, app.sheet.SheetXmlReader.Element4DocProperties.class, app.sheet.SheetXmlReader.Attribute4DocProperties.class, is, wb.group);

			CustomDocumentProperties custom = wb.getCustomDocumentProperties();

			Iterable<Element4DocProperties> elements = xmlReader.childElements();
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
	 * Creates the property from its name attribute, then sets type and value from its vt child;
	 * filetime text goes through eLessOrEqual. A property without a name leaves property null, so
	 * its value child throws NullPointerException.
	 */
	public void ParseCustomProperty(XmlReader xmlReader, document.CustomDocumentProperties custom) throws XlsxParseException {
		document.Property property = null;
		Iterable<Attribute4DocProperties> elementAttributes = xmlReader.attributes();
		for (app.sheet.SheetXmlReader.Attribute4DocProperties ea : elementAttributes) {
			switch (ea) {
			case name:

				property = custom.Add(xmlReader.getText());
				break;
			}

		}

		Iterable<Element4DocProperties> elements1 = xmlReader.childElements();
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
	 * Reads docProps/core.xml into the built-in properties. Text fields are copied as read, and
	 * the created, modified and lastPrinted dates go through eLessOrEqual, so an unparsable date
	 * is stored as null. A missing part returns, and any exception is swallowed without a trace.
	 */
	private void eInteger() {
		try {
			Workbook wb = model.bookImpl();
			InputStream is = partStore.GetPart("/docProps/core.xml");
			if (is == null) {
				return;
			}

			XmlReaderFactory xmlReaderFactory = new XmlReaderFactory();
			XmlNamespaceMap xmlnsMap = docPropsNamespaces("http://schemas.openxmlformats.org/package/2006/metadata/core-properties");

			XmlReader xmlReader = xmlReaderFactory.createXMLReader(xmlnsMap, app.sheet.SheetXmlReader.Element4DocProperties.class, app.sheet.SheetXmlReader.Attribute4DocProperties.class, is, wb.group);

			DocumentProperties builtIn = wb.getBuiltInDocumentProperties();

			Iterable<Element4DocProperties> elements = xmlReader.childElements();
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
	 * Reads docProps/app.xml into the built-in properties. Counts and names are copied directly,
	 * HeadingPairs and TitlesOfParts are kept as their element text, and HyperlinkBase only adds a
	 * _PID_LINKBASE custom property without a value.
	 */
	private void eLess() {
		try {
			Workbook wb = model.bookImpl();
			InputStream is = partStore.GetPart("/docProps/app.xml");
			if (is == null) {
				return;
			}

			XmlReaderFactory xmlReaderFactory = new XmlReaderFactory();

			XmlNamespaceMap xmlnsMap = docPropsNamespaces("http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");

			XmlReader xmlReader = xmlReaderFactory.createXMLReader(xmlnsMap, app.sheet.SheetXmlReader.Element4DocProperties.class, app.sheet.SheetXmlReader.Attribute4DocProperties.class, is, wb.group);

			DocumentProperties builtIn = wb.getBuiltInDocumentProperties();

			Iterable<Element4DocProperties> elements = xmlReader.childElements();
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
					// The minute count is multiplied by 600,000,000, shifted by the difference of
					// the two constants and divided by 10000, all in long arithmetic, and the
					// result is then narrowed to int.
					builtIn.setEditTime((int) ((xmlReader.getInt() * 10000L * 1000L * 60L + 504911232000000000L - 621355968000000000L) / 10000L));
					break;
				case Words:
					builtIn.setWordCount(xmlReader.getInt());
					break;
				case HyperlinkBase:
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
	 * and is read by the second. The Z is matched as text and the time taken as universal time.
	 * If both patterns fail, or the input is null, both stack traces are
	 * printed and null is returned, and callers pass that null straight to their setters.
	 */
	private Date eLessOrEqual(String datetime) {
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			// the Z says the time is universal time
			simpleDateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			return simpleDateFormat.parse(datetime);
		}
		catch (Throwable t1) {
			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				simpleDateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
				return simpleDateFormat.parse(datetime);
			}
			catch (Throwable t2) {
				t2.printStackTrace();
			}
			t1.printStackTrace();
		}
		return null;
	}

	public enum Attribute4DocProperties {
		// a name attribute in custom file
		name,
        }

	/**
	 * Element names of the three property parts. Constants such as cp_category and vt_lpwstr carry
	 * the prefixes registered in docPropsNamespaces.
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

        /**
         * One enum shared by the sheet readers, the shared-strings reader, the external-link
         * reader and every colour read from styles.xml, so a constant such as val, top or name
         * serves many elements.
         */
        public enum Attribute4Sheet {
		ref, tabSelected, workbookViewId, defaultRowHeight, defaultColWidth, r, spans, t, left, right, top, bottom, header, footer, aca, bx, ca, del1, del2, dt2D, dtr, r1, r2, si, r_id, sqref, dxfId, operator, type, priority, stopIfTrue, bestFit, collapsed, customWidth, customHeight, hidden, max, min, outlineLevel, style, width, tooltip, location, showFormulas, showGridLines, showZeros, showRowColHeaders, showOutlineSymbols, zoomScale, topLeftCell, rightToLeft, defaultGridColor, activePane, state, xSplit, ySplit, activeCell, activeCellId, pane, ht, s, customFormat, colId,
		blank, val, and, filterVal,
		percent,
		blackAndWhite, copies, firstPageNumber, fitToHeight, fitToWidth, orientation, pageOrder, paperSize, scale, codeName, enableFormatConditionsCalculation, filterMode, published,
		useFirstPageNumber,
		syncHorizontal, syncRef, syncVertical, transitionEntry, transitionEvaluation, autoPageBreaks, fitToPage, applyStyles, summaryBelow, summaryRight,
		count, manualBreakCount, id, display,

		gridLines, gridLinesSet, headings, horizontalCentered, verticalCentered, password, autoFilter, deleteColumns, deleteRows, formatCells, formatColumns, formatRows, insertColumns, insertHyperlinks, insertRows, objects, pivotTables, scenarios, selectLockedCells, selectUnlockedCells, sheet, sort, zoomToFit, windowProtection,

		indexed, rgb, theme, tint, minLength, maxLength, showValue, iconSet, reverse, disablePrompts, xWindow, yWindow, allowBlank, error, errorStyle, errorTitle, prompt, promptTitle, showDropDown, showErrorMessage, showInputMessage, name, shapeId, text, view,
		zoomScalePageLayoutView, auto, alignWithMargins, differentFirst, differentOddEven, scaleWithDoc,

		// pivot
		pivot

	}

	/**
	 * Element names of sheet parts, shared strings and external links. r, t, b, i and u serve both
	 * cells and rich-text runs, and their meaning comes from the reader that meets them.
	 */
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

}

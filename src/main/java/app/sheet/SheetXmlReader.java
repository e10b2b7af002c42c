package app.sheet;

import app.biff.Formula;
import app.collation.BiffString;
import app.collation.EngineContext;
import app.collation.LocaleFormatSpec;
import app.collation.StringParser;
import app.collation.ValueFormat;
import app.collation.XmlParseException;
import app.packaging.PackageArchive;
import app.packaging.PartRelation;
import app.packaging.PartRelations;
import app.packaging.XmlUtil;
import app.pivot.PivotCacheReader;
import xml.XlsxParseException;
import xml.XmlNamespaceMap;
import xml.XmlReader;
import xml.XmlReaderFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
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
	public static enum Attribute4Workbook {
		appName, lastEdited, lowestEdited, rupBuild, codeName, name, sheetId, state, r_id, activeTab,

		firstSheet, minimized, showSheetTabs, tabRatio, windowHeight, windowWidth, xWindow, yWindow,

		lockStructure, lockWindows, workbookPassword,

		localSheetId,

		hidden,
		function,
		functionGroupId,
		vbProcedure,

		cacheId,

		// calcPr
		calcId, calcMode, refMode, calcOnSave, concurrentCalc,
	}

	public static enum Element4Workbook {
		workbook, fileVersion, workbookPr, bookViews, workbookView,

		sheets, sheet,

		workbookProtection,

		definedNames, definedName, calcPr,

		externalReferences, externalReference,

		pivotCaches, pivotCache,
	}

	public static enum Attribute4Relations {
		Type, Id, Target,
	}

	public static enum Element4Relations {
		Relationship;
	}

	/** 待解析的公式信息 */
	private class FormulaInfo {
		int sheetIndex;
		/**
		 * Holds the row the formula is built at.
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

	private static final class ArrayFormulaInfo extends CellEntry {
		final Formula formula;

		ArrayFormulaInfo(Formula formula, CellEntry entry) {
			super(entry);
			this.formula = formula;
		}
	}

	private ArrayList sheetList;
	private ArrayList workbookList;
	private ArrayList styleList;
	private ArrayList docPropertiesList;
	private ArrayList relationsList;
	/** List<CellFormatRecord> */
	private ArrayList dxfList;

	private HashMap docPropertiesMap;

	private HashMap valueFormatCache;
	// 主题
	private Document themeDocument = null;
	private ThemeParser theme = new ThemeParser();
	private int activeSheet;
	private PivotCacheReader pivotCacheReader;
	/** 数组公式 */
	private ArrayFormulaInfo[] arrayFormulas;

	/** FormulaInfo */
	private ArrayList formulaInfos;
	private boolean stateFlag = false;
	private StringParser stringParser;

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

		stringParser = new StringParser(model.bookImpl().group);
	}

	/** 根据索引index获取CellFormatRecord */
	@Override
	public CellFormatRecord getDxf(int index) {
		return (CellFormatRecord) dxfList.get(index);
	}

	@Override
	public ValueFormat getDxfValueFormat(int index) {
		// A format cached by the two-argument overload wins; otherwise index -1 yields null and
		// any other index falls back to the workbook's format list.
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

	public ValueFormat getDxfValueFormat(int index, String formats) {
		ValueFormat ns = (ValueFormat) valueFormatCache.get(index);
		Workbook yi = this.model.bookImpl();
		if (ns != null) {
			return (ValueFormat) ns;
		}

		ValueFormat valueFormat;

		// The format string is parsed once per index and cached, so later lookups with the same
		// index ignore their formats argument.
		if (index != -1 && formats != null) {
			valueFormat = new ValueFormat();

			LocaleFormatSpec shared = yi.getGroup().getBasicLocaleInfo(
					1073741825);
			StringParser parser = new StringParser(yi.getGroup(),
					new BiffString(formats));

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
		// The steps run in order, and the first exception stops all later steps; it is printed,
		// not rethrown.
		try {
			// 读取主题属性
			loadTheme();
			readStyles();
			readSharedStrings();
			applySheetStyles();
			readDocProperties();

			Workbook yi = this.model.bookImpl();
			// Runs only when every step above completed.
			yi.invalidateOrder();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadTheme() {
		InputStream inputStream = null;
		try {
			themeDocument = XmlUtil.parseXML(PartStore
					.GetPart("/xl/theme/theme1.xml"));
			Element node = themeDocument.getDocumentElement();

			// The part is opened a second time because the first stream was consumed by the DOM
			// parse.
			inputStream = PartStore.GetPart("/xl/theme/theme1.xml");
			if (null != inputStream) {
				theme.parseThemeStream(inputStream);

				StringWriter strWtr = new StringWriter();
				StreamResult strResult = new StreamResult(strWtr);
				try {
					TransformerFactory tFactory = TransformerFactory
							.newInstance();
					javax.xml.transform.Transformer transformer = tFactory
							.newTransformer();
					// The theme DOM is serialized back to text and stored on the workbook; a
					// failure here still leaves the parsed ThemeParser in place.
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
		// Null or "none" gives 0; other names match case-insensitively, e.g. "mediumDashed" gives
		// 8. A name not in the table makes parseInt throw NumberFormatException.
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
		// Two passes over workbook.xml: the first skips definedNames, creates every sheet and
		// reads its part; the second reads only definedNames, so names can refer to sheets that
		// now all exist. The second call's return value is not used; sheetNames from the first
		// pass stays the index-to-path map.
		Hashtable relations = this.readRelations();
		boolean externals = true;
		String[] sheetNames = this.readSheetNames(relations, externals);

		int i;
		for (i = 0; i < sheetNames.length; ++i) {
			model.setSheet(i);
			this.readSheet(sheetNames[i], externals);
		}

		externals = false;
		this.readSheetNames(relations, externals);

		for (i = 0; i < sheetNames.length; ++i) {
			model.setSheet(i);
			this.readSheet(sheetNames[i], externals);
		}

		// Deferred formulas are built only after both passes, when every sheet and defined name is
		// in place; the active sheet is selected last.
		this.applyFormulaInfos();
		model.setSheet(this.activeSheet);
		model.saveViewInfo();
	}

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

				// Each deferred formula is built on its own, so one that fails to parse does not
				// stop the rest.
				try {
					this.buildFormulaCell(yi, impl, tableManager, formula,
							endPos, col);
				} catch (Exception re) {
				}
			}

			tableManager.clear();
		}

	}

	private Cell buildFormulaCell(Workbook yi,
			DrawingContext impl, TableManager tm, String formula,
			int row, int col) throws FormulaException {
		EngineContext group = yi.getGroup();
		boolean hasTables = tm.hasTables();

		FormulaRef f = null;
		StringParser ast = group.getStringParser();

		CalcEngine calc = yi.getCalcEngine();
		try {

			// With tables present the table manager takes part in parsing; without them defined
			// names are first rewritten as ranges.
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
			// The parser is returned to the group even when parsing throws.
			group.release(ast);
		}

		AbsRow row_obj = impl.initRow(row);
		Cell cell = row_obj.getCell(col);
		// The new calc cell replaces the one at row/col; the earlier cell's content is copied onto
		// it.
		Cell calCell = impl.newCalcCell(row, col, false, true, false);
		calCell.setFormula(f);
		if (cell != null) {
			calCell.copy(cell);
		}

		return calCell;
	}

	/** 读取关联项 */
	private Hashtable readRelations() {
		Workbook yi = this.model.bookImpl();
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
					// A relative target such as "vbaProject.bin" becomes "/xl/vbaProject.bin".
					if (!target.startsWith("/xl/")) {
						target = "/xl/" + target;
					}

					ZipEntry zip = PartStore.GetZipEntry(target);

					inputStream = PartStore.GetPart(target);
					int fileLen = inputStream.available();

					byte[] bs = new byte[fileLen];
					int offset = 0;
					int cnt;
					// The buffer is sized from available(); once it is full, read is called with
					// length 0 and returns 0, which ends the loop.
					while ((cnt = inputStream.read(bs, offset, fileLen - offset)) > 0) {
						offset += cnt;
					}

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
			// Any failure here yields null instead of a partial map.
			return null;
		}

		return hash;
	}

	/**
	 * 解析Sheet状态<br>
	 * 2:VERY_HIDDEN 1:HIDDEN 0:显示
	 **/
	private int parseSheetVisibility(String ns) {
		// Null or an unrecognised state is treated as visible (0).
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
		PartRelations relations = new PartRelations();
		Workbook yi = this.model.bookImpl();

		PartRelation tempRelations = null;

		InputStream inputStream;
		try {
			inputStream = PartStore.GetPart(relationsUri);
			// A missing relations part gives an empty set rather than an error; parse errors are
			// swallowed and return what was read so far.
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
					// Relations are keyed by their Id, which sheet and cache entries look up by
					// r:id.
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
		hashtable.size();
		ArrayList names = new ArrayList();

		Iterable children;

		Workbook yi = this.model.bookImpl();
		// Reset only on the first pass so the second pass keeps what bookViews set.
		if (isLaterAnyWay) {
			this.activeSheet = 0;
		}

		this.pivotCacheReader = new PivotCacheReader(this, yi);
		if (isLaterAnyWay) {
			this.passContext = null;
		}

		InputStream inputStream = null;
		try {
			inputStream = PartStore.GetPart("/xl/workbook.xml");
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
					// Sheets are numbered by document order from 0, not by sheetId.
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

						int sheetNumber = Integer.parseInt(sheetId) - 1;
						int visibility = this.parseSheetVisibility(state);
						PartRelation relations = (PartRelation) hashtable
								.get(r_id);
						// One path per sheet element, in document order; entry i is read into
						// sheet i. A target such as "worksheets/sheet1.xml" is combined with "xl/"
						// and given a leading "/".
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
							if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet")) {
								impl.initChartSheet();
							}
						}
					}
					break;
				case definedNames:
					readDefinedNames(reader, yi);
					break;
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
			// calcOnSave also marks the workbook as needing recalculation.
			yi.recalcPending = calcPr.calcOnSave = reader.getBoolean();
			break;
		 case concurrentCalc:
			calcPr.concurrentCalc = reader.getBoolean();
			break;
		}
		}

		return;
	}

	/** 读取xl/workbook.xml
	 * <fileVersion appName="xl" lastEdited="4" lowestEdited="4" rupBuild="4506"/>
	 */
	private void readFileVersion(XmlReader reader, Workbook wb) throws XlsxParseException, XmlParseException, FileNotFoundException {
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

}

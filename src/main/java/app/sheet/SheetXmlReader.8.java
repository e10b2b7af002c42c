package app.sheet;

import app.calc.ExternalBook;
import app.collation.CellRefParser;
import app.collation.XmlParseException;
import app.drawing.ColorValue;
import app.packaging.PartRelations;
import xml.XlsxParseException;
import xml.XmlNamespaceMap;
import xml.XmlReader;
import xml.XmlReaderFactory;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

// Reads xlsx parts
public class SheetXmlReader extends BaseReader {
	private final static String XMLNS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
	private final static String XMLNS_R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	private final static String XMLNS_MC = "http://schemas.openxmlformats.org/markup-compatibility/2006";

	/**
	 * Holds CellFormat2 entries looked up by dxfId in readConditionalFormat.
	 */
	private ArrayList attributeFormats;
	private ArrayList elementList;

	private void readConditionalFormat(XmlReader reader, ConditionalFormat format, int row, int col) throws XlsxParseException, XmlParseException {
		for (final Attribute4Sheet attr : reader.attributes())
			switch (attr) {
			case priority:
				format.m_priority = reader.getInt();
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
					// dxfId is an index into attributeFormats, which must already hold the
					// differential formats. A non-numeric value throws NumberFormatException, and
					// an out-of-range value throws IndexOutOfBoundsException.
					final CellFormat2 cf = (CellFormat2) attributeFormats.get(id);
					format.setCustomFormat(cf);
				}
				break;
			}
		int index = 0;
		for (final Element4Sheet element : reader.childElements())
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
				// The first formula becomes formula1 and the second formula2. Any further formula
				// elements are ignored. row and col are handed on with each formula.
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

	private void readColorScale(XmlReader reader, ColorScale scale) throws XlsxParseException, XmlParseException {
		final ArrayList criteria = scale.getCriteria();
		// Cleared first so reading into an existing scale replaces its criteria instead of
		// appending.
		criteria.clear();
		int index = 0;
		for (final Element4Sheet element : reader.childElements())
			switch (element) {
			case cfvo:
				final ColorScaleCriterion cfvo = new ColorScaleCriterion();
				readCfvo(reader, cfvo);
				criteria.add(cfvo);
				break;
			case color:
				// Colors pair with criteria by position: the nth color goes to the nth cfvo read
				// so far. With three cfvo then three color elements, colors land on criteria 0, 1
				// and 2. A color that comes before its cfvo throws IndexOutOfBoundsException.
				final ColorScaleCriterion csc = (ColorScaleCriterion) criteria.get(index);
				final ColorValue c = readColor(reader);
				csc.setFormatColorRGB(new Color(c.getRGB()));
				index++;
				break;
			}
	}

	private void readCfvo(final XmlReader reader, final Cfvo cfvo) throws XlsxParseException, XmlParseException {
		String scheme = null;
		String value = null;
		for (final Attribute4Sheet attr : reader.attributes())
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

	private void readDataBar(final XmlReader reader, final DataBar bar) throws XlsxParseException, XmlParseException {
		for (final Attribute4Sheet attr : reader.attributes())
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
		for (final Element4Sheet element : reader.childElements())
			switch (element) {
			case cfvo:
				final Cfvo cfvo = new Cfvo();
				readCfvo(reader, cfvo);
				// The first cfvo is the bar minimum and the second the maximum. Later ones are
				// counted but not stored.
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
				// With several color elements, the last one wins.
				bar.setBarColor(new Color(c.getRGB()));
				break;
			}
	}

	private void readIconSet(final XmlReader reader, final IconSet icons) throws XlsxParseException, XmlParseException {
		for (final Attribute4Sheet attr : reader.attributes())
			switch (attr) {
				case iconSet:
					icons.setIconSet(parseIconSetType(reader.getText()));
					break;
				case percent:
					icons.setPercentileValues(reader.getBoolean());
					break;
				case showValue:
					icons.setShowIconOnly(reader.getBoolean());
					break;
				case reverse:
					icons.setReverseOrder(reader.getBoolean());
					break;
			}

		int index = 0;
		final Cfvo[] iconCriteria = icons.getIconCriteria();
		for (final Element4Sheet element : reader.childElements()) {
			switch (element) {
				case cfvo:
					final Cfvo cfvo = new Cfvo();
					readCfvo(reader, cfvo);
					// Criteria fill the array in document order. More cfvo elements than the array
					// length throws ArrayIndexOutOfBoundsException.
					iconCriteria[index] = cfvo;
					index++;
					break;
			}
		}
	}

	private void readDataValidations(final XmlReader reader) throws XlsxParseException, XmlParseException {
		// Every validation read here is attached to this one worksheet.
		final Worksheet worksheet = bookFactory.sheetImpl();
		final DataValidationSettings settings = new DataValidationSettings();

		for (final Attribute4Sheet attr : reader.attributes())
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

		for (final Element4Sheet element : reader.childElements())
			switch (element) {
			case dataValidation:
				final DataValidation validation = new DataValidation(worksheet);
				
				for (final Attribute4Sheet attr : reader.attributes()) {
					switch (attr) {
					case type:
						final String typeText = reader.getText();
						validation.setType(parseValidationType(typeText));
						break;
					case allowBlank:
						// The value is read and not stored.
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
						validation.setOperator(parseOperator(operatorText));
						break;
					case promptTitle:
						validation.setPromtBoxTitle(reader.getText());
						break;
					case prompt:
						validation.setPromtBoxText(reader.getText());
						break;
					case sqref:
						final String refs = reader.getText();
						// sqref is a space-separated list, so "A1:B2 D4" yields two ranges.
						final String[] split = refs.split(" ");
						final int n = split.length;
						final CellRangeList ranges = new CellRangeList();
						for (int j = 0; j < n; ++j) {
							final String ref = split[j];
							final CellRefParser cellRefParser = new CellRefParser();
							final CellRange2 area = cellRefParser.getArea(ref);
							// A new CellRange2 is built from the parsed corners, so the list holds
							// its own range objects.
							ranges.add(new CellRange2(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2()));
						}
						validation.setRanges(ranges);
						break;
					}
				}
				
				for (final Element4Sheet element4Sheet : reader.childElements())
					switch (element4Sheet) {
					case formula1:
						// Validation formulas are passed a fixed origin of row 0, column 0.
						validation.setFormula1(reader.getText(), 0, 0);
						break;
					case formula2:
						validation.setFormula2(reader.getText(), 0, 0);
						break;
					}
				// Added only after all of its attributes and child formulas have been read.
				worksheet.addValidation(validation);
				break;
			}
	}

	private void readLegacyDrawing(final XmlReader reader, final PartRelations rels) throws XlsxParseException, XmlParseException {
		final Worksheet worksheet = bookFactory.sheetImpl();
		for (final Attribute4Sheet attr : reader.attributes())
			switch (attr) {
			case r_id:
				final String path = rels.getTarget(reader.getText());
				
				// Read VML shapes
				PartLoader.ParseVmlShapes(partStore, bookFactory, path, true);
				
				// Read comment content
				if (worksheet.getCommentsCount() > 0) {
					final String commentsPath = rels.FindRelationByContentType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
					if (commentsPath != null) {
						PartLoader.ParseComments(partStore, bookFactory, commentsPath, this);
					} else {
						worksheet.clearAllComments();
					}
				}
				break;
			}
	}

	private void readVmlDrawing(final XmlReader reader, final PartRelations rels) throws XlsxParseException, XmlParseException {
		for (final Attribute4Sheet attr : reader.attributes())
			switch (attr) {
			case r_id:
				final String path = rels.getTarget(reader.getText());
				
				// Read VML shapes
				PartLoader.ParseVmlShapes(partStore, bookFactory, path, false);
				break;
			}
	}

	private void parseDrawingPart(final XmlReader reader, final PartRelations rels) throws XlsxParseException, XmlParseException {
		for (final Attribute4Sheet attr : reader.attributes())
			switch (attr) {
			case r_id:
				final String path = rels.getTarget(reader.getText());
				PartLoader.ParseDrawings(partStore, bookFactory, path);
				break;
			}
	}

	private void readSheetProtection(final Worksheet worksheet, final XmlReader reader) throws XlsxParseException, XmlParseException {
		final Worksheet.RWSheetImpl sheetImpl = worksheet.getRWSheet();
		// These record only whether the attribute was present. Its value is stored as it is read.
		boolean objectsSet = false;
		boolean scenariosSet = false;
		for (final Attribute4Sheet attr : reader.attributes())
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
				// The cast keeps only the low 16 bits, so a parsed value of 52250 is stored as
				// -13286.
				final short passwordHash = (short)CellRefParser.getHexInt(reader.getText());
				sheetImpl.setProtectionPassword(passwordHash);
				break;
			}
		// The flags let this check run after every attribute is read, whatever their order. On a
		// locked sheet an absent objects or scenarios attribute means unlocked, so it is forced to
		// false here.
		if (sheetImpl.isSheetLocked()) {
			if (!objectsSet) {
				sheetImpl.setObjectsLocked(false);
			}
			if (!scenariosSet) {
				sheetImpl.setScenariosLocked(false);
			}
		}
	}

	private void readControls(final Worksheet worksheet, final XmlReader reader, final PartRelations rels) throws XlsxParseException, XmlParseException {
		// An explicit iterator is used because getElementText advances this same iterator, which a
		// for-each loop could not expose.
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
				
				// getElementText fills relations with the ids found inside the alternate content.
				// Each id becomes its own Control, resolved through this sheet's relations.
				for (final String id : (Set<String>) relations.keySet()) {
					final Control relatedControl = new Control();
					relatedControl.relationId = id;
					relatedControl.relation = rels.getRelation(relatedControl.relationId);
					worksheet.getControls().add(relatedControl);
				}
				break;
			case control:
				final Control shapeControl = new Control();
				for (final Attribute4Sheet attr : reader.attributes())
					switch (attr) {
					case shapeId:
						shapeControl.shapeId = reader.getInt();
						break;
					case name:
						shapeControl.name = reader.getText();
						break;
					case r_id:
						shapeControl.relationId = reader.getText();
						shapeControl.relation = rels.getRelation(shapeControl.relationId);
						break;
					}
				worksheet.getControls().add(shapeControl);
				break;
			}
		}
	}

	private void readTableParts(final Worksheet worksheet, final XmlReader reader, final PartRelations rels) throws XlsxParseException, XmlParseException, IOException {
		int tableCount = 0;
		final int size = worksheet.getListObjects().getSize();

		final Workbook workbook = bookFactory.bookImpl();

		for (final Attribute4Sheet attr : reader.attributes())
			switch (attr) {
			case count:
				tableCount = reader.getInt();
				break;
			}

		// With no count attribute tableCount stays 0, so a sheet that has no tables yet returns
		// here without reading any tablePart.
		if (tableCount == size) return;

		for (final Element4Sheet element : reader.childElements())
			switch (element) {
			case tablePart:
				for (final Attribute4Sheet attr : reader.attributes())
					switch (attr) {
					case r_id:
						// The table target is resolved against "xl/worksheets/". Its own relations
						// part is derived from that path, and both get a leading "/" for the part
						// store.
						final String tablePartPath = CombinePath("xl/worksheets/", rels.getRelation(reader.getText()).getTarget());
						final String correspondingRelations = PartPaths.GetCorrespondingRelations(tablePartPath);
						final Hashtable relations = findPartRelations("/" + correspondingRelations).getRelations();

						final InputStream stream = partStore.GetPart("/" + tablePartPath);
						// A table part missing from the package is skipped.
						if (stream != null) {
							final TablePartParser tablePartParser = new TablePartParser();
							tablePartParser.ParseTablePart(stream, workbook, worksheet, relations);
						}
						break;
					}
				break;
			}
	}

	private String readExternalBookPart(final String partName, final PartRelations rels) throws XmlParseException, XlsxParseException, IOException {
		String path = null;
		
		final Workbook workbook = bookFactory.bookImpl();
		final CalcEngine calcEngine = workbook.getCalcEngine();
		final InputStream stream = partStore.GetPart(partName);
		final XmlReaderFactory xmlReaderFactory = new XmlReaderFactory();
		// The default namespace is the main spreadsheet one. The r and mc prefixes are registered
		// so r:id and mc: names map to their enum constants.
		final XmlNamespaceMap map = new XmlNamespaceMap(XMLNS);
		map.add("r", XMLNS_R);
		map.add("mc", XMLNS_MC);
		
		final XmlReader reader = xmlReaderFactory.createXMLReader(
			map, Element4Sheet.class,
			Attribute4Sheet.class, stream,
			workbook.group
		);
		
		for (final Element4Sheet element : reader.childElements())
			switch (element) {
			case externalBook:
				path = readExternalBook(reader, workbook, calcEngine, rels);
				break;
			}
		
		// null when the part has no externalBook element.
		return path;
	}

	private String readExternalBook(final XmlReader reader, final Workbook workbook, final CalcEngine calcEngine, final PartRelations rels) throws XlsxParseException, XmlParseException {
		final ExternalBook.RWExternalBook externalBook = calcEngine.makeExternalBook().getRWExternalBook();
		final ArrayList subjectList = new ArrayList();
		final ArrayList definedNameList = new ArrayList();
		String name = null;
		for (final Attribute4Sheet attr : reader.attributes())
			switch (attr) {
			case r_id:
				// The relationship target serves both as the external book's name and as the value
				// returned to the caller.
				name = rels.getTarget(reader.getText());
				break;
			}

		for (final Element4Sheet element : reader.childElements())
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
		// Sheets are added before names, and the book is registered with the calc engine only once
		// both are filled in.
		externalBook.addNames(workbook.getGroup(), definedNameList);
		calcEngine.addExternalBook(externalBook.getSupBook(), workbook);
		return name;
	}

	private void readSheetNames(final XmlReader reader, final ArrayList list) throws XlsxParseException, XmlParseException {
		for (final Element4Sheet element : reader.childElements())
			switch (element) {
			case sheetName:
				for (final Attribute4Sheet attr : reader.attributes())
					switch (attr) {
					case val:
						final String s = reader.getText();
						// Sheet names are kept in document order, so a name's list index is its
						// position in the external book.
						list.add(s);
						break;
					}
				break;
			}
	}
}

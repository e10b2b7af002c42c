package app.sheet;

import xml.XmlReader;
import xml.XmlReaderFactory;
import xml.XmlNamespaceMap;
import xml.XlsxParseException;

import biff.Formula;
import app.collation.BiffString;
import app.collation.CellRefParser;
import app.collation.CorruptDataException;
import app.collation.StringParser;
import app.collation.XmlParseException;
import app.drawing.TextProperties;
import opc.PartRelations;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

// Reads the XML of a worksheet part.
public class SheetXmlReader extends BaseReader
{
	private ArrayList formulaFailures; // vector of FormulaInfo
	private ArrayList sharedStrings; // vector of BiffString
	private ArrayList cellFormats; // vector of CellFormat
	private ArrayFormulaInfo[] arrayFormulas;
	private Document styleDocument = null;

	private class FormulaInfo
	{
		int sheetIndex;
		int row;
		int col;
		String formula;

		FormulaInfo(int sheetIndex, int row, int col, String formula)
		{
			this.sheetIndex = sheetIndex;
			this.row = row;
			this.col = col;
			this.formula = formula;
		}
	}

	private int ParseCustomProperty(String type)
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
		Object[] result = (Object[])java.lang.reflect.Array.newInstance(arr.getClass().getComponentType(),
				extend);
		System.arraycopy(arr, 0, result, 0, Math.min(arr.length, extend));
		return result;
	}

	private CellValueCell ParseDrawings(Worksheet worksheet, int row, int col, Formula formula)
	{
		CellValueCell c = worksheet.newCalcCell(row, col, false, true, false);
		c.setFormula(formula);
		return c;
	}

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

	private int ScaleCrop(int svalue)
	{
		if (svalue > 90)
		{
			if (svalue > 180)
			{
				if (svalue == 255)
					return 91;
				else
					return 0;
			}
			else
				return 90 - svalue;
		}
		else
			return svalue;
	}

	private void SetGradientStyleVariant(String path, boolean partOfGroup)
			throws XmlParseException, XlsxParseException, IOException, SAXException, ParserConfigurationException
	{
		try
		{
			Worksheet worksheet = bookFactory.sheetImpl();
			Workbook workbook = bookFactory.bookImpl();
			arrayFormulas = new ArrayFormulaInfo[0];
			HeadingPairs(worksheet);
			worksheet.getPrintInfo().setHeader("");
			worksheet.getPrintInfo().setFooter("");
			int lio;
			lio = path.lastIndexOf("/");
			PartRelations rels;
			rels = partRelationsOf(path.substring(0, lio) + "/_rels" + path.substring(lio) + ".rels");
			if (partOfGroup)
			{ // read only the relations, not the sheet document
				Int32(worksheet, rels);
				return;
			}
			InputStream is = xlsxPackage.GetPart(path);
			XmlReaderFactory factory = new XmlReaderFactory();
			XmlNamespaceMap nsMap = new XmlNamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
			nsMap.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			nsMap.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
			XmlReader reader = factory.createXMLReader(nsMap, Element4Sheet.class, Attribute4Sheet.class, is, workbook.excelGroup);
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
						StringToUnderLine(reader);
						break;
					case sheetViews:
						StringToFillPattern(reader);
						break;
					case sheetFormatPr:
							StringToExcelGradientStyle(reader);
						break;
					case cols:
							addSheets(reader);
						break;
					case sheetData:
						SharedDoc(reader);
						break;
					case sheetProtection:
							eAny(worksheet, reader);
						options = worksheet.suspendProtection();
						break;
					case autoFilter:
							arraycopy(reader); 
						break;
					case mergeCells:
							addNames(reader);
						break;
					case dataValidations:
							cvtNams2Range(reader); 
						break;
					case hyperlinks:
							concurrentCalc(reader, rels);
						break;
					case printOptions:
							calcId(reader);   
						break;
					case pageMargins:
							addValidation(reader);
						break;
					case rowBreaks:
							clear(reader);
						break;
					case colBreaks:
							clearAllComments(reader);
						break;
					case legacyDrawing:
							definedName(reader, rels);
						break;
					case legacyDrawingHF:
							definedNames(reader, rels);
						break;
					case drawing:
							dxf(reader, rels); 
						break;
					case headerFooter:
							childElements(reader);
						break;
					case pageSetup:
							calcOnSave(reader, rels);
						break;
					case conditionalFormatting:
							connections_xml(reader);
						break;
					case controls:
							eBetween(worksheet, reader, rels);
						break;
					case tableParts:
							eDate(worksheet, reader, rels);
						break;
					default:
						break;
				}
			}
			if (!partOfGroup)
			{
				worksheet.m_rowInfo.commit();
				worksheet.m_colInfo.commit();
				HyperlinksChanged(worksheet, rels);
				Int(worksheet, rels);
				worksheet.resumeProtection(options);
			}
		}
		finally
		{
			styleDocument = null;
		}
	}

	private void SharedDoc(XmlReader reader)
			throws XmlParseException, XlsxParseException
	{
		Worksheet worksheet = bookFactory.sheetImpl();
		Workbook workbook = bookFactory.bookImpl();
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
						CellFormat XF = null;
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
							r = worksheet.initRow(row - 1);
							int largeRow = 5000;
							int m_rowsSize = worksheet.m_rows.getSize();
							if (row > largeRow && row > m_rowsSize)
							{
								worksheet.m_rows.setSize(row + largeRow, false);
							}
							r.setSize(col + 1, false);
							int xfcount = cellFormats.size();
							if (customHeight || customFormat || hidden || collapsed || outlevel != 0)
							{
								if (cellstyle < 0 || cellstyle >= xfcount)
									cellstyle = 0;
								XF = workbook.newFormat((CellFormat)cellFormats.get(customFormat ? cellstyle : 0));
								worksheet.setRowInfo(row - 1, row - 1, !customHeight, worksheet.getDefaultRowHeight() == height, height, XF, outlevel, collapsed, hidden);
							}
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
											if (!refPars.getCell(ref, att))
												break;
											// cell type code as returned by parseCellType, "n" by default
											int type = 3;
											if (att2 != null)
												type = parseCellType(att2);
											CellFormat XFD = null;
											if (createdFormats.containsKey(cellstylet))
											{
												XFD = (CellFormat)createdFormats.get(new Integer(cellstylet));
											}
											else
											{
												if (cellstylet < 0 || cellstylet >= cellFormats.size())
													XF = workbook.getDefaultFormat();
												else
													XF = (CellFormat)cellFormats.get(cellstylet);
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
											Iterator it4 = reader.childElements().iterator();
											while (it4.hasNext())
											{
												switch ((Element4Sheet) it4.next())
												{
													case is:
														s = addConditionalFormatsWithoutShrink(reader);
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

	private CellValueCell String(Worksheet worksheet, XmlReader reader, ArrayList shared, CellRef2 cellPosition, Map arrayFormulaTexts)
			throws CorruptDataException, IOException, FormulaException, XlsxParseException
	{
		CellRange2 arrayRange = null;
		int sharedIndex = -1;
		// formula type code as returned by ParseTablePart, "normal" by default
		int type = 2;
		CellRefParser refPars = new CellRefParser();
		Workbook workbook = bookFactory.bookImpl();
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
				if (formulaFailures == null)
					formulaFailures = new ArrayList();
				formulaFailures.add(new FormulaInfo(worksheet.m_sheetIndex, cellPosition.getRow(), cellPosition.getCol(), formulaAsString));
				throw ex;
			} finally
			{
				workbook.getGroup().release(parser);
			}
			if (type == 3)
			{
				while (shared.size() <= sharedIndex)
				{
					shared.add(null);
				}
				shared.set(sharedIndex, formulaRef);
			}
			if (type == 0)
			{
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

	private static final class ArrayFormulaInfo extends CellRange2
	{
		final Formula formula;

		ArrayFormulaInfo(Formula formula, CellRange2 range)
		{
			super(range);
			this.formula = formula;
		}
	}

	private void StringToExcelGradientStyle(XmlReader reader)
			throws XmlParseException, XlsxParseException
	{
		Worksheet worksheet = bookFactory.sheetImpl();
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

}

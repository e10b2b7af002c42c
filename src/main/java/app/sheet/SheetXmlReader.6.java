package app.sheet;

import app.collation.CellRefParser;
import app.collation.DisplayContext;
import app.collation.EngineContext;
import app.collation.XmlParseException;
import app.drawing.ColorValue;
import app.drawing.Font;
import app.drawing.FontRun;
import app.drawing.FontRunArray;
import app.drawing.TextProperties;
import app.drawing.TintedColorValue;
import xml.XlsxParseException;
import xml.XmlReader;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;

public class SheetXmlReader extends BaseReader {

	private ArrayList cellFormats;
	private ThemeParser themeParser = new ThemeParser();

	private void StringToFillPattern(XmlReader d_) throws XmlParseException,
			XlsxParseException {
		BookFactory.sheetImpl();
		SheetViewInfo svInfo = BookFactory.getSheetViewInfo();

		CellRefParser rfParser = new CellRefParser();
		for (Element4Sheet e : d_.childElements()) {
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

				Iterator<Attribute4Sheet> it = d_.attributes().iterator();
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
						BookFactory.getSheetViewInfo().setZoom((short) zoom, (DisplayContext) null);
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

						CellPosition tlc = rfParser.getCell(d_.getText());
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
				break;
			}
			case selection:
				CellPosition activeCell = null;
				CellRange sqref = null;
				Iterator<Attribute4Sheet> it1 = d_.attributes().iterator();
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
				if (sqref != null)
					svInfo.getSelection().setSelection(sqref.getRow1(), sqref.getCol1(),
							sqref.getRow2(), sqref.getCol2());
				if (activeCell != null)
					svInfo.getSelection().setActive(activeCell.getRow(), activeCell.getCol());

				break;
			case pane:
				int xSplit = 0;
				int ySplit = 0;
				int numberOfVisibleHorizPanes = 0;
				int numberOfVisibleVertPanes = 0;
				int activePaneIndex = 3;

				String paneType = "";
				Iterator<Attribute4Sheet> it2 = d_.attributes().iterator();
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
						CellPosition erfall = rfParser.getCell(d_.getText());
						numberOfVisibleHorizPanes = erfall.getRow();
						numberOfVisibleVertPanes = erfall.getCol();
						break;
					case activePane:
						activePaneIndex = IsFirstSymbolApostrophe(d_.getText());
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

	private void StringToUnderLine(XmlReader d_) throws XmlParseException, XlsxParseException {
		Worksheet sheet = BookFactory.sheetImpl();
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

	private void TitlesOfParts(XmlReader d_) throws XmlParseException, XlsxParseException {
		Worksheet sheet = BookFactory.sheetImpl();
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

		for (Element4Sheet e : d_.childElements()) {
			switch (e) {
            case outlinePr:
                readSummaryFlags(sheet, d_);
                break;
			case tabColor:
				sheet.setSheetTabColor(add(d_));
				break;
			}
		}
	}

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

	ColorValue add(XmlReader d_) throws XlsxParseException {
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

			if (indexed != null)
				return new ColorValue((fixClr(Integer.parseInt(indexed), dc)));
			int direct = -1;
			if (rgb != null) {
				direct = (int) Long.parseLong(rgb, 16);
				dc = BookFactory.getBook().getPalette().getNearestPaletteIndex(direct, 8);
			}

			if (theme != null) {
				themeColorIdx = Integer.parseInt(theme);
				Color theme2Color = themeParser.getThemeColor( themeColorIdx);
				direct = theme2Color.getRGB();
				dc = BookFactory.getBook().getPalette().getNearestPaletteIndex (direct, 8);
			}

			if (tint != null) {
				tintDbl = Double.parseDouble(tint);
				BookFactory.getBook().getPalette().getRed(dc);
				BookFactory.getBook().getPalette().getGreen(dc);
				BookFactory.getBook().getPalette().getBlue(dc);
				int baseColor = BookFactory.getBook().getPalette().getRGB(dc);
				if (direct != -1) baseColor = direct;
				Color cc = ConvertColorByTint(new Color(baseColor), tintDbl);
				direct = cc.getRGB();
				dc = BookFactory.getBook().getPalette().getNearestPaletteIndex(direct, 8);
			}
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

	private TextProperties addConditionalFormatsWithoutShrink(XmlReader d_)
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
		for (Element4Sheet e : d_.childElements()) {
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
        formula.m_textRuns = new FontRunArray(asRuns);
		return formula;
	}

	private void addExternalBook(XmlReader d_, TextProperties formula, FontRun run) throws XlsxParseException, XmlParseException {
		for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
			Attribute4Sheet attName = (Attribute4Sheet) iterator.next();
			switch (attName) {
			default:
				break;
			}
		}
		Font lastFont = null;
        Workbook book = (Workbook)BookFactory.getBook();
        Font defFont = new Font((EngineContext) null);
        defFont.copy(book.getDefaultFont());
        run.m_iPos = formula.length();
		for (Element4Sheet e : d_.childElements()) {
			switch (e) {
			case rPr:
				lastFont = defFont;
				addHyperlink(d_, lastFont);
                book.registerFont(lastFont);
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

	private void addHyperlink(XmlReader d_, Font lastFont) throws XlsxParseException, XmlParseException {
		for (Iterator iterator = d_.attributes().iterator(); iterator.hasNext();) {
			Attribute4Sheet attName = (Attribute4Sheet) iterator.next();
			switch (attName) {
			default:
				break;
			}
		}

		for (Element4Sheet e : d_.childElements()) {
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
					lastFont.setColor(add(d_));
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

	private void addNames(XmlReader d_) throws XlsxParseException, XmlParseException {
		Worksheet sheet = (Worksheet) BookFactory.sheet();

		for (Element4Sheet e : d_.childElements()) {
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

	private void addSheets(XmlReader d_) throws XlsxParseException, XmlParseException {

		Worksheet sheet = (Worksheet) BookFactory.sheet();
		Workbook bookImpl = BookFactory.bookImpl();

		for (Element4Sheet e : d_.childElements()) {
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

				if (from > 0 && to > 0) {

					sheet.setColumnInfo(from - 1, to - 1, false, (int) (width * 256),
							bookImpl.newFormat((CellFormat) cellFormats.get(sheetCellFormatIndex)),
							colInitialOutlineLevel, colCollapsed, hidden);
				}

				break;
			default:
				break;
			}
		}
	}

}

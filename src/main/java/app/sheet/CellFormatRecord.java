/*
 * Holds one cell's formatting as values, each paired with a "defined" flag, in six groups (value
 * format, font, alignment, border, fill pattern, protection) plus a pivot range button flag.
 * setCellFormat reads a CellFormat into these flags and values while holding the workbook lock.
 * getCellFormat builds a fresh CellFormat from them, applying a value only when both its group
 * flag and its own flag are set. newInstance, copy and setCustomFormat let the copy framework
 * duplicate a record and, when copying between sheets, rebind it to the destination sheet. equals
 * compares only the font, border and pattern state.
 */
package app.sheet;

import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.ValueFormat;
import app.collation.XmlParseException;
import app.drawing.BorderSet;
import app.drawing.ColorValue;
import app.drawing.FontFormat;

/**
 * After construction every flag is false, so a new record is empty, and getCellFormat on it calls
 * no property setter on the new CellFormat beyond setUndefinedAlwaysAllowed.
 */
public class CellFormatRecord extends ApiBase {
               /**
                * Sheet this record belongs to; getBook reaches the workbook through it, so
                * getCellFormat and setCellFormat both need it non-null. Because it is transient,
                * Java serialization skips it.
                */
               private final transient DrawingContext sheet;

               /**
                * Created once in the constructor and never reassigned; setCustomFormat and
                * setCellFormat pass new data to it through BorderSet.copy and BorderSet.set.
                */
               private final BorderSet border;

               /**
                * setCellFormat only ever sets this to true and never clears it. getCellFormat
                * turns the pivot button on when it is true and otherwise leaves the new
                * CellFormat's default. isEmpty does not look at it.
                */
               private boolean pivotRangeButton;

               /**
                * Group flag for alignment: getCellFormat reads the hAlign, vAlign, wrap and rotate
                * sub-flags only while this is true. setCellFormat sets it to the OR of those four
                * sub-flags.
                */
               private boolean alignDefined;

               private int hAlignment;

               private boolean hAlignDefined;

               private int vAlignment;

               private boolean vAlignDefined;

               private boolean wrap;

               private boolean wrapDefined;

               /**
                * Kept as an int and narrowed to short when getCellFormat applies it;
                * clearOrientation writes the eOrientationNone value here.
                */
               private int rotation;

               private boolean rotateDefined;

               /**
                * readingOrder and its flag, like indent, shrinkToFit and justifyDefined, are used
                * only through their accessors and the copy methods. getCellFormat does not apply
                * them and setCellFormat does not fill them.
                */
               private int readingOrder;

               private boolean readingOrderDefined;

               private boolean justifyDefined;

               private int indent;

               private boolean indentDefined;

               private boolean shrinkToFit;

               private boolean shrinkToFitDefined;

               /**
                * setCellFormat sets this only when the source value format is non-null and reports
                * a legacy new index; while it is true, getCellFormat hands valueFormat to the new
                * CellFormat.
                */
               private boolean valueFormatDefined;

               /**
                * Held by reference: setCustomFormat, setValueFormat and setCellFormat all assign
                * the incoming object, so several records can share one ValueFormat.
                */
               private ValueFormat valueFormat;

               /**
                * True when the value format's index code is past the end of the locale's value
                * format array (see setCellFormat). setCustomFormat carries it, but getCellFormat
                * never reads it.
                */
               private boolean customValueFormat;

               /**
                * Group flag for font. getCellFormat consults size, style, strikeout, underline and
                * color only while this is set. setCellFormat sets it to the OR of those five
                * sub-flags.
                */
               private boolean fontDefined;

               /**
                * Second gate for italic and bold: getCellFormat applies either one only when this
                * flag, fontDefined and that property's own flag are all true.
                */
               private boolean fontStyleDefined;

               private boolean fontItalicDefined;

               private boolean fontItalic;

               private boolean fontBoldDefined;

               private boolean fontBold;

               private boolean fontStrikeoutDefined;

               private boolean fontStrikeout;

               private boolean fontUnderlineDefined;

               private boolean fontSizeDefined;

               /**
                * Size in twentieths of a point, the unit setFontSizePoints converts into; 12
                * points is stored as 240.
                */
               private int fontSizeTwips;

               /**
                * getCellFormat only checks whether this is zero; setCellFormat stores 1 for
                * underline on and 0 for off.
                */
               private short fontUnderline;

               private boolean fontColorDefined;

               /**
                * Starts as ColorValue(0) so a new record has a color for equals to compare.
                * setFontColor and setCustomFormat replace the reference, so the record shares the
                * color object with whoever supplied it.
                */
               private ColorValue fontColor;

               /**
                * Group flag for borders; getCellFormat consults the four side flags only while
                * this is set.
                */
               private boolean borderDefined;

               private boolean topBorderDefined;

               private boolean leftBorderDefined;

               private boolean bottomBorderDefined;

               private boolean rightBorderDefined;

               /**
                * The horizontal and vertical border flags are copied by setCustomFormat and
                * compared by equals. getCellFormat does not apply them, and setCellFormat does not
                * set them.
                */
               private boolean horizontalBorderDefined;

               private boolean verticalBorderDefined;

               /**
                * Group flag for the fill: getCellFormat consults the fill pattern, foreground and
                * background flags only while this is set.
                */
               private boolean patternDefined;

               private boolean fillPatternDefined;

               private boolean patternFGDefined;

               private boolean patternBGDefined;

               /**
                * setCellFormat narrows CellFormat.getPattern to a byte before storing it here.
                */
               private byte fillPattern;

               /**
                * getCellFormat passes this same color to both setPatternFG and setFG.
                */
               private ColorValue fgColor;

               private ColorValue bgColor;

               /**
                * Group flag for protection; getCellFormat applies locked and hidden only while
                * this and their own flags are set.
                */
               private boolean protectDefined;

               private boolean locked;

               private boolean hidden;

               /**
                * Copied by copy, not by setCustomFormat, along with the other protection fields.
                */
               private boolean lockedDefined;

               private boolean hiddenDefined;

               /**
                * Builds its own BorderSet and three colors of value 0, so getBorder and the color
                * getters return non-null objects until a setter replaces them.
                */
               public CellFormatRecord(final DrawingContext sheet) {
                              super();
                              this.border = new BorderSet();
                              this.fontColor = new ColorValue(0);
                              this.fgColor = new ColorValue(0);
                              this.bgColor = new ColorValue(0);
                              this.sheet = sheet;
               }

               @Override
               public ContextInstance newInstance(final CopyContext context) {
                              // The context must be a SheetCopyContext, or the cast throws
                              // ClassCastException. When copying between sheets, the new record is
                              // bound to the destination sheet, otherwise to this record's sheet,
                              // so its getBook resolves to the matching workbook. The returned
                              // record starts empty.
                              final SheetCopyContext ctx = (SheetCopyContext)context;
                              return new CellFormatRecord(ctx.isCopyBetweenSheets() ? ctx.getDstSheet() : this.sheet);
               }

               /**
                * Data flows from the record from into this record; anything but a
                * CellFormatRecord fails on the cast.
                */
               @Override
               public void copy(final CopyTarget from, final CopyContext context) {
                              // setCustomFormat carries most of the font, border, pattern,
                              // alignment and value-format state. The lines after it add the font
                              // size, indent, protection and pivot button, which setCustomFormat
                              // leaves alone. justifyDefined, shrinkToFit and its flag, and
                              // indentDefined's partner fields outside this list keep whatever
                              // this record already held. The sheet is not copied, because
                              // newInstance has already chosen it.
                              final CellFormatRecord source = (CellFormatRecord)from;
                              this.setCustomFormat(source);
                              this.fontSizeDefined = source.fontSizeDefined;
                              this.fontSizeTwips = source.fontSizeTwips;
                              this.indentDefined = source.indentDefined;
                              this.indent = source.indent;
                              this.protectDefined = source.protectDefined;
                              this.lockedDefined = source.lockedDefined;
                              this.locked = source.locked;
                              this.hiddenDefined = source.hiddenDefined;
                              this.hidden = source.hidden;
                              this.pivotRangeButton = source.pivotRangeButton;
               }

               /**
                * Copies every font field except size, plus the border, pattern, rotation, reading
                * order, wrap, alignment and value-format state, from customFormat. The colors and
                * the value format are copied as references, so both records share those objects
                * afterwards. Indent, protection, font size and the pivot button are not touched
                * here, which is why copy sets them separately.
                */
               public void setCustomFormat(final CellFormatRecord customFormat) {
                              this.fontDefined = customFormat.fontDefined;
                              this.fontStyleDefined = customFormat.fontStyleDefined;
                              this.fontItalicDefined = customFormat.fontItalicDefined;
                              this.fontItalic = customFormat.fontItalic;
                              this.fontBoldDefined = customFormat.fontBoldDefined;
                              this.fontBold = customFormat.fontBold;
                              this.fontStrikeoutDefined = customFormat.fontStrikeoutDefined;
                              this.fontStrikeout = customFormat.fontStrikeout;
                              this.fontUnderlineDefined = customFormat.fontUnderlineDefined;
                              this.fontUnderline = customFormat.fontUnderline;
                              this.fontColorDefined = customFormat.fontColorDefined;
                              this.fontColor = customFormat.fontColor;
                              this.borderDefined = customFormat.borderDefined;
                              this.topBorderDefined = customFormat.topBorderDefined;
                              this.leftBorderDefined = customFormat.leftBorderDefined;
                              this.bottomBorderDefined = customFormat.bottomBorderDefined;
                              this.rightBorderDefined = customFormat.rightBorderDefined;
                              this.verticalBorderDefined = customFormat.verticalBorderDefined;
                              this.horizontalBorderDefined = customFormat.horizontalBorderDefined;
                              // The border field is final, so its contents come across through
                              // BorderSet.copy rather than by assignment.
                              this.border.copy(customFormat.border);
                              this.patternDefined = customFormat.patternDefined;
                              this.fillPatternDefined = customFormat.fillPatternDefined;
                              this.patternFGDefined = customFormat.patternFGDefined;
                              this.patternBGDefined = customFormat.patternBGDefined;
                              this.fillPattern = customFormat.fillPattern;
                              this.fgColor = customFormat.fgColor;
                              this.bgColor = customFormat.bgColor;
                              this.rotateDefined = customFormat.rotateDefined;
                              this.rotation = customFormat.rotation;
                              this.readingOrderDefined = customFormat.readingOrderDefined;
                              this.readingOrder = customFormat.readingOrder;
                              this.wrapDefined = customFormat.wrapDefined;
                              this.wrap = customFormat.wrap;
                              this.alignDefined = customFormat.alignDefined;
                              this.hAlignDefined = customFormat.hAlignDefined;
                              this.hAlignment = customFormat.hAlignment;
                              this.vAlignDefined = customFormat.vAlignDefined;
                              this.vAlignment = customFormat.vAlignment;
                              this.valueFormatDefined = customFormat.valueFormatDefined;
                              this.customValueFormat = customFormat.customValueFormat;
                              this.valueFormat = customFormat.valueFormat;
               }

               /**
                * Overrides the CopyTarget-taking method from the base type, not
                * Object.equals(Object). It compares only font state (without size), border state
                * and pattern state. Records that differ only in alignment, value format, font
                * size, indent, protection or the pivot button compare equal. Sub-flags are
                * compared even when their group flag is off. A null or non-record argument yields
                * false because instanceof fails.
                */
               @Override
               public boolean equals(final CopyTarget compareWith) {
                              boolean isEqual = true;
                              if(compareWith instanceof CellFormatRecord) {
                                             final CellFormatRecord formatRecord = (CellFormatRecord)compareWith;
                                             // The first comparison seeds isEqual and each later
                                             // line ANDs into it, so once one field differs the
                                             // remaining && short-circuit.
                                             isEqual = this.fontDefined == formatRecord.fontDefined;
                                             isEqual = isEqual && (this.fontStyleDefined == formatRecord.fontStyleDefined);
                                             isEqual = isEqual && (this.fontItalicDefined == formatRecord.fontItalicDefined);
                                             isEqual = isEqual && (this.fontItalic == formatRecord.fontItalic);
                                             isEqual = isEqual && (this.fontBoldDefined == formatRecord.fontBoldDefined);
                                             isEqual = isEqual && (this.fontBold == formatRecord.fontBold);
                                             isEqual = isEqual && (this.fontStrikeoutDefined == formatRecord.fontStrikeoutDefined);
                                             isEqual = isEqual && (this.fontStrikeout == formatRecord.fontStrikeout);
                                             isEqual = isEqual && (this.fontUnderlineDefined == formatRecord.fontUnderlineDefined);
                                             isEqual = isEqual && (this.fontUnderline == formatRecord.fontUnderline);
                                             isEqual = isEqual && (this.fontColorDefined == formatRecord.fontColorDefined);
                                             // The colors and the border go through their own
                                             // equals methods, so the result depends on how
                                             // ColorValue and BorderSet define equality.
                                             isEqual = isEqual && this.fontColor.equals(formatRecord.fontColor);
                                             isEqual = isEqual && (this.borderDefined == formatRecord.borderDefined);
                                             isEqual = isEqual && (this.topBorderDefined == formatRecord.topBorderDefined);
                                             isEqual = isEqual && (this.leftBorderDefined == formatRecord.leftBorderDefined);
                                             isEqual = isEqual && (this.bottomBorderDefined == formatRecord.bottomBorderDefined);
                                             isEqual = isEqual && (this.verticalBorderDefined == formatRecord.verticalBorderDefined);
                                             isEqual = isEqual && (this.horizontalBorderDefined == formatRecord.horizontalBorderDefined);
                                             isEqual = isEqual && (this.rightBorderDefined == formatRecord.rightBorderDefined);
                                             isEqual = isEqual && this.border.equals(formatRecord.border);
                                             isEqual = isEqual && (this.patternDefined == formatRecord.patternDefined);
                                             isEqual = isEqual && (this.fillPatternDefined == formatRecord.fillPatternDefined);
                                             isEqual = isEqual && (this.patternFGDefined == formatRecord.patternFGDefined);
                                             isEqual = isEqual && (this.patternBGDefined == formatRecord.patternBGDefined);
                                             isEqual = isEqual && (this.fillPattern == formatRecord.fillPattern);
                                             isEqual = isEqual && this.fgColor.equals(formatRecord.fgColor);
                                             isEqual = isEqual && this.bgColor.equals(formatRecord.bgColor);
                              }
                              else {
                                             isEqual = false;
                              }
                              return isEqual;
               }

               /**
                * Returns the record's own BorderSet, not a copy, so changes made through it change
                * this record.
                */
               public BorderSet getBorder() {
                              return this.border;
               }

               public DrawingContext getSheet() {
                              return this.sheet;
               }

               /**
                * Reaches the workbook through the sheet's m_book field; getCellFormat and
                * setCellFormat take and release this workbook's lock.
                */
               public Workbook getBook() {
                              return this.getSheet().m_book;
               }

               public boolean isPivotRangeButton() {
                              return this.pivotRangeButton;
               }

               public void setIsPivotRangeButton(final boolean m_pivotRangeButton) {
                              this.pivotRangeButton = m_pivotRangeButton;
               }

               public void setIsAlignDefined(final boolean m_alignDefined) {
                              this.alignDefined = m_alignDefined;
               }

               public boolean isAlignDefined() {
                              return this.alignDefined;
               }

               public void setIsHAlignDefined(final boolean m_hAlignDefined) {
                              this.hAlignDefined = m_hAlignDefined;
               }

               public boolean isHAlignDefined() {
                              return this.hAlignDefined;
               }

               public void setIsVAlignDefined(final boolean m_vAlignDefined) {
                              this.vAlignDefined = m_vAlignDefined;
               }

               public boolean isVAlignDefined() {
                              return this.vAlignDefined;
               }

               public void setIsWrapDefined(final boolean m_wrapDefined) {
                              this.wrapDefined = m_wrapDefined;
               }

               public boolean isWrapDefined() {
                              return this.wrapDefined;
               }

               public void setIsRotateDefined(final boolean m_rotateDefined) {
                              this.rotateDefined = m_rotateDefined;
               }

               public boolean isRotateDefined() {
                              return this.rotateDefined;
               }

               public void setIsReadingOrderDefined(final boolean m_readingOrderDefined) {
                              this.readingOrderDefined = m_readingOrderDefined;
               }

               public boolean isReadingOrderDefined() {
                              return this.readingOrderDefined;
               }

               public void setIsJustifyDefined(final boolean m_justifyDefined) {
                              this.justifyDefined = m_justifyDefined;
               }

               public boolean isJustifyDefined() {
                              return this.justifyDefined;
               }

               public void setIsIndentDefined(final boolean m_indentDefined) {
                              this.indentDefined = m_indentDefined;
               }

               public boolean isIndentDefined() {
                              return this.indentDefined;
               }

               public void setIsShrinkToFitDefined(final boolean m_shrinkToFitDefined) {
                              this.shrinkToFitDefined = m_shrinkToFitDefined;
               }

               public boolean isShrinkToFitDefined() {
                              return this.shrinkToFitDefined;
               }

               public void setHAlignment(final int m_hAlignment) {
                              this.hAlignment = m_hAlignment;
               }

               public int getHAlignment() {
                              return this.hAlignment;
               }

               public void setVAlignment(final int m_vAlignment) {
                              this.vAlignment = m_vAlignment;
               }

               public int getVAlignment() {
                              return this.vAlignment;
               }

               public void setIsWrap(final boolean m_wrap) {
                              this.wrap = m_wrap;
               }

               public boolean isWrap() {
                              return this.wrap;
               }

               public void setRotation(final int m_rotation) {
                              this.rotation = m_rotation;
               }

               public int getRotation() {
                              return this.rotation;
               }

               public void setReadingOrder(final int m_readingOrder) {
                              this.readingOrder = m_readingOrder;
               }

               public int getReadingOrder() {
                              return this.readingOrder;
               }

               public void setIndent(final int m_indent) {
                              this.indent = m_indent;
               }

               public int getIndent() {
                              return this.indent;
               }

               public void setIsShrinkToFit(final boolean m_shrinkToFit) {
                              this.shrinkToFit = m_shrinkToFit;
               }

               public boolean isShrinkToFit() {
                              return this.shrinkToFit;
               }

               public void setIsValueFormatDefined(final boolean valueFormatDefined) {
                              this.valueFormatDefined = valueFormatDefined;
               }

               public boolean isValueFormatDefined() {
                              return this.valueFormatDefined;
               }

               public void setIsCustomValueFormat(final boolean customValueFormat) {
                              this.customValueFormat = customValueFormat;
               }

               public boolean isCustomValueFormat() {
                              return this.customValueFormat;
               }

               public void setValueFormat(final ValueFormat valueFormat) {
                              this.valueFormat = valueFormat;
               }

               public ValueFormat getValueFormat() {
                              return this.valueFormat;
               }

               public void setIsFontDefined(final boolean fontDefined) {
                              this.fontDefined = fontDefined;
               }

               public boolean isFontDefined() {
                              return this.fontDefined;
               }

               public void setIsFontStyleDefined(final boolean fontStyleDefined) {
                              this.fontStyleDefined = fontStyleDefined;
               }

               public boolean isFontStyleDefined() {
                              return this.fontStyleDefined;
               }

               public void setIsFontItalicDefined(final boolean fontItalicDefined) {
                              this.fontItalicDefined = fontItalicDefined;
               }

               public boolean isFontItalicDefined() {
                              return this.fontItalicDefined;
               }

               /**
                * Also marks italic as defined. So whenever setCellFormat finds font style defined,
                * italic ends up defined too, even if the source only defines bold.
                */
               public void setIsFontItalic(final boolean fontItalic) {
                              this.fontItalic = fontItalic;
                              this.setIsFontItalicDefined(true);
               }

               public boolean isFontItalic() {
                              return this.fontItalic;
               }

               public void setIsFontBoldDefined(final boolean fontBoldDefined) {
                              this.fontBoldDefined = fontBoldDefined;
               }

               public boolean isFontBoldDefined() {
                              return this.fontBoldDefined;
               }

               /**
                * Like setIsFontItalic, this also marks bold as defined, so bold becomes defined
                * whenever setCellFormat sees font style defined at all.
                */
               public void setIsFontBold(final boolean fontBold) {
                              this.fontBold = fontBold;
                              this.setIsFontBoldDefined(true);
               }

               public boolean isFontBold() {
                              return this.fontBold;
               }

               public void setIsFontStrikeoutDefined(final boolean fontStrikeoutDefined) {
                              this.fontStrikeoutDefined = fontStrikeoutDefined;
               }

               public boolean isFontStrikeoutDefined() {
                              return this.fontStrikeoutDefined;
               }

               /**
                * Unlike the italic and bold setters, this leaves fontStrikeoutDefined unchanged.
                * Callers must set that flag themselves, as setCellFormat does before calling here.
                */
               public void setIsFontStrikeout(final boolean fontStrikeout) {
                              this.fontStrikeout = fontStrikeout;
               }

               public boolean isFontStrikeout() {
                              return this.fontStrikeout;
               }

               public void setIsFontUnderlineDefined(final boolean fontUnderlineDefined) {
                              this.fontUnderlineDefined = fontUnderlineDefined;
               }

               public boolean isFontUnderlineDefined() {
                              return this.fontUnderlineDefined;
               }

               public void setIsFontSizeDefined(final boolean fontSizeDefined) {
                              this.fontSizeDefined = fontSizeDefined;
               }

               public boolean isFontSizeDefined() {
                              return this.fontSizeDefined;
               }

               public void setFontSizeTwips(final int fontSizeTwips) {
                              this.fontSizeTwips = fontSizeTwips;
               }

               public int getFontSizeTwips() {
                              return this.fontSizeTwips;
               }

               /**
                * Converts at 20 twips per point and adds 0.5 before the int cast, which rounds to
                * the nearest twip for non-negative sizes. For example, 11.28 gives 225.6 + 0.5 =
                * 226.1, stored as 226, while 11.27 gives 225.4 + 0.5 = 225.9, stored as 225.
                * Negative input truncates toward zero instead: -1.0 gives -19.
                */
               public void setFontSizePoints(final double fontSizePoints) {
                              this.setFontSizeTwips((int)(20.0D * fontSizePoints + 0.5D));
               }

               public void setFontUnderline(final short fontUnderline) {
                              this.fontUnderline = fontUnderline;
               }

               public short getFontUnderline() {
                              return this.fontUnderline;
               }

               public void setIsFontColorDefined(final boolean fontColorDefined) {
                              this.fontColorDefined = fontColorDefined;
               }

               public boolean isFontColorDefined() {
                              return this.fontColorDefined;
               }

               /**
                * Stores the reference as given; fontColorDefined must also be set, together with
                * fontDefined, for getCellFormat to apply it.
                */
               public void setFontColor(final ColorValue fontColor) {
                              this.fontColor = fontColor;
               }

               public ColorValue getFontColor() {
                              return this.fontColor;
               }

               public void setIsBorderDefined(final boolean borderDefined) {
                              this.borderDefined = borderDefined;
               }

               public boolean isBorderDefined() {
                              return this.borderDefined;
               }

               public void setIsTopBorderDefined(final boolean topBorderDefined) {
                              this.topBorderDefined = topBorderDefined;
               }

               public boolean isTopBorderDefined() {
                              return this.topBorderDefined;
               }

               public void setIsLeftBorderDefined(final boolean leftBorderDefined) {
                              this.leftBorderDefined = leftBorderDefined;
               }

               public boolean isLeftBorderDefined() {
                              return this.leftBorderDefined;
               }

               public void setIsBottomBorderDefined(final boolean bottomBorderDefined) {
                              this.bottomBorderDefined = bottomBorderDefined;
               }

               public boolean isBottomBorderDefined() {
                              return this.bottomBorderDefined;
               }

               public void setIsRightBorderDefined(final boolean rightBorderDefined) {
                              this.rightBorderDefined = rightBorderDefined;
               }

               public boolean isRightBorderDefined() {
                              return this.rightBorderDefined;
               }

               public void setIsHorizontalBorderDefined(final boolean horizontalBorderDefined) {
                              this.horizontalBorderDefined = horizontalBorderDefined;
               }

               public boolean isHorizontalBorderDefined() {
                              return this.horizontalBorderDefined;
               }

               public void setIsVerticalBorderDefined(final boolean verticalBorderDefined) {
                              this.verticalBorderDefined = verticalBorderDefined;
               }

               public boolean isVerticalBorderDefined() {
                              return this.verticalBorderDefined;
               }

               public void setIsPatternDefined(final boolean patternDefined) {
                              this.patternDefined = patternDefined;
               }

               public boolean isPatternDefined() {
                              return this.patternDefined;
               }

               public void setIsFillPatternDefined(final boolean fillPatternDefined) {
                              this.fillPatternDefined = fillPatternDefined;
               }

               public boolean isFillPatternDefined() {
                              return this.fillPatternDefined;
               }

               public void setIsPatternFGDefined(final boolean patternFGDefined) {
                              this.patternFGDefined = patternFGDefined;
               }

               public boolean isPatternFGDefined() {
                              return this.patternFGDefined;
               }

               public void setIsPatternBGDefined(final boolean patternBGDefined) {
                              this.patternBGDefined = patternBGDefined;
               }

               public boolean isPatternBGDefined() {
                              return this.patternBGDefined;
               }

               public void setFillPattern(final byte fillPattern) {
                              this.fillPattern = fillPattern;
               }

               public byte getFillPattern() {
                              return this.fillPattern;
               }

               /**
                * Stored by reference. patternFGDefined and patternDefined must both be set for
                * getCellFormat to use it.
                */
               public void setFGColor(final ColorValue fgColor) {
                              this.fgColor = fgColor;
               }

               public ColorValue getFGColor() {
                              return this.fgColor;
               }

               public void setBGColor(final ColorValue bgColor) {
                              this.bgColor = bgColor;
               }

               public ColorValue getBGColor() {
                              return this.bgColor;
               }

               public void setIsProtectDefined(final boolean protectDefined) {
                              this.protectDefined = protectDefined;
               }

               public boolean isProtectDefined() {
                              return this.protectDefined;
               }

               /**
                * Sets only the value. lockedDefined and protectDefined must also be true for
                * getCellFormat to pass it to the new format's protection.
                */
               public void setIsLocked(final boolean locked) {
                              this.locked = locked;
               }

               public boolean isLocked() {
                              return this.locked;
               }

               public void setIsHidden(final boolean hidden) {
                              this.hidden = hidden;
               }

               public boolean isHidden() {
                              return this.hidden;
               }

               public void setIsLockedDefined(final boolean m_lockedDefined) {
                              this.lockedDefined = m_lockedDefined;
               }

               public boolean isLockedDefined() {
                              return this.lockedDefined;
               }

               public void setIsHiddenDefined(final boolean m_hiddenDefined) {
                              this.hiddenDefined = m_hiddenDefined;
               }

               public boolean isHiddenDefined() {
                              return this.hiddenDefined;
               }

               /**
                * Builds a new CellFormat from this record while holding the book lock. Each group
                * flag (value format, font, align, border, pattern, protect) gates its sub-flags,
                * so a sub-flag set on its own has no effect unless its group flag is also set.
                */
               public CellFormat getCellFormat() {
                              // The lock is taken before the try and released after the catch.
                              // Because the catch absorbs any Throwable from the setters,
                              // releaseLock is reached whatever they throw.
                              final Workbook book = this.getBook();
                              book.getLock();
                              final CellFormat cellFormat = new CellFormat(book);
                              try {
                                             cellFormat.setUndefinedAlwaysAllowed(true);
                                             book.getPalette();
                                             // Passes the stored ValueFormat object itself;
                                             // customValueFormat plays no part in building the
                                             // format.
                                             if(this.isValueFormatDefined()) {
                                                            cellFormat.setValueFormat(this.getValueFormat());
                                             }
                                             // Font size sits inside the font group, so a size
                                             // with fontDefined false is dropped. For example,
                                             // after setFontSizeTwips(240) and
                                             // setIsFontSizeDefined(true) alone, the size is
                                             // ignored until setIsFontDefined(true) is also
                                             // called.
                                             if(this.isFontDefined()) {
                                                            final FontFormat fontFormat = cellFormat.getFontFormat();
                                                            if(this.isFontSizeDefined()) {
                                                                           fontFormat.setSizeTwips(this.getFontSizeTwips());
                                                            }
                                                            if(this.isFontStyleDefined()) {
                                                                           if(this.isFontItalicDefined()) {
                                                                                          fontFormat.setItalic(this.isFontItalic());
                                                                           }
                                                                           if(this.isFontBoldDefined()) {
                                                                                          fontFormat.setBold(this.isFontBold());
                                                                           }
                                                            }
                                                            // Strikeout and underline are set on the CellFormat
                                                            // itself, while size, italic, bold and color go to
                                                            // its FontFormat.
                                                            if(this.isFontStrikeoutDefined()) {
                                                                           cellFormat.setFontStrikeout(this.isFontStrikeout());
                                                            }
                                                            if(this.isFontUnderlineDefined()) {
                                                                           // Any non-zero value turns underline on; a stored
                                                                           // value of 2 gives true, just like 1.
                                                                           cellFormat.setFontUnderline(this.getFontUnderline() != 0);
                                                            }
                                                            if(this.isFontColorDefined()) {
                                                                           fontFormat.setColor(this.getFontColor());
                                                            }
                                             }
                                             // The group is read through an AlignmentFormat cast,
                                             // and the int values are narrowed to short. An
                                             // out-of-range value wraps: 40000 becomes 40000 -
                                             // 65536 = -25536. Reading order, indent,
                                             // shrink-to-fit and justify are not applied in this
                                             // block.
                                             if(this.isAlignDefined()) {
                                                            final AlignmentFormat align = (AlignmentFormat)cellFormat.align();
                                                            if(this.isHAlignDefined()) {
                                                                           align.setHorizontalAlignment((short)this.getHAlignment());
                                                            }
                                                            if(this.isVAlignDefined()) {
                                                                           align.setVerticalAlignment((short)this.getVAlignment());
                                                            }
                                                            if(this.isWrapDefined()) {
                                                                           align.setWordWrap(this.isWrap());
                                                            }
                                                            if(this.isRotateDefined()) {
                                                                           align.setRotation((short)this.getRotation());
                                                            }
                                             }
                                             // Only the four sides are applied, each with its
                                             // style and color taken from the matching BorderSet
                                             // fields. The horizontal and vertical flags and the
                                             // diagonal data in the BorderSet are not used here.
                                             if(this.isBorderDefined()) {
                                                            final BorderSet border = this.getBorder();
                                                            if(this.isTopBorderDefined()) {
                                                                           cellFormat.getBorderFormat().setStyle(BorderProperty.eBorderTop, border.m_nTopStyle);
                                                                           cellFormat.getBorderFormat().setColor(BorderProperty.eBorderTop, border.m_nTopColor);
                                                            }
                                                            if(this.isLeftBorderDefined()) {
                                                                           cellFormat.getBorderFormat().setStyle(BorderProperty.eBorderLeft, border.m_nLeftStyle);
                                                                           cellFormat.getBorderFormat().setColor(BorderProperty.eBorderLeft, border.m_nLeftColor);
                                                            }
                                                            if(this.isBottomBorderDefined()) {
                                                                           cellFormat.getBorderFormat().setStyle(BorderProperty.eBorderBottom, border.m_nBottomStyle);
                                                                           cellFormat.getBorderFormat().setColor(BorderProperty.eBorderBottom, border.m_nBottomColor);
                                                            }
                                                            if(this.isRightBorderDefined()) {
                                                                           cellFormat.getBorderFormat().setStyle(BorderProperty.eBorderRight, border.m_nRightStyle);
                                                                           cellFormat.getBorderFormat().setColor(BorderProperty.eBorderRight, border.m_nRightColor);
                                                            }
                                             }
                                             // Each part of the fill needs both patternDefined and
                                             // its own flag; for example, a foreground color with
                                             // fillPatternDefined false still applies, without a
                                             // pattern.
                                             if(this.isPatternDefined()) {
                                                            if(this.isFillPatternDefined()) {
                                                                           cellFormat.setPattern(this.getFillPattern());
                                                            }
                                                            // The foreground color is applied twice, once as the
                                                            // pattern foreground and once as the plain
                                                            // foreground; the background color below is treated
                                                            // the same way.
                                                            if(this.isPatternFGDefined()) {
                                                                           cellFormat.setPatternFG(this.getFGColor());
                                                                           cellFormat.setFG(this.getFGColor());
                                                            }
                                                            if(this.isPatternBGDefined()) {
                                                                           cellFormat.setPatternBG(this.getBGColor());
                                                                           cellFormat.setBG(this.getBGColor());
                                                            }
                                             }
                                             // Locked and hidden are applied independently, so a
                                             // record can define one and leave the other at the
                                             // new format's default.
                                             if(this.isProtectDefined()) {
                                                            final LockableObject protection = cellFormat.protection();
                                                            if(this.isLockedDefined()) {
                                                                           protection.setLocked(this.isLocked());
                                                            }
                                                            if(this.isHiddenDefined()) {
                                                                           protection.setHidden(this.isHidden());
                                                            }
                                             }
                                             // This can only turn the button on; a false flag
                                             // leaves the new format as it was constructed.
                                             if(this.isPivotRangeButton()) {
                                                            cellFormat.setPivotRangeButton(true);
                                             }
                              }
                              catch(final Throwable throwable) {
                                             // the format applied so far is still returned
                              }
                              // Runs on both the normal path and after a caught Throwable, since
                              // the catch does not rethrow.
                              book.releaseLock();
                              // After a failure this can be a format with only some groups
                              // applied, in the order value format, font, alignment, border,
                              // pattern, protection, pivot.
                              return cellFormat;
               }

               /**
                * Overwrites this record from cellFormat while holding the workbook lock. The
                * finally block releases the lock on any exception, including the declared
                * XmlParseException, which escapes to the caller, unlike in getCellFormat, which
                * catches everything.
                */
               public void setCellFormat(final CellFormat cellFormat) throws XmlParseException {
                              final Workbook book = this.getBook();
                              book.getLock();
                              try {
                              // Called before any property is read, so every read below sees the
                              // format after this step.
                              cellFormat.values2Indexes();
                              // All six group flags are cleared first, so a group the source does
                              // not use ends undefined. The sub-flags and values of such a group
                              // keep their old contents. getCellFormat ignores them behind the
                              // cleared group flag, but equals and copy still see them.
                              this.setIsValueFormatDefined(false);
                              this.setIsFontDefined(false);
                              this.setIsAlignDefined(false);
                              this.setIsBorderDefined(false);
                              this.setIsPatternDefined(false);
                              this.setIsProtectDefined(false);
                              if(cellFormat.isValueFormatUsed()) {
                                             final ValueFormat valueFormat = cellFormat.getValueFormatObject();
                                             // Both conditions are needed: a null value format, or
                                             // one without a legacy new index, leaves the
                                             // value-format group undefined, and valueFormat and
                                             // customValueFormat keep their previous values.
                                             this.setIsValueFormatDefined(valueFormat != null && valueFormat.isLegacyNewIndexDefined());
                                             if(this.isValueFormatDefined()) {
                                                            this.setValueFormat(valueFormat);
                                                            // Strictly greater than the array length counts as
                                                            // custom. With 50 built-in formats, index code 51
                                                            // marks it custom, while 50 does not.
                                                            this.setIsCustomValueFormat(valueFormat.m_nIndexCode > book.getGroup().getExtendedLocaleInfo().m_valueFormats.length);
                                             }
                              }
                              if(cellFormat.isFontUsed()) {
                                             final FontFormat fontFormat = cellFormat.getFontFormat();
                                             // When the size is not defined, fontSizeTwips keeps
                                             // its old value, but the false flag keeps
                                             // getCellFormat from applying it.
                                             this.setIsFontSizeDefined(fontFormat.isDefineProp(FontFormat.eSize));
                                             if(this.isFontSizeDefined()) {
                                                            this.setFontSizeTwips(fontFormat.getSizeTwips());
                                             }
                                             // True when either of the two define-prop ids tested
                                             // with bold and italic below is set; the
                                             // non-short-circuit | evaluates both sides.
                                             this.setIsFontStyleDefined(cellFormat.isDefineProp((short)2) | cellFormat.isDefineProp((short)3));
                                             if(this.isFontStyleDefined()) {
                                                            // Each value is ANDed with its own define-prop test,
                                                            // and the setters mark both italic and bold as
                                                            // defined. For example, if only the bold id is
                                                            // defined and the source is bold, the record ends
                                                            // with italicDefined true and italic false, and
                                                            // boldDefined true and bold true. getCellFormat
                                                            // would then apply italic off as well as bold on.
                                                            this.setIsFontItalic(cellFormat.isFontItalic() && cellFormat.isDefineProp((short)3));
                                                            this.setIsFontBold(cellFormat.isFontBold() && cellFormat.isDefineProp((short)2));
                                             }
                                             // The flag is set before the value because
                                             // setIsFontStrikeout, unlike the italic and bold
                                             // setters, does not mark it defined.
                                             this.setIsFontStrikeoutDefined(cellFormat.isDefineProp((short)5));
                                             if(this.isFontStrikeoutDefined()) {
                                                            this.setIsFontStrikeout(cellFormat.isFontStrikeout());
                                             }
                                             this.setIsFontUnderlineDefined(cellFormat.isDefineProp((short)4));
                                             if(this.isFontUnderlineDefined()) {
                                                            // Reduces the source's underline to 1 or 0, matching
                                                            // the zero test in getCellFormat.
                                                            this.setFontUnderline((short)(cellFormat.isFontUnderline() ? 1 : 0));
                                             }
                                             this.setIsFontColorDefined(cellFormat.isDefineProp((short)6));
                                             if(this.isFontColorDefined()) {
                                                            // The color is taken from the format's font color
                                                            // index; like the other font parts, it is read only
                                                            // when its define-prop is set.
                                                            this.setFontColor(cellFormat.getFontColorIndex());
                                             }
                                             // fontSizeDefined is part of this OR, so a format that
                                             // defines only a size still marks the font group
                                             // defined, and getCellFormat applies the size.
                                             this.setIsFontDefined(isFontSizeDefined() | (isFontStyleDefined()) | isFontStrikeoutDefined() | isFontUnderlineDefined() | isFontColorDefined());
                              }
                              // The four alignment values are copied even when their flags are
                              // false; only the flags decide what getCellFormat applies.
                              if(cellFormat.isAlignmentUsed()) {
                                             final AlignmentFormat align = (AlignmentFormat)cellFormat.align();
                                             this.setIsHAlignDefined(align.isDefineProp(FormatProperties.eHorizontalAlignment));
                                             this.setIsVAlignDefined(align.isDefineProp(FormatProperties.eVerticalAlignment));
                                             this.setIsWrapDefined(align.isDefineProp(FormatProperties.eWordWrap));
                                             this.setIsRotateDefined(align.isDefineProp(FormatProperties.eOrientation));
                                             // The group counts as defined if any of its four
                                             // sub-flags is set, so wrap alone is enough.
                                             this.setIsAlignDefined(this.isHAlignDefined() || this.isVAlignDefined() || this.isWrapDefined() || this.isRotateDefined());
                                             this.setHAlignment(align.getHorizontalAlignment());
                                             this.setVAlignment(align.getVerticalAlignment());
                                             this.setRotation(align.getRotation());
                                             this.setIsWrap(align.isWordWrap());
                              }
                              // Only the four side flags are set here; the horizontal and vertical
                              // flags keep their old values.
                              if(cellFormat.getBorderFormat().isUsed()) {
                                             this.setIsTopBorderDefined(cellFormat.getBorderFormat().isDefineProp(BorderProperty.eBorderTop));
                                             this.setIsLeftBorderDefined(cellFormat.getBorderFormat().isDefineProp(BorderProperty.eBorderLeft));
                                             this.setIsBottomBorderDefined(cellFormat.getBorderFormat().isDefineProp(BorderProperty.eBorderBottom));
                                             this.setIsRightBorderDefined(cellFormat.getBorderFormat().isDefineProp(BorderProperty.eBorderRight));
                                             this.setIsBorderDefined(this.isTopBorderDefined() || this.isLeftBorderDefined() || this.isBottomBorderDefined() || this.isRightBorderDefined());
                                             // Styles are passed in left, top, right, bottom,
                                             // diagonal-up order, then colors in the same order
                                             // wrapped as new ColorValue objects, then the
                                             // diagonal-up and diagonal-down defined flags. All of
                                             // this is passed even for sides whose flags are
                                             // false.
                                             this.getBorder().set(cellFormat.border().getStyle(BorderProperty.eBorderLeft).getValue(), cellFormat.border().getStyle(BorderProperty.eBorderTop).getValue(), cellFormat.border().getStyle(BorderProperty.eBorderRight).getValue(), cellFormat.border().getStyle(BorderProperty.eBorderBottom).getValue(), cellFormat.border().getStyle(BorderProperty.eBorderDiagUp).getValue(), new ColorValue(cellFormat.border().getColorIndex(BorderProperty.eBorderLeft)), new ColorValue(cellFormat.border().getColorIndex(BorderProperty.eBorderTop)), new ColorValue(cellFormat.border().getColorIndex(BorderProperty.eBorderRight)), new ColorValue(cellFormat.border().getColorIndex(BorderProperty.eBorderBottom)), new ColorValue(cellFormat.border().getColorIndex(BorderProperty.eBorderDiagUp)), cellFormat.getBorderFormat().isDefineProp(BorderProperty.eBorderDiagUp), cellFormat.getBorderFormat().isDefineProp(BorderProperty.eBorderDiagDown));
                              }
                              // The fill part follows the same defined-then-value pattern; when no
                              // part is defined, patternDefined stays false from the reset above.
                              if(cellFormat.isBrushUsed()) {
                                             this.setIsFillPatternDefined(cellFormat.isDefineProp((short)13));
                                             if(this.isFillPatternDefined()) {
                                                            this.setFillPattern((byte)cellFormat.getPattern());
                                             }
                                             this.setIsPatternFGDefined(cellFormat.isDefineProp((short)14));
                                             if(this.isPatternFGDefined()) {
                                                            // The direct foreground is preferred, and the
                                                            // pattern foreground index is used only when getFG
                                                            // returns null; the background below uses the same
                                                            // fallback.
                                                            ColorValue fg = cellFormat.getFG();
                                                            if(fg == null) {
                                                                           fg = cellFormat.getPatternFGIndex();
                                                            }
                                                            this.setFGColor(fg);
                                             }
                                             this.setIsPatternBGDefined(cellFormat.isDefineProp((short)15));
                                             if(this.isPatternBGDefined()) {
                                                            ColorValue bg = cellFormat.getBG();
                                                            if(bg == null) {
                                                                           bg = cellFormat.getPatternBGIndex();
                                                            }
                                                            this.setBGColor(bg);
                                             }
                                             // The group counts as defined if any of pattern,
                                             // foreground or background is defined.
                                             this.setIsPatternDefined(this.isFillPatternDefined() || this.isPatternFGDefined() || this.isPatternBGDefined());
                              }
                              // Locked and hidden each take their value only when their own
                              // define-prop is set, and the protection group is defined if either
                              // one is.
                              final ProtectionProperty protection = cellFormat.protection();
                              if(protection.isUsed()) {
                                             this.setIsLockedDefined(cellFormat.isDefineProp((short)33));
                                             if(this.isLockedDefined()) {
                                                            this.setIsLocked(protection.isLocked());
                                             }
                                             this.setIsHiddenDefined(cellFormat.isDefineProp((short)32));
                                             if(this.isHiddenDefined()) {
                                                            this.setIsHidden(protection.isHidden());
                                             }
                                             this.setIsProtectDefined(this.isLockedDefined() || this.isHiddenDefined());
                              }
                              // Only ever sets the flag to true, so a record that already had the
                              // button keeps it even when cellFormat lacks it.
                              if(cellFormat.isPivotRangeButton()) {
                                             this.setIsPivotRangeButton(true);
                              }
                              }
                              finally {
                                             // Releases the lock on every path out of the try,
                                             // including the declared XmlParseException.
                                             book.releaseLock();
                              }
               }

               /**
                * Marks both alignment and rotation as defined, so a later getCellFormat writes the
                * eOrientationNone rotation. The hAlign, vAlign and wrap flags keep their values
                * and are applied too if they were already set.
                */
               public void clearOrientation() {
                              this.setIsAlignDefined(true);
                              this.setIsRotateDefined(true);
                              this.setRotation(FormatProperties.eOrientationNone.getValue());
               }

               /**
                * True while no group of the record is defined, so it changes no format.
                */
               public boolean isEmpty() {
                              // Only the six group flags count. A record whose only setting is the
                              // pivot button, or whose sub-flags are set without their group flag,
                              // still reports empty.
                              return !(this.valueFormatDefined || this.fontDefined || this.alignDefined || this.borderDefined || this.patternDefined || this.protectDefined);
               }

               @Override
               public String toString() {
                              // Delegates to the base class, so none of the format fields appear
                              // in the result.
                              return super.toString();
               }
}

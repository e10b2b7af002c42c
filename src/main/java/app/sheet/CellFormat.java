/*
 * Reads the formatting that a block of cells has in common and writes a stored formatting back
 * onto blocks of cells, across one or more worksheets. The format is split into seven sub-formats
 * (alignment, fill, font, number, border, protection, validation), which initFormats creates or
 * sharedCopy clones. The inner FmtIter drives both directions over cursor state shared with the
 * outer class (sheet, curRow, curCol, rowData, cell, format, the range bounds and clearEdgeMask).
 * Reading seeds every attribute from the active cell and the corner borders, then clears the
 * "defined" flag of any attribute that another visited cell disagrees with. Writing calls
 * values2Indexes once per application and then formatArea, which hands changeFormat to formatRange
 * for each cell; setSheet must run before any cursor move.
 */
package app.sheet;

import app.biff.Formula;
import app.collation.CodeMap;
import app.collation.CellNumberFormat;
import app.collation.CellStyle;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;
import app.collation.ErrorCode;
import app.collation.ManagedObject;
import app.collation.PropertyHolder;
import app.collation.XmlParseException;
import app.drawing.AlignFormat;
import app.drawing.AnchorList;
import app.drawing.BaseFormat;
import app.drawing.BorderData;
import app.drawing.ColorValue;
import app.drawing.FillFormat;
import app.drawing.Font;
import app.drawing.FontFormat;
import app.drawing.FormatAccess;
import app.drawing.Palette;
import app.drawing.TextRuns;

/**
 * Adds borders, protection, validation, merging and the pivot button flag to the base format, and
 * routes the property numbers for those parts to the right sub-format through getEProperty and
 * getManagedObject.
 */
public class CellFormat extends BaseFormat implements FormatAccess, CellStyle {

    /**
     * Workbook that supplies the palette, the font table, the validation-rule table and value
     * formats; setSheet and the reading entry points replace it.
     */
    protected Workbook book;

    /**
     * Worksheet being read or written; assign it only through setSheet so that formatIter sees the
     * same sheet and book.
     */
    Worksheet sheet;
    /**
     * Active cell of the selection; applyRange loads the full format of this cell first, so every
     * attribute starts out defined with that cell's values.
     */
    int activeRow;
    int activeCol;
    /**
     * Bounds of the rectangle being read or written; clearMismatchedDefined and iterateRow compare
     * curRow and curCol with them to choose between edge borders and inside borders.
     */
    int firstRow;
    int firstCol;
    int lastRow;
    int lastCol;
    /**
     * Cursor position, moved only by moveToRow, moveToCell, iterateRow and advanceRow.
     */
    int curRow;
    int curCol;
    /**
     * Row cached by moveToRow; null when the sheet stores nothing for that row, in which case
     * moveToCell falls back to a temporary format.
     */
    RowData rowData;
    /**
     * Cell under the cursor, or null when no cell is stored there; format holds its format, or a
     * temporary format from the sheet when there is no cell.
     */
    Cell cell;
    FormatAttributes format;
    /**
     * Scratch font that mapFont reuses until the book takes it as a new entry; it is then dropped
     * so the next mapping allocates a fresh one.
     */
    Font newFont;
    /**
     * Scratch validation rule handled like newFont, but by changeFormat.
     */
    ValidationRule newValidation;
    /**
     * Computed by values2Indexes and passed to formatRange for the main pass of formatArea; the
     * passes that clear neighbouring edges pass false instead.
     */
    boolean formatUsed;
    /**
     * Edge bits for the neighbour-clearing passes of formatArea: 1 top, 2 left, 4 bottom, 8 right.
     * While it is nonzero, changeFormat only zeroes those border styles and changes nothing else.
     */
    int clearEdgeMask;
    
    /**
     * The seven sub-formats each get this object as owner in initFormats; the copy constructor
     * leaves them unset until sharedCopy assigns clones.
     */
    private AlignmentFormat alignFormat;
    private BorderFormat borderFormat;
    private PivotRangeButton fillFormat;
    private ShapeCopy fontFormat;
    private CellNumberFormat numberFormat;
    private ObjectProtection protectionFormat;
    private ConditionalRule validationFormat;
    
    /**
     * Iteration helper that holds its own sheet and book references, which setSheet keeps equal to
     * the outer ones.
     */
    FmtIter formatIter = new FmtIter();
	/**
	 * Foreground and background colours, reachable only through setFG/getFG and setBG/getBG;
	 * changeFormat does not read them.
	 */
	private ColorValue bgColor;
	private ColorValue fgColor;
	
    /**
     * Gradient settings copied into each cell's format by changeFormat; when either value is
     * nonzero there, the fill pattern is forced to 0x33.
     */
    public int gradientStyle;
    public int gradientVar;
    
    /**
     * Copy constructor used by sharedNewInstance; it skips initFormats because sharedCopy then
     * fills in every sub-format with clones.
     */
    protected CellFormat(CellFormat fmt, CopyContext context) {
        super(fmt, context);
    }
    
    /**
     * Reads the common format of a selection by way of FmtIter.applyFromSource.
     */
    public CellFormat(ObjectList range) throws XmlParseException {
        initFormats();
        getCellFormats(range);
    }
    
    /**
     * Reads the common format of all areas on all sheets of the group, taking the first area's
     * top-left cell as the active cell.
     */
    public CellFormat(SheetGroup range) throws XmlParseException {
        initFormats();
        getCellFormats(range);
    }
    
    /**
     * Like the group constructor, but the caller names the active cell whose format seeds the
     * result.
     */
    public CellFormat(SheetGroup range, int row, int col) throws XmlParseException {
        initFormats();
        getCellFormats(range, row, col);
    }
    
    /**
     * Reads the common format of the same rectangle on sheets sheet1 through sheet2, with row1,
     * col1 as the active cell.
     */
    public CellFormat(Workbook book, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws XmlParseException {
        initFormats();
        getCellFormats(book, sheet1, row1, col1, sheet2, row2, col2);
    }
    
    /**
     * Creates a blank format tied to a book without reading any cells; init resets all sub-formats
     * and then the base.
     */
    public CellFormat(Workbook book) {
        initFormats();
        this.book = book;
        init();
    }
    
    /**
     * Must run before any accessor, since every getter and setter goes straight to one of these
     * objects; the protection part is created with false as its second argument.
     */
    private void initFormats() {
        alignFormat = new AlignmentFormat(this);
        fillFormat = new PivotRangeButton(this);
        fontFormat = new ShapeCopy(this);
        numberFormat = new CellNumberFormat(this);
        borderFormat = new BorderFormat(this);
        protectionFormat = new ObjectProtection(this, false);
        validationFormat = new ConditionalRule(this);
    }
    
    /** The style of the bottom border of the cell. */
    public short getBottomBorder() {
        // Reads the style enum of the bottom edge and returns its numeric value; the other edge
        // getters below work the same way.
        return borderFormat.getStyle(BorderProperty.eBorderBottom).getValue();
    }

    
    /**
     * Returns the edge colour as an RGB int after Palette.stripAValue has processed it; each
     * colour getter below uses the same conversion for its own edge.
     */
    public int getBottomBorderColor() {
        return Palette.stripAValue(borderFormat.getColor(BorderProperty.eBorderBottom).getRGB());
    }
    
    /**
     * Gets the common formatting of a range of cells.
     * @param record bookhandle to workbook that contain formatting details
     * @param sheet the index of the sheet that contains the selected cell range.
     * @param r1 anchor row of the cell range.
     * @param c1 anchor column of the cell range.
     * @param sheet2 index of the end sheet
     * @param r2 end row of the cell range.
     * @param c2 end column of the cell range.
     */
    public void getCellFormats(BookHandle record, int sheet, int r1, int c1, int sheet2, int r2, int c2) throws XmlParseException {
        // Only reads cells: FmtIter.applyToRange checks the bounds and the sheet span, resets this
        // format, then narrows it over each sheet in turn.
        formatIter.applyToRange(record, sheet, r1, c1, sheet2, r2, c2);
    }
    
    /**
     * Gets the common format of a selection.
     * @param msheet the selection to read
     */
    public void getCellFormats(ObjectList msheet) throws XmlParseException {
        // Delegates to applyFromSource, which also sets the book from the selection and resets
        // this format first.
        formatIter.applyFromSource(msheet);
    }

    /**
     * Gets the common format of multisheet selection.
     * 
     * @param ms
     * @throws XmlParseException 
     */
    public void getCellFormats(SheetGroup ms) throws XmlParseException {
        // Uses the first area's top-left cell as the active cell, or (0, 0) when the group has no
        // areas.
        formatIter.applyFromBook(ms);
    }
    
    /**
     * Gets the common format of the selected areas of a MultiSheet.
     * @param msheet the multisheet selection
     * @param r1 row of the active cell
     * @param c1 column of the active cell
     */
    public void getCellFormats(SheetGroup msheet, int r1, int c1) throws XmlParseException {
        // Uses r1, c1 only to choose the cell whose format seeds the result; it does not limit the
        // areas that are scanned.
        formatIter.applyFromSheets(msheet, r1, c1);
    }
    
    /**
     * Resolved through the current book, so a book must be set before calling this or getPalette.
     */
    public EngineContext getGroup() {
        return book.getGroup();
    }
    
    /** The style of the horizontal inside border of the cell. */
    public short getHorizontalInsideBorder() {
        return borderFormat.getStyle(BorderProperty.eBorderInsideHoriz).getValue();
        
    }

    public int getHorizontalInsideBorderColor() {
        return Palette.stripAValue(borderFormat.getColor(BorderProperty.eBorderInsideHoriz).getRGB());
    }

    /** The style of the left border of the cell. */
    public short getLeftBorder() {
        return borderFormat.getStyle(BorderProperty.eBorderLeft).getValue();
        
    }
    
    public int getLeftBorderColor() {
        return Palette.stripAValue(borderFormat.getColor(BorderProperty.eBorderLeft).getRGB());
    }

    public Palette getPalette() {
        return book.getPalette();
    }

    /** The style of the right border of the cell. */
    public short getRightBorder() {
        return borderFormat.getStyle(BorderProperty.eBorderRight).getValue();
        
    }
    
    public int getRightBorderColor() {
        return Palette.stripAValue(borderFormat.getColor(BorderProperty.eBorderRight).getRGB());
    }

    /** The style of the top border of the cell. */
    public short getTopBorder() {
        return borderFormat.getStyle(BorderProperty.eBorderTop).getValue();
        
    }

    public int getTopBorderColor() {
        return Palette.stripAValue(borderFormat.getColor(BorderProperty.eBorderTop).getRGB());
    }

    /** The style of the vertical inside border of the cell. */
    public short getVerticalInsideBorder() {
        return borderFormat.getStyle(BorderProperty.eBorderInsideVert).getValue();
        
    }
    
    public int getVerticalInsideBorderColor() {
        return Palette.stripAValue(borderFormat.getColor(BorderProperty.eBorderInsideVert).getRGB());
    }

    /**
     * Resets each sub-format first and the base format last; the reading entry points call this
     * before collecting so that nothing is left over from an earlier read.
     */
    @Override
    public void init() {
        alignFormat.init();
        fillFormat.init();
        fontFormat.init();
        numberFormat.init();
        borderFormat.init();
        protectionFormat.init();
        validationFormat.init();
        super.init();
    }
    
    /**
     * Answered only by the protection sub-format.
     */
    public boolean isLocked() {
        return protectionFormat.isLocked();
    }
    
    /**
     * Gets the value of the "Merge cells" property of a contiguous range of cells.
     * @return <b>true</b> (cells merged) or <b>false</b> (cells not merged)
     */
    public boolean isMergeCells() {
        return alignFormat.isMergeCells();
    }
    
    /**
     * Gets flag that indicates if pivot table button is displayed in a cell with this styling.
     */
    public boolean isPivotRangeButton() {
        // Answered only by the fill sub-format, which holds the pivot range button flag.
        return fillFormat.isPivotRangeButton();
    }
    
    /**
     * Returns whether the given format property is undefined.
     * @param  property property number of interest
     */
    @Override
    public boolean isUndefined(short property) throws XmlParseException {
        // Delegates to the base class, which looks up the owning sub-format through getEProperty
        // and getManagedObject as overridden here.
        return super.isUndefined(property);
    }

    /**
     * Compares this object with the specified object.
     * @return <b>0</b> if the objects are identical
     */
    @Override
    public int compare(CopyTarget other, CopyContext context) {
        // Compares the base attributes first and then border, protection and validation in that
        // order, returning the first nonzero result. The cast means a target of any other type
        // throws ClassCastException.
        int result;
        result = super.compare(other, context);
        if (result != 0) return result;
        CellFormat the_other = (CellFormat) other;
        result = borderFormat.compare(the_other.borderFormat, context);
        if (result != 0) return result;
        result = protectionFormat.compare(the_other.protectionFormat, context);
        if (result != 0) return result;
        result = validationFormat.compare(the_other.validationFormat, context);
        return result;
    }

    @Override
    protected ContextInstance sharedNewInstance(CopyContext context) {
        // Creates the empty shell that sharedCopy then fills in.
        return new CellFormat(this, context);
    }

    /**
     * Copies contents from another object to this object.
     */
    @Override
    protected void sharedCopy(CopyTarget other, CopyContext context) {
        // Assigns a clone of each of the seven sub-formats from the source through the copy
        // context before copying the base state. The book is mapped to its counterpart in the
        // destination of the copy, not shared with the source.
        CellFormat the_other = (CellFormat) other;
        borderFormat = (BorderFormat) CellRefs.clone(the_other.borderFormat, context);
        protectionFormat = (ObjectProtection) CellRefs.clone(the_other.protectionFormat, context);
        validationFormat = (ConditionalRule) CellRefs.clone(the_other.validationFormat, context);
        numberFormat = (CellNumberFormat) CellRefs.clone(the_other.numberFormat, context);
        fontFormat = (ShapeCopy) CellRefs.clone(the_other.fontFormat, context);
        fillFormat = (PivotRangeButton) CellRefs.clone(the_other.fillFormat, context);
        alignFormat = (AlignmentFormat) CellRefs.clone(the_other.alignFormat, context);
        super.sharedCopy(other, context);
        book = (Workbook) CellRefs.getDstCopy(the_other.book, context);
    }

    /**
     * Sets the defined state of the base and of every sub-format to the same value; loadFromFormat
     * calls it with true before loading one cell's attributes.
     */
    @Override
    public void setAllDefined(boolean def) {
        super.setAllDefined(def);
        alignFormat.setAllDefined(def);
        fillFormat.setAllDefined(def);
        fontFormat.setAllDefined(def);
        numberFormat.setAllDefined(def);
        borderFormat.setAllDefined(def);
        protectionFormat.setAllDefined(def);
        validationFormat.setAllDefined(def);
    }
    
    /**
     * Get true if any element defined; false otherwise.
     */
    @Override
    public boolean isAnythingDefined() {
        // Besides the base check, only border, protection and validation are asked here whether
        // anything is defined.
        return (super.isAnythingDefined() ||
            borderFormat.isDefined() ||
            protectionFormat.isDefined() ||
            validationFormat.isDefined() );
    }

    /** The style of the bottom border of the cell. */
    public void setBottomBorder(short border) throws XmlParseException {
        // Any exception from the border sub-format is rethrown wrapped in XmlParseException; the
        // other edge style setters and most of the colour setters wrap errors the same way.
        try {
            borderFormat.setStyle(BorderProperty.eBorderBottom, border);
        } catch (Exception ex) {
            throw new XmlParseException(ex);
        }
    }
    
    /** 
     * Sets the color of the bottom border.
     * @param color the color of the bottom border
     */
    public void setBottomBorderColor(ColorValue color) throws XmlParseException {
        try {
            borderFormat.setColor(BorderProperty.eBorderBottom, color);
        } catch (Exception ex) {
            throw new XmlParseException(ex);
        }
    }
       
    /**
     * Writes this format to the same rectangle on sheets sheet1 through sheet2.
     */
    public void setCellFormats(BookHandle record, int sheet, int r1, int c1, int sheet2, int r2, int c2) throws XmlParseException {
        formatIter.setToRange(record, sheet, r1, c1, sheet2, r2, c2);
    }

    /**
     * Sets the common attributes of a cell range on a worksheet
     */
    public void setCellFormats(NamedSheet sheet, int r1, int c1, int r2, int c2) throws XmlParseException {
        // The sheet is cast to Worksheet, so any other NamedSheet implementation throws
        // ClassCastException.
        formatIter.applyToSheetRange((Worksheet) sheet, r1, c1, r2, c2);
    }
    
    /**
     * Sets the common attributes of a selection.
     * @param msheet the selection to format
     */
    public void setCellFormats(ObjectList msheet) throws XmlParseException {
        // Writes to every area of the selection, or to the selected text of the active cell when
        // the selection is a text selection.
        formatIter.setFromSource(msheet);
    }
    
    /**
     * Sets the common attributes of a MultiSheet .
     * @param msheet multisheet selection
     */
    public void setCellFormats(SheetGroup msheet) throws XmlParseException {
        // Writes to every area on every sheet of the group, after the merge checks in
        // setFromSheets.
        formatIter.setFromSheets(msheet);
    }
    
    /**
     * Sets the fill pattern of the cell.
     * @param pattern the cell pattern
     */
    @Override
    public void setPattern(short pattern) {
        // An ErrorCode raised by the fill sub-format is discarded, so this call never fails from
        // the caller's side.
        try {
            fillFormat.setPattern(pattern);
        } catch (ErrorCode ex) {
            
        }
    }

    /**
     * Sets the style of the horizontal inside border.
     * @param border the border style for the horizontal inside border
     */
    public void setHorizontalInsideBorder(short border) throws XmlParseException {
        try {
            borderFormat.setStyle(BorderProperty.eBorderInsideHoriz, border);
        } catch (Exception ex) {
            throw new XmlParseException(ex);
        }
    }

    /**
     * Sets the color of the horizontal inside border.
     * @param color the color of the horizontal inside border
     */
    public void setHorizontalInsideBorderColor(ColorValue color) {
        // Unlike the bottom, right, top and vertical inside colour setters, this one and
        // setLeftBorderColor call the border sub-format directly without wrapping exceptions.
        borderFormat.setColor(BorderProperty.eBorderInsideHoriz, color);
    }
    
    /** 
     * The style of the left border of the cell.
     */
    public void setLeftBorder(short border) throws XmlParseException {
        try {
            borderFormat.setStyle(BorderProperty.eBorderLeft, border);
        } catch (Exception ex) {
            throw new XmlParseException(ex);
        }
    }
    
    /** 
     * Sets the color of the left border.
     * @param color the color of the left border
     */
    public void setLeftBorderColor(ColorValue color) {
        borderFormat.setColor(BorderProperty.eBorderLeft, color);
    }
    
    /**
     * Protects the cell form modification.
     * @param locked set to <b>true</b> to lock the cells; <b>false</b> otherwise
     */
    public void setLocked(boolean locked) {
        // Changes only this format; cells change when the format is written through
        // setCellFormats.
        protectionFormat.setLocked(locked);
    }
    
    /**
     * Sets the value of the Merge cells property of a contiguous range of cells.
     * @param merge <b>true</b> (cells merged) or <b>false</b> (cells not merged)
     */
    public void setMergeCells(boolean merge) {
        // Takes effect on cells only through formatArea, which also checks array formulas and
        // rebuilds the merged-cell anchors.
        alignFormat.setMergeCells(merge);
    }
    
    /**
     * Sets flag that indicates if pivot table button should be displayed in a cell with this styling.
     */
    public void setPivotRangeButton(boolean pivotRangeButton) {
        fillFormat.setPivotRangeButton(pivotRangeButton);
    }
    
    /** 
     * The style of the right border of the cell.
     * @param border the border style of the right border
     * @throws XmlParseException
     */
    public void setRightBorder(short border) throws XmlParseException {
        try {
            borderFormat.setStyle(BorderProperty.eBorderRight, border);
        } catch (Exception ex) {
            throw new XmlParseException(ex);
        }
    }
    
    /** 
     * Sets the color of the right border.
     * @param color the color of the right border
     */
    public void setRightBorderColor(ColorValue color) throws XmlParseException {
        try {
            borderFormat.setColor(BorderProperty.eBorderRight, color);
        } catch (Exception ex) {
            throw new XmlParseException(ex);
        }
    }
    
    /** The style of the top border of the cell. 
     */
    public void setTopBorder(short border) throws XmlParseException {
        try {
            borderFormat.setStyle(BorderProperty.eBorderTop, border);
        } catch (Exception ex) {
            throw new XmlParseException(ex);
        }
    }
    
    /**
     * Sets the color of the top border.
     * @param color the color of the top border
     */
    public void setTopBorderColor(ColorValue color) throws XmlParseException {
        try {
            borderFormat.setColor(BorderProperty.eBorderTop, color);
        } catch (Exception ex) {
            throw new XmlParseException(ex);
        }
    }
    
    /**
     * Sets whether the given format property is undefined.
     * @param property property number of interest
     * @param undefined the new undefined state
     */
    @Override
    public void setUndefined(short property, boolean undefined) throws XmlParseException {
        // Delegates to the base class, which routes the property number through the overridden
        // getEProperty and getManagedObject.
        super.setUndefined(property, undefined);
    }
    
    /** The style of the vertical inside border of the cell. */
    public void setVerticalInsideBorder(short border) throws XmlParseException {
        try {
            borderFormat.setStyle(BorderProperty.eBorderInsideVert, border);
        } catch (Exception ex) {
            throw new XmlParseException(ex);
        }
    }
    
    /**
     * Sets the vertical inside border of the selected cell.
     */
    public void setVerticalInsideBorderColor(ColorValue color) throws XmlParseException {
        try {
            borderFormat.setColor(BorderProperty.eBorderInsideVert, color);
        } catch (Exception ex) {
            throw new XmlParseException(ex);
        }
    }
 
    @Override
    public String toString() {
        // Uses the base text form; the sub-formats add nothing to it.
        return super.toString();
    }
    
    @Override
    public void useAllFormats() {
        // Marks every attribute group as used, so a later write applies all groups and not only
        // the ones the caller touched.
        alignFormat.useAll();
        fillFormat.useAll();
        fontFormat.useAll();
        numberFormat.useAll();
        borderFormat.useAll();
        protectionFormat.useAll();
        validationFormat.useAll();
    }

    @Override
    public void values2Indexes() {
        // Prepares for a write and must run before formatArea. formatUsed becomes true when font
        // or alignment is used, or protection is used with hidden defined. The book's font table
        // and validation-rule table are reset with setNewIndexToUnused ahead of mapFont and
        // changeFormat, which test isUnusedIndexFlag before computing a mapped index.
        super.values2Indexes();
        formatUsed = isFontUsed() || isAlignmentUsed()||
        (protectionFormat.isUsed() && protectionFormat.isDefined(ProtectionProperty.eHidden));
        borderFormat.values2Indexes();
        if (isFontUsed())
            book.m_fonts.setNewIndexToUnused();
        if (validationFormat.isUsed())
            book.m_validationRules.setNewIndexToUnused();
        
        // A defined number format is swapped for the object the book returns from newValueFormat,
        // so cells receive the book's instance.
        if (numberFormat.isDefineProp(app.collation.CellFormat.eFormat))
            numberFormat.setValueFormatObject(
                book.newValueFormat(numberFormat.getValueFormatObject()));
    }

    /**
     * Each accessor below hands out the live sub-format object, not a copy, so changes made
     * through it change this format.
     */
    public FormatProperties align() {
        return alignFormat;
    }
    
    public BorderProperty border() {
        return borderFormat;
    }
    
    public app.collation.CellFormat number() {
        return numberFormat;
    }

    public ProtectionProperty protection() {
        return protectionFormat;
    }
    
    @Override
    public AlignFormat getAlignFormat() {
        return alignFormat;
    }

    public BorderFormat getBorderFormat() {
        return borderFormat;
    }

    @Override
    protected FillFormat getFillFormat() {
        return fillFormat;
    }

    @Override
    public FontFormat getFontFormat() {
        return fontFormat;
    }
    
    @Override
    public CellNumberFormat getNumberFormat() {
        return numberFormat;
    }
    
    /**
     * Walks cell ranges for both reading and writing. The applyFrom* methods and applyToRange read
     * into this format; the setFrom* methods, setToRange and applyToSheetRange write it.
     * changeFormat and dontChangeFormat are the callbacks used while writing.
     */
    class FmtIter extends RangeFormatter {
        
        /**
         * Collects the common format of a cell range into this format.
         */
        void applyRange(int row1, int col1, int row2, int col2, int currRow, int currCol, boolean isFirstSheet) throws XmlParseException {
            // Marks the book's formats as used before the range is scanned.
            book.markFormatsUsed();
            
            // The bounds must be stored before any load or compare, because loadBorders and
            // clearMismatchedDefined decide edge versus inside borders from them.
            firstRow = row1;
            firstCol = col1;
            lastRow = row2;
            lastCol = col2;
            activeRow = currRow;
            activeCol = currCol;
            // Only the first area of the first sheet seeds values: the active cell loads every
            // attribute, the top-left cell loads the top and left borders, and the bottom-right
            // cell loads the bottom and right borders. Later areas and sheets can only clear
            // defined flags.
            if (isFirstSheet) {
                moveToRow(activeRow);
                moveToCell(activeCol);
                loadFromFormat();
                
                moveToRow(row1);
                moveToCell(col1);
                loadBorders();
                
                moveToRow(row2);
                moveToCell(col2);
                loadBottomRightBorders();
            }
            // iterate top row
            iterateRow(row1);
            // Middle rows exist only when row2 is at least row1 + 2. Rows 3..5: curRow becomes 4,
            // row 4 is scanned, and advanceRow stops at 5, which is then read as the bottom row.
            // Rows 3..4: 4 is not below 4 and 4 equals row2, so only the bottom row follows. Rows
            // 3..3: curRow becomes 4, which equals neither, so the single row is read just once.
            if (++curRow < row2) {
                // iterate middle rows
                moveToRow(curRow);
                if (col2 > col1) {
                    for (;;) {
                        curCol = col1;
                        {
                            // colN is the last stored column of the row, capped at col2, or -1
                            // when the row is missing so that column spans are used from the
                            // start.
                            int colN = rowData == null ? -1 : rowData.getSize() - 1;
                            if (colN > col2)
                                colN = col2;
                            for (;;) {
                                // Past the stored cells, the scan jumps from span to span using
                                // the last column of each column-info span, capped at col2 so that
                                // the final column is always reached.
                                if (curCol > colN) {
                                    for (;;) {
                                        moveToCell(curCol);
                                        // The col2 cell is always compared; cells before it are
                                        // compared only when their format reports it is not
                                        // uniform, and resetUniform is then called on that format.
                                        if (curCol == col2) {
                                            clearMismatchedDefined();
                                            break;
                                        }
                                        if (!format.isUniform()) {
                                            clearMismatchedDefined();
                                            format.resetUniform();
                                        }
                                        RowColInfo info = sheet.getColInfo(curCol);
                                        if ((curCol = info.getLastRC() + 1) > col2)
                                            curCol = col2;
                                    }
                                    break;
                                }
                                moveToCell(curCol);
                                if (curCol == col2) {
                                    clearMismatchedDefined();
                                    break;
                                }
                                if (!format.isUniform()) {
                                    clearMismatchedDefined();
                                    format.resetUniform();
                                }
                                ++curCol;
                            }
                        }
                        // advanceRow moves to the next row that needs scanning and returns false
                        // once it reaches row2, which is left for iterateRow.
                        if (!advanceRow())
                            break;
                    }
                } else {
                    // In a one-column range each middle row holds a single cell, and every one of
                    // them is compared.
                    for (;;) {
                        moveToCell(col1);
                        clearMismatchedDefined();
                        if (!advanceRow())
                            break;
                    }
                }
            }
            // iterate bottom row if it wasn't top row
            if (curRow == row2)
                iterateRow(row2);
            // getEProperty(34) is FormatProperties.eMergeCells. Merging stays defined only when,
            // on the first sheet, the merged region at row1, col1 matches the rectangle exactly;
            // on any later area or sheet it is always cleared.
            if (isMergeCellsDefined() && align().isMergeCells()) {
                if (isFirstSheet) {
                    CellRange2 mrg = sheet.getMergedCell(row1, col1);
                    if (mrg == null || mrg.getRow1() != row1 || mrg.getCol1() != col1
                    || mrg.getRow2() != row2 || mrg.getCol2() != col2)
                        alignFormat.setDefineProp(getEProperty((short) 34), false);
                } else {
                    alignFormat.setDefineProp(getEProperty((short) 34), false);
                }
            }
        }
        
        /**
         * Collects the common format of a selection.
         * With a text selection only the text run fonts of the active cell are read.
         * 
         * @param msheet the selection to read
         */
        void applyFromSource(ObjectList msheet) throws XmlParseException {
            // The selection is reset before its workbook is read; init and clearFormatFlags then
            // start the collection from a clean state.
            msheet.start();
            book = (Workbook) msheet.workbook;
            init();
            book.clearFormatFlags();
            SheetSelection range = msheet.selection;
            activeRow = range.getActiveRow();
            activeCol = range.getActiveCol();
            // Stays true only for the first area of the first sheet, so just that area seeds the
            // values in applyRange.
            boolean isFirstSheet = true;
            Worksheet sheet = range.sheetHolder.getSheet();
            // A text selection inside one cell reads only the fonts of its text runs, as described
            // in the else branch.
            if (!range.hasTextSelection(sheet)) {
                while (msheet.getNext()) {
                    setSheet(msheet.sheet);
                    for (int ii = 0; ii < range.getAreaCount(); ++ii) {
                        SelectionArea area = range.getAreaConst(ii);
                        applyRange(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), activeRow, activeCol, isFirstSheet);
                        isFirstSheet = false;
                    }
                    // The cursor and the bounds are reset and the cell reference dropped before
                    // the next sheet.
                    curRow = curCol = firstRow = lastRow = firstCol = lastCol = 0;
                    cell = null;
                }
            } else {
                // For a text selection the range collapses to the active cell, and the text start
                // and end positions are passed to applyFontRange.
                setSheet(sheet);
                book.markFormatsUsed();
                firstRow = lastRow = activeRow;
                firstCol = lastCol = activeCol;
                moveToRow(activeRow);
                moveToCell(activeCol);
                applyFontRange(range.textStart, range.textEnd);
            }
        }
        
        /**
         * Gets the common format of a selected cell range on a MultiSheet.
         * @param msheet the multisheet selection to read
         * @param currRow current row
         * @param currCol current col
         * @throws XmlParseException
         */
        void applyFromSheets(SheetGroup msheet, int currRow, int currCol) throws XmlParseException {
            // The book comes from the first sheet, so the group must hold at least one sheet.
            book = msheet.getSheet(0).m_book;
            init();
            book.clearFormatFlags();
            boolean isFirstSheet = true;
            for (int ii2 = 0; ii2 < msheet.getSheetCount(); ++ii2) {
                setSheet(msheet.getSheet(ii2));
                for (int ii = 0; ii < msheet.getAreaCount(); ++ii) {
                    SelectionArea area = msheet.getAreaConst(ii);
                    applyRange(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), currRow, currCol, isFirstSheet);
                    isFirstSheet = false;
                }
                curRow = curCol = firstRow = lastRow = firstCol = lastCol = 0;
                cell = null;
            }
        }
        
        /**
         * Chooses the active cell for applyFromSheets: the first area's top-left corner, or (0, 0)
         * when there are no areas.
         */
        void applyFromBook(SheetGroup msheet) throws XmlParseException {
            if (msheet.getAreaCount() > 0) {
                SelectionArea sel = msheet.getAreaConst(0);
                applyFromSheets(msheet, sel.getRow1(), sel.getCol1());
            } else {
                applyFromSheets(msheet, 0, 0);
            }
        }
        
        /**
         * Bounds and sheet indexes are validated before anything changes. setSheet runs before
         * init so the book is set, then every sheet in the span is read with the same rectangle,
         * the top-left cell as active cell, and seeding only on sheet1.
         */
        void applyToRange(BookHandle book, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws XmlParseException {
            Workbook wb = (Workbook) book;
            CellRefs.checkRowsAndCols(row1, col1, row2, col2);
            wb.checkSheets(sheet1, sheet2);
            setSheet(wb.getSheetImpl(sheet1));
            init();
            wb.clearFormatFlags();
            for (int ii2 = sheet1; ii2 <= sheet2; ++ii2) {
                setSheet(wb.getSheetImpl(ii2));
                applyRange(row1, col1, row2, col2, row1, col1, ii2 == sheet1);
            }
        }
        
        /**
         * checkLocked runs before any change. When merging is requested, header selections, whole
         * rows or columns, and any two areas that intersect all throw SelectionException before a
         * single cell is touched; each pair is tested on a fresh CellRange2 copy rather than on
         * the selection's own area.
         */
        void setFromSource(ObjectList msheet) throws XmlParseException {
            msheet.checkLocked((short) 4);
            msheet.start();        
            
            SheetSelection range = msheet.selection;
            Worksheet sheet = range.sheetHolder.getSheet();
            if (!range.hasTextSelection(sheet)) {
                if (isAlignmentUsed() &&
                isMergeCellsDefined() &&
                            align().isMergeCells()) {
                    if (range.isTopLeftHeaderSelected() || range.isRowHeaderSelected() || range.isColHeaderSelected())
                        throw new SelectionException();
                    for (int ii = 0; ii < range.getAreaCount(); ++ii) {
                        SelectionArea area = range.getAreaConst(ii);
                        if (area.isWholeRows() || area.isWholeCols())
                            throw new SelectionException();
                        for (int ii2 = ii+1; ii2 < range.getAreaCount(); ++ii2) {
                            CellRange2 area2 = new CellRange2();
                            area2.copy(area);
                            if (area2.intersect(range.getAreaConst(ii2)))
                                throw new SelectionException();
                        }
                    }
                }
                // The selection is started again so the sheet walk below begins at the first
                // sheet.
                msheet.start();
                while (msheet.getNext()) {
                    setSheet(msheet.sheet);
                    // Here values2Indexes runs for every sheet of the selection, while
                    // setFromSheets runs it only for the first.
                    values2Indexes();
                    for (int ii = 0; ii < range.getAreaCount(); ++ii) {
                        SelectionArea area = range.getAreaConst(ii);
                        formatArea(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
                    }
                    curRow = curCol = firstRow = lastRow = firstCol = lastCol = 0;
                    if (false)
                        CellFormat.this.sheet.invalidateAll(false, false);
                }
            } else {
                // Text selection: the font found at textStart becomes the base, or the cell's
                // format font when there are no runs, and it is mapped through this format. The
                // run range is inclusive, so textStart 2 and textEnd 4 set a length of 3. The runs
                // are cleaned up, stored on the cell, and the row is updated.
                values2Indexes();
                int row = range.getActiveRow();
                int col = range.getActiveCol();
                Cell c = sheet.getCell(row, col);
                int intLen = sheet.getEntry(row, col).length();
                Font font = c.getFormat().m_font;
                TextRuns tr = c.getTextRuns();
                TextRuns tr2 = new TextRuns();
                if (tr != null) {
                    tr2.copy(tr);
                    int index = tr2.findFontForPos(range.textStart);
                    font = tr2.getFont(index);
                } else {
                    tr2.setFont(font);
                }
                font = mapFont(font);
                tr2.setFont(font, range.textStart, range.textEnd - range.textStart + 1, intLen);
                tr2.cleanup();
                c.setTextRuns(tr2);
                sheet.updateRows(row, row, false, true);
            }
        }
        
        /**
         * Applies the same lock check and merge checks as setFromSource, but over the group's
         * sheets; values2Indexes runs once, on the first sheet only.
         */
        void setFromSheets(SheetGroup msheet) throws XmlParseException {
            msheet.checkLocked((short) 4);
            if (isAlignmentUsed() &&
                isMergeCellsDefined() &&
                            align().isMergeCells()) {
                if (msheet.isTopLeftHeaderSelected() || msheet.isRowHeaderSelected() || msheet.isColHeaderSelected())
                    throw new SelectionException();
                for (int ii = 0; ii < msheet.getAreaCount(); ++ii) {
                    SelectionArea area = msheet.getAreaConst(ii);
                    msheet.getSheetCount();
                    if (area.isWholeRows() || area.isWholeCols())
                        throw new SelectionException();
                    for (int ii2 = ii+1; ii2 < msheet.getAreaCount(); ++ii2) {
                        CellRange2 area2 = new CellRange2();
                        area2.copy(area);
                        if (area2.intersect(msheet.getAreaConst(ii2)))
                            throw new SelectionException();
                    }
                }
            }
            boolean isFirstSheet = true;
            for (int ii2 = 0; ii2 < msheet.getSheetCount(); ++ii2) {
                setSheet(msheet.getSheet(ii2));
                if (isFirstSheet) {
                    values2Indexes();
                    isFirstSheet = false;
                }
                for (int ii = 0; ii < msheet.getAreaCount(); ++ii) {
                    SelectionArea area = msheet.getAreaConst(ii);
                    formatArea(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
                }
                curRow = curCol = firstRow = lastRow = firstCol = lastCol = 0;
                if (false)
                    sheet.invalidateAll(false, false);
            }
        }
        
        /**
         * Writes to one rectangle on one sheet; the sheet is set before the bounds check, and
         * values2Indexes runs before formatArea.
         */
        void applyToSheetRange(Worksheet s, int row1, int col1, int row2, int col2) throws XmlParseException {
            setSheet(s);
            CellRefs.checkRowsAndCols(row1, col1, row2, col2);
            values2Indexes();
            formatArea(row1, col1, row2, col2);
        }
        
        /**
         * Applies formatting that is stored in this format to a range of cells.
         */
        void setToRange(BookHandle book, int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws XmlParseException {
            CellRefs.checkRowsAndCols(row1, col1, row2, col2);
            for (int ii2 = sheet1; ii2 <= sheet2; ++ii2) {
                setSheet((Worksheet) book.getSheet(ii2));
                if (ii2 == sheet1)
                    values2Indexes();
                formatArea(row1, col1, row2, col2);
            }
        }
        
        /**
         * Returns the book font that results from applying this format to the given font.
         */
        Font mapFont(Font font) {
            // A font that is flagged as unmapped is copied into the scratch font, this format's
            // font attributes are applied, and makeNewIndex gives its index in the book's table.
            // The index is stored on the original font so that later calls skip the work. With a
            // count of 5, an index of 5 means the font was appended and the scratch font now
            // belongs to the book, so the reference is dropped; an index of 2 means an existing
            // font matched, and the scratch font is kept for reuse.
            if (font.isUnusedIndexFlag()) {
                if (newFont == null)
                    newFont = new Font(book.getGroup());
                newFont.copy(font);
                getFont(newFont);
                int count = book.getFontCount();
                int index = book.m_fonts.makeNewIndex(newFont);
                font.setLegacyNewIndex(index);
                if (index >= count) {
                    newFont.setLegacyNewIndex(index);
                    newFont = null;
                }
            }
            return book.getFont(font.getLegacyNewIndex());
        }
        
        /**
         * Marks the format groups used by this format as used in the given format.
         * @param fmtBeforeChanges the format to mark
         */
        @Override
        public void dontChangeFormat(FormatAttributes fmtBeforeChanges) {
            // Only ORs in the use flags of the groups this format uses; attribute values in the
            // given format are left as they are.
            fmtBeforeChanges.m_bUseAlignmentAndWrap |= isAlignmentUsed();
            fmtBeforeChanges.m_bUseBorder |= borderFormat.isUsed();
            fmtBeforeChanges.m_bUseFont |= isFontUsed();
            fmtBeforeChanges.m_bUseFormat |= isValueFormatUsed();
            fmtBeforeChanges.m_bUseLockedAndHidden |= protectionFormat.isUsed();
            fmtBeforeChanges.m_bUsePattern |= isBrushUsed();
        }
        
        /**
         * Applies this format to the format of a cell.
         */
        @Override
        public void changeFormat(FormatAttributes fmt) {
            // The neighbour-clearing passes of formatArea set clearEdgeMask; they zero only the
            // named edge styles and return before any other change.
            if (clearEdgeMask != 0) {
                if ((clearEdgeMask & 1) != 0)
                    fmt.m_border.m_nTopStyle = (byte)0;
                if ((clearEdgeMask & 2) != 0)
                    fmt.m_border.m_nLeftStyle = (byte)0;
                if ((clearEdgeMask & 4) != 0)
                    fmt.m_border.m_nBottomStyle = (byte)0;
                if ((clearEdgeMask & 8) != 0)
                    fmt.m_border.m_nRightStyle = (byte)0;
                return;
            }
            // The cell's font is mapped, and so is every font in its text runs. The run copy is
            // made lazily, only when some font actually maps to a different object, so cells with
            // nothing to change keep their original runs.
            if (isFontUsed()) {
                fmt.setFont(mapFont(fmt.m_font));
                fmt.m_bUseFont = true;
                if (currentCell != null) {
                    TextRuns tr = currentCell.getTextRuns();
                    if (tr != null) {
                        TextRuns tr2 = null;
                        for (int ii = tr.getNumFonts(); --ii >= 0;) {
                            Font font = tr.getFont(ii);
                            Font font2 = mapFont(font);
                            if (font2 != font) {
                                if (tr2 == null) {
                                    tr2 = new TextRuns();
                                    tr2.copy(tr);
                                }
                                tr2.setFont(ii, font2);
                            }
                        }
                        if (tr2 != null) {
                            tr2.cleanup();
                            currentCell.setTextRuns(tr2);
                        }
                    }
                }
            }
            // Each alignment attribute is copied only when its property is defined, so attributes
            // that were mixed in a read keep each cell's own value; wrap and shrink-to-fit share
            // one property check.
            if (isAlignmentUsed()) {
                if (isDefineProp((short) 9))
                    fmt.setHorizontalAlignment(getHorizontalAlignment());
                if (isDefineProp((short) 40))
                    fmt.setIndent(align().getIndent());
                if (isDefineProp((short) 10))
                    fmt.m_eVAlignment = getVerticalAlignment();
                if (isDefineProp((short) 11)) {
                    fmt.m_bWrap = isWordWrap();
                    fmt.m_bShrinkToFit = alignFormat.isShrinkToFit();
                }
                if (isDefineProp((short) 12))
                    fmt.m_eOrientation = getOrientation();
                if (alignFormat.isDefineProp(AlignFormat.eReadingOrder))
                    fmt.m_eReadingOrder = getReadingOrder();
                if (isMergeCellsDefined())
                    fmt.m_bMergeCells = align().isMergeCells();
                fmt.m_bUseAlignmentAndWrap = true;
            }
            // The pivot button flag is cleared first and restored further down only when that
            // property is both used and defined. A nonzero gradient value overrides the pattern
            // that was just set.
            if (isBrushUsed()) {         
                fmt.m_isPivotRangeButton = false;
                if (isDefineProp((short) 13))
                     fmt.m_nFillPattern = (byte)getPattern();
                if (isDefineProp((short) 14))
                    fmt.m_nFGColor = getPatternFGIndex();
                if (isDefineProp((short) 15))
                    fmt.m_nBGColor = getPatternBGIndex();
                fmt.gradientStyle = gradientStyle;
                fmt.gradientVar = gradientVar;
                if (gradientStyle != 0 || gradientVar != 0)
                    fmt.m_nFillPattern = 0x33;
                fmt.m_bUsePattern = true;
            }
            if (isValueFormatUsed()) {
                if (isDefineProp((short) 16))
                    fmt.m_valueFormat = getValueFormatObject();
                fmt.m_bUseFormat = true;
            }
            if (fillFormat.isUseProp(PivotAware.ePivotRangeButton)
                    && fillFormat.isDefineProp(PivotAware.ePivotRangeButton)) {
                fmt.m_isPivotRangeButton = fillFormat.isPivotRangeButton();
            }
            // The validation rule is mapped like a font: the formula and text come from this
            // format when defined and from the cell's rule otherwise, the book gives an index for
            // the combination, and the scratch rule is dropped once it has been added as a new
            // entry.
            if (validationFormat.isUsed()) {
                ValidationRule val = fmt.validationRule;
                if (val.isUnusedIndexFlag()) {
                    if (newValidation == null)
                        newValidation = new FormulaCompiler();
                    newValidation.m_formula = validationFormat.isDefined(ConditionalRuleProperty.eRule) ? validationFormat.getRuleFormula() : val.m_formula;
                    newValidation.text = validationFormat.isDefined(ConditionalRuleProperty.eText) ? validationFormat.getText() : val.text;
                    int count = book.getValidationRuleCount();
                    int index = book.m_validationRules.makeNewIndex(newValidation);
                    val.setLegacyNewIndex(index);
                    if (index >= count)
                        newValidation = null;
                }
                fmt.validationRule = book.getValidationRule(val.getLegacyNewIndex());
            }
            
            // Each cell takes the outer edge style on the sides that touch the rectangle's
            // boundary and the inside style elsewhere. For rows 1..3 a row-2 cell gets its top set
            // to none and its bottom from the inside horizontal border, while a row-1 cell takes
            // its top from the top border. Interior top and left edges are cleared because the
            // inside style is written on the bottom and right sides instead.
            if (borderFormat.isUsed() && borderFormat.isChanged()) {
                if (currentRow == range.getRow1()) {
                    if (borderFormat.isChangedAndDefined(BorderProperty.eBorderTop)) {
                        fmt.m_border.m_nTopStyle = (byte) borderFormat.getStyle(BorderProperty.eBorderTop).getValue();
                        fmt.m_border.m_nTopColor  = new ColorValue(borderFormat.getColorIndex(BorderProperty.eBorderTop));
                    }
                } else {
                    if (borderFormat.isChangedAndDefined(BorderProperty.eBorderInsideHoriz)) {
                        fmt.m_border.m_nTopStyle = (byte) BorderProperty.eBorderNone.getValue();
                    }
                }
                if (currentRow < range.getRow2()) {
                    if (borderFormat.isChangedAndDefined(BorderProperty.eBorderInsideHoriz)) {
                        fmt.m_border.m_nBottomStyle = (byte) borderFormat.getStyle(BorderProperty.eBorderInsideHoriz).getValue();
                        fmt.m_border.m_nBottomColor  = borderFormat.getColorIndex(BorderProperty.eBorderInsideHoriz);
                    }
                } else {
                    if (borderFormat.isChangedAndDefined(BorderProperty.eBorderBottom)){
                        fmt.m_border.m_nBottomStyle = (byte) borderFormat.getStyle(BorderProperty.eBorderBottom).getValue();
                        fmt.m_border.m_nBottomColor  = borderFormat.getColorIndex(BorderProperty.eBorderBottom);
                    }
                }
                if (currentCol == range.getCol1()) {
                    if (borderFormat.isChangedAndDefined(BorderProperty.eBorderLeft)) {
                        fmt.m_border.m_nLeftStyle = (byte) borderFormat.getStyle(BorderProperty.eBorderLeft).getValue();
                        fmt.m_border.m_nLeftColor  = borderFormat.getColorIndex(BorderProperty.eBorderLeft);
                    }
                } else {
                    if (borderFormat.isChangedAndDefined(BorderProperty.eBorderInsideVert)) {
                        fmt.m_border.m_nLeftStyle = (byte) BorderProperty.eBorderNone.getValue();
                    }
                }
                if (currentCol < range.getCol2()) {
                    if (borderFormat.isChangedAndDefined(BorderProperty.eBorderInsideVert)) {
                        fmt.m_border.m_nRightStyle = (byte) borderFormat.getStyle(BorderProperty.eBorderInsideVert).getValue();
                        fmt.m_border.m_nRightColor  = new ColorValue(borderFormat.getColorIndex(BorderProperty.eBorderInsideVert));
                    }
                } else {
                    if (borderFormat.isChangedAndDefined(BorderProperty.eBorderRight)) {
                        fmt.m_border.m_nRightStyle = (byte) borderFormat.getStyle(BorderProperty.eBorderRight).getValue();
                        fmt.m_border.m_nRightColor  = new ColorValue(borderFormat.getColorIndex(BorderProperty.eBorderRight));
                    }
                }
                
                if (borderFormat.isChangedAndDefined(BorderProperty.eBorderDiagUp)) {
                    fmt.m_border.m_nDiagonalStyle = (byte) borderFormat.getStyle(BorderProperty.eBorderDiagUp).getValue();
                    fmt.m_border.m_bDiagonalUp = true; 
                    fmt.m_border.m_nDiagonalColor  = new ColorValue(borderFormat.getColorIndex(BorderProperty.eBorderDiagUp));
                }
                
                // Handled after the up diagonal, so when both are changed the down diagonal's
                // style and colour replace those written for the up diagonal, while both direction
                // flags stay set.
                if (borderFormat.isChangedAndDefined(BorderProperty.eBorderDiagDown)) {
                    fmt.m_border.m_nDiagonalStyle = (byte) borderFormat.getStyle(BorderProperty.eBorderDiagDown).getValue();
                    fmt.m_border.m_bDiagonalDown = true; 
                    fmt.m_border.m_nDiagonalColor  = new ColorValue(borderFormat.getColorIndex(BorderProperty.eBorderDiagDown));
                }
                
                fmt.m_bUseBorder = true;
            }
            // Hidden and locked are copied only when each one is defined.
            if (protectionFormat.isUsed()) {
                if (protectionFormat.isDefined(ProtectionProperty.eHidden))
                    fmt.m_bHidden = protectionFormat.isHidden();
                if (protectionFormat.isDefined(ProtectionProperty.eLocked))
                    fmt.m_bLocked = protectionFormat.isLocked();
                fmt.m_bUseLockedAndHidden = true;
            }
        }
         
        /**
         * Sets the format on a range.
         */
        void formatArea(int row1, int col1, int row2, int col2) throws XmlParseException {
            // Make sure merged cells are OK
            if (isAlignmentUsed() && isMergeCellsDefined()) {
                // When merging is defined, locked cells are checked first, and then any listener
                // anchored in the range may take over the format through onFormat; if one returns
                // true, the iterator is released, the edge mask is reset, and nothing else is
                // written.
                sheet.checkLocked(row1, col1, row2, col2, (short) 4);
                AnchorList.Iterator it = sheet.m_anchorsEx.getIterator(null, row1, col1, row2, col2);
                while (it.next()) {
                    if (((SheetEventListener) it.get()).onFormat(row1, col1, row2, col2, CellFormat.this)) {
                        it.release();
                        clearEdgeMask = 0;
                        return;
                    }
                }
            }
            // Merging is refused for an array formula that overlaps the rectangle but is not
            // wholly inside it, or whose top-left corner is the rectangle's top-left. Example: for
            // rows 0..1, an array formula on rows 1..3 overlaps and reaches past row 1, so
            // SheetException is thrown.
            if (alignFormat.isMergeCells()) {
                CellIterator range = new CellIterator(sheet, row1, col1, row2, col2);
                if (range.getFirst()) {
                    do {
                        Formula form = range.m_cell.getFormula();
                        if (form != null && form.isArrayFormula()) {
                            int rowA1 = form.getArrayRow1();
                            int colA1 = form.getArrayCol1();
                            int rowA2 = form.getArrayRow2();
                            int colA2 = form.getArrayCol2();
                            if (rowA2 >= row1 && rowA1 <= row2 && colA2 >= col1 && colA1 <= col2
                            && (rowA1 < row1 || rowA2 > row2 || colA1 < col1 || colA2 > col2
                            || rowA1 == row1 && colA1 == col1))
                                throw new SheetException(SheetException.ePartialArrayFormula);
                        }
                    } while(range.getNext());
                }
            }
            // Set the formats of the cells, except for the edge of a border that is
            // set beyond the selection
            m_bCheckEveryFormat = borderFormat.isUsed() && borderFormat.isChanged();
            // The bounds are stored before formatRange so that the edge decisions in changeFormat
            // line up with this rectangle.
            firstRow = row1;
            firstCol = col1;
            lastRow = row2;
            lastCol = col2;
            formatRange(sheet, row1, col1, row2, col2, formatUsed);
            m_bCheckEveryFormat = false;
            // When borders changed, each outer edge that was set also clears the facing edge of
            // the neighbouring row or column, through a one-line formatRange pass driven by
            // clearEdgeMask. Setting a top border on rows 5..8, for example, zeroes the bottom
            // style of row 4 in col1..col2. The last row and column are only stepped past while
            // they are below 0x3fffffff and 32767.
            if (borderFormat.isUsed() && borderFormat.isChanged()) {
                if (row1 > 0 &&
                        borderFormat.isChangedAndDefined(BorderProperty.eBorderTop)) {
                    // clear the bottom border of the row above
                    clearEdgeMask = 4;
                    formatRange(sheet, row1-1, col1, row1-1, col2, false);
                }
                if (col1 > 0 &&
                        borderFormat.isChangedAndDefined(BorderProperty.eBorderLeft)) {
                    // clear the right border of the column to the left
                    clearEdgeMask = 8;
                    formatRange(sheet, row1, col1-1, row2, col1-1, false);
                }
                if (row2 < 0x3fffffff &&
                        borderFormat.isChangedAndDefined(BorderProperty.eBorderBottom)) {
                    // clear the top border of the row below
                    clearEdgeMask = 1;
                    formatRange(sheet, row2+1, col1, row2+1, col2, false);
                }
                if (col2 < 32767 &&
                        borderFormat.isChangedAndDefined(BorderProperty.eBorderRight)) {
                    // clear the left border of the column to the right
                    clearEdgeMask = 2;
                    formatRange(sheet, row1, col2+1, row2, col2+1, false);
                }
            }
            // Handle merged cells
            if (isAlignmentUsed() && isMergeCellsDefined()) {
                // remove the merged cell anchors in the range
                AnchorInterface anchors = null;
                // Merged-cell anchors in the range are first chained through setNextHit and
                // deleted only after the iterator is released, so the anchor list is not changed
                // while the iterator is walking it.
                AnchorList.Iterator it = sheet.m_anchors.getIterator(AnchorInterface.eMergedCell, row1, col1, row2, col2);
                while (it.next()) {
                    AnchorInterface anchor = (AnchorInterface) it.get();
                    anchor.setNextHit(anchors);
                    anchors = anchor;
                }
                it.release();
                for (AnchorInterface anhors = anchors; anhors != null; anhors = anhors.getNextHit())
                    anhors.deleteAnchor(sheet, false);
                AnchorHits.clearAnchorHits(anchors);
                // Clears every cell except the top-left in two strips before inserting the new
                // anchor. For rows 0..2 and columns 0..1, the first call clears rows 0..2 of
                // column 1, the second clears rows 1..2 of columns 0..1, and only (0, 0) keeps its
                // content.
                if (alignFormat.isMergeCells()) {
                    // clear left over cells
                    if (col2 > col1)
                        sheet.clearRange(row1, col1+1, row2, col2, (short) 6);
                    if (row2 > row1)
                        sheet.clearRange(row1+1, col1, row2, col2, (short) 6);
                    // put merged cell anchor in new location
                    new MergedCell((DrawingContext) sheet, row1, col1, row2, col2).insertAnchor(sheet, false);
                }
            }
            // Reset on the normal path too, so that a later changeFormat call writes full formats.
            clearEdgeMask = 0;
        }
    }
    
    /**
     * Marks every attribute defined and loads all of them from the current cell's format, the
     * first step of a read; the validation rule is set with the cursor position as its reference
     * cell.
     */
    void loadFromFormat() {
        try {
            setAllDefined(true);
            setFont(format.m_font, cell == null ? null : cell.getTextRuns());
            setAlignment(format.getHorizontalAlignment(), format.m_eVAlignment, format.m_eOrientation, format.m_bWrap, format.m_eReadingOrder);
            alignFormat.setMergeCells(format.m_bMergeCells);
            alignFormat.setShrinkToFit(format.m_bShrinkToFit);
            alignFormat.setIndent(format.getIndent());
            fillFormat.setPivotRangeButton(format.m_isPivotRangeButton);
            setPattern((short) format.m_nFillPattern, format.m_nFGColor, format.m_nBGColor);
            gradientStyle = format.gradientStyle;
            gradientVar = format.gradientVar;
            setValueFormat(format.m_valueFormat);
            setValueFormatSampleValue(cell);
            ValidationRule val = format.validationRule;
            validationFormat.setRule(val.m_formula, curRow, curCol);
            validationFormat.setText(val.text);
            protectionFormat.setHidden(format.m_bHidden);
            protectionFormat.setLocked(format.m_bLocked);
        } catch (XmlParseException ex){
            
        }
    }

    /**
     * Marks nothing used and nothing defined, then loads only the font of the given text span from
     * the cell's runs, so a later write through this format changes fonts only.
     */
    void applyFontRange(int row, int col) {
        setAllUsed(false);
        setAllDefined(false);
        setFont(format.m_font, cell == null ? null : cell.getTextRuns(), row, col);
    }

    /**
     * Loads the top and left borders of the top-left cell; an edge style of none is taken from the
     * neighbour's facing bottom or right edge. The inside borders are defined only when the range
     * spans more than one row or column and are seeded from this cell's bottom and right.
     * setAllChanged(false) keeps loaded values from counting as edits, since writing touches
     * borders only when isChanged is true.
     */
    void loadBorders() {
        try {
            borderFormat.setStyleAndColorIndex(BorderProperty.eBorderTop, (short) format.m_border.m_nTopStyle, format.m_border.m_nTopColor);
            borderFormat.setStyleAndColorIndex(BorderProperty.eBorderLeft, (short) format.m_border.m_nLeftStyle, format.m_border.m_nLeftColor);
            if (borderFormat.getStyle(BorderProperty.eBorderTop) == BorderProperty.eBorderNone && curRow > 0) {
                FormatAttributes fmt = getFormatAt(curRow - 1, curCol);
                borderFormat.setStyleAndColorIndex(BorderProperty.eBorderTop, (short) fmt.m_border.m_nBottomStyle,
                                                       fmt.m_border.m_nBottomColor);
            }
            if (borderFormat.getStyle(BorderProperty.eBorderLeft) == BorderProperty.eBorderNone && curCol > 0) {
                FormatAttributes fmt = getFormatAt(curRow, curCol - 1);
                borderFormat.setStyleAndColorIndex(BorderProperty.eBorderLeft, (short) fmt.m_border.m_nRightStyle,
                                                       fmt.m_border.m_nRightColor);
            }
            borderFormat.clear(BorderProperty.eBorderInsideHoriz);
            borderFormat.clear(BorderProperty.eBorderInsideVert);
            borderFormat.setDefined(BorderProperty.eBorderInsideHoriz, lastRow > firstRow);
            if (lastRow > firstRow)
                borderFormat.setStyleAndColorIndex(BorderProperty.eBorderInsideHoriz, (short) format.m_border.m_nBottomStyle,
                                                   format.m_border.m_nBottomColor);
            borderFormat.setDefined(BorderProperty.eBorderInsideVert, lastCol > firstCol);
            if (lastCol > firstCol)
                borderFormat.setStyleAndColorIndex(BorderProperty.eBorderInsideVert, (short) format.m_border.m_nRightStyle,
                                                   format.m_border.m_nRightColor);
            borderFormat.setAllChanged(false);
        } catch (ErrorCode ex) {
            
        }
    }

    /**
     * The bottom-right counterpart of loadBorders: a missing bottom or right edge is taken from
     * the cell below or to the right, within the 0x3fffffff row and 32767 column limits, and
     * loaded values are again marked unchanged.
     */
    void loadBottomRightBorders() {
        try {
            borderFormat.setStyleAndColorIndex(BorderProperty.eBorderBottom, (short) format.m_border.m_nBottomStyle,
                                               format.m_border.m_nBottomColor);
            borderFormat.setStyleAndColorIndex(BorderProperty.eBorderRight, (short) format.m_border.m_nRightStyle,
                                               format.m_border.m_nRightColor);
            if (borderFormat.getStyle(BorderProperty.eBorderBottom) == BorderProperty.eBorderNone && curRow < 0x3fffffff) {
                FormatAttributes fmt = getFormatAt(curRow + 1, curCol);
                borderFormat.setStyleAndColorIndex(BorderProperty.eBorderBottom, (short) fmt.m_border.m_nTopStyle,
                                                   fmt.m_border.m_nTopColor);
            }
            if (borderFormat.getStyle(BorderProperty.eBorderRight) == BorderProperty.eBorderNone && curCol < 32767) {
                FormatAttributes fmt = getFormatAt(curRow, curCol + 1);
                borderFormat.setStyleAndColorIndex(BorderProperty.eBorderRight, (short) fmt.m_border.m_nLeftStyle,
                                                   fmt.m_border.m_nLeftColor);
            }
            borderFormat.setAllChanged(false);
        } catch (ErrorCode ex) {
            
        }
    }
    
    /**
     * Compares the current cell with the collected values and clears the defined flag of each
     * attribute that differs; the add* calls do the same for font, alignment, pattern and value
     * format. Validation formula and text are compared null-safely, where XOR catches the case of
     * exactly one side being null.
     */
    void clearMismatchedDefined() {
        FormatAttributes fmt = format;

        try {
            addFont(fmt.m_font, cell == null ? null : cell.getTextRuns());
            addAlignment(fmt.getHorizontalAlignment(), fmt.m_eVAlignment, fmt.m_eOrientation, fmt.m_bWrap, fmt.m_eReadingOrder);
            if (alignFormat.isMergeCells() != fmt.m_bMergeCells)
                alignFormat.setDefineProp(FormatProperties.eMergeCells, false);
            if (alignFormat.getIndent() != fmt.getIndent())
                alignFormat.setDefineProp(FormatProperties.eIndent, false);
            if (fillFormat.isPivotRangeButton()!= fmt.m_isPivotRangeButton)
                fillFormat.setDefineProp(PivotAware.ePivotRangeButton, false);
            addPattern((short) fmt.m_nFillPattern, fmt.m_nFGColor, fmt.m_nBGColor);
            addValueFormat(fmt.m_valueFormat);
            ValidationRule val = fmt.validationRule;
            if (validationFormat.isDefined(ConditionalRuleProperty.eRule) && (validationFormat.getRuleFormula() != null ^ val.m_formula != null || validationFormat.getRuleFormula() != null && !validationFormat.getRuleFormula().equals(val.m_formula)))
                validationFormat.setDefined(ConditionalRuleProperty.eRule, false);
            if (validationFormat.isDefined(ConditionalRuleProperty.eText) && (validationFormat.getText() != null ^ val.text != null || validationFormat.getText() != null && !validationFormat.getText().equals(val.text)))
                validationFormat.setDefined(ConditionalRuleProperty.eText, false);
            if (protectionFormat.isHidden() != fmt.m_bHidden)
                protectionFormat.setDefined(ProtectionProperty.eHidden, false);
            if (protectionFormat.isLocked() != fmt.m_bLocked)
                protectionFormat.setDefined(ProtectionProperty.eLocked, false);

            // On the first row the top edge is compared with the top border, borrowing the bottom
            // of the row above when the cell's own style is 0. On later rows a nonzero top is
            // compared with the inside horizontal border. The bottom, left and right edges follow
            // the same scheme.
            BorderData border = fmt.m_border;
            if (curRow == firstRow) {
                short style = (short) border.m_nTopStyle;
                ColorValue color = border.m_nTopColor;
                if (style == 0 && curRow > 0) {
                    FormatAttributes fmt2 = getFormatAt(curRow - 1, curCol);
                    style = (short) fmt2.m_border.m_nBottomStyle;
                    color = fmt2.m_border.m_nBottomColor;
                }
                if (!borderFormat.isSameStyle(BorderProperty.eBorderTop, style) || !borderFormat.getColorIndex(BorderProperty.eBorderTop).equals(color))
                    borderFormat.setDefined(BorderProperty.eBorderTop, false);
            } else if (border.m_nTopStyle != 0 && (!borderFormat.isSameStyle(BorderProperty.eBorderInsideHoriz, (short) border.m_nTopStyle) || !borderFormat.getColorIndex(BorderProperty.eBorderInsideHoriz).equals(border.m_nTopColor)))
                borderFormat.setDefined(BorderProperty.eBorderInsideHoriz, false);
            if (curRow < lastRow) {
                if (!borderFormat.isSameStyle(BorderProperty.eBorderInsideHoriz, (short) border.m_nBottomStyle) || !borderFormat.getColorIndex(BorderProperty.eBorderInsideHoriz).equals( border.m_nBottomColor))
                borderFormat.setDefined(BorderProperty.eBorderInsideHoriz, false);
            } else {
                short style = (short) border.m_nBottomStyle;
                ColorValue color =  border.m_nBottomColor;
                if (style == 0 && curRow < 0x3fffffff) {
                    FormatAttributes fmt2 = getFormatAt(curRow + 1, curCol);
                    style = (short) fmt2.m_border.m_nTopStyle;
                    color = fmt2.m_border.m_nTopColor;
                }
                if (!borderFormat.isSameStyle(BorderProperty.eBorderBottom, style) || !borderFormat.getColorIndex(BorderProperty.eBorderBottom).equals(color))
                borderFormat.setDefined(BorderProperty.eBorderBottom, false);
            }
            if (curCol == firstCol) {
                short style = (short) border.m_nLeftStyle;
                ColorValue color =  border.m_nLeftColor;
                if (style == 0 && curCol > 0) {
                    FormatAttributes fmt2 = getFormatAt(curRow, curCol - 1);
                    style = (short) fmt2.m_border.m_nRightStyle;
                    color = fmt2.m_border.m_nRightColor;
                }
                if (!borderFormat.isSameStyle(BorderProperty.eBorderLeft, style) || !borderFormat.getColorIndex(BorderProperty.eBorderLeft).equals(color))
                borderFormat.setDefined(BorderProperty.eBorderLeft, false);
            } else if (border.m_nLeftStyle != 0 && (!borderFormat.isSameStyle(BorderProperty.eBorderInsideVert, (short) border.m_nLeftStyle) || !borderFormat.getColorIndex(BorderProperty.eBorderInsideVert).equals(border.m_nLeftColor)))
                borderFormat.setDefined(BorderProperty.eBorderInsideVert, false);
            if (curCol < lastCol) {
                if (!borderFormat.isSameStyle(BorderProperty.eBorderInsideVert, (short) border.m_nRightStyle) || !borderFormat.getColorIndex(BorderProperty.eBorderInsideVert).equals(border.m_nRightColor))
                borderFormat.setDefined(BorderProperty.eBorderInsideVert, false);
            } else {
                short style = (short) border.m_nRightStyle;
                ColorValue color =  border.m_nRightColor;
                if (style == 0 && curCol < 32767) {
                    FormatAttributes fmt2 = getFormatAt(curRow, curCol + 1);
                    style = (short) fmt2.m_border.m_nLeftStyle;
                    color = fmt2.m_border.m_nLeftColor;
                }
                if (!borderFormat.isSameStyle(BorderProperty.eBorderRight, style) || !borderFormat.getColorIndex(BorderProperty.eBorderRight).equals(color))
                borderFormat.setDefined(BorderProperty.eBorderRight, false);
            }

            // A diagonal stays defined only when the cell has that direction flag set and the same
            // style and colour; each diagonal direction is compared against the cell's single
            // diagonal style and colour.
            if (!borderFormat.isSameStyle(BorderProperty.eBorderDiagUp, (short) border.m_nDiagonalStyle) || !border.m_bDiagonalUp || !borderFormat.getColorIndex(BorderProperty.eBorderDiagUp).equals(border.m_nDiagonalColor))
                borderFormat.setDefined(BorderProperty.eBorderDiagUp, false);

            if (!borderFormat.isSameStyle(BorderProperty.eBorderDiagDown, (short) border.m_nDiagonalStyle) || !border.m_bDiagonalDown || !borderFormat.getColorIndex(BorderProperty.eBorderDiagDown).equals(border.m_nDiagonalColor))
                borderFormat.setDefined(BorderProperty.eBorderDiagDown, false);

        } catch (XmlParseException ex) {
            
        }
    }

    /**
     * Moves current row to specified row and caches the row.
     */
    void moveToRow(int row) {
        // Sets curRow as well as caching the row; rowData is null when the sheet stores nothing
        // for that row.
        Worksheet s = sheet;
        rowData = s.getRow(curRow = row);
    }
    
    /**
     * Moves current column to specified column and caches the cell and its format.
     */
    void moveToCell(int col) {
        // When the row or the cell is missing, cell ends up null and the format is a temporary one
        // from the sheet for this position, so format is never left from the previous cell.
        curCol = col;
        if (rowData != null) {
            if ((cell = rowData.getCell(col)) != null) {
                format = cell.getFormat();
                return;
            }
        } else
            cell = null;
        format = sheet.getTmpFormat(curRow, curCol, 0);
    }
    
    /**
     * Looks up a neighbour without moving the cursor; with no stored cell there it asks the sheet
     * for a temporary format, with 1 as the last argument rather than the 0 used by moveToCell.
     */
    FormatAttributes getFormatAt(int row, int col) {
        Cell cell = sheet.getCell(row, col);
        return cell == null ? sheet.getTmpFormat(row, col, 1) : cell.getFormat();
    }
    
    /**
     * Collects the format of the cells of one row of the current range.
     */
    void iterateRow(int row) {
        // Stored cells are compared one by one up to the smaller of the row's last cell and
        // lastCol; after that the scan jumps by column-info spans. Example with lastCol 10: from
        // column 4 in a span ending at 6, the next column is 7. From column 9 in a span ending at
        // 12, curCol is capped to 9 and the loop steps to 10, which is compared before returning.
        moveToRow(row);
        curCol = firstCol;
        if (rowData != null) {
            int colN = rowData.getSize() - 1;
            if (colN > lastCol)
                colN = lastCol;
            while (curCol <= colN) {
                moveToCell(curCol);
                clearMismatchedDefined();
                curCol++;
            }
        }
        if (curCol <= lastCol) {
            do {
                moveToCell(curCol);
                clearMismatchedDefined();
                if (curCol == lastCol)
                    return;
                curCol = sheet.getColInfo(curCol).getLastRC();
                if (curCol + 1 > lastCol)
                    curCol = lastCol - 1;
            } while (curCol++ < lastCol);
        }
    }

    /**
     * Returns false once the cursor reaches lastRow, which is left for iterateRow. A row with no
     * cells in the range is returned for scanning only when its row info is not uniform. A uniform
     * empty row is skipped together with the rest of its span, capped at lastRow - 1, unless a row
     * with cells in the range turns up first, and rows beyond the sheet's row count jump straight
     * to the end of the span.
     */
    boolean advanceRow() {
        if (rowData == null || !rowData.hasCellsIn(firstCol, lastCol))
            sheet.getRowInfo(curRow - 1).getFormat().resetUniform();
        for (;;) {
            if (++curRow >= lastRow)
                return false;
            moveToRow(curRow);
            if (rowData == null || !rowData.hasCellsIn(firstCol, lastCol)) {
                RowColInfo info = sheet.getRowInfo(curRow);
                if (!info.getFormat().isUniform())
                    break;
                int end = info.getLastRC();
                if (end > lastRow - 1)
                    end = lastRow - 1;
                int count = sheet.getRowCount();
                for (;;) {
                    if (curRow >= end)
                        break;
                    if (++curRow >= count) {
                        curRow = end;
                        break;
                    }
                    rowData = sheet.getUncheckedRow(curRow);
                    if (rowData != null && rowData.hasCellsIn(firstCol, lastCol))
                        return true;
                }
                continue;
            }
            break;
        }
        return true;
    }

    /**
     * Specifies the sheet to be formatted & retrieve currently formatted cells
     * @param sheet The sheet that is currently being worked on
     */
    public void setSheet (Worksheet sheet) {
        // Keeps the outer class and formatIter pointing at the same sheet and at that sheet's
        // book.
        this.sheet = sheet;
        this.book = sheet.m_book;
        formatIter.sheet = sheet;
        formatIter.m_book = sheet.m_book;
    }
    
    @Override
    public boolean isAlignmentUsed() {
        return alignFormat.isUsed();
    }
    
    /**
     * Reports false instead of failing when the property lookup raises ErrorCode.
     */
    private boolean isMergeCellsDefined() {
        try {
            return alignFormat.isDefineProp(getEProperty((short) 34));
        } catch(ErrorCode ex) {
            return false;
        }
    }        
    
    public Workbook getBook() {
        return book;
    }
    
    @Override
    protected PropertyHolder.EProperty getEProperty(short property) throws ErrorCode {
        // Maps the property numbers this class adds to their sub-format properties, and passes any
        // other number to the base class. Numbers 20-25 and 26-31 select the same six border
        // edges, and 35/37 and 36/38 select the two diagonals.
        switch(property) {
        case 18:
            return ConditionalRuleProperty.eRule;
        case 19:
            return ConditionalRuleProperty.eText;
        case 20:
        case 26:
            return BorderProperty.eBorderTop;
        case 21:
        case 27:
            return BorderProperty.eBorderLeft;
        case 22:
        case 28:
            return BorderProperty.eBorderBottom;
        case 23:
        case 29:
            return BorderProperty.eBorderRight;
        case 24:
        case 30:
            return BorderProperty.eBorderInsideVert;
        case 25:
        case 31:
            return BorderProperty.eBorderInsideHoriz;
        case 32:
            return ProtectionProperty.eHidden;
        case 33:
            return ProtectionProperty.eLocked;
        case 34:
            return FormatProperties.eMergeCells;
        case 35:
        case 37:
            return BorderProperty.eBorderDiagUp;
        case 36:
        case 38:
            return BorderProperty.eBorderDiagDown;
        case 39:
            return PivotAware.ePivotRangeButton;
        case 40:
            return FormatProperties.eIndent;
        }
        return super.getEProperty(property);
    }
    
    @Override
    protected ManagedObject getManagedObject(short property) {
        // Picks the sub-format that owns each property number, matching the grouping in
        // getEProperty; any other number is passed to the base class.
        switch(property) {
        case 18:
        case 19:
            return validationFormat;
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 35:
        case 36:
        case 37:
        case 38:
            return borderFormat;
        case 32:
        case 33:
            return protectionFormat;
        case 34:
        case 40:
            return alignFormat;
        case 39:
            return fillFormat;
        }
        return super.getManagedObject(property);
    }

    public void setFG(ColorValue fg) {
        fgColor = fg;
    }
    
    public ColorValue getFG() {
        return fgColor;
    }
    
    public void setBG(ColorValue bg) {
        bgColor = bg;
    }

	public ColorValue getBG() {
		return bgColor;
	}
	/**
	 * Maps border style names to numbers without regard to case and declares -1 as its invalid
	 * value; INSTANCE is one shared map built by the constructor.
	 */
	public static final class BorderTypeMap extends CodeMap
	{
		private static final BorderTypeMap INSTANCE = new BorderTypeMap();
		@Override
		public boolean isCaseSensitive() { return false; }
		@Override
		public int invalidValue() { return -1; }
		public BorderTypeMap()
		{
			put("none", 0);
			put("continuous", 7);
			put("continuous1", 1);
			put("continuous2", 2);
			put("continuous3", 5);
			put("dash", 3);
			put("dot", 4);
			put("double", 6);
		}
	}
    
}

/*
 * Holds one operand or result of formula evaluation, with m_eKind telling whether the inherited
 * value, the reference fields or the array is in force. setReference and setRegion fill the
 * reference and keep its corners ordered. The value setters and setError switch the kind back to
 * value, and the makeRWArray methods switch it to array. The RegionRequest overrides answer
 * region, range and array queries from these fields when the kind calls for it, and otherwise
 * defer to the inherited behaviour. copy and copyResult move the whole state from one result to
 * another.
 */
package app.biff;

import app.collation.CellMatrix;
import app.sheet.CellRange;
import app.sheet.CellRange2;
import app.sheet.DrawingContext;
import app.sheet.RegionRef;
import app.sheet.RegionRequest;

/**
 * The result of evaluating a formula or one of its operands: a value, a cell, an area (on the
 * formula's sheet or through an extern sheet, m_sheet2 being the last sheet of a 3d range), a
 * region of several areas, or an array held in m_rwArray. Errors are kept as values of error
 * type with codes 1 to 7 (#NULL! to #N/A). The result of a whole formula keeps its reference and
 * holds the value the reference gives in its cell as well.
 */
public class FormulaResult extends RegionRequest
{
    static final int eValue = 0;
    static final int eCell = 1;
    static final int eArea = 2;
    static final int eArea3d = 3;
    static final int eRegion = 4;
    static final int eArray = 5;
    static final int eMissing = 6;

    int m_eKind;
    DrawingContext m_sheet;
    // the last sheet of a reference through several sheets, else null
    DrawingContext m_sheet2;
    int m_nRow1;
    int m_nCol1;
    int m_nRow2;
    int m_nCol2;
    RegionRef m_region;
    CellMatrix m_rwArray;
    // a reference of the array operand class, which operators read as an array of values
    boolean m_bArrayClass;
    // the name of the add-in function that a call of function 255 names
    String m_strAddin;
    // the token that began the operand in this slot of the evaluation stack
    Label m_first;

    // BIFF error bytes by error code
    private static final short[] s_excelErrors = { 0, 0x00, 0x07, 0x0f, 0x17, 0x1d, 0x24, 0x2a };

    public FormulaResult()
    {
        m_eKind = eValue;
    }

    static short cvtToExcelError(short eError)
    {
        // Codes 1 to 7 index the table; 0, negative or larger codes all give the byte stored for
        // code 7.
        return ((eError > 0) && (eError < s_excelErrors.length)) ? s_excelErrors[eError] : 0x2a;
    }

    static short cvtFromExcelError(int nExcelError)
    {
        // Starting at 1 means byte 0 maps to code 1, not to slot 0. A byte not in the table gives
        // 7, while code 3 goes out as its byte and comes back as 3.
        for (short i = 1; i < s_excelErrors.length; i++) {
            if (s_excelErrors[i] == nExcelError) {
                return i;
            }
        }
        return 7;
    }

    boolean isCell()
    {
        return m_eKind == eCell;
    }

    boolean isArea()
    {
        return m_eKind == eArea;
    }

    boolean isArea3d()
    {
        return m_eKind == eArea3d;
    }

    boolean isRegion()
    {
        return m_eKind == eRegion;
    }

    boolean isArray()
    {
        return m_eKind == eArray;
    }

    boolean isMissing()
    {
        return m_eKind == eMissing;
    }

    boolean isReferenceResult()
    {
        // Cells, areas, 3d areas and regions count as references; values, arrays and missing
        // arguments do not.
        return (m_eKind >= eCell) && (m_eKind <= eRegion);
    }

    void setReference(int eKind, DrawingContext sheet, int nRow1, int nCol1, int nRow2, int nCol2)
    {
        m_eKind = eKind;
        m_sheet = sheet;
        // Clears m_sheet2 and m_region, so a 3d reference or a region must set them after this
        // call, as setRegion does.
        m_sheet2 = null;
        m_region = null;
        // Corners are stored in order: rows 5 and 2 with columns 3 and 7 give rows 2 to 5 and
        // columns 3 to 7.
        m_nRow1 = Math.min(nRow1, nRow2);
        m_nCol1 = Math.min(nCol1, nCol2);
        m_nRow2 = Math.max(nRow1, nRow2);
        m_nCol2 = Math.max(nCol1, nCol2);
    }

    /**
     * Makes the result a region of several areas on the region's sheet.
     */
    void setRegion(int eKind, RegionRef region)
    {
        CellRange2 area = new CellRange2();
        // The corner fields take the region's first area, while m_region keeps the full set of
        // areas.
        region.getArea(0, area);
        setReference(eKind, region.m_sheet, area.getRow1(), area.getCol1(), area.getRow2(),
                area.getCol2());
        // Set after setReference, which clears it.
        m_region = region;
    }

    void getArea(CellRange2 ref)
    {
        ref.set(m_nRow1, m_nCol1, m_nRow2, m_nCol2);
    }

    DrawingContext getSheet()
    {
        return m_sheet;
    }

    RegionRef getRegion()
    {
        // A reference without a stored region gets a new one-area region on each call. For a value
        // or an array this returns m_region, which may be null.
        if ((m_region == null) && isReferenceResult()) {
            RegionRef region = new RegionRef(m_sheet);
            region.add(m_nRow1, m_nCol1, m_nRow2, m_nCol2);
            return region;
        }
        return m_region;
    }

    /**
     * Fills region with the sheet and the areas of a reference result; false for a value or
     * an array.
     */
    @Override
    public boolean getRegion(RegionRef region)
    {
        if (!isReferenceResult()) {
            return super.getRegion(region);
        }

        region.clear();
        // A stored region is added whole, with its own sheet; otherwise the single area is added
        // on m_sheet.
        if (m_region != null) {
            region.add(m_region);
        } else {
            region.setSheet(m_sheet);
            region.add(m_nRow1, m_nCol1, m_nRow2, m_nCol2);
        }
        return true;
    }

    /**
     * The range of a reference result of one area, or null for a value, an array or a region
     * of several areas.
     */
    @Override
    public CellRange getRangeRef()
    {
        if (!isReferenceResult()) {
            return super.getRangeRef();
        }
        // A region of several areas has no single range.
        if ((m_region != null) && (m_region.getAreaCount() != 1)) {
            return null;
        }

        // A reference on one sheet uses m_sheet as both its first and last sheet.
        return new CellRange(m_nRow1, m_nCol1, m_nRow2, m_nCol2, m_sheet,
                (m_sheet2 != null) ? m_sheet2 : m_sheet);
    }

    @Override
    public boolean isEitherArray()
    {
        return (m_eKind == eArray) || super.isEitherArray();
    }

    @Override
    public CellMatrix getROArray()
    {
        return (m_eKind == eArray) ? m_rwArray : super.getROArray();
    }

    /**
     * Takes over value, reference and array of another request, a result of evaluation in its
     * own form.
     */
    @Override
    public void copy(RegionRequest src)
    {
        // Another FormulaResult is copied field by field; any other request is taken as a value
        // only, so the kind falls back to value.
        if (src instanceof FormulaResult) {
            copyResult((FormulaResult)src);
        } else {
            super.copy(src);
            m_eKind = eValue;
        }
    }

    @Override
    public void setError(short eError)
    {
        // The kind is reset first so that a former reference or array no longer stands in place of
        // the error; the value setters below do the same.
        m_eKind = eValue;
        TokenWriter.setError(this, eError);
    }

    @Override
    public void setValue(double d)
    {
        m_eKind = eValue;
        super.setValue(d);
    }

    @Override
    public void setValue(boolean b)
    {
        m_eKind = eValue;
        super.setValue(b);
    }

    /**
     * An array left from an earlier use of this result is dropped unless the result is that
     * array.
     */
    void checkArrayRange()
    {
        if (m_eKind != eArray) {
            // Dropping the matrix keeps a value or reference result from handing out an array
            // built for an earlier use.
            m_rwArray = null;
        }
    }

    CellMatrix makeRWArrayWithoutSetting()
    {
        // Replaces any held array but leaves the kind as it was, so the result becomes that array
        // only once makeRWArray() is called.
        m_rwArray = new CellMatrix();
        return m_rwArray;
    }

    /**
     * Makes the result the array it holds.
     */
    void makeRWArray()
    {
        // Keeps an array already filled, such as one made by makeRWArrayWithoutSetting.
        if (m_rwArray == null) {
            m_rwArray = new CellMatrix();
        }
        m_eKind = eArray;
    }

    /**
     * Makes the result an array of the given size.
     */
    void makeRWArray(int nRows, int nCols)
    {
        // Always a fresh matrix, so an array shared with another result through copyResult is left
        // unchanged.
        m_rwArray = new CellMatrix();
        m_rwArray.setSize(nRows, nCols);
        m_eKind = eArray;
    }

    void copyResult(FormulaResult r)
    {
        m_eType = r.m_eType;
        m_nNumber = r.m_nNumber;
        // Only type 2 copies text, into this result's own buffer; other types carry over through
        // m_eType and m_nNumber alone.
        if ((r.m_eType == 2) && (r.m_text != null)) {
            makeEmptyText(r.m_text.getLength());
            m_text.append(r.m_text);
        }
        m_eKind = r.m_eKind;
        m_sheet = r.m_sheet;
        m_sheet2 = r.m_sheet2;
        m_nRow1 = r.m_nRow1;
        m_nCol1 = r.m_nCol1;
        m_nRow2 = r.m_nRow2;
        m_nCol2 = r.m_nCol2;
        // The region and the array are shared with r, not copied, so a change made through one
        // result shows in the other.
        m_region = r.m_region;
        m_rwArray = r.m_rwArray;
        m_bArrayClass = r.m_bArrayClass;
        m_strAddin = r.m_strAddin;
    }
}

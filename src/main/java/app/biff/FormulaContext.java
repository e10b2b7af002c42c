package app.biff;

import app.calc.ExternalBook;
import app.collation.BiffString;
import app.collation.EngineContext;
import app.collation.LocaleDefaults;
import app.collation.LocaleFormatSpec;
import app.collation.StringParser;
import app.sheet.BookCache;
import app.sheet.CalcReader;
import app.sheet.CellRange2;
import app.sheet.DefinedName;
import app.sheet.DrawingContext;
import app.sheet.ExternalNames;
import app.sheet.FormulaException;
import app.sheet.FormulaRef;
import app.sheet.FormulaWriter;
import app.sheet.IndexTokenSource;
import app.sheet.RegionRef;
import app.sheet.TableManager;
import app.sheet.Workbook;
import app.sheet.Worksheet;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The formula machinery shared by the books of one group: parsing and unparsing, the supporting
 * books and extern sheet references that formulas point through, the token writers, and
 * evaluation.
 */
public class FormulaContext
{
    public final EngineContext m_group;
    public final BookCache m_books;

    final ArrayList m_supBooks = new ArrayList();
    final ArrayList m_externSheets = new ArrayList();
    private final HashSet m_retiredNames = new HashSet();

    private TokenWriter m_freeWriters;
    private FormulaParser m_freeParser;
    private UnparseBuffer m_unparse;

    protected FormulaContext(EngineContext group, BookCache books)
    {
        m_group = group;
        m_books = books;
    }

    //
    // writers
    //

    TokenWriter _getFormulaBuilder()
    {
        TokenWriter rw = m_freeWriters;
        if (rw != null) {
            m_freeWriters = rw.m_nextFree;
            rw.m_nextFree = null;
            return rw;
        }
        return new TokenWriter(this, null, (short) 5);
    }

    void release(TokenWriter rw)
    {
        if ((rw != null) && (rw.m_book == null)) {
            rw.m_nextFree = m_freeWriters;
            m_freeWriters = rw;
        }
    }

    //
    // parsing and unparsing
    //

    /**
     * Parses the text at ps for the given cell. Table references are found through the book's
     * tables (tm names the same tables); extNames reads the field names of pivot formulas.
     */
    Formula parseFormula(StringParser ps, TableManager tm, ExternalNames extNames, Workbook book,
                         Worksheet sheet, int nRow, int nCol, int nFlags, short[] aenmFormats,
                         LocaleFormatSpec li)
            throws FormulaException
    {
        // the parser is not reentrant: a parse started while another runs gets its own
        FormulaParser p = m_freeParser;
        m_freeParser = null;
        if (p == null) {
            p = new FormulaParser(this);
        }

        // formula text given without a locale is in the internal form, with ',' between arguments
        if (li == null) {
            li = m_group.getBasicLocaleInfo(0x20000000);
        }

        try {
            p.setPosition(book, sheet, nRow, nCol);
            p.m_extNames = extNames;
            return p.parse(ps, nFlags, aenmFormats, li);
        } finally {
            p.m_extNames = null;
            p.m_book = null;
            p.m_sheet = null;
            m_freeParser = p;
        }
    }

    /**
     * The text of the formula as seen from the given cell, without a leading '='.
     */
    BiffString unparseFormula(FormulaRef f, Workbook book, int nRow, int nCol,
                              LocaleFormatSpec li)
    {
        Formula formula = (Formula)f;
        UnparseBuffer stemp = (m_unparse != null) ? m_unparse : new UnparseBuffer(this);
        m_unparse = null;

        try {
            stemp.m_book = book;
            stemp.m_nRow = nRow;
            stemp.m_nCol = nCol;
            if (formula.m_bArray) {
                // every cell of an array formula shows the text of its first cell
                stemp.m_nRow = formula.m_nArrayRow1;
                stemp.m_nCol = formula.m_nArrayCol1;
            }
            stemp.m_li = li;

            if ((li == null) || LocaleDefaults.isAnyInternalLocale(li.m_lcidFormat)) {
                stemp.m_chList = ',';
                stemp.m_chArrayRow = ';';
                stemp.m_chDecimal = '.';
            } else {
                stemp.m_chList = li.m_listSepAsArray[0];
                stemp.m_chArrayRow = (stemp.m_chList == ';') ? '|' : ';';
                stemp.m_chDecimal = (stemp.m_chList == ',') ? '.' : ',';
            }

            stemp.reset(formula.getTokenCount() + 2);
            for (Label t = formula.m_firstToken; t != null; t = t.m_next) {
                t.unparse(stemp);
            }

            return new BiffString((stemp.m_iBuf >= 0) ? stemp.peek() : "");
        } finally {
            stemp.reset(0);
            m_unparse = stemp;
        }
    }

    //
    // the engine's interface
    //

    public FormulaRef parse(String s, Workbook book, DrawingContext sheet, int nRow, int nCol,
                            int nFlags, short[] aenmFormats, LocaleFormatSpec li)
            throws FormulaException
    {
        StringParser ps = m_group.getStringParser(s);
        try {
            return parseFormula(ps, null, null, book, sheet, nRow, nCol, nFlags, aenmFormats, li);
        } finally {
            m_group.release(ps);
        }
    }

    public FormulaRef parse(StringParser ps, Workbook book, Worksheet sheet, int nRow, int nCol,
                            int nFlags, short[] aenmFormats, LocaleFormatSpec li)
            throws FormulaException
    {
        return parseFormula(ps, null, null, book, sheet, nRow, nCol, nFlags, aenmFormats, li);
    }

    public FormulaRef parse(StringParser ps, TableManager tm, Workbook book, DrawingContext sheet,
                            int nRow, int nCol, int nFlags, short[] aenmFormats,
                            LocaleFormatSpec li)
            throws FormulaException
    {
        return parseFormula(ps, tm, null, book, sheet, nRow, nCol, nFlags, aenmFormats, li);
    }

    public Formula parse(BiffString s, Workbook book, ExternalNames extNames, DrawingContext sheet,
                         LocaleFormatSpec li)
            throws FormulaException
    {
        StringParser ps = m_group.getStringParser(s);
        try {
            return parseFormula(ps, null, extNames, book, sheet, 0, 0, 0, null, li);
        } finally {
            m_group.release(ps);
        }
    }

    public BiffString unparse(FormulaRef f, Workbook book, DrawingContext sheet, int nRow, int nCol,
                              LocaleFormatSpec li)
    {
        return unparseFormula(f, book, nRow, nCol, li);
    }

    /**
     * A result holder for evaluate.
     */
    public FormulaResult getValue()
    {
        return new FormulaResult();
    }

    /**
     * Parses and evaluates the formula text for the given cell.
     */
    public FormulaResult evaluate(String s, DrawingContext sheet, int nRow, int nCol, boolean bLook,
                                  LocaleFormatSpec li)
            throws FormulaException
    {
        FormulaRef f = parse(s, (sheet != null) ? sheet.m_book : null, sheet, nRow, nCol, 0, null,
                li);
        return evaluate(f, sheet, nRow, nCol, bLook);
    }

    /**
     * The reader of formula bytes of the given version (5 BIFF8, 3 xlsb) for the book.
     */
    public CalcReader getReader(Workbook book, short nVersion, boolean bClipboard)
    {
        return getTokenWriter(book, nVersion);
    }

    public FormulaWriter getWriter(Workbook book, short nVersion, boolean bClipboard)
    {
        return getTokenWriter(book, nVersion);
    }

    private final ArrayList m_bookWriters = new ArrayList();

    private TokenWriter getTokenWriter(Workbook book, short nVersion)
    {
        for (int i = 0; i < m_bookWriters.size(); i++) {
            TokenWriter rw = (TokenWriter)m_bookWriters.get(i);
            if ((rw.m_book == book) && (rw.m_nVersion == nVersion)) {
                return rw;
            }
        }
        TokenWriter rw = new TokenWriter(this, book, nVersion);
        m_bookWriters.add(rw);
        return rw;
    }

    /**
     * A new book that the formulas of a file refer to, for a reader to fill; its supporting book
     * is registered with addExternalBook once it is filled.
     */
    public ExternalBook makeExternalBook()
    {
        return new ExternalBook(this);
    }

    /**
     * A supporting book known only by its name, not yet registered.
     */
    public SupBook makeSupBook(String strName)
    {
        return new SupBook(this, null, false, strName);
    }

    /**
     * Registers a supporting book read from a file.
     */
    public void addExternalBook(SupBook fbr, Workbook book)
    {
        if (!m_supBooks.contains(fbr)) {
            m_supBooks.add(fbr);
        }
    }

    /**
     * Brings every reference table up to date before a book's sheets change.
     */
    public void checkEverything()
    {
        checkSupBooks();
    }

    /**
     * nSheetDelta sheets were inserted at iFirst (iLast = iFirst + nSheetDelta - 1), or the
     * sheets iFirst to iLast deleted when the delta is negative.
     */
    public void fixupSheets(Workbook book, int iFirst, int iLast, int nSheetDelta)
    {
        fixupExternSheets(new ReferenceFixup(book, iFirst, iLast, nSheetDelta));
        checkSupBooks();
    }

    /**
     * The sheets were reordered: sheetOrder holds the new position of each sheet by its old
     * index (the high bit marks a moved sheet).
     */
    public void fixupSheets(Workbook book, int[] sheetOrder)
    {
        fixupExternSheets(new ReferenceFixup(book, sheetOrder));
        checkSupBooks();
    }

    /**
     * Cells of the sheet are inserted or deleted. With nRowDelta the cells of columns nCol1 to
     * nCol2 from row nRow1 on move down by nRowDelta rows, or, when it is negative, the rows
     * nRow1 to nRow1 - nRowDelta - 1 of those columns are deleted and the cells below move up;
     * with nColDelta the cells of rows nRow1 to nRow2 from column nCol1 on move across the same
     * way. Every formula of the book's cells (array formulas with their ranges), every defined
     * name and the formulas of conditional formats, validations and objects are pointed at the
     * cells where the shift puts them; the areas of formats and validations move in
     * Worksheet.shiftAreas. Called before the cells move: a formula keeps its offsets from its
     * own cell, so it is fixed up for the place its cell moves to.
     */
    public void fixupCells(Workbook book, DrawingContext sheet, int nRow1, int nCol1, int nRow2,
                           int nCol2, int nRowDelta, int nColDelta)
    {
        ReferenceFixup fixup = (nRowDelta != 0)
                ? new ReferenceFixup(book, sheet, nRow1, nCol1, nCol1, nCol2, nRowDelta, 0)
                : new ReferenceFixup(book, sheet, nRow1, nCol1, nRow1, nRow2, 0, nColDelta);
        java.util.IdentityHashMap seen = new java.util.IdentityHashMap();

        for (int i = 0; i < book.getSheetCount(); i++) {
            DrawingContext s = book.getSheetImpl(i);
            app.sheet.SheetCellIterator it = new app.sheet.SheetCellIterator(s, null);
            for (boolean b = it.getFirst(); b; b = it.getNext()) {
                Formula f = it.m_cell.getFormula();
                if (f == null) {
                    continue;
                }
                if (f.m_bArray) {
                    // the cells of an array formula share it: it is fixed up once, from its
                    // first cell, and its range moves along
                    if (!seen.containsKey(f)) {
                        seen.put(f, f);
                        fixupArrayFormula(f, fixup, s);
                    }
                    continue;
                }
                int[] to = fixup.movedCell(s, it.m_nRow, it.m_nCol);
                if (to == null) {
                    continue;
                }
                // cells that share a formula each get their own, since their offsets change apart
                if (seen.containsKey(f)) {
                    f = (Formula)((Formula)seen.get(f)).clone(null);
                    it.m_cell.setFormula(f);
                }
                seen.put(f, f.clone(null));
                fixupFormula(f, fixup, s, it.m_nRow, it.m_nCol, to[0], to[1]);
            }
        }

        for (int j = 0; j < book.getDefinedNameCount(); j++) {
            DefinedName dn = book.getDefinedName(j);
            if ((dn != null) && (dn.getFormula() instanceof Formula) && !seen.containsKey(dn.getFormula())) {
                DrawingContext s = (dn.m_sheet != null) ? dn.m_sheet : book.getSheetImpl(0);
                fixupFormula((Formula)dn.getFormula(), fixup, s, 0, 0, 0, 0);
            }
        }

        // the formulas of conditional formats, which are seen from the first cell of their
        // areas, and of validations, which are seen from A1
        for (int i = 0; i < book.getSheetCount(); i++) {
            DrawingContext s = book.getSheetImpl(i);
            for (int k = 0; k < s.getConditionalFormatInfoCount(); k++) {
                app.sheet.ConditionalFormatInfo info = s.getConditionalFormatInfo(k);
                CellRange2[] areas = info.getAreas();
                int nRow = (areas.length > 0) ? areas[0].getRow1() : 0;
                int nCol = (areas.length > 0) ? areas[0].getCol1() : 0;
                int[] to = fixup.movedCell(s, nRow, nCol);
                if (to == null) {
                    to = new int[] {nRow, nCol};
                }
                app.sheet.ConditionalFormat[] formats = info.getFormats();
                for (int j = 0; j < formats.length; j++) {
                    if (formats[j].m_formula1 != null) {
                        fixupOnce(formats[j].m_formula1.m_formula, fixup, s, nRow, nCol, to, seen);
                    }
                    if (formats[j].m_formula2 != null) {
                        fixupOnce(formats[j].m_formula2.m_formula, fixup, s, nRow, nCol, to, seen);
                    }
                }
            }
            for (int k = 0; k < s.getValidationCount(); k++) {
                app.sheet.DataValidation v = s.getValidationAt(k);
                for (int j = 0; j < 2; j++) {
                    fixupOnce(v.getFormula(j), fixup, s, 0, 0, new int[] {0, 0}, seen);
                }
            }
        }

        // the formulas of the sheets' objects (chart series and titles, cell links), which
        // keep absolute references
        for (int i = 0; i < book.getSheetCount(); i++) {
            DrawingContext s = book.getSheetImpl(i);
            java.util.ArrayList objects = s.getFormulaObjects();
            for (int k = 0; k < objects.size(); k++) {
                app.sheet.FormulaParseState o = (app.sheet.FormulaParseState)objects.get(k);
                for (int j = 0; j < o.getFormulaCount(); j++) {
                    FormulaRef f = o.getFormula(j);
                    if ((f instanceof Formula) && !seen.containsKey(f)) {
                        seen.put(f, f);
                        fixupFormula((Formula)f, fixup, s, 0, 0, 0, 0);
                    }
                }
            }
        }
    }

    // a formula not fixed up yet, seen from nRow, nCol, which move to 'to'
    private static void fixupOnce(FormulaRef f, ReferenceFixup fixup, DrawingContext host, int nRow,
                                  int nCol, int[] to, java.util.IdentityHashMap seen)
    {
        if ((f instanceof Formula) && !seen.containsKey(f)) {
            seen.put(f, f);
            fixupFormula((Formula)f, fixup, host, nRow, nCol, to[0], to[1]);
        }
    }

    // an array formula is seen from the first cell of its range; the range moves with its cells
    private static void fixupArrayFormula(Formula f, ReferenceFixup fixup, DrawingContext host)
    {
        int[] first = fixup.movedCell(host, f.m_nArrayRow1, f.m_nArrayCol1);
        int[] last = fixup.movedCell(host, f.m_nArrayRow2, f.m_nArrayCol2);
        if ((first == null) || (last == null)) {
            return;
        }
        fixupFormula(f, fixup, host, f.m_nArrayRow1, f.m_nArrayCol1, first[0], first[1]);
        f.m_nArrayRow1 = first[0];
        f.m_nArrayCol1 = first[1];
        f.m_nArrayRow2 = last[0];
        f.m_nArrayCol2 = last[1];
    }

    private static void fixupFormula(Formula f, ReferenceFixup fixup, DrawingContext host,
                                     int nRow, int nCol, int nNewRow, int nNewCol)
    {
        boolean bChanged = false;
        for (Label t = f.m_firstToken; t != null; t = t.m_next) {
            if (t instanceof AreaToken) {
                bChanged |= fixup.fixupCellArea((AreaToken)t, host, nRow, nCol, nNewRow, nNewCol);
            }
        }
        if (bChanged) {
            f.m_nHash = 0;
            for (Label t = f.m_firstToken; t != null; t = t.m_next) {
                t.hashCode(f);
            }
        }
    }

    /**
     * The name was deleted; formulas using it follow a name of the same text, if any.
     */
    public void fixupRefsTo(DefinedName nam)
    {
        retireName(nam);
    }

    /**
     * Sheets of srcBook were copied into dstBook; copies[i] is the copy of sheet i (null for a
     * sheet not copied). The supporting book of the destination learns the new sheets, and the
     * 3d references of the copies' formulas to copied sheets point at the copies, as do their
     * names local to copied sheets and the copies' own copies of those names. From another book,
     * a reference to a sheet that was not copied points into srcBook.
     */
    public void fixupCopySheets(Workbook srcBook, Workbook dstBook, DrawingContext[] copies)
    {
        if (lookupSupBook(dstBook) == null) {
            addSupBook(dstBook, false, null, dstBook);
        }
        checkSupBooks();

        java.util.IdentityHashMap done = new java.util.IdentityHashMap();
        for (int i = 0; i < copies.length; i++) {
            DrawingContext sheet = copies[i];
            if (sheet == null) {
                continue;
            }
            // the names local to the copy, copied with it, point at the copies as its cells do
            for (int j = 0; j < dstBook.getDefinedNameCount(); j++) {
                DefinedName nam = dstBook.getDefinedName(j);
                if ((nam.m_sheet == sheet) && (nam.m_formula instanceof Formula)) {
                    nam.m_formula = fixupCopy((Formula)nam.m_formula, srcBook, dstBook, copies, true);
                }
            }
            app.sheet.SheetCellIterator it = new app.sheet.SheetCellIterator(sheet, null);
            for (boolean b = it.getFirst(); b; b = it.getNext()) {
                Formula f = it.m_cell.getFormula();
                if (f == null) {
                    continue;
                }
                // a copied cell may share its formula with the source cell: the copy gets a
                // formula of its own, shared by the copied cells that shared one
                Formula copy = (Formula)done.get(f);
                if (copy == null) {
                    copy = fixupCopy(f, srcBook, dstBook, copies);
                    done.put(f, copy);
                    done.put(copy, copy);
                }
                if (copy != f) {
                    it.m_cell.setFormula(copy);
                }
            }

            // the objects of a copy (chart series and titles, cell links) hold formulas of
            // their own, cloned with them: they are pointed at the copies in place
            java.util.ArrayList objects = sheet.getFormulaObjects();
            for (int k = 0; k < objects.size(); k++) {
                app.sheet.FormulaParseState o = (app.sheet.FormulaParseState)objects.get(k);
                for (int j = 0; j < o.getFormulaCount(); j++) {
                    FormulaRef f = o.getFormula(j);
                    if ((f instanceof Formula) && !done.containsKey(f)) {
                        done.put(f, fixupCopy((Formula)f, srcBook, dstBook, copies, true));
                    }
                }
            }
        }
    }

    /**
     * The formula with its 3d references and the names local to copied sheets pointed at the
     * copies: a new formula when one of them changes, else the formula itself.
     */
    private Formula fixupCopy(Formula f, Workbook srcBook, Workbook dstBook, DrawingContext[] copies)
    {
        return fixupCopy(f, srcBook, dstBook, copies, false);
    }

    /**
     * With bInPlace the references of the formula itself are changed, a formula no one else
     * holds.
     */
    private Formula fixupCopy(Formula f, Workbook srcBook, Workbook dstBook, DrawingContext[] copies,
                              boolean bInPlace)
    {
        Formula copy = f;
        int i = 0;
        for (Label t = f.m_firstToken; t != null; t = t.m_next, i++) {
            if (t instanceof EventListenerList) {
                // a name local to a copied sheet: the one of the same text local to its copy
                DefinedName nam = ((EventListenerList)t).m_nam;
                int j = ((nam != null) && (nam.m_sheet != null) && (nam.m_book == srcBook))
                        ? copyIndex(copies, nam.m_sheet.getSheetNumber()) : -1;
                DefinedName own = (j >= 0) ? dstBook.findDefinedName(nam.getName(), dstBook.getSheetImpl(j)) : null;
                if ((own != null) && (own != nam)) {
                    copy = ((copy == f) && !bInPlace) ? (Formula)f.clone(null) : copy;
                    ((EventListenerList)tokenAt(copy, i)).m_nam = own;
                }
                continue;
            }
            if (!(t instanceof AreaToken)) {
                continue;
            }
            AreaToken a = (AreaToken)t;
            CopyContext ecp = a.getExternSheet();
            if ((ecp == null) || (ecp.getFirstSheet() < 0)) {
                continue;
            }
            Workbook book = ecp.m_supBook.m_book;
            if ((book != srcBook) && (book != dstBook)) {
                continue;
            }

            int i1 = ecp.getFirstSheet();
            int i2 = ecp.getLastSheet();
            int j1 = copyIndex(copies, i1);
            int j2 = copyIndex(copies, i2);
            CopyContext ecpNew = null;
            if ((j1 >= 0) && (j2 >= 0) && (j2 - j1 == i2 - i1)) {
                ecpNew = getCopyContext(dstBook, j1, j2, dstBook);
            } else if ((srcBook != dstBook) && (i2 < srcBook.getSheetCount())) {
                ecpNew = getCopyContext(srcBook, i1, i2, dstBook);
            }
            if ((ecpNew == null) || (ecpNew == ecp)) {
                continue;
            }

            copy = ((copy == f) && !bInPlace) ? (Formula)f.clone(null) : copy;
            ((AreaToken)tokenAt(copy, i)).setExternSheet(ecpNew);
        }
        return copy;
    }

    private static Label tokenAt(Formula f, int i)
    {
        Label t = f.m_firstToken;
        for (int j = 0; j < i; j++) {
            t = t.m_next;
        }
        return t;
    }

    private static int copyIndex(DrawingContext[] copies, int i)
    {
        return ((i < copies.length) && (copies[i] != null)) ? copies[i].getSheetNumber() : -1;
    }

    /**
     * A formula of the one defined name.
     */
    public Formula nameToFormula(DefinedName nam)
    {
        TokenWriter rw = _getFormulaBuilder();
        try {
            rw.startTokens(false);
            rw.addNameToken(new EventListenerList(nam, (short) 35, 0), 1);
            return rw.finishTokens();
        } finally {
            release(rw);
        }
    }

    //
    // supporting books and extern sheets
    //

    SupBook findSupBook(String strName)
    {
        for (int i = 0; i < m_supBooks.size(); i++) {
            SupBook fbr = (SupBook)m_supBooks.get(i);
            if (!fbr.m_bAddin && (fbr.m_strName != null) && fbr.m_strName.equalsIgnoreCase(strName)) {
                return fbr;
            }
        }
        return null;
    }

    /**
     * The supporting book by its number, 1 for the first external book.
     */
    SupBook findSupBook(int nIndex)
    {
        int n = 0;
        for (int i = 0; i < m_supBooks.size(); i++) {
            SupBook fbr = (SupBook)m_supBooks.get(i);
            if ((fbr.m_book == null) && !fbr.m_bAddin && (++n == nIndex)) {
                return fbr;
            }
        }
        return null;
    }

    SupBook lookupSupBook(Workbook book)
    {
        for (int i = 0; i < m_supBooks.size(); i++) {
            SupBook fbr = (SupBook)m_supBooks.get(i);
            if (fbr.m_book == book) {
                return fbr;
            }
        }
        return null;
    }

    /**
     * Returns the supporting book for an open book, the add-ins or a book by name, adding it
     * when it is new.
     */
    SupBook addSupBook(Workbook book, boolean bAddin, String strName, Workbook bookFrom)
    {
        for (int i = 0; i < m_supBooks.size(); i++) {
            SupBook fbr = (SupBook)m_supBooks.get(i);
            if (bAddin ? fbr.m_bAddin
                    : (book != null) ? (fbr.m_book == book)
                    : (!fbr.m_bAddin && (fbr.m_book == null) && (fbr.m_strName != null)
                       && fbr.m_strName.equalsIgnoreCase(strName))) {
                return fbr;
            }
        }

        SupBook fbr = new SupBook(this, book, bAddin, strName);
        m_supBooks.add(fbr);
        return fbr;
    }

    /**
     * Brings the sheet maps of open books up to date.
     */
    public void checkSupBooks()
    {
        for (int i = 0; i < m_supBooks.size(); i++) {
            SupBook fbr = (SupBook)m_supBooks.get(i);
            fbr.getSupSheetCount();
            fbr.m_sheetMap.setNewIndexToIdentity();
        }
    }

    CopyContext getSupBookContext(SupBook fbr, int iSupSheet1, int iSupSheet2)
    {
        for (int i = 0; i < m_externSheets.size(); i++) {
            CopyContext ecp = (CopyContext)m_externSheets.get(i);
            if ((ecp.m_supBook == fbr) && (ecp.m_iSupSheet1 == iSupSheet1)
                    && (ecp.m_iSupSheet2 == iSupSheet2)) {
                return ecp;
            }
        }

        CopyContext ecp = new CopyContext(fbr, iSupSheet1, iSupSheet2);
        ecp.m_nIndex = m_externSheets.size();
        m_externSheets.add(ecp);
        return ecp;
    }

    CopyContext getCopyContext(Workbook book, int iSheet1, int iSheet2, Workbook bookFrom)
    {
        SupBook fbr = lookupSupBook(book);
        if (fbr == null) {
            fbr = addSupBook(book, false, null, bookFrom);
        }
        return getSupBookContext(fbr, iSheet1, iSheet2);
    }

    void markUsed(CopyContext ecp)
    {
        if ((ecp != null) && !m_externSheets.contains(ecp)) {
            ecp.m_nIndex = m_externSheets.size();
            m_externSheets.add(ecp);
        }
    }

    /**
     * Numbers the extern sheet references in supporting book order and returns them in that
     * order.
     */
    ArrayList numberExternSheets()
    {
        ArrayList l = new ArrayList();
        for (int i = 0; i < m_supBooks.size(); i++) {
            for (int j = 0; j < m_externSheets.size(); j++) {
                CopyContext ecp = (CopyContext)m_externSheets.get(j);
                if (ecp.m_supBook == m_supBooks.get(i)) {
                    ecp.m_nIndex = l.size();
                    l.add(ecp);
                }
            }
        }
        return l;
    }

    /**
     * Applies a change of a book's sheets to every extern sheet reference into it.
     */
    void fixupExternSheets(ReferenceFixup fixup)
    {
        for (int i = 0; i < m_externSheets.size(); i++) {
            fixup.fixupExternSheet((CopyContext)m_externSheets.get(i));
        }
    }

    /**
     * Notes that the name was deleted; its tokens look it up again by its text.
     */
    void retireName(DefinedName nam)
    {
        m_retiredNames.add(nam);
    }

    //
    // evaluation
    //

    public FormulaResult evaluate(FormulaRef f, DrawingContext sheet, int nRow, int nCol, boolean bLook)
    {
        Workbook book = (sheet != null) ? sheet.m_book : null;
        ArgumentIterator it = new ArgumentIterator(this, book, sheet, nRow, nCol);

        if (!(f instanceof Formula)) {
            FormulaResult r = new FormulaResult();
            r.setError((short) 3);
            return r;
        }

        try {
            return it.run((Formula)f, bLook);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            FormulaResult r = new FormulaResult();
            r.setError((short) 3);
            return r;
        }
    }

    /**
     * Evaluates a pivot formula whose field and item names take the values names holds for them,
     * and hands the result to names as well.
     */
    public FormulaResult evaluate(FormulaRef f, Workbook book, IndexTokenSource names)
    {
        ArgumentIterator it = new ArgumentIterator(this, book, null, 0, 0);
        it.m_names = names;

        FormulaResult r;
        if (!(f instanceof Formula)) {
            r = new FormulaResult();
            r.setError((short) 3);
        } else {
            try {
                r = it.run((Formula)f, false);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                r = new FormulaResult();
                r.setError((short) 3);
            }
        }
        names.setValue(r);
        return r;
    }

    /**
     * A formula of one absolute reference to the area on the given sheet.
     */
    public FormulaRef areaToFormula(DrawingContext sheet, Workbook book, CellRange2 area)
    {
        RegionRef region = new RegionRef();
        region.add(area);
        return regionToFormula(sheet, book, region);
    }

    /**
     * A formula of the region's areas joined by the union operator.
     */
    public FormulaRef regionToFormula(DrawingContext sheet, Workbook book, RegionRef region)
    {
        CellRange2 area = new CellRange2();
        if (!region.getArea(0, area)) {
            return null;
        }
        TokenWriter rw = _getFormulaBuilder();
        try {
            rw.startTokens(false);
            int iSheet = (sheet != null) ? sheet.getSheetNumber() : 0;
            CopyContext ecp = getCopyContext((sheet != null) ? sheet.m_book : book, iSheet, iSheet,
                    book);
            for (int i = 0; region.getArea(i, area); i++) {
                boolean bCell = (area.getRow1() == area.getRow2()) && (area.getCol1() == area.getCol2());
                if (bCell) {
                    rw.addExternalRef(ecp, area.getRow1(), area.getCol1(), false, false, (short) 58, 0);
                } else {
                    rw.addExternalArea(ecp, area.getRow1(), area.getCol1(), area.getRow2(),
                            area.getCol2(), false, false, false, false, (short) 59, 0);
                }
                if (i > 0) {
                    rw.addOperator(ParseOp.getOp((short) 16), 0);
                }
            }
            return rw.finishTokens();
        } finally {
            release(rw);
        }
    }
}

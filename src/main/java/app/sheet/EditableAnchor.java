/*
 * Base anchor that registers itself both through AnchorBase and in the worksheet's m_anchorsEx
 * list, and receives sheet edit events. The edit checks and handlers here do nothing and are left
 * to subclasses. insertAnchor and deleteAnchor use a guard flag to skip a nested call made while
 * their own base-class work is running.
 */
package app.sheet;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.XmlParseException;

/**
 * an anchor that responds to sheet checking edit-events
 */
public abstract class EditableAnchor extends AnchorBase implements SheetEventListener {

    /**
     * True only while this anchor's base insert or delete is running.
     */
    private boolean inAnchorUpdate = false;

    public EditableAnchor(Worksheet dest, int top, int left, int height, int width, AnchorInterface.EAnchorType anchorType, int nOptions) {
        super(dest, top, left, height, width, anchorType, nOptions);
    }

    /**
     * The default checks throw nothing, and every handler below returns false, until a subclass
     * overrides them.
     */
    public void checkLocked(int left, int top, int right, int bottom, boolean bArrayFormula) throws SheetException {
    }

    public void checkNewArrayFormula(int left, int top, int right, int bottom) throws SheetException {
    }

    public void checkMultiSheetCellEdit(int left, int top, int right, int bottom) throws SheetException {
    }

    public boolean onEntry(int row, int col, CellData cell, boolean bArrayFormula) throws XmlParseException {
        return false;
    }

    public boolean onFormat(int left, int top, int right, int bottom, CellFormat fs) {
        return false;
    }

    public boolean onEditPaste(int left, int top, int right, int bottom, boolean bArrayFormula) {
        return false;
    }

    public boolean onEditPasteSpecial(int left, int top, int right, int bottom, short nFlags) {
        return false;
    }

    @Override
    public void insertAnchor(Worksheet sheetDest, boolean bKeepPivot) {
        // Trace: the outer call sets the guard and runs the base insert. If that insert re-enters,
        // the nested call sees true, clears the flag and does nothing, and the outer call then
        // clears it again. Only the first nested call is skipped, because it clears the guard.
        if (inAnchorUpdate) { // re-entrant call: only reset the guard
            inAnchorUpdate = false;
        } else {
            inAnchorUpdate = true;
            super.insertAnchor(sheetDest, bKeepPivot);
            inAnchorUpdate = false;
        }
    }

    @Override
    public void deleteAnchor(Worksheet sheetDest, boolean bKeepPivot) {
        // A dead anchor is never removed again; otherwise the guard works as in insertAnchor.
        if (isDead() || inAnchorUpdate) {
            inAnchorUpdate = false;
        } else {
            inAnchorUpdate = true;
            super.deleteAnchor(sheetDest, bKeepPivot);
            inAnchorUpdate = false;
        }
    }


    @Override
    public void insertAnchorDirect(Worksheet sheetDest) {
        super.insertAnchorDirect(sheetDest);
        // The anchor is added to m_anchorsEx after the base registration, and below it is removed
        // from m_anchorsEx after the base removal, so both lists stay in step.
        sheetDest.m_anchorsEx.insert(this);
    }

    @Override
    public void deleteAnchorDirect(Worksheet sheetDest) {
        super.deleteAnchorDirect(sheetDest);
        sheetDest.m_anchorsEx.delete(this);
    }


    @Override
    public ContextInstance newInstance(CopyContext copier) {
        // Copies made through a copy context are plain AnchorBase objects built from this one, not
        // instances of the subclass.
        return new AnchorBase(this, copier);
    }

    @Override
    public void copy(CopyTarget copier, CopyContext dest) {
        super.copy(copier, dest);
    }

    @Override
    public abstract AnchorInterface getClonedAnchor(CopyContext source);
}

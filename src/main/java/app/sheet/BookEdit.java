package app.sheet;

import app.model.UndoableEdit;

/**
 * An undoable edit that keeps a copy of the book.
 * Undo and redo swap the book with the stored copy.
 */
public abstract class BookEdit implements UndoableEdit, FormulaHolder {
	ShapeOwner view;
	Workbook book, copy;
	SheetGroup selectedRange;
	private boolean dead;
	String presentationName;
	private UndoableEdit secondaryUndo;
	UndoStepList undoSteps;
	Object viewState;
	
	/**
	 * The book is copied into the stored copy as soon as the edit is created. Registering as a
	 * formula holder lets the book reach the formulas in that copy; die() removes the
	 * registration.
	 */
	protected BookEdit(ShapeOwner _view, String _errorText) {
		view = _view;
		presentationName = _errorText;
		book = view.getBook();
		selectedRange = view.getSelectedRange(null);
			// Obtain the undo-relevant data from the view.
		book.addFormulaHolder(this);
		copy = new Workbook(book.getGroup(), true);
		copyInto(copy, book, /*_applyUndo*/false);
		viewState = view.saveViewState(book.getNullCopyInfo());
	}

	/** Copy type for copying into the book (undo) or out of it. **/
	protected short getCopyType(boolean type) {
		// true is for copying into the live book (undo), false for copying out of it.
		return type ? (short) 16385 : (short) -32767;
	}
	protected void copyInto(Workbook destination, Workbook source, boolean type) {
		SheetCopyContext copy = new SheetCopyContext();
		copy.setUndoInfo(selectedRange);
		copy.setCopyType(getCopyType(type));
		destination.copy(source, copy);
	}
	protected void swap() {
			// Swap the book and its stored copy.
		try {
			// The undo step is saved before the current book is captured and rolled back before
			// the stored copy is written over the book. Afterwards newCopy becomes the stored
			// copy, so the next swap reverses this one.
			if (undoSteps != null)
				undoSteps.saveStep();
			Object dall = view != null ? view.saveViewState(book.getNullCopyInfo()) : null;
			Workbook newCopy = new Workbook(book.getGroup(), true);
			copyInto(newCopy, book, /*_applyUndo*/false);
			if (undoSteps != null)
				undoSteps.rollbackStep();
			copyInto(book, copy, /*_applyUndo*/true);
			copy.quitGroup();
			copy = newCopy;
			if (dall != null) {
				// The view state saved earlier is restored, and the current state is kept for the
				// next swap. This happens only when there is a view.
				view.restoreViewState(viewState, book.getNullCopyInfo());
				viewState = dall;
			}
		} catch ( RuntimeException ee ) {
			// Undo steps are cleaned up on any runtime exception or Error, and the throwable is
			// rethrown.
			if (undoSteps != null)
				undoSteps.cleanupAfterSwapError();
			throw ee;
		} catch ( Error eee ) {
			if (undoSteps != null)
				undoSteps.cleanupAfterSwapError();
			throw eee;
		}
	}
	/** Releases the stored copy. Later calls do nothing. */
	public void die() {
		// The dead flag makes repeated calls do nothing.
		if (!dead) {
			dead = true;
			if (undoSteps != null)
				undoSteps.die();
			book.removeFormulaHolder(this);
			copy.quitGroup();
		}
	}

	/** Used for the undo or redo caption. **/
	public String getPresentationName() {
		return presentationName;
	}

	/** Note the logic is the same for both redo and undo, too. **/
	public void redo() {
		try {
			book.getLock();
			// Redo runs the secondary edit before the swap, and undo runs it after the swap, so
			// each reverses the other's order.
			if (secondaryUndo != null)
				secondaryUndo.redo();
			swap();
		} catch ( Exception ff ) {
			throw ff instanceof RuntimeException ? (RuntimeException) ff : new RuntimeException(ff);
		} finally {
			book.releaseLock();
		}
	}
	/** Note the logic is the same for both redo and undo, too. **/
	public void undo() {
		try {
			book.getLock();
			swap();
			if (secondaryUndo != null)
				secondaryUndo.undo();
		} catch ( Exception ff ) {
			throw ff instanceof RuntimeException ? (RuntimeException) ff : new RuntimeException(ff);
		} finally {
			book.releaseLock();
		}
	}

	/** Set the secondary undo object. **/
	public void setSecondaryUndo(UndoableEdit secondUndo) {
		secondaryUndo = secondUndo;
	}
	public UndoableEdit getSecondaryUndo() {
		return secondaryUndo;
	}

	/** 
	 * Visits the formulas of the stored copy and of the undo steps.
	 **/
	public void visitAllFormulas(boolean fRemoveNames, boolean fFixupIndirectLinks, boolean xlsFormulas, short visitType) throws InterruptedException {
		// The stored copy holds formulas that are not in the live book, so it is visited as well.
		copy.visitAllFormulas(fRemoveNames, fFixupIndirectLinks, null, true, false, xlsFormulas, visitType);
		if (undoSteps != null)
			undoSteps.visitAllFormulas(fRemoveNames, fFixupIndirectLinks, xlsFormulas, visitType);
	}

/////////////////////////////////////////////////////////////////
//
//	Static Methods
//
/////////////////////////////////////////////////////////////////

	/**
	 * Creates an edit covering the whole book.
	 **/
	public static BookEdit getGlobalEdit(ShapeOwner view, int resID) {
		return getGlobalEdit(view, SheetResources.getResources(view.getGroup()).getString(resID));
	}
	public static BookEdit getGlobalEdit(ShapeOwner view, String error) {
		return new GlobalEdit(view, error);
	}

	/**
	 * Creates an edit covering a region.
	 **/
	public static BookEdit getRegionEdit(ShapeOwner view, int resID) {
		return getRegionEdit(view, SheetResources.getResources(view.getGroup()).getString(resID));
	}
	public static BookEdit getRegionEdit(ShapeOwner view, String error) {
		return new RegionEdit(view, error);
	}

	/**
	 * Creates an edit covering a sheet.
	 **/
	public static BookEdit getSheetEdit(ShapeOwner view, int resID) {
		return getSheetEdit(view, SheetResources.getResources(view.getGroup()).getString(resID));
	}
	public static BookEdit getSheetEdit(ShapeOwner view, String error) {
		return new SheetEdit(view, error);
	}

	/**
	 * Creates an edit for objects that are not cells.
	 **/
	public static BookEdit getNonCellEdit(ShapeOwner view, int resID, boolean flag) {
		return getNonCellEdit(view, SheetResources.getResources(view.getGroup()).getString(resID), flag);
	}
	public static BookEdit getNonCellEdit(ShapeOwner view, String error, boolean flag) {
		return new NonCellEdit(view, error, flag);
	}
}

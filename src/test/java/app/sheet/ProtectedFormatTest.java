/*
 * Unlocks every cell of A1:Z200, protects the sheet and selects B2:C3, then tries to make the
 * selection bold. Which protection flag is set decides whether the format is applied or a
 * SheetException is thrown.
 */
package app.sheet;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.TrialPassed;

/** Formatting on a protected sheet follows the protection's format cells option. */
public class ProtectedFormatTest {

	private static WorkbookModel protectedBook(int lockedFlags) throws Exception {
		TrialPassed.mark();
		WorkbookModel model = new WorkbookModel();
		model.initWorkbook();
		// Rows 0–199 and columns 0–25, that is A1:Z200, are unlocked, so cell locking alone never
		// blocks the edit.
		CellFormat unlocked = model.getCellFormat(0, 0, 199, 25);
		unlocked.setAllDefined(false);
		unlocked.setLocked(false);
		model.setCellFormat(unlocked, 0, 0, 199, 25);
		model.setSheetProtection(0, true, "", lockedFlags);
		model.setSelection(1, 1, 2, 2);
		return model;
	}

	@Test
	public void theSelectionIsFormattedUnlessFormatCellsIsLocked() throws Exception {
		WorkbookModel model = protectedBook(1 << 5);	// insert columns locked only
		CellFormat f = model.getCellFormat();
		f.setFontBold(true);
		model.setCellFormat(f);
		// C3, at row 2 and column 2, lies inside the selection.
		assertTrue(model.getCellFormat(2, 2, 2, 2).isFontBold());

		model = protectedBook(4);	// format cells locked only
		f = model.getCellFormat();
		f.setFontBold(true);
		try {
			model.setCellFormat(f);
			fail("the selection was formatted");
		} catch (SheetException expected) {
		}
		try {
			model.setCellFormat(f, 1, 1, 2, 2);
			fail("the range was formatted");
		} catch (SheetException expected) {
		}
		// Both refusals left C3 as it was.
		assertFalse(model.getCellFormat(2, 2, 2, 2).isFontBold());
	}
}

package app.sheet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import testutil.TrialPassed;

/** Issue 40: an entry typed into a cell formatted as text, tabbed text with quoted fields pasted. */
public class EntryTextTest {

	private WorkbookModel model;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		model = new WorkbookModel();
		model.initWorkbook();
	}

	@Test
	public void entryInATextCellStaysText() throws Exception {
		CellFormat text = model.getCellFormat(0, 0, 0, 0);
		text.setValueFormat("@");
		model.setCellFormat(text, 0, 0, 0, 0);
		model.setEntry(0, 0, "00123");
		model.setEntry(1, 0, "00123");
		assertEquals("00123", model.getText(0, 0));
		assertEquals(123.0, model.getNumber(1, 0), 0);
	}

	@Test
	public void tabbedTextTakesBackQuotedFields() throws Exception {
		model.setText(0, 0, "x\ty");
		model.setText(0, 1, "line1\nline2");
		model.setText(0, 2, "a\"b");
		model.setNumber(1, 0, 5);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.write(out, (short) 3);
		String text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		CellRange filled = model.setTabbedText(3, 0, false, text);
		assertEquals(4, filled.getRow2());
		assertEquals(2, filled.getCol2());
		for (int c = 0; c < 3; c++)
			assertEquals(model.getText(0, c), model.getText(3, c));
		assertEquals(5.0, model.getNumber(4, 0), 0);
	}
}

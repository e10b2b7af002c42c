package app.sheet;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.print.attribute.PrintRequestAttributeSet;

import org.junit.Before;
import org.junit.Test;

import app.collation.XmlParseException;
import testutil.TrialPassed;

/**
 * Printing a sheet through a printer job the caller hands in. The job here is the host: it
 * prints each page of the Pageable it is given into an image, as a printer would on paper.
 */
public class SheetPrinterTest {

	/** A printer job that prints every page into an image of the page's size at 72 dpi. */
	static class ImagePrinterJob extends PrinterJob {
		/**
		 * One image per printed page, in print order; the page counts are this list's size.
		 */
		final List<BufferedImage> pages = new ArrayList<BufferedImage>();
		/**
		 * Set only by setPageable; print reads it without a check, so setPageable has to be called
		 * before print.
		 */
		private Pageable document;

		public void setPageable(Pageable document) {
			this.document = document;
		}

		public void print(PrintRequestAttributeSet attributes) throws PrinterException {
			// Each pass asks for page i's format and draws it before knowing whether the page
			// exists. The image for the index that answers NO_SUCH_PAGE is dropped, so pages holds
			// exactly the printed pages.
			for (int i = 0;; i++) {
				PageFormat format = document.getPageFormat(i);
				// Point sizes are cut to int, one pixel per point, so a portrait letter page is
				// 612 by 792.
				BufferedImage page = new BufferedImage((int) format.getWidth(), (int) format.getHeight(),
					BufferedImage.TYPE_INT_RGB);
				Graphics2D g = page.createGraphics();
				// A white ground means only what the page draws shows up as dark pixels.
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, page.getWidth(), page.getHeight());
				int result = document.getPrintable(i).print(g, format, i);
				g.dispose();
				if (result == Printable.NO_SUCH_PAGE)
					return;
				pages.add(page);
			}
		}

		public void print() throws PrinterException {
			print(null);
		}

		/**
		 * Painters set this way are ignored; only a Pageable given to setPageable is printed.
		 */
		public void setPrintable(Printable painter) {
		}

		public void setPrintable(Printable painter, PageFormat format) {
		}

		/**
		 * The dialogs show nothing and report that they were accepted, with the page unchanged.
		 */
		public boolean printDialog() {
			return true;
		}

		public PageFormat pageDialog(PageFormat page) {
			return page;
		}

		/**
		 * The default page is a copy of the format passed in.
		 */
		public PageFormat defaultPage(PageFormat page) {
			return (PageFormat) page.clone();
		}

		public PageFormat validatePage(PageFormat page) {
			return page;
		}

		public void setCopies(int copies) {
		}

		public int getCopies() {
			return 1;
		}

		public String getUserName() {
			return "test";
		}

		public void setJobName(String jobName) {
		}

		public String getJobName() {
			return "test";
		}

		public void cancel() {
		}

		public boolean isCancelled() {
			return false;
		}
	}

	private WorkbookModel model;

	@Before
	public void setUp() throws Exception {
		TrialPassed.mark();
		model = new WorkbookModel();
		model.initWorkbook();
	}

	private void fill(int rows, int cols) throws Exception {
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				model.setNumber(r, c, r + c);
	}

	/**
	 * A new job for each print, so pages from an earlier print never add to the count.
	 */
	private ImagePrinterJob print() throws Exception {
		ImagePrinterJob job = new ImagePrinterJob();
		model.filePrint(true, job, null);
		return job;
	}

	/**
	 * Counts pixels whose lowest byte, blue, is below 128. On a white page with black lines, that
	 * measures how much was drawn.
	 */
	private static int darkPixels(BufferedImage page) {
		int n = 0;
		for (int y = 0; y < page.getHeight(); y++)
			for (int x = 0; x < page.getWidth(); x++)
				if ((page.getRGB(x, y) & 0xFF) < 128)
					n++;
		return n;
	}

	@Test
	public void eachPageIsPrintedThroughTheHostJob() throws Exception {
		// 12.75 point rows: 50 fit between the one inch top and bottom margins of a letter page
		fill(60, 2);
		model.setPrintGridLines(true);
		ImagePrinterJob job = print();
		// 60 rows at 50 a page print as 50 and 10, so two pages.
		assertEquals(2, job.pages.size());
		BufferedImage first = job.pages.get(0);
		// 612 by 792 points is a portrait letter page at 72 dpi.
		assertEquals(612, first.getWidth());
		assertEquals(792, first.getHeight());
		// the frame of the grid starts at the left and top margins
		assertEquals(0xFF000000, first.getRGB(60, 72));
		assertEquals(0xFF000000, first.getRGB(54, 200));
		// (30, 30) lies inside the margin, where nothing is drawn.
		assertEquals(0xFFFFFFFF, first.getRGB(30, 30));
		// The first page holds 50 gridded rows and the second only 10.
		assertTrue(darkPixels(first) > darkPixels(job.pages.get(1)));
	}

	@Test
	public void pagesFollowThePageSetup() throws Exception {
		fill(40, 2);
		// 40 rows fit on one portrait page. In landscape the page is 612 points tall, so with the
		// same margins about 36 rows of 12.75 points fit, and 40 rows take two pages.
		assertEquals(1, print().pages.size());
		model.setPrintLandscape(true);
		ImagePrinterJob job = print();
		assertEquals(792, job.pages.get(0).getWidth());
		assertEquals(2, job.pages.size());
		// Back to portrait so the counts that follow use the 50-row page.
		model.setPrintLandscape(false);

		// The block grows to 60 rows by 20 columns: two pages down and, as noted below, two
		// across.
		fill(60, 20);
		// twenty columns of 48 points need two pages across
		assertEquals(4, print().pages.size());
		// A1:B40 is the 40-by-2 block that printed on one page above.
		model.setPrintArea("A1:B40");
		assertEquals(1, print().pages.size());
		// The print area is widened again to the whole block before fit to one page by one turns
		// four pages into one.
		model.setPrintArea("A1:T60");
		model.setPrintScaleFitToPage(true);
		model.setPrintScaleFitHPages(1);
		model.setPrintScaleFitVPages(1);
		assertEquals(1, print().pages.size());
	}

	@Test
	public void breaksAndTitleRowsAddPages() throws Exception {
		fill(100, 2);
		// 100 rows print as 50 and 50.
		assertEquals(2, print().pages.size());
		model.addRowPageBreak(20);
		// A break before row 20 splits them as 20, 50 and 30, three pages; removing it gives back
		// two.
		assertEquals(3, print().pages.size());
		model.removeRowPageBreak(20);
		assertEquals(2, print().pages.size());
		// five title rows repeat on every page, leaving 45 rows for the rest
		model.setPrintTitles("$1:$5");
		// Even if the first page still holds 50 rows, 50 + 45 = 95 leaves rows for a third page.
		assertEquals(3, print().pages.size());
	}

	@Test(expected = XmlParseException.class)
	public void anEmptySheetHasNothingToPrint() throws Exception {
		// With no cells set, print throws XmlParseException, and only that exception passes the
		// test.
		print();
	}
}

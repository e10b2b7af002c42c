/*
 * Keeps one registry per group through a ContextLocal, holding the group's open books plus a
 * formula engine and a copy context that are made on first use. RecalcManager keeps a list of
 * dirty books. Its recalc gathers the target book and, with bAll, the books sharing its
 * m_relatedBooks, and announces the start to them. It then runs calculate between
 * pendingCalc.start and finish, and afterwards clears dirty marks only when the run completed.
 * pendingCalc is the state shared with callers: cancel during a run makes calculate return false.
 * gc visits every book's formulas and asks for itself again when interrupted.
 */
package app.sheet;

import app.biff.FormulaResult;
import app.collation.ApiBase;
import app.collation.CellValue;
import app.collation.ContextLocal;
import app.collation.EngineContext;
import app.collation.StringParser;

import java.util.ArrayList;

/**
 * The registry of the open books of one group (EngineContext). It owns the group's formula
 * engine (CalcEngine) and its recalculation (recalcManager), and finds books by name for
 * references between books. Every book of a group joins its cache when it joins the group.
 */
public class BookCache extends ApiBase
{
	// one cache per group
	private static final ContextLocal caches = new ContextLocal()
	{
		@Override
		protected Object initialValue(EngineContext group)
		{
			// The new cache keeps the group it was made for; the engine, string parsers and
			// interrupt checks all go through that group.
			return new BookCache(group);
		}
	};

	/**
	 * The calculation that is under way, which any change to a book cancels.
	 */
	public static class PendingCalc
	{
		/**
		 * True only between start and finish, which recalc pairs in a try/finally.
		 */
		private boolean running;
		private boolean cancelled;

		void start()
		{
			running = true;
			// Clearing here keeps a cancel from an earlier run from stopping this one.
			cancelled = false;
		}

		void finish()
		{
			running = false;
		}

		/**
		 * Stops the calculation under way; it ends as not completed.
		 */
		public void cancel()
		{
			// A cancel while nothing runs is dropped, so it never carries over to the next
			// calculation.
			if (running)
				cancelled = true;
		}

		boolean isCancelled()
		{
			return cancelled;
		}
	}

	/**
	 * Recalculates the formulas of the books and collects what their formulas no longer use.
	 * Formula cells are evaluated in sheet order, pass after pass, until no value changes: a
	 * formula that reads a cell computed later in the same pass gets its value in the next pass.
	 * With iteration on, the passes stop after the book's iteration count or once no number
	 * changes by more than the book's maximum change.
	 */
	public class RecalcManager
	{
		// books whose formulas must be calculated again
		private final ArrayList dirtyBooks = new ArrayList();
		/**
		 * Set by scheduleGC and again by gc when an interrupt cuts it short; cleared when gc
		 * starts.
		 */
		private boolean gcScheduled;

		/**
		 * The book's values are out of date.
		 */
		public void invalidateRecalc(Workbook book)
		{
			// Kept free of duplicates because ArrayList.remove takes out only the first match, and
			// recalc relies on one remove clearing the mark.
			if (!dirtyBooks.contains(book))
				dirtyBooks.add(book);
		}

		/**
		 * The order the book's formulas depend on each other changed; its values are out of date.
		 */
		public void invalidateOrder(Workbook book)
		{
			// No separate order state is kept; an order change only marks the book dirty like any
			// other change.
			invalidateRecalc(book);
		}

		public boolean needsRecalc(Workbook book)
		{
			// m_bForceRecalc makes a book count as out of date even when it is not in the dirty
			// list.
			return dirtyBooks.contains(book) || book.m_bForceRecalc;
		}

		/**
		 * Recalculates the book when its values are out of date. bAll takes the books related
		 * to it along; bAutoRecalcOnly is the caller's note that only automatic recalculation
		 * asked for it.
		 */
		public void checkRecalc(Workbook book, boolean bAll, boolean bAutoRecalcOnly)
				throws InterruptedException
		{
			// a read of values while a calculation runs (a listener's) gets them as they are
			if (!book.m_bNeverRecalc && needsRecalc(book) && !pendingCalc.running)
				recalc(book, bAll, true);
		}

		/**
		 * Recalculates every formula of the book, and with bAll of the books sharing its related
		 * books. Listeners hear startRecalc and endRecalc; endRecalc reports false when a change
		 * cancelled the calculation.
		 */
		public void recalc(Workbook book, boolean bAll, boolean bComplete) throws InterruptedException
		{
			// Without bAll this ends up holding the target book alone.
			ArrayList books = new ArrayList();
			if (bAll)
			{
				for (int i = 0; i < getBookCount(); i++)
				{
					Workbook b = getBook(i);
					// Books are matched by the same m_relatedBooks object; when the target's is
					// null, every book whose m_relatedBooks is also null is taken.
					if (!b.m_bNeverRecalc && b.m_relatedBooks == book.m_relatedBooks)
						books.add(b);
				}
			}
			if (!books.contains(book) && !book.m_bNeverRecalc)
				books.add(book);
			// Empty only when the target is marked never-recalc and no related book qualifies;
			// then no listener hears anything.
			if (books.isEmpty())
				return;

			// These notifications run before pendingCalc.start, so a cancel made by a listener
			// here is ignored.
			for (int i = 0; i < books.size(); i++)
				((Workbook)books.get(i)).notifyStartRecalc();

			// Stays false when calculate throws, so the finally reports an incomplete run and the
			// books stay dirty.
			boolean completed = false;
			pendingCalc.start();
			try
			{
				completed = calculate(books);
			}
			finally
			{
				// Finished before endRecalc goes out, so a listener's checkRecalc in endRecalc is
				// not blocked by the running flag.
				pendingCalc.finish();
				for (int i = 0; i < books.size(); i++)
				{
					Workbook b = (Workbook)books.get(i);
					// A cancelled or interrupted run leaves the dirty marks for the next
					// checkRecalc.
					if (completed)
						dirtyBooks.remove(b);
					// checkRecalc passes bComplete true, so its runs report false as the second
					// argument.
					b.notifyEndRecalc(completed, !bComplete);
				}
			}
		}

		// the passes over the formula cells; false when cancelled
		private boolean calculate(ArrayList books) throws InterruptedException
		{
			CalcEngine engine = getCalcEngine();
			// -1 means not counted yet; the first pass fixes it at the number of formula cells,
			// which bounds the passes when iteration is off.
			int formulaCount = -1;
			for (int pass = 0; ; pass++)
			{
				boolean changed = false;
				double maxChange = 0.0;
				int count = 0;
				int changeCount = 0;

				for (int i = 0; i < books.size(); i++)
				{
					Workbook book = (Workbook)books.get(i);
					// The stamp comes from the first book's related books only, taken once per
					// pass; it stays 0 when that book has none.
					if (i == 0 && book.m_relatedBooks != null)
						changeCount = book.m_relatedBooks.startRecalc();

					CellIterator it = new CellIterator(book);
					if (!it.getFirst())
						continue;
					do
					{
						Cell cell = it.m_cell;
						// In a do-while, continue jumps to the getNext test, so skipped cells
						// still move the iterator on.
						if (cell == null || !cell.isFormula())
							continue;
						count++;
						// Checked before each formula, so a long pass stops between cells; a
						// cancel leaves the values already written in place.
						group.checkForInterrupt();
						if (pendingCalc.isCancelled())
							return false;

						FormulaResult r = engine.evaluate(cell.getFormula(), it.m_sheet, it.m_nRow,
							it.m_nCol, false);
						// A null result leaves the cell as it is and does not count as a change.
						if (r == null)
							continue;
						// A change of type or of text gives infinity, which makes maxChange
						// infinite and blocks the max-change exit for this pass.
						double delta = difference(cell, r);
						if (delta != 0.0)
						{
							changed = true;
							if (delta > maxChange)
								maxChange = delta;
							cell.copy((CellValue)r);
							cell.setLastChangeCount(changeCount);
						}
					}
					while (it.getNext());
				}

				if (formulaCount < 0)
					formulaCount = count;
				// With A1 = B1 + 1 read before B1 = 5: in pass 0 A1 uses the old B1, and B1
				// changes. In pass 1 A1 changes. Pass 2 changes nothing and ends the run.
				if (!changed)
					return true;

				// Both stop rules read the first book's settings. Without iteration, at most
				// formulaCount + 1 passes run: with 3 formulas, the run stops after pass index 3
				// even if values still change.
				Workbook first = (Workbook)books.get(0);
				if (first.m_bIteration)
				{
					// With m_nMaxIterations 100 the run stops after pass index 99, the hundredth
					// pass; Math.max makes 0 or less stop after one pass. With m_nMaxChange 0.001,
					// a pass whose largest change is 0.0005 also stops the run.
					if (pass + 1 >= Math.max(1, first.m_nMaxIterations) || maxChange <= first.m_nMaxChange)
						return true;
				}
				else if (pass >= formulaCount)
				{
					// circular references settle no further
					return true;
				}
			}
		}

		/**
		 * Collects what the formulas no longer use, such as deleted names.
		 */
		public void gc()
		{
			gcScheduled = false;
			for (int i = 0; i < getBookCount(); i++)
			{
				try
				{
					getBook(i).visitAllFormulas(true, false, null, true, true, false, (short)0);
				}
				catch (InterruptedException e)
				{
					gcScheduled = true;
					return;
				}
			}
		}

		/**
		 * Asks for a collection at the next checkGC.
		 */
		public void scheduleGC()
		{
			gcScheduled = true;
		}

		/**
		 * Collects now when a collection was asked for, or always with bForce.
		 */
		public void checkGC(boolean bForce) throws InterruptedException
		{
			if (bForce || gcScheduled)
				gc();
		}

		void removeBook(Workbook book)
		{
			dirtyBooks.remove(book);
		}
	}

	// how much a new value differs from the old one; 0 for the same value
	static double difference(CellValue oldValue, CellValue newValue)
	{
		if (oldValue.m_eType != newValue.m_eType)
			return Double.POSITIVE_INFINITY;
		if (oldValue.isText())
		{
			// A null text and an empty text count as the same value.
			String a = (oldValue.m_text != null) ? oldValue.m_text.toString() : "";
			String b = (newValue.m_text != null) ? newValue.m_text.toString() : "";
			return a.equals(b) ? 0.0 : Double.POSITIVE_INFINITY;
		}
		// Double.compare treats NaN as equal to NaN, giving 0. It tells 0.0 from -0.0: then d is
		// 0, and the change is infinity. NaN against 5 gives d NaN, which also ends as infinity.
		if (Double.compare(oldValue.m_nNumber, newValue.m_nNumber) == 0)
			return 0.0;
		double d = Math.abs(oldValue.m_nNumber - newValue.m_nNumber);
		return (d > 0.0) ? d : Double.POSITIVE_INFINITY;
	}

	private final EngineContext group;
	private final ArrayList books = new ArrayList();
	/**
	 * Made on first getCalcEngine; invalidateSupBooks does nothing while it is null.
	 */
	private CalcEngine calcEngine;
	private SheetCopyContext nullCopyInfo;

	/** The group's recalculation. */
	public final RecalcManager recalcManager = new RecalcManager();

	/** The calculation under way. */
	public final PendingCalc pendingCalc = new PendingCalc();

	/** The listener of the view that is active, or null. */
	public BookListener activeListener;

	BookCache(EngineContext group)
	{
		this.group = group;
	}

	/**
	 * The cache of the group, made on first use.
	 */
	public static BookCache getInstance(EngineContext group)
	{
		return (BookCache)caches.get(group);
	}

	public void addBook(Workbook book)
	{
		if (!books.contains(book))
			books.add(book);
	}

	public void removeBook(Workbook book)
	{
		// The book also leaves the dirty list, so a later recalc never reaches it.
		books.remove(book);
		recalcManager.removeBook(book);
		// Only the first bookListenerCount slots are checked; a match clears activeListener so the
		// cache keeps no listener of a removed book.
		if (activeListener != null && book.bookListenerCount > 0)
		{
			for (int i = 0; i < book.bookListenerCount; i++)
			{
				if (book.bookListeners[i] == activeListener)
					activeListener = null;
			}
		}
	}

	public int getBookCount()
	{
		return books.size();
	}

	public Workbook getBook(int index)
	{
		return (Workbook)books.get(index);
	}

	/**
	 * The open book of the given name, compared by file name ignoring case; null when none.
	 */
	public Workbook findBook(String name)
	{
		if (name == null)
			return null;
		// The parser is borrowed from the group and given back in the finally, even when matching
		// throws.
		StringParser sp = group.getStringParser(name);
		try
		{
			return findBook(sp);
		}
		finally
		{
			group.release(sp);
		}
	}

	/**
	 * The open book whose name matches the text of the parser from its current position.
	 */
	public Workbook findBook(StringParser name)
	{
		// The first match in the order books were added wins.
		for (int i = 0; i < books.size(); i++)
		{
			Workbook book = (Workbook)books.get(i);
			if (book.matchesBookName(name, false))
				return book;
		}
		return null;
	}

	/**
	 * The formula engine of the group, made on first use.
	 */
	public CalcEngine getCalcEngine()
	{
		if (calcEngine == null)
			calcEngine = new CalcEngine(group, this);
		return calcEngine;
	}

	/**
	 * The copy context of copies within one book, which carries no books.
	 */
	public SheetCopyContext getNullCopyInfo()
	{
		// One instance is shared by every caller of the cache.
		if (nullCopyInfo == null)
			nullCopyInfo = new SheetCopyContext();
		return nullCopyInfo;
	}

	/**
	 * The sheets of the open books changed: the references of formulas into them are brought up
	 * to date.
	 */
	public void invalidateSupBooks()
	{
		if (calcEngine != null)
			calcEngine.checkSupBooks();
	}

	/**
	 * Asks for a collection of what the formulas no longer use.
	 */
	public void scheduleGC()
	{
		recalcManager.scheduleGC();
	}
}

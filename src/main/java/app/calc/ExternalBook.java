/*
 * Collects the name, sheet names and defined names of an external book, which a reader supplies
 * through the inner RWExternalBook. The first getSupBook call makes the supporting book through
 * the FormulaContext and replays everything collected so far. Sheets and names added after that
 * call go straight to the supporting book as well as into the lists. Because of this, additions
 * reach the supporting book whichever order they come in, while the name does not.
 */
package app.calc;

import app.biff.FormulaContext;
import app.biff.SupBook;
import app.collation.EngineContext;

import java.util.ArrayList;

/**
 * A book that the formulas of a file refer to but that is not open: its name, its sheet names
 * and the names defined in it that formulas use. A file reader fills it through its
 * RWExternalBook side and then registers its supporting book with the calc engine.
 */
public class ExternalBook
{
	private final FormulaContext m_fc;
	private final RWExternalBook m_rw = new RWExternalBook();

	private String m_strName;
	/**
	 * Raw lists of Strings. They are kept so that getSupBook can replay them, and they keep
	 * growing after the supporting book exists.
	 */
	private final ArrayList m_sheetNames = new ArrayList();
	private final ArrayList m_names = new ArrayList();
	/**
	 * The group given in the most recent addNames call.
	 */
	private EngineContext m_group;
	private SupBook m_supBook;

	public ExternalBook(FormulaContext fc)
	{
		m_fc = fc;
	}

	/** The side a reader fills the book through. */
	public RWExternalBook getRWExternalBook()
	{
		return m_rw;
	}

	/**
	 * The writable side of the book. Sheets and names given before the supporting book is made
	 * are kept until then, so the order of the calls does not matter.
	 */
	public class RWExternalBook
	{
		/** The book's name as formulas show it, usually the path of the file. */
		public void setName(String strName)
		{
			m_strName = strName;
		}

		/** Adds sheet names (Strings) in the order of the book's sheets. */
		public void addSheets(ArrayList sheetNames)
		{
			for (int i = 0; i < sheetNames.size(); i++) {
				String s = (String)sheetNames.get(i);
				m_sheetNames.add(s);
				// Once the supporting book exists, each new sheet name goes to it directly,
				// because getSupBook replays the list only once.
				if (m_supBook != null)
					m_supBook.addSheetName(s);
			}
		}

		/** Adds the book-level names (Strings) that formulas may use in the book. */
		public void addNames(EngineContext group, ArrayList names)
		{
			// Each call replaces the group. The replay in getSupBook then passes this last group
			// with every name that was collected, including names that came with an earlier group.
			m_group = group;
			for (int i = 0; i < names.size(); i++) {
				String s = (String)names.get(i);
				m_names.add(s);
				if (m_supBook != null)
					m_supBook.addBadFormula(group, s, -1);
			}
		}

		/**
		 * The supporting book of the external book, made on the first call with the sheets and
		 * names given so far.
		 */
		public SupBook getSupBook()
		{
			if (m_supBook == null) {
				// Takes the name held at this first call. A setName call made afterwards changes
				// only m_strName and never reaches the supporting book.
				m_supBook = m_fc.makeSupBook(m_strName);
				for (int i = 0; i < m_sheetNames.size(); i++)
					m_supBook.addSheetName((String)m_sheetNames.get(i));
				for (int i = 0; i < m_names.size(); i++)
					m_supBook.addBadFormula(m_group, (String)m_names.get(i), -1);
			}
			return m_supBook;
		}
	}
}

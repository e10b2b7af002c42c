/*
 * Keeps an error code in the form it was given, BIFF byte or engine code, and converts it through
 * Cell when asked. Keys, hashing, equality, ordering, text and cell values all go through the
 * engine code. So an item read as a BIFF byte and one made from the matching engine code are the
 * same error.
 */
package app.pivot;

import app.sheet.Cell;

import app.collation.BiffString;
import app.collation.CellValue;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;

/**
 * An error shared item of a pivot cache field. The code is kept as given, either a BIFF error
 * byte (excel set) or an engine error code (1 #NULL! to 7 #N/A).
 */
public class ErrorItem extends Item
{
	private int code;
	private boolean excel;

	public ErrorItem (int code, boolean excel)
	{
		this.code = code;
		this.excel = excel;
	}

	ErrorItem (ErrorItem other, CopyContext context)
	{
		super (other, context);
		code = other.code;
		excel = other.excel;
	}

	@Override
	protected void sharedCopy (CopyTarget from, CopyContext context)
	{
		ErrorItem other = (ErrorItem) from;
		code = other.code;
		excel = other.excel;
		super.sharedCopy (from, context);
	}

	@Override
	public int compare (CopyTarget other, CopyContext context)
	{
		// This gives 0 for the same error and 1 for anything else; it is an equality test for
		// copying, not an order.
		return other instanceof ErrorItem
			&& getEngineCode () == ((ErrorItem) other).getEngineCode () ? 0 : 1;
	}

	// The engine error code, 1 to 7.
	protected int getEngineCode ()
	{
		return excel ? Cell.cvtFromExcelError ((short) code) : code;
	}

	/**
	 * The BIFF error byte, as the xlsb and xls records hold it (0x07 #DIV/0!, 0x2A #N/A...).
	 */
	public int getErrorCode ()
	{
		// Converts only when the code was stored in engine form.
		return excel ? code : Cell.cvtToExcelError ((short) code);
	}

	// The key is the engine code, so a BIFF byte and its engine code share one item.
	@Override
	protected Object getKey ()
	{
		return Integer.valueOf (getEngineCode ());
	}

	@Override
	protected BiffString getValueAsCharBuffer (EngineContext dc)
	{
		return new BiffString (CellValue.getErrorText (getEngineCode ()));
	}

	@Override
	protected void getValueInValue (CellValue cellValue)
	{
		cellValue.setError ((short) getEngineCode ());
	}

	@Override
	protected int getSortingPriority ()
	{
		// When kinds are mixed, errors at 5 sort after kinds with lower numbers, such as dates at
		// 2.
		return 5;
	}

	@Override
	protected int compare (EngineContext dc, Item item, boolean ignoreCase,
		boolean wildcards)
	{
		if (item instanceof ErrorItem)
			return Integer.compare (getEngineCode (), ((ErrorItem) item).getEngineCode ());
		return Integer.compare (getSortingPriority (), item.getSortingPriority ());
	}

	@Override
	public int hashCode ()
	{
		return getEngineCode ();
	}

	@Override
	public boolean equals (Object o)
	{
		return o instanceof ErrorItem && getEngineCode () == ((ErrorItem) o).getEngineCode ();
	}
} // ErrorItem

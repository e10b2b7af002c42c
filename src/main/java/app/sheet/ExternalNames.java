package app.sheet;

import app.collation.StringParser;

/**
 * The names a pivot formula may use besides those of the book: the fields and items of its pivot
 * table. The formula parser asks it to read a name at the parser's position; after a name is
 * read, the token to write and the name's index describe it.
 */
public interface ExternalNames
{
	/**
	 * Reads a field or item name at the parser's position and moves past it; false when none is
	 * there.
	 */
	boolean getNextIndexToken(StringParser ps) throws FormulaException;

	/** The token of the name read last. */
	short getCurrentTokenID();

	/** The index of the name read last. */
	int getCurrentIndex();
}

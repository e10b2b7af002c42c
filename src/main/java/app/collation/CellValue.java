/*
 * Holds a single typed cell value in m_eType, m_nNumber and m_text, with setters that change the
 * type and value together. It also reads error literals and typed numbers from text and formats
 * the value back as text in the context's locale. m_text is made only when a text value first
 * needs it and is kept afterwards for reuse. Because of this, m_text is read only when m_eType is
 * 2.
 */
package app.collation;

/**
 * The value of a cell or of a formula result. m_eType says what it holds: 0 empty, 1 a number in
 * m_nNumber, 2 text in m_text, 3 a logical value in m_nNumber (0 or 1), 4 an error whose code
 * (1 #NULL! to 7 #N/A) is in m_nNumber.
 */
public class CellValue
		extends ApiBase
{
	public short m_eType;
	public double m_nNumber;
	/**
	 * Made by makeEmptyText only when needed. It stays allocated when the value changes to another
	 * type, and may then hold old characters.
	 */
	public BiffString m_text;

	public CellValue ()
	{
	}

	//-----------------------------------------------------------------------
	// type

	public boolean isEmpty ()
	{
		return m_eType == 0;
	}

	public boolean isNumber ()
	{
		return m_eType == 1;
	}

	public boolean isText ()
	{
		return m_eType == 2;
	}

	public boolean isLogical ()
	{
		return m_eType == 3;
	}

	public boolean isError ()
	{
		return m_eType == 4;
	}

	/**
	 * Sets the type alone; the number and text stay as they are.
	 */
	public void setType (
			short type )
	{
		m_eType = type;
	}

	//-----------------------------------------------------------------------
	// setting

	@Override
	public void clear ()
	{
		m_eType = 0;
		m_nNumber = 0.0;
		// The text buffer is emptied rather than dropped, so it can be reused.
		if (m_text != null)
			m_text.clear();
	}

	public void setValue (
			double value )
	{
		m_eType = 1;
		m_nNumber = value;
	}

	public void setValue (
			boolean value )
	{
		m_eType = 3;
		m_nNumber = value ? 1.0 : 0.0;
	}

	public void setError (
			short code )
	{
		m_eType = 4;
		m_nNumber = code;
	}

	public void setText (
			String text )
	{
		makeEmptyText( (text != null) ? text.length() : 0 );
		if (text != null)
			m_text.append( text );
	}

	/**
	 * Makes the value an empty text and returns its buffer, for the caller to fill.
	 */
	public BiffString makeEmptyText (
			int capacity )
	{
		if (m_text == null)
			m_text = new BiffString( Math.max( capacity, 16 ) );
		else
			m_text.clear();
		m_eType = 2;
		m_nNumber = 0.0;
		return m_text;
	}

	public void copy (
			CellValue src )
	{
		m_eType = src.m_eType;
		m_nNumber = src.m_nNumber;
		// Text is copied only for text values. For any other type, this value's own buffer is left
		// as it is, and it is ignored because the type is not 2.
		if (src.m_eType == 2 && src.m_text != null) {
			makeEmptyText( src.m_text.getLength() );
			m_text.append( src.m_text );
		}
	}

	@Override
	public void copy (
			CopyTarget from,
			CopyContext context )
	{
		copy( (CellValue) from );
	}

	/**
	 * Reads an error literal such as #DIV/0! at the parser's position. When one is there, the
	 * value becomes that error, the parser moves past it and the result is true.
	 */
	public boolean getErrorToken (
			StringParser parser )
	{
		// Tries the literals in code order starting from 1; the first one that clipString accepts
		// decides the code.
		for (int code = 1; code < ERROR_TEXTS.length; ++code)
			if (parser.clipString( ERROR_TEXTS[code] )) {
				setError( (short) code );
				return true;
			}
		return false;
	}

	/**
	 * Turns text into a number when all of it, spaces aside, reads as one in the locale (the
	 * context's own when locale is null). The value then holds the number and the result is true;
	 * otherwise nothing changes.
	 */
	public boolean stringToNumber (
			EngineContext context,
			BiffString text,
			LocaleFormatSpec locale )
	{
		// The format found is dropped. Only whether the text read as a number matters here.
		return stringToNumber( context, text, locale, new short[] { -1 } );
	}

	/**
	 * As above, and text typed with a format reads too: see typedNumber. fmt gets the built-in
	 * format that fits (0 for a plain number).
	 */
	public boolean stringToNumber (
			EngineContext context,
			BiffString text,
			LocaleFormatSpec locale,
			short[] fmt )
	{
		if (text == null) return false;

		LocaleFormatSpec spec = (locale != null) ? locale : context.getBasicLocaleInfo();
		StringParser parser = context.getStringParser( text );

		try {
			// First attempt: a plain number with optional spaces around it, using only the decimal
			// separator.
			parser.clipWhiteSpace();
			if (parser.clipDouble( spec.m_ctDecimalSeparator )) {
				parser.clipWhiteSpace();
				if (parser.atEnd()) {
					setValue( parser.m_nDouble );
					fmt[0] = 0;
					return true;
				}
			}
		} finally {
			// The parser is released before typedNumber runs, whether the plain read succeeded or
			// not.
			context.release( parser );
		}
		double d = typedNumber( context, text.toString(), spec, fmt );
		// fmt[0] stays -1 or becomes -2 when typedNumber finds no number, and the value is then
		// left unchanged.
		if (fmt[0] < 0) return false;
		setValue( d );
		return true;
	}

	/**
	 * The number of text typed with its format: thousands separators (format 3, 4), a currency
	 * symbol in front (5, 7), a percent sign behind (9, 10), brackets for a negative (0, General).
	 * fmt gets the built-in format that fits, -2 for text in such a form that reads as no number
	 * (nor as a date), and stays -1 for other text.
	 */
	public static double typedNumber (
			EngineContext group,
			String entry,
			LocaleFormatSpec spec,
			short[] fmt )
	{
		String s = entry.trim();
		boolean bNegative = false;
		// A length above 2 requires something between the brackets. For example, (1,234) becomes
		// negative with the text 1,234.
		if (s.length() > 2 && s.charAt(0) == '(' && s.charAt(s.length() - 1) == ')') {
			bNegative = true;
			s = s.substring(1, s.length() - 1).trim();
		}
		// A minus inside brackets is not stripped. (-5) keeps -5, fails the sign check below and
		// gives -2.
		if (!bNegative && s.startsWith("-")) {
			bNegative = true;
			s = s.substring(1).trim();
		}
		// Without a symbol in the locale, $ is used.
		String currency = spec.m_stCurrencySymbol != null ? spec.m_stCurrencySymbol.toString() : "$";
		boolean bCurrency = currency.length() > 0 && s.startsWith(currency);
		if (bCurrency)
			s = s.substring(currency.length()).trim();
		// Percent is checked only when there is no currency symbol. For example, $5% keeps 5% as
		// the number text, which fails to read and gives -2.
		boolean bPercent = !bCurrency && s.endsWith("%");
		if (bPercent)
			s = s.substring(0, s.length() - 1).trim();
		// A sign left after the marks are stripped is refused, so a doubled or misplaced sign
		// never reads.
		if (s.length() > 0 && s.charAt(0) != '-' && s.charAt(0) != '+') {
			StringParser ps = group.getStringParser(s);
			try {
				if (ps.clipDouble(spec.m_ctThousandsSeparator, spec.m_ctDecimalSeparator) && ps.atEnd()) {
					char decimal = spec.m_ctDecimalSeparator != null ? spec.m_ctDecimalSeparator.m_char : '.';
					char thousands = spec.m_ctThousandsSeparator != null ? spec.m_ctThousandsSeparator.m_char : ',';
					boolean bDecimals = s.indexOf(decimal) >= 0;
					String whole = bDecimals ? s.substring(0, s.indexOf(decimal)) : s;
					// thousands separators stand between groups of three digits
					if (whole.indexOf(thousands) >= 0 && !whole.matches("\\d{1,3}(\\Q" + thousands + "\\E\\d{3})+")) {
						fmt[0] = -2;
						return 0;
					}
					double d = bNegative ? -ps.m_nDouble : ps.m_nDouble;
					if (bPercent) {
						// For example, 12.5% gives 0.125 with format 10, and 50% gives 0.5 with
						// format 9.
						fmt[0] = (short) (bDecimals ? 10 : 9);
						return d / 100;
					}
					// Currency wins over thousands separators. For example, $1,234.50 gives format
					// 7, and 1,234 gives format 3.
					if (bCurrency)
						fmt[0] = (short) (bDecimals ? 7 : 5);
					else if (s.indexOf(thousands) >= 0)
						fmt[0] = (short) (bDecimals ? 4 : 3);
					else
						fmt[0] = 0;	// a negative in General form
					return d;
				}
			} finally {
				group.release(ps);
			}
		}
		// Text with none of the marks leaves fmt as the caller set it; stringToNumber passes -1.
		if (bNegative || bCurrency || bPercent)
			fmt[0] = -2;
		return 0;
	}

	//-----------------------------------------------------------------------
	// reading

	public double getNumber ()
	{
		return m_nNumber;
	}

	public boolean getLogical ()
	{
		// Reads the number whatever the type. For a text value it is 0, so the result is false.
		return m_nNumber != 0.0;
	}

	/**
	 * The value read as a logical: numbers are true when not 0, text when it is the locale's
	 * TRUE word; errors and empty values are false.
	 */
	public boolean getLogical (
			EngineContext context )
	{
		switch (m_eType) {
			case 1:
			case 3:
				return m_nNumber != 0.0;
			case 2:
				// Only text matching the locale's TRUE word, ignoring case, is true; any other
				// text is false, including the FALSE word.
				return m_text != null && context.equalsIgnoreCase( m_text.toString(), context.m_stTrue.toString() );
			default:
				return false;
		}
	}

	/**
	 * Appends the value as text: a number in general form with the locale's decimal separator,
	 * TRUE or FALSE in the locale's words, an error by its literal. Empty values add nothing.
	 */
	public void getText (
			BiffString out,
			EngineContext context )
	{
		switch (m_eType) {
			case 1:
				// Uses the locale's decimal separator, so the text follows the locale rather than
				// Java's fixed '.'.
				context.append( m_nNumber, out, context.getBasicLocaleInfo().m_ctDecimalSeparator );
				break;
			case 2:
				if (m_text != null)
					out.append( m_text );
				break;
			case 3:
				out.append( (m_nNumber != 0.0 ? context.m_stTrue : context.m_stFalse).toString() );
				break;
			case 4:
				out.append( getErrorText( (int) m_nNumber ) );
				break;
			default:
				break;
		}
	}

	/**
	 * The value's text in the buffer, which is cleared first.
	 */
	public void getFormattedText (
			TextBuffer buffer,
			EngineContext context )
	{
		// getText only appends, so the buffer is cleared first to hold just this value.
		buffer.clear();
		getText( buffer, context );
	}

	/**
	 * The value as text: the text itself for text values, else a new buffer with getText's text.
	 */
	public BiffString getCharBuffer (
			EngineContext context )
	{
		// Returns the stored buffer itself, not a copy, so writing into it changes this value.
		if (m_eType == 2 && m_text != null)
			return m_text;

		BiffString text = new BiffString();

		getText( text, context );
		return text;
	}

	/**
	 * The literal of an error code, #N/A for a code that is not known.
	 */
	public static String getErrorText (
			int code )
	{
		// Any other code, including 0, falls back to #N/A. For example, code 9 gives #N/A.
		return (code > 0 && code < ERROR_TEXTS.length) ? ERROR_TEXTS[code] : ERROR_TEXTS[7];
	}

	/**
	 * Same type and value give 0.
	 */
	@Override
	public int compare (
			CopyTarget other )
	{
		if (super.compare( other ) != 0) return 1;

		CellValue o = (CellValue) other;

		if (o.m_eType != m_eType) return 1;
		// Text is compared by content, and a missing buffer counts as empty text.
		if (m_eType == 2)
			return (m_text == null ? "" : m_text.toString()).equals( o.m_text == null ? "" : o.m_text.toString() ) ? 0 : 1;
		// Double.compare treats NaN as equal to NaN but 0.0 as different from -0.0.
		return (Double.compare( m_nNumber, o.m_nNumber ) == 0) ? 0 : 1;
	}

	@Override
	public String toString ()
	{
		switch (m_eType) {
			case 1:
				return String.valueOf( m_nNumber );
			case 2:
				return (m_text != null) ? m_text.toString() : "";
			case 3:
				// Fixed English words, unlike getText, which uses the locale's words.
				return (m_nNumber != 0.0) ? "TRUE" : "FALSE";
			case 4:
				return getErrorText( (int) m_nNumber );
			default:
				return "";
		}
	}

	/**
	 * Index 0 is null, so each error code is its own index; getErrorToken and getErrorText skip
	 * it.
	 */
	private static final String[] ERROR_TEXTS = {
		null, "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"
	};
}

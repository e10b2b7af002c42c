/*
 * Declares the number-format contract of a cell: reading and setting the format kind, custom
 * format text in two forms, decimal places, negative-number and fraction styles, locale-based
 * presets with sample strings, and a sample value. It also defines the token constants that
 * callers pass and receive. EFormat tokens carry a short type code from 0 to 11, while ENegative
 * and EFraction tokens take no arguments. The two EProperty constants serve as property keys on
 * the PropertyHolder side.
 */
package app.collation;

import java.util.Locale;

public interface CellFormat
		extends PropertyHolder
{
	int getDecimalPlaces ();

	String getCustomFormat ();

	String getCustomFormatLocal ();

	EFormat getFormatType()
		throws XmlParseException;

	int getPresetSpecialFormat ();

	int getPresetTimeFormat ();

	int getPresetDateFormat ();

	String[] getPresetLocales ();

	String[] getPresetCurrencyLocales ();

	String[] getPresetSpecialFormatSamples ();

	String[] getPresetSpecialFormatSamples (
			int localeIndex );

	String[] getPresetTimeFormatSamples ();

	String[] getPresetTimeFormatSamples (
			int localeIndex );

	String[] getPresetDateFormatSamples ();

	String[] getPresetDateFormatSamples (
			int localeIndex );

	ENegative getNegativeStyle ();

	EFraction getFractionFormat ();

	CellValue getValueFormatSampleValue ();

	int getPresetLocale ();

	int getPresetLocaleIndex (
			Locale locale );

	void setTextFormat ();

	void setGeneralFormat ();

	void setFixedFormat (
			int decimals,
			ENegative negative,
			boolean useThousands );

	void setCurrencyFormat (
			int decimals,
			ENegative negative );

	void setCurrencyFormat (
			int decimals,
			ENegative negative,
			int currencyIndex );

	void setCustomFormat (
			String editString )
		throws NullFormatException, XmlParseException;

	void setCustomFormatLocal (
			String editString )
		throws NullFormatException, XmlParseException;

	void setScientificFormat (
			int decimals );

	void setPercentFormat (
			int decimals );

	void setFractionFormat (
			EFraction fractionFormat );

	void setAccountingFormat (
			int currencyIndex,
			int decimals );

	void setAccountingFormat (
			int currencyIndex );

	void setPresetSpecialFormat (
			int formatIndex );

	void setPresetSpecialFormat (
			int formatIndex,
			int localeIndex );

	void setPresetTimeFormat (
			int formatIndex );

	/**
	 * The argument order differs between overloads: the locale index comes first here and in
	 * setPresetDateFormat(int, int), but second in setPresetSpecialFormat(int, int).
	 */
	void setPresetTimeFormat (
			int localeIndex,
			int formatIndex );

	void setPresetDateFormat (
			int formatIndex );

	void setPresetDateFormat (
			int localeIndex,
			int formatIndex );

	void setValueFormatSampleValue (
			CellValue value );

	//-----------------------------------------------------------------------

	final static class EFormat
		extends NumberFormatBase
	{
		/**
		 * Hands the type code to NumberFormatBase; CellNumberFormat.toFormatType returns these
		 * constants only for codes 0 to 8.
		 */
		public EFormat (
				short type )
		{
			super( type );
		}
	}

	/**
	 * Adds no state, and its constructor takes no arguments, so nothing in this class sets the
	 * four negative-style constants apart beyond their identity; EFraction is built the same way.
	 */
	final static class ENegative
		extends NumberFormatBase
	{
	}

	final static class EFraction
		extends NumberFormatBase
	{
	}

	//-----------------------------------------------------------------------

	final static EProperty eFormat = new EProperty();
	/**
	 * eFormat and eType are instances of the nested EProperty, the only key type
	 * CellNumberFormat.validateProperty accepts; CellNumberFormat marks both defined together when
	 * it stores a format.
	 */
	final static EProperty eType = new EProperty();

	/**
	 * The codes match the case labels in CellNumberFormat.toFormatType, which has no case for 9,
	 * 10 or 11.
	 */
	final static EFormat eGeneral = new EFormat( (short) 0 );
	final static EFormat eNumber = new EFormat( (short) 1 );
	final static EFormat eCurrency = new EFormat( (short) 2 );
	final static EFormat eDate = new EFormat( (short) 3 );
	final static EFormat eTime = new EFormat( (short) 4 );
	final static EFormat ePercentage = new EFormat( (short) 5 );
	final static EFormat eFraction = new EFormat( (short) 6 );
	final static EFormat eScientific = new EFormat( (short) 7 );
	final static EFormat eText = new EFormat( (short) 8 );
	final static EFormat eAccounting = new EFormat( (short) 9 );
	final static EFormat eSpecial = new EFormat( (short) 10 );
	final static EFormat eCustom = new EFormat( (short) 11 );

	final static ENegative eNegativeMinus = new ENegative();
	final static ENegative eNegativeRed = new ENegative();
	final static ENegative eNegativeParentheses = new ENegative();
	final static ENegative eNegativeRedParentheses = new ENegative();

	final static EFraction eFractionOneDigit = new EFraction();
	final static EFraction eFractionTwoDigits = new EFraction();
	final static EFraction eFractionThreeDigits = new EFraction();
	final static EFraction eFractionHalves = new EFraction();
	final static EFraction eFractionQuarters = new EFraction();
	final static EFraction eFractionEighths = new EFraction();
	final static EFraction eFractionSixteenths = new EFraction();
	final static EFraction eFractionTenths = new EFraction();
	final static EFraction eFractionHundredths = new EFraction();

	/**
	 * Overrides getNextPosition to draw from one static counter shared by every instance of this
	 * nested class.
	 */
	final static class EProperty
			extends PropertyHolder.EProperty
	{
		@Override
		public int getNextPosition ()
		{
			// Post-increment, so the first call returns 0 and the next 1; nothing in this class
			// resets the counter.
			return positionCounter++;
		}

		private static int positionCounter;
	}
}

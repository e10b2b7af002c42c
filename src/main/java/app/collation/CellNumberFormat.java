/*
 * Implements the cell number-format contract around one parsed ValueFormat, held in the field
 * copy, plus a sample CellValue held in compare. Custom format text is parsed into a ValueFormat,
 * and unparsed back to text, through the engine group from Environment.getGroup() while the
 * group's lock is held. It uses either the locale info requested with 536870912 or the no-argument
 * one. Storing a format through setValueFormat(ValueFormat) also updates the eFormat and eType
 * defined flags, which compare and add rely on. Most preset, style and fixed-format members are
 * empty or return constant defaults.
 */
package app.collation;

import java.util.Locale;

public class CellNumberFormat
		extends ManagedObject
		implements CellFormat
{
	public CellNumberFormat (
			ObjectOwner owner )
	{
		super( owner );
	}

	protected CellNumberFormat (
			CellNumberFormat original,
			CopyContext useFlags )
	{
		super( original, useFlags );
	}

	@Override
	public ContextInstance newInstance (
			CopyContext useFlags )
	{
		// The protected constructor only calls the base, so copy and compare are not assigned
		// during construction.
		return new CellNumberFormat( this, useFlags );
	}

	@Override
	public void copy (
			CopyTarget target,
			CopyContext useFlags )
	{
		copy = ((CellNumberFormat) target).copy;

		super.copy( target, useFlags );
	}

	//-----------------------------------------------------------------------
	// ManagedObject implementation

	@Override
	public void validateProperty (
			PropertyHolder.EProperty prop )
			throws ErrorCode
	{
		// Only nested CellFormat.EProperty keys, such as eFormat and eType, pass; any other key
		// raises ErrorCode.
		if (!(prop instanceof CellFormat.EProperty)) throw new ErrorCode();
	}

	//-----------------------------------------------------------------------
	// CopyTarget implementation

	@Override
	public int compare (
			CopyTarget subject,
			CopyContext useFlags )
	{
		int ret = super.compare( subject, useFlags );
		if (ret != 0) return ret;

		CellNumberFormat obj = (CellNumberFormat) subject;

		// Returns only 0 or 1, so this is an equality test, not an ordering; a defined/undefined
		// mismatch counts as different.
		if (isDefined() != obj.isDefined()) return 1;

		// Formats match when they are the same reference, both null included, or when
		// ValueFormat.compare reports 0; the sample value takes no part.
		return (copy == obj.copy || (copy != null && copy.compare( obj.copy, useFlags ) == 0))
				? 0 : 1;
	}

	//-----------------------------------------------------------------------
	// CellFormat implementation

	@Override
	public int getDecimalPlaces ()
	{
		return 0;
	}

	@Override
	public String getCustomFormat ()
	{
		EngineContext group = Environment.getGroup();
		group.getLock();
		// The argument 536870912 selects this locale info, while getCustomFormatLocal uses the
		// no-argument overload; setCustomFormat and setCustomFormatLocal pair up the same way.
		String res = getValueFormat( group.getBasicLocaleInfo( 536870912 ));
		group.releaseLock();

		return res;
	}

	@Override
	public String getCustomFormatLocal ()
	{
		EngineContext group = Environment.getGroup();
		group.getLock();
		String res = getValueFormat( group.getBasicLocaleInfo() );
		group.releaseLock();

		return res;
	}

	@Override
	public EFormat getFormatType () throws XmlParseException
	{
		// With no format the kind is eGeneral; otherwise toFormatType maps the ValueFormat's type
		// code.
		return (copy != null)
					? toFormatType( copy.getType() )
					: eGeneral;
	}

	@Override
	public int getPresetSpecialFormat ()
	{
		return 0;
	}

	@Override
	public int getPresetTimeFormat ()
	{
		return 0;
	}

	@Override
	public int getPresetDateFormat ()
	{
		return 0;
	}

	@Override
	public String[] getPresetLocales ()
	{
		return null;
	}

	@Override
	public String[] getPresetCurrencyLocales ()
	{
		return null;
	}

	@Override
	public String[] getPresetSpecialFormatSamples ()
	{
		return null;
	}

	@Override
	public String[] getPresetSpecialFormatSamples (
			int localeIndex )
	{
		return null;
	}

	@Override
	public String[] getPresetTimeFormatSamples ()
	{
		return null;
	}

	@Override
	public String[] getPresetTimeFormatSamples (
			int localeIndex )
	{
		return null;
	}

	@Override
	public String[] getPresetDateFormatSamples ()
	{
		return null;
	}

	@Override
	public String[] getPresetDateFormatSamples (
			int localeIndex )
	{
		return null;
	}

	@Override
	public ENegative getNegativeStyle ()
	{
		return eNegativeMinus;
	}

	@Override
	public EFraction getFractionFormat ()
	{
		return eFractionOneDigit;
	}

	@Override
	public CellValue getValueFormatSampleValue ()
	{
		return compare;
	}

	public void add (
			ValueFormat valueFormat )
	{
		// Merges formats: once eFormat is in use, it stays defined only if it already was and
		// valueFormat is the very same object, so adding A then A keeps it defined while A then B
		// clears it; otherwise the format is simply stored.
		if (isUseProp( eFormat ))
			setDefineProp( eFormat, isDefineProp( eFormat ) && copy == valueFormat );
		else
			setValueFormat( valueFormat );
	}

	@Override
	public int getPresetLocale ()
	{
		return 0;
	}

	@Override
	public int getPresetLocaleIndex (
			Locale locale )
	{
		return 0;
	}

	@Override
	public void setTextFormat ()
	{
	}

	@Override
	public void setGeneralFormat ()
	{
	}

	@Override
	public void setFixedFormat (
			int decimals,
			ENegative negative,
			boolean thousands )
	{
	}

	@Override
	public void setCurrencyFormat (
			int decimals,
			ENegative negative )
	{
	}

	@Override
	public void setCurrencyFormat (
			int decimals,
			ENegative negative,
			int currencyIndex )
	{
	}

	@Override
	public void setCustomFormat (
			String editString )
			throws NullFormatException
	{
		// Null is rejected before the lock is taken; setCustomFormatLocal makes no such check.
		if (editString == null) throw new NullFormatException();

		EngineContext group = Environment.getGroup();
		group.getLock();
		setValueFormat( editString, group.getBasicLocaleInfo( 536870912 ) );
		group.releaseLock();
	}

	@Override
	public void setCustomFormatLocal (
			String editString )
			throws NullFormatException
	{
		EngineContext group = Environment.getGroup();
		group.getLock();
		setValueFormat( editString, group.getBasicLocaleInfo() );
		group.releaseLock();
	}

	@Override
	public void setScientificFormat (
			int decimals )
	{
	}

	@Override
	public void setPercentFormat (
			int decimals )
	{
	}

	@Override
	public void setFractionFormat (
			EFraction fractionFormat )
	{
	}

	@Override
	public void setAccountingFormat (
			int currencyIndex,
			int decimals )
	{
	}

	@Override
	public void setAccountingFormat (
			int currencyIndex )
	{
	}

	@Override
	public void setPresetSpecialFormat (
			int formatIndex )
	{
	}

	@Override
	public void setPresetSpecialFormat (
			int formatIndex,
			int localeIndex )
	{
	}

	@Override
	public void setPresetTimeFormat (
			int formatIndex )
	{
	}

	@Override
	public void setPresetTimeFormat (
			int localeIndex,
			int formatIndex )
	{
	}

	@Override
	public void setPresetDateFormat (
			int formatIndex )
	{
	}

	@Override
	public void setPresetDateFormat (
			int localeIndex,
			int formatIndex )
	{
	}

	@Override
	public void setValueFormatSampleValue (
			CellValue value )
	{
		compare = value;
	}

	//-----------------------------------------------------------------------
	// CellNumberFormat implementation

	public String getValueFormat (
			LocaleFormatSpec localeInfo )
	{
		BiffString ret = new BiffString();

		// With no format nothing is written, and the text of the fresh BiffString is returned.
		if (copy != null)
			copy.unparse( Environment.getGroup(), localeInfo, ret );

		return ret.toString ();
	}

	public ValueFormat getValueFormatObject ()
	{
		return copy;
	}

	public void setValueFormat (
			ValueFormat format )
	{
		copy = format;

		// Both flags follow whether a format is present, so passing null clears them.
		setDefineProp( eFormat, copy != null );
		setDefineProp( eType, copy != null );
	}

	public void setValueFormat (
			String editString,
			LocaleFormatSpec localeInfo )
			throws NullFormatException
	{
		// Parses into a fresh ValueFormat, so the current format is replaced only on success; the
		// one-element array is an out-parameter whose value is not read here.
		ValueFormat vfo = new ValueFormat( 0, false );
		EngineContext group = Environment.getGroup();

		StringParser editStringBuf = group.getStringParser( editString );

		if (vfo.parse( group, editStringBuf, new int[ 1 ], localeInfo ))
		{
			group.release( editStringBuf );
			setValueFormat( vfo );
		}
		else
		{
			// On failure the parser is restarted and its text is recorded on vfo, which is not
			// stored, so the previous format stays in place.
			editStringBuf.restart();
			vfo.m_cbBadFormat = new BiffString( editStringBuf.toString() );
		}
	}

	public void setValueFormatObject (
			ValueFormat format )
	{
		// Unlike setValueFormat(ValueFormat), this swaps the format without touching the eFormat
		// and eType flags.
		copy = format;
	}

	@Override
	public String toString ()
	{
		// Any exception from the base toString yields null instead of propagating.
		try
		{
			return super.toString();
		}
		catch (Exception ignore)
		{
		}

		return null;
	}

	protected CellFormat.EFormat toFormatType (
			short type )
			throws ErrorCode
	{
  		// Maps type codes 0 to 8 to the CellFormat constants; 9, 10, 11 and any other code raise
  		// ErrorCode.
  		switch(type)
		{
			case 0:
				return eGeneral;

			case 1:
				return eNumber;

			case 2:
				return eCurrency;

			case 3:
				return eDate;

			case 4:
				return eTime;

			case 5:
				return ePercentage;

			case 6:
				return eFraction;

			case 7:
				return eScientific;

			case 8:
				return eText;

			default:
				throw new ErrorCode();
		}
	}

	//-----------------------------------------------------------------------

	private ValueFormat copy;
	/**
	 * Sample value, stored and returned unchanged by the sample-value accessors.
	 */
	private CellValue compare;
}

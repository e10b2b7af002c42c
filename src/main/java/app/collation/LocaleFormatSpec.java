/*
 * Holds a locale's date, time, number and currency settings, and builds number-format fragments
 * from them. Equality covers every setting field plus the superclass state, and hashing XORs
 * almost all of them. The get* prefix and suffix builders combine sign position, parentheses,
 * currency placement and separation into escaped format text such as "\-", "\(" and underscore
 * pairs. The append* variants write plain characters into a buffer the caller supplies. In both
 * boolean arrays, index 0 is the positive case and index 1 the negative one.
 */
package app.collation;

public class LocaleFormatSpec
extends TypedObject {
	public DecimalSeparator m_ctDateSeparator;
	public short  m_eDateOrder;
	public short  m_eDateTimeType;
	public boolean  m_bDateSeparatorMismatch;
	
	public LocalizedName  m_stAM;
	public LocalizedName  m_stPM;
	public LocalizedName  m_stAMPM;
	public DecimalSeparator m_ctTimeSeparator;

	public LocalizedName  m_stCurrencySymbol;
	public DecimalSeparator m_ctDecimalSeparator;
	public DecimalSeparator m_ctThousandsSeparator;
	public int m_nCurrencyDecimalPlaces;
	/**
	 * These arrays are not allocated here, and every builder indexes them with 0 or 1. Both must
	 * hold at least two entries before any builder runs, or it throws.
	 */
	public boolean[]  m_currencySymbolOnRight; // positive, negative
	public boolean[]  m_currencySymbolSeparated;
	public boolean  m_bCurrencySymbolOutsideNegative;
	public boolean  m_bNegativeOnRight;
	public boolean  m_bNegativeParentheses;
	public boolean  m_bPercentSignSeparated;
	
	/**
	 * If negative, the currency symbol is written in double quotes.<BR>
	 * Otherwise it is written as <code>[$symbol]</code>; when greater than
	 * <code>0</code>, a hyphen and this value follow the symbol inside the brackets.
	 **/
	 
	protected int quoteMode = -1;


	public DecimalSeparator m_ctUserEscape;
	public DecimalSeparator m_ctAutoFillSeparator;
	public DecimalSeparator m_ctListSeparator;
	/**
	 * Compared in equals but left out of hashCode. Leaving it out is allowed, because equal
	 * objects still hash equal.
	 */
	public char[]  m_listSepAsArray = new char[1];
	public DecimalSeparator m_ctArrayColSeparator;
	public DecimalSeparator m_ctArrayRowSeparator;
	public boolean  m_bA4Paper;
	public boolean  m_bMetric;
	
	/**
	 * Lets a subclass pass its own object type. The public constructor below always passes the
	 * class-wide id from getObjType.
	 */
	protected LocaleFormatSpec(int nType, int typeId, int handle) {
		super(nType, typeId, handle);
	}// <init>
	
	public LocaleFormatSpec(int typeId, int handle) {
		super(getObjType(), typeId, handle);
	}// <init>

	/**
	 * Object fields are dereferenced directly, so each one must be non-null on this instance. The
	 * arrays go through Arrays.equals, which tolerates null.
	 */
	public boolean equals(Object object) {
		if(this==object) {
			return true;
		}
		if (!(object instanceof LocaleFormatSpec)) {
			return false;
		}

		LocaleFormatSpec that = (LocaleFormatSpec)object;
		return super.equals(object)
		&& m_ctDateSeparator.equals(that.m_ctDateSeparator)
		&&            m_eDateOrder== that.m_eDateOrder
		&&            m_eDateTimeType == that.m_eDateTimeType
		&&            m_bDateSeparatorMismatch == that.m_bDateSeparatorMismatch
		&&            m_stAM.equals(that.m_stAM)
		&&            m_stPM.equals(that.m_stPM)
		&&            m_stAMPM.equals(that.m_stAMPM)
		&&            m_ctTimeSeparator.equals(that.m_ctTimeSeparator)
		&&            m_stCurrencySymbol.equals(that.m_stCurrencySymbol)
		&&            m_ctDecimalSeparator.equals(that.m_ctDecimalSeparator)
		&&            m_ctThousandsSeparator.equals(that.m_ctThousandsSeparator)
		&&            m_nCurrencyDecimalPlaces == that.m_nCurrencyDecimalPlaces
		&& java.util.Arrays.equals(m_currencySymbolOnRight, that.m_currencySymbolOnRight)
		&& java.util.Arrays.equals(m_currencySymbolSeparated, that.m_currencySymbolSeparated)
		&& m_bCurrencySymbolOutsideNegative == that.m_bCurrencySymbolOutsideNegative
		&& m_bNegativeOnRight == that.m_bNegativeOnRight
		&& m_bNegativeParentheses == that.m_bNegativeParentheses
		&& m_bPercentSignSeparated == that.m_bPercentSignSeparated
		&& quoteMode == that.quoteMode
		&& m_ctUserEscape.equals(that.m_ctUserEscape)
		&& m_ctAutoFillSeparator.equals(that.m_ctAutoFillSeparator)
		&& m_ctListSeparator.equals(that.m_ctListSeparator)
		&& java.util.Arrays.equals(m_listSepAsArray, that.m_listSepAsArray)
		&& m_ctArrayColSeparator.equals(that.m_ctArrayColSeparator)
		&& m_ctArrayRowSeparator.equals(that.m_ctArrayRowSeparator)
		&&            m_bA4Paper == that.m_bA4Paper
		&&            m_bMetric == that.m_bMetric;
		
	}// equals


    /**
     * XORs the superclass hash, the field hashes and the raw numeric fields. Each boolean is
     * placed on its own bit (0 and 3 to 8) by boolBit, so swapping two flag values changes the
     * result.
     */
    public int hashCode()
    {
        int nHash = super.hashCode()
            ^ m_ctDateSeparator.hashCode()
            ^ m_eDateOrder
            ^ m_eDateTimeType
            ^ boolBit(m_bDateSeparatorMismatch,0)
            ^ m_stAM.hashCode()
            ^ m_stPM.hashCode()
            ^ m_stAMPM.hashCode()
            ^ m_ctTimeSeparator.hashCode()
            ^ m_stCurrencySymbol.hashCode()
            ^ m_ctDecimalSeparator.hashCode()
            ^ m_ctThousandsSeparator.hashCode()
            ^ m_nCurrencyDecimalPlaces
            ^ boolArrayBits(m_currencySymbolOnRight,1)
            ^ boolArrayBits(m_currencySymbolSeparated,2)
            ^ boolBit(m_bCurrencySymbolOutsideNegative,3)
            ^ boolBit(m_bNegativeOnRight,4)
            ^ boolBit(m_bNegativeParentheses,5)
            ^ boolBit(m_bPercentSignSeparated,6)
            ^ quoteMode
            ^ m_ctUserEscape.hashCode()
            ^ m_ctAutoFillSeparator.hashCode()
            ^ m_ctListSeparator.hashCode()
            ^ m_ctArrayColSeparator.hashCode()
            ^ m_ctArrayRowSeparator.hashCode()
            ^ boolBit(m_bA4Paper,7)
            ^ boolBit(m_bMetric,8);

        return nHash;
    }// hashCode


    /**
     * Returns a single set bit or zero; for example, boolBit(true, 5) is 32.
     */
    private int boolBit(boolean a, int nBit)
    {
        return a? 1<<nBit : 0;
    } 


    /**
     * Seeds the result with the array length, so arrays of different lengths diverge. It then XORs
     * bit (i+nStart)%32 for each true entry. For example, {true,true} with nStart 2 gives 2^4^8 =
     * 14. A null array throws.
     */
    private int boolArrayBits(boolean[] flags, int nStart)
    {
        int nRet = flags.length;
        for(int i = 0; i < flags.length; i++)
        {
            if(flags[i])
            {
                nRet ^= 1<< (i+nStart)%32;
            }
        }
        return nRet;
    }// boolArrayBits


	
	/**
	 * Builds a new buffer with '_' before every character of the symbol, so "ab" becomes "_a_b".
	 * The token's character array must be non-null.
	 */
	protected final BiffString appendCurrencyPrefix(LocalizedName str) {
		BiffString buf = new BiffString();
		for (int i = 0; i < str.m_chars.length; i++) {
			buf.append('_'); 
			buf.append(str.m_chars[i]);
		}
		return buf;
	}// appendCurrencyPrefix
	
	/**
	 * With quoteMode -1 and symbol "X", this writes "X" in double quotes. With 0 it writes [$X],
	 * and with 3 it writes [$X-3].
	 */
	protected final void appendCurrencySuffix(BiffString buf) {
		if (quoteMode < 0) {
			buf.append('"');
		}
		else {
			buf.append("[$");
		}
		buf.append(m_stCurrencySymbol);
		if (quoteMode < 0) {
			buf.append('"');
		}
		else {
			if (quoteMode > 0) {
				buf.append('-');
				buf.append(quoteMode);
			}
			buf.append(']');
		}
	}// end appendCurrencySuffix
	
	/**
	 * Picks "_(" when negatives use parentheses and the negative symbol sits on the left.
	 * Otherwise it picks "_ " when the sign is outside the symbol on the same side, or when
	 * parentheses are used, and "_-" for anything else. This is the sign-outside test that the
	 * builders below use with a positive section present.
	 */
	public final BiffString getAccountingAlignPrefix() {
		return new BiffString(
			(m_bNegativeParentheses && !m_currencySymbolOnRight[1])
				? "_("
				: (
					(m_bCurrencySymbolOutsideNegative &&        (m_bNegativeOnRight == m_currencySymbolOnRight[1]))
						|| m_bNegativeParentheses
						? "_ "
						: "_-"
				)
		);
	} // getAccountingAlignPrefix

	/**
	 * Mirrors getAccountingAlignPrefix, with "_)" in place of "_(" under the same conditions.
	 */
	public final BiffString getAccountingAlignSuffix() {
		return new BiffString(
			(m_bNegativeParentheses && !m_currencySymbolOnRight[1])
				? "_)"
			: (
					(m_bCurrencySymbolOutsideNegative &&
					(m_bNegativeOnRight == m_currencySymbolOnRight[1]))
					|| m_bNegativeParentheses
					? "_ "
					: "_-")
		);
	}// getAccountingAlignSuffix
	
	/**
	 * Returns empty text when this sign's symbol goes on the right. Otherwise it returns the
	 * quoted or bracketed symbol, followed by an escaped space when the symbol is separated.
	 */
	public final BiffString getCurrencyPrefix(int iPos0Neg1) {
		BiffString buf = new BiffString();
		if (!m_currencySymbolOnRight[iPos0Neg1]) {
			appendCurrencySuffix(buf);
			if (m_currencySymbolSeparated[iPos0Neg1]) {
				buf.append("\\ ");
			}
		}
		return buf;
	}// end getCurrencyPrefix
	
	/**
	 * Plain-text counterpart of getCurrencyPrefix: it writes the raw symbol and an unescaped
	 * space, and returns the same buffer so calls can chain.
	 */
	public final BiffString appendCurrencyPrefix(BiffString buf, int iPos0Neg1) {
		if (!m_currencySymbolOnRight[iPos0Neg1]) {
			buf.append(m_stCurrencySymbol);
			if (m_currencySymbolSeparated[iPos0Neg1]) {
				buf.append(' ');
			}
		}
		return buf;
	}// appendCurrencyPrefix
	
	/**
	 * Callers pass !bCurrencyOutsideAnchor as bEven. A right-side symbol then comes out as
	 * underscore padding instead of quoted or bracketed text.
	 */
	public final BiffString getCurrencySuffix(int iPos0Neg1, boolean b, boolean bEven) {
		BiffString buf = new BiffString();
		if (m_currencySymbolOnRight[iPos0Neg1]) {
			if (m_currencySymbolSeparated[iPos0Neg1]) {
				buf.append("\\ ");
			}

			if (bEven) {
				buf.append(appendCurrencyPrefix(m_stCurrencySymbol));
			}//if bEven
			else {
				appendCurrencySuffix(buf);
			}//else
		} //if currency symbol on right

		else// currency symbol on left
		{

			// With a left-side symbol, output appears only when b is set and the opposite sign
			// puts its symbol on the right. In that case the output is padding, never the visible
			// symbol.
			if (b) {
				// Flips the index between 0 and 1: 0 becomes 1, and 1 becomes 0.
				int iOpposite = (iPos0Neg1 + 1) & 1;
				if (m_currencySymbolOnRight[iOpposite]) {
					if (m_currencySymbolSeparated[iOpposite]) {
						buf.append("_ ");
					}
					buf.append(appendCurrencyPrefix(m_stCurrencySymbol));
				}
			}
		}//else left
		return buf;
	} // getCurrencySuffix

	/**
	 * Right-side counterpart of appendCurrencyPrefix: an optional space is written first, then the
	 * raw symbol.
	 */
	public final BiffString appendCurrencySuffix(BiffString buf, int iPos0Neg1) {
		if (m_currencySymbolOnRight[iPos0Neg1]) {
			if (m_currencySymbolSeparated[iPos0Neg1]) {
				buf.append(' ');
			}

			buf.append(m_stCurrencySymbol);
		}
		return buf;
	}// appendCurrencySuffix
	
	/**
	 * Emits, in order: the leading sign or pad, the currency symbol when bCurrencyOutsideAnchor is
	 * set, "* " when a positive section exists, and finally the sign when it goes after the fill.
	 * Take parentheses, a left-side unseparated symbol "$", quoteMode -1 and both flags true. The
	 * result is _(, then "$" in quotes, then "* \(".
	 */
	public final BiffString getNegPrefix(boolean fPositiveZoneIsPresent, boolean bCurrencyOutsideAnchor) {
		BiffString buf = new BiffString();

		boolean bSignOutsideAnchor = m_bCurrencySymbolOutsideNegative && (m_bNegativeOnRight==m_currencySymbolOnRight[1])
			|| fPositiveZoneIsPresent && m_bNegativeParentheses;

		if(bSignOutsideAnchor) {
			if(fPositiveZoneIsPresent) {
				buf.append(
					(
						m_bNegativeParentheses && !m_currencySymbolOnRight[1])
						? "_("
						: "_ "
				);
			}//if fPositiveZoneIsPresent
		}//if bSignOutsideAnchor
		else {
			// The sign is not outside here, so a literal "\(" or "\-" leads. The "_-" pad is used
			// only when the minus goes on the right and a positive section exists.
			if(m_bNegativeParentheses) {
				buf.append("\\(");
			}//if m_bNegativeParentheses
			else {
				if(!m_bNegativeOnRight) {
					buf.append("\\-");
				}//if !m_bNegativeOnRight
				else if(fPositiveZoneIsPresent) {
					buf.append("_-");
				}//else if fPositiveZoneIsPresent
			}//else
		}//else

		if(bCurrencyOutsideAnchor) {
			buf.append(getCurrencyPrefix(1)); // neg currency symbol
		}//if bCurrencyOutsideAnchor

		if(fPositiveZoneIsPresent) {
			buf.append("* ");
		}//if fPositiveZoneIsPresent

		// Places the sign after the fill only in the sign-outside case. A right-side minus is left
		// to getNegSuffix.
		if(bSignOutsideAnchor) {
			if(m_bNegativeParentheses) {
				buf.append("\\(");
			}//if m_bNegativeParentheses
			else {
				if(!m_bNegativeOnRight) {
					buf.append("\\-");
				}//if !m_bNegativeOnRight
			}//else
		}//if
		return buf;
	}// getNegPrefix

	/**
	 * The currency symbol is written only when a positive section exists. It goes before the sign
	 * when the symbol sits outside the negative, and after it otherwise; with parentheses and "$"
	 * outside, the output is "$(".
	 */
	public final BiffString appendNegPrefix(BiffString buf, boolean fPositiveZoneIsPresent) {

		if(fPositiveZoneIsPresent && m_bCurrencySymbolOutsideNegative) {
			appendCurrencyPrefix(buf, 1);
		}
		if (m_bNegativeParentheses) {
			buf.append('(');
		}
		else if (! m_bNegativeOnRight) {
			buf.append('-');
		}
		if(fPositiveZoneIsPresent && !m_bCurrencySymbolOutsideNegative) {
			appendCurrencyPrefix(buf, 1);
		}
		return buf;
	}// appendNegPrefix

	/**
	 * Mirrors getNegPrefix. With the sign outside, the closing sign precedes the currency suffix;
	 * otherwise it follows it.
	 */
	public final BiffString getNegSuffix(boolean fPositiveZoneIsPresent, boolean bCurrencyOutsideAnchor) {
		BiffString buf = new BiffString();
   
   boolean bSignOutsideAnchor = 
      (m_bCurrencySymbolOutsideNegative 
         && ( m_bNegativeOnRight == m_currencySymbolOnRight[1] ) )
      || ( fPositiveZoneIsPresent  && m_bNegativeParentheses );

  if( bSignOutsideAnchor )
  {
   if( m_bNegativeParentheses )
   {  
    buf.append("\\)");
   } // if m_bNegativeParentheses 
   else
    if( m_bNegativeOnRight )
    {
     buf.append("\\-"); 
    }
  } //if( bSignOutsideAnchor )
   // currency symbol on right?
  buf.append( getCurrencySuffix( 1, fPositiveZoneIsPresent, !bCurrencyOutsideAnchor ) );
   
  // The trailing "_ " is skipped exactly when getNegPrefix opened with "_(", that is, with
  // parentheses and the negative symbol on the left.
  if( bSignOutsideAnchor )
  {
	  if( fPositiveZoneIsPresent )
	  {
		  if( m_currencySymbolOnRight[1] || !m_bNegativeParentheses )
		  {
			  buf.append( "_ " );
		  }
	  }
  } // bSignOutsideAnchor
  else
  {
   if( m_bNegativeParentheses )
   {
    buf.append("\\)");
   } // if m_bNegativeParentheses 
   else
    if( m_bNegativeOnRight )
    {
     buf.append("\\-");
    } // if m_bNegativeOnRight
    else
     if( fPositiveZoneIsPresent )
     {
		  buf.append("_-");
     }
  } 
    
  return buf;
 } // getNegSuffix

 /**
  * Mirror of appendNegPrefix. The symbol comes before the closing sign when it is not outside the
  * negative, and after it when it is.
  */
 public final BiffString appendNegSuffix(BiffString buf, boolean fPositiveZoneIsPresent )
 {
  if( fPositiveZoneIsPresent && !m_bCurrencySymbolOutsideNegative )
   appendCurrencySuffix( buf, 1 );
  if( m_bNegativeParentheses )
   buf.append(')'); 
  else
   if( m_bNegativeOnRight )
    buf.append('-');
  
  if( fPositiveZoneIsPresent && m_bCurrencySymbolOutsideNegative )
   appendCurrencySuffix( buf, 1 ); 
   
  return buf;
 } // appendNegSuffix

 /**
  * Uses the same sign-outside test as the negative builders. It chooses "_(", "_ " or "_-" from
  * the same conditions as getNegPrefix's leading part, and emits it only when a positive section
  * exists.
  */
 public final BiffString getPosPrefix(boolean fPositiveZoneIsPresent, boolean bCurrencyOutsideAnchor)
 {
  BiffString buf = new BiffString();

  boolean bSignOutsideAnchor 
	  = m_bCurrencySymbolOutsideNegative 
	  && 
	  ( m_bNegativeOnRight == m_currencySymbolOnRight[1] ) 
      || fPositiveZoneIsPresent && m_bNegativeParentheses;

  if( fPositiveZoneIsPresent )
  {
   buf.append(
    m_bNegativeParentheses ?
    ( m_currencySymbolOnRight[1] ? "_ " : "_(" )
    : (bSignOutsideAnchor ? "_ " : "_-") );
  } // if(fPositiveZoneIsPresent)


  if( bCurrencyOutsideAnchor )
   buf.append( getCurrencyPrefix( 0 ) ); // pos currency symbol

  if( fPositiveZoneIsPresent )
   buf.append("* ");

  return buf;
 }// getPosPrefix

 /**
  * Writes the same sequence as getNegSuffix, but emits underscore pairs where getNegSuffix emits a
  * literal ")" or "-".
  */
 public final BiffString getPosSuffix( boolean fPositiveZoneIsPresent, boolean bCurrencyOutsideAnchor )
 {
  BiffString buf = new BiffString();

  boolean bSignOutsideAnchor 
		= (m_bCurrencySymbolOutsideNegative 
		&& ( m_bNegativeOnRight == m_currencySymbolOnRight[1] ) ) 
          || fPositiveZoneIsPresent && m_bNegativeParentheses;


  if( bSignOutsideAnchor )
  {
   if( m_bNegativeParentheses )
    buf.append("_)");
   else
    if( m_bNegativeOnRight ) 
     buf.append("_-");
  } // if( bSignOutsideAnchor )
  buf.append( getCurrencySuffix( 0, fPositiveZoneIsPresent, !bCurrencyOutsideAnchor ) );
  

  if( bSignOutsideAnchor )
  {	 
   if( fPositiveZoneIsPresent )
   {
	if( m_currencySymbolOnRight[1] || !m_bNegativeParentheses ) 
		buf.append("_ ");
   }
  }
  else
  {
   // Unlike getNegSuffix, "_-" is emitted whenever the minus goes on the right or a positive
   // section exists.
   if( m_bNegativeParentheses )
		buf.append("_)");
   else
	if( m_bNegativeOnRight || fPositiveZoneIsPresent )
		buf.append("_-");
  } 
  return buf;
 }// getPosSuffix
	
 public static int getObjType() {
  return objType;
 }


 
 /**
  * Allocated once when the class initializes, and shared by every instance built through the
  * public constructor.
  */
 private static int objType = allocateId();

}

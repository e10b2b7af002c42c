/*
 * Formats doubles into a BiffString as an integer, a plain decimal or scientific notation.
 */
package app.collation;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Scratch state for turning numbers into text, kept per engine context.
 */
public class ComparatorCache
{
	public ComparatorCache ()
	{
	}

	/**
	 * Appends num with up to 15 significant digits: plainly when the exponent is from -9 to 14,
	 * else as in 1.5E+20. The decimal point is the separator's character.
	 */
	public void appendDoubleToBuf (
			double num,
			BiffString buf,
			DecimalSeparator separator )
	{
		String text;

		if (Double.isNaN( num ) || Double.isInfinite( num ))
			text = "#NUM!";
		else if (num == Math.rint( num ) && Math.abs( num ) < 1e15)
			text = Long.toString( (long) num );
		else {
			// The exact binary value is rounded half up to 15 significant digits and stripped: 0.1
			// becomes 0.1 with precision 1 and scale 1, so exponent -1 and plain output.
			BigDecimal value = new BigDecimal( num ).round( digits ).stripTrailingZeros();
			int exponent = value.precision() - value.scale() - 1;

			// Example: 1.5e20 is whole but too large for the long branch; it strips to precision 2
			// and scale -19, giving exponent 20 and 1.5E+20.
			text = (exponent >= -9 && exponent < 15) ? value.toPlainString() : value.toString();
			if (separator != null && separator.m_char != '.')
				text = text.replace( '.', separator.m_char );
		}
		buf.append( text );
	}

	private final MathContext digits = new MathContext( 15 );
}

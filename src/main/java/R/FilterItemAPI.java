/*
 * Declares how callers set and clear the filter of one autofilter column: one condition, two
 * conditions joined by and or or, or a top or bottom count or percent of numbers.
 */
package R;

import app.collation.XmlParseException;

/**
 * The filter of one autofilter column as callers use it. Operators: 1 &lt;, 2 =, 3 &lt;=,
 * 4 &gt;, 5 &lt;&gt;, 6 &gt;=; text may hold the wildcards * and ?, and a null text with = or
 * &lt;&gt; selects blank or non-blank cells.
 */
public interface FilterItemAPI
{
   /**
    * True when the filter lets every row through.
    */
   public boolean isShowAll();

   /**
    * One condition, with an operator code from 1 to 6 as listed above.
    */
   public void setCriteria( short op, String text ) throws XmlParseException;

   /**
    * Two conditions, joined by and when and is set, by or otherwise.
    */
   public void setCriteria( short op1, String text1, short op2, String text2,
      boolean and ) throws XmlParseException;

   /**
    * Shows the count largest (top) or smallest numbers, or count percent of them.
    */
   public void setTopTen( boolean top, boolean percent, int count )
      throws XmlParseException;

   public void clearCriteria() throws XmlParseException;
}

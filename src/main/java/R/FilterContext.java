package R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

import app.sheet.Cell;
import app.sheet.CellRange2;
import app.sheet.DrawingContext;

import app.collation.CellRefParser;
import app.collation.XmlParseException;

/**
 * The advanced filter: tests the rows of a database range against a criteria range and
 * copies the rows that pass to an extract range. Subclasses filter in place instead.
 */
public class FilterContext
{
   protected DrawingContext databaseSheet;
   protected CellRange2 databaseArea;
   protected DrawingContext criteriaSheet;
   protected CellRange2 criteriaArea;
   protected DrawingContext extractSheet;
   protected CellRange2 extractArea;
   private final boolean copyRows;
   protected boolean extracted;

   // Extract state: the database columns copied, in extract order, and the next row to fill.
   private int[] extractCols;
   private int extractRow;
   private int extractLimit;

   /**
    * @param copyRows true to copy the passing rows to the extract range
    */
   public FilterContext( boolean copyRows )
   {
      this.copyRows = copyRows;
   }

   public void setDatabase( DrawingContext sheet, String range )
      throws XmlParseException
   {
      if( range == null )
      {
         throw new XmlParseException( "The database range is missing or invalid." );
      }
      databaseSheet = sheet;
      databaseArea = parseRange( range );
   }

   /**
    * A null range means no criteria: every row passes.
    */
   public void setCriteria( DrawingContext sheet, String range )
      throws XmlParseException
   {
      criteriaSheet = sheet;
      criteriaArea = range == null ? null : parseRange( range );
   }

   public void setExtract( DrawingContext sheet, String range )
      throws XmlParseException
   {
      extractSheet = sheet;
      extractArea = range == null ? null : parseRange( range );
   }

   /**
    * True when the last extract copied a row, or, filtering in place, hid one.
    */
   public boolean dataWasExtracted()
   {
      return extracted;
   }

   // Reads "A1:D20", "$A$1:$D$20" or "Sheet1!$A$1:$D$20"; the sheet is given apart.
   protected static CellRange2 parseRange( String range ) throws XmlParseException
   {
      String text = range;
      int bang = text.lastIndexOf( '!' );
      if( bang >= 0 )
      {
         text = text.substring( bang + 1 );
      }
      text = text.replace( "$", "" ).trim();
      return new CellRefParser().getArea( text );
   }

   /**
    * Compiles the criteria range: its first row names database fields, each later row is one
    * alternative whose non-empty cells must all hold. A criteria header naming no field is
    * an error.
    */
   public FilterInfo getFilterInfo( boolean matchCase, boolean unique )
      throws XmlParseException
   {
      FilterInfo info = new FilterInfo( matchCase, unique );
      if( criteriaArea == null || databaseArea == null )
      {
         return info;
      }
      int row1 = criteriaArea.getRow1();
      int col1 = criteriaArea.getCol1();
      int col2 = criteriaArea.getCol2();
      int[] fieldCols = new int[col2 - col1 + 1];
      for( int col = col1; col <= col2; ++col )
      {
         fieldCols[col - col1] = -1;
         String name = getText( criteriaSheet, row1, col );
         if( name.length() > 0 )
         {
            fieldCols[col - col1] = findField( name );
            if( fieldCols[col - col1] < 0 )
            {
               throw new XmlParseException( "The criteria range has a missing or illegal field name." );
            }
         }
      }
      for( int row = row1 + 1; row <= criteriaArea.getRow2(); ++row )
      {
         ArrayList<Term> terms = new ArrayList<Term>();
         for( int col = col1; col <= col2; ++col )
         {
            if( fieldCols[col - col1] < 0 )
            {
               continue;
            }
            FieldValue value = readValue( criteriaSheet, row, col );
            if( value.kind == FieldValue.eBlank )
            {
               continue;
            }
            Condition condition = new Condition();
            if( value.kind == FieldValue.eNumber )
            {
               condition.setNumber( (short)2, value.number );
            }
            else
            {
               condition.parse( value.text );
            }
            terms.add( new Term( fieldCols[col - col1], condition ) );
         }
         // A criteria row with no conditions lets every row pass.
         info.addAlternative( terms.toArray( new Term[terms.size()] ) );
      }
      return info;
   }

   // The sheet column of the database field called name, or -1.
   private int findField( String name ) throws XmlParseException
   {
      int row = databaseArea.getRow1();
      for( int col = databaseArea.getCol1(); col <= databaseArea.getCol2(); ++col )
      {
         if( name.equalsIgnoreCase( getText( databaseSheet, row, col ) ) )
         {
            return col;
         }
      }
      return -1;
   }

   /**
    * Tests every data row of the database (all rows below its header row) and passes each to
    * rowPassed or rowFailed.
    */
   public void extract( FilterInfo info ) throws XmlParseException
   {
      if( databaseArea == null )
      {
         throw new XmlParseException( "The database range is missing or invalid." );
      }
      extracted = false;
      startExtract();
      HashSet<String> seen = info.unique ? new HashSet<String>() : null;
      int row2 = databaseArea.getRow2();
      for( int row = databaseArea.getRow1() + 1; row <= row2; ++row )
      {
         boolean pass = info.matches( this, row );
         if( pass && seen != null )
         {
            pass = seen.add( rowKey( row, info.matchCase ) );
         }
         if( pass )
         {
            rowPassed( row );
         }
         else
         {
            rowFailed( row );
         }
      }
      finishExtract();
   }

   // Prepares the extract range: its first row gives the fields to copy, or, when empty, all
   // fields are copied under a copy of the database header.
   protected void startExtract() throws XmlParseException
   {
      if( !copyRows )
      {
         return;
      }
      if( extractArea == null )
      {
         throw new XmlParseException( "The extract range is missing or invalid." );
      }
      int row1 = extractArea.getRow1();
      int col1 = extractArea.getCol1();
      ArrayList<Integer> cols = new ArrayList<Integer>();
      for( int col = col1; col <= extractArea.getCol2(); ++col )
      {
         String name = getText( extractSheet, row1, col );
         if( name.length() == 0 )
         {
            break;
         }
         int field = findField( name );
         if( field < 0 )
         {
            throw new XmlParseException( "The extract range has a missing or illegal field name." );
         }
         cols.add( Integer.valueOf( field ) );
      }
      if( cols.isEmpty() )
      {
         for( int col = databaseArea.getCol1(); col <= databaseArea.getCol2(); ++col )
         {
            cols.add( Integer.valueOf( col ) );
            copyCell( databaseArea.getRow1(), col, row1, col1 + cols.size() - 1 );
         }
      }
      extractCols = new int[cols.size()];
      for( int n = 0; n < extractCols.length; ++n )
      {
         extractCols[n] = cols.get( n ).intValue();
      }
      extractRow = row1 + 1;
      // A one-row extract range takes as many rows as there are data rows.
      extractLimit = extractArea.getRow1() == extractArea.getRow2()
         ? row1 + databaseArea.getRow2() - databaseArea.getRow1()
         : extractArea.getRow2();
      if( extractLimit >= extractRow )
      {
         // Flags 6 clear the contents and keep the formats, as merging cells does.
         extractSheet.clearRange( extractRow, col1,
            extractLimit, col1 + extractCols.length - 1, (short)6 );
      }
   }

   protected void finishExtract() throws XmlParseException
   {
   }

   protected void rowPassed( int row ) throws XmlParseException
   {
      if( !copyRows )
      {
         return;
      }
      if( extractRow > extractLimit )
      {
         throw new XmlParseException( "The extract range is full." );
      }
      int col1 = extractArea.getCol1();
      for( int n = 0; n < extractCols.length; ++n )
      {
         copyCell( row, extractCols[n], extractRow, col1 + n );
      }
      ++extractRow;
      extracted = true;
   }

   protected void rowFailed( int row ) throws XmlParseException
   {
   }

   // Copies the value of one database cell, not its formula.
   private void copyCell( int srcRow, int srcCol, int dstRow, int dstCol )
      throws XmlParseException
   {
      FieldValue value = readValue( databaseSheet, srcRow, srcCol );
      if( value.kind == FieldValue.eNumber )
      {
         extractSheet.setEntry( dstRow, dstCol, formatNumber( value.number ) );
      }
      else if( value.kind == FieldValue.eText )
      {
         extractSheet.setText( dstRow, dstCol, value.text );
      }
   }

   private static String formatNumber( double number )
   {
      if( number == Math.rint( number ) && Math.abs( number ) < 1e15 )
      {
         return Long.toString( (long)number );
      }
      return Double.toString( number );
   }

   // Joins the values of all database fields of a row, for unique records.
   private String rowKey( int row, boolean matchCase ) throws XmlParseException
   {
      StringBuilder key = new StringBuilder();
      for( int col = databaseArea.getCol1(); col <= databaseArea.getCol2(); ++col )
      {
         FieldValue value = readValue( databaseSheet, row, col );
         key.append( value.kind ).append( ':' );
         if( value.kind == FieldValue.eNumber )
         {
            key.append( value.number );
         }
         else if( value.kind == FieldValue.eText )
         {
            key.append( matchCase ? value.text : value.text.toLowerCase() );
         }
         key.append( '\u0000' );
      }
      return key.toString();
   }

   /**
    * The value of a cell as a filter sees it.
    */
   protected FieldValue readValue( int row, int col ) throws XmlParseException
   {
      return readValue( databaseSheet, row, col );
   }

   static FieldValue readValue( DrawingContext sheet, int row, int col )
      throws XmlParseException
   {
      FieldValue value = new FieldValue();
      Cell cell = sheet.getCell( row, col );
      if( cell == null || cell.isEmpty() )
      {
         value.kind = FieldValue.eBlank;
         value.text = "";
      }
      else if( cell.isNumber() )
      {
         value.kind = FieldValue.eNumber;
         value.number = cell.getNumber();
         value.text = sheet.getFormattedText( row, col );
      }
      else
      {
         value.kind = FieldValue.eText;
         value.text = sheet.getFormattedText( row, col );
         if( value.text == null )
         {
            value.text = "";
         }
      }
      return value;
   }

   private static String getText( DrawingContext sheet, int row, int col )
      throws XmlParseException
   {
      String text = readValue( sheet, row, col ).text;
      return text == null ? "" : text.trim();
   }

   /**
    * A cell value: blank, a number (with its displayed text) or text.
    */
   static class FieldValue
   {
      static final int eBlank = 0;
      static final int eNumber = 1;
      static final int eText = 2;

      int kind;
      double number;
      String text;
   }

   /**
    * One comparison against a value: an operator (1 &lt;, 2 =, 3 &lt;=, 4 &gt;, 5 &lt;&gt;,
    * 6 &gt;=, 0 none) and a number, a text or nothing. With nothing, = matches blank cells
    * and &lt;&gt; non-blank ones. Text for = and &lt;&gt; may hold the wildcards * and ?,
    * with ~ taking the next character literally.
    */
   public static class Condition
   {
      public static final short eNone = 0;
      public static final short eLess = 1;
      public static final short eEqual = 2;
      public static final short eLessEqual = 3;
      public static final short eGreater = 4;
      public static final short eNotEqual = 5;
      public static final short eGreaterEqual = 6;

      public short op;
      public boolean isNumber;
      public double number;
      /** The text compared, or null to test for blanks. */
      public String text;
      private Pattern pattern;

      public void clear()
      {
         op = eNone;
         isNumber = false;
         number = 0;
         text = null;
         pattern = null;
      }

      public boolean isEmpty()
      {
         return op == eNone;
      }

      public void copy( Condition src )
      {
         op = src.op;
         isNumber = src.isNumber;
         number = src.number;
         text = src.text;
         pattern = src.pattern;
      }

      public void setNumber( short op, double number )
      {
         clear();
         this.op = op;
         this.isNumber = true;
         this.number = number;
      }

      /**
       * Sets an operator and its operand; text that reads as a number compares as one.
       */
      public void set( short op, String text )
      {
         clear();
         this.op = op;
         if( text == null || text.length() == 0 )
         {
            return;
         }
         Double value = toNumber( text );
         if( value != null )
         {
            isNumber = true;
            number = value.doubleValue();
         }
         else
         {
            this.text = text;
         }
      }

      /**
       * Reads a criteria cell such as "&gt;=10", "&lt;&gt;x" or "=abc". Text with no operator
       * matches values beginning with it; a number with no operator matches equal values.
       */
      public void parse( String criteria )
      {
         String text = criteria == null ? "" : criteria;
         short op = eNone;
         int skip = 0;
         if( text.startsWith( "<=" ) ) { op = eLessEqual; skip = 2; }
         else if( text.startsWith( ">=" ) ) { op = eGreaterEqual; skip = 2; }
         else if( text.startsWith( "<>" ) ) { op = eNotEqual; skip = 2; }
         else if( text.startsWith( "<" ) ) { op = eLess; skip = 1; }
         else if( text.startsWith( ">" ) ) { op = eGreater; skip = 1; }
         else if( text.startsWith( "=" ) ) { op = eEqual; skip = 1; }
         String operand = text.substring( skip );
         if( op == eNone )
         {
            op = eEqual;
            if( toNumber( operand ) == null && operand.length() > 0 )
            {
               operand = operand + "*";
            }
         }
         set( op, operand );
      }

      private static Double toNumber( String text )
      {
         String trimmed = text.trim();
         if( trimmed.length() == 0 )
         {
            return null;
         }
         char first = trimmed.charAt( 0 );
         if( !Character.isDigit( first ) && first != '-' && first != '+' && first != '.' )
         {
            return null;
         }
         try
         {
            return Double.valueOf( trimmed );
         }
         catch( NumberFormatException e )
         {
            return null;
         }
      }

      boolean matches( FieldValue value, boolean matchCase )
      {
         if( op == eNone )
         {
            return true;
         }
         if( !isNumber && text == null )
         {
            // Blanks and non-blanks.
            boolean blank = value.kind == FieldValue.eBlank;
            return op == eNotEqual ? !blank : ( op == eEqual && blank );
         }
         if( value.kind == FieldValue.eBlank )
         {
            return op == eNotEqual;
         }
         int cmp;
         if( isNumber && value.kind == FieldValue.eNumber )
         {
            cmp = Double.compare( value.number, number );
         }
         else if( isNumber )
         {
            // Text sorts after every number.
            cmp = 1;
            if( op == eEqual || op == eNotEqual )
            {
               return op == eNotEqual;
            }
         }
         else if( op == eEqual || op == eNotEqual )
         {
            boolean equal = getPattern( matchCase ).matcher( value.text ).matches();
            return op == eEqual ? equal : !equal;
         }
         else if( value.kind == FieldValue.eNumber )
         {
            cmp = -1;
         }
         else
         {
            cmp = matchCase ? value.text.compareTo( text )
               : value.text.compareToIgnoreCase( text );
         }
         switch( op )
         {
            case eLess : return cmp < 0;
            case eLessEqual : return cmp <= 0;
            case eGreater : return cmp > 0;
            case eGreaterEqual : return cmp >= 0;
            case eEqual : return cmp == 0;
            default : return cmp != 0;
         }
      }

      private Pattern getPattern( boolean matchCase )
      {
         if( pattern == null )
         {
            StringBuilder regex = new StringBuilder();
            StringBuilder literal = new StringBuilder();
            for( int i = 0; i < text.length(); ++i )
            {
               char ch = text.charAt( i );
               if( ch == '~' && i + 1 < text.length() )
               {
                  literal.append( text.charAt( ++i ) );
               }
               else if( ch == '*' || ch == '?' )
               {
                  if( literal.length() > 0 )
                  {
                     regex.append( Pattern.quote( literal.toString() ) );
                     literal.setLength( 0 );
                  }
                  regex.append( ch == '*' ? ".*" : "." );
               }
               else
               {
                  literal.append( ch );
               }
            }
            if( literal.length() > 0 )
            {
               regex.append( Pattern.quote( literal.toString() ) );
            }
            pattern = Pattern.compile( regex.toString(), Pattern.DOTALL
               | ( matchCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE ) );
         }
         return pattern;
      }
   }

   /**
    * A condition on one sheet column.
    */
   public static class Term
   {
      public final int col;
      public final Condition condition;

      public Term( int col, Condition condition )
      {
         this.col = col;
         this.condition = condition;
      }
   }

   /**
    * Compiled criteria: a row passes when all terms of at least one alternative hold. With
    * no alternatives every row passes.
    */
   public static class FilterInfo
   {
      final boolean matchCase;
      final boolean unique;
      private final ArrayList<Term[]> alternatives = new ArrayList<Term[]>();

      public FilterInfo( boolean matchCase, boolean unique )
      {
         this.matchCase = matchCase;
         this.unique = unique;
      }

      public void addAlternative( Term[] terms )
      {
         alternatives.add( terms );
      }

      boolean matches( FilterContext context, int row ) throws XmlParseException
      {
         if( alternatives.isEmpty() )
         {
            return true;
         }
         for( Term[] terms : alternatives )
         {
            boolean all = true;
            for( int n = 0; all && n < terms.length; ++n )
            {
               all = terms[n].condition.matches(
                  context.readValue( row, terms[n].col ), matchCase );
            }
            if( all )
            {
               return true;
            }
         }
         return false;
      }
   }
}

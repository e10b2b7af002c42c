package app.pivot;

import app.collation.NumberFormatBase;
import app.collation.XmlParseException;
import app.sheet.BookHandle;
import app.sheet.NamedSheet;
import app.sheet.SheetGroupHandle;

/**
 * Public view of a pivot table: its fields, calculated fields, formulas, areas, auto format and
 * refresh.
 */
public interface PivotTable
{
  /**
   * Get name of Pivot Table
   */
  public String getName();


  /**
   * See if the pivot table has drill down enabled.
   *
   * @return  True for drill down enabled.
   */
  public boolean isDrillDownEnabled();



  /**
   * Get pivot table bounds.
   */
  public SheetGroupHandle getBounds();


  /**
   * Get auto format.
   */
  public EAutoFormat getAutoFormat();


  /**
   * List all formulas used in formula field items.
   */
  public NamedSheet listFormulas() throws XmlParseException;

  /**
   * Returns API object that provides access to the definition of this
   * pivot table.
   */
  public PivotDefinition getDefinition();

  /**
   * Refresh data.
   */
  public void refresh() throws XmlParseException;

  /**
   * Modify settings of pivot table.
   *
   * @param   settings      New settings of pivot table
   */
  public PivotTable applyDefinition( PivotDefinition settings ) throws XmlParseException;

  /**
   * Delete calculated field with the specified name.
   */
  public void deleteCalculatedField( String name ) throws XmlParseException;

  /**
   * Move a formula at the specified index to another position.
   *
   * @param   oldIndex        Former index of formula
   * @param   newIndex        New index of formula
   */
  public void moveFormula( int oldIndex, int newIndex )
    throws XmlParseException;

  /**
   * Same move as the two-argument form, with an additional undo flag.
   */
  public void moveFormula( int oldIndex, int newIndex, boolean undo ) throws XmlParseException;

  /**
   * Set auto format.
   */
  public void setAutoFormat( EAutoFormat autoFormat )
    throws XmlParseException;

  /**
   * Get field with the specified caption.
   *
   * @param   name          Field caption
   * @return  Field with the specified name
   */
  public PivotFieldApi getField( String name );

  /**
   * Get name of formula of the specified index.
   */
  public String getFormulaName( int index );


  /**
   * Get formula of the specified index.
   *
   * @see #getFormulaLocal(int)
   */
  public String getFormula( int index )
    throws XmlParseException;

  /**
   * Get localized formula of the specified index.
   */
  public String getFormulaLocal( int index );

  /**
   * Get number of formulas used in formula field items.
   */
  public int getFormulaCount();


  /**
   * Get field with the specified index.
   */
  public PivotFieldApi getField( int index );

  /**
   * Get field count.
   */
  public int getFieldCount();

  /**
   * Get calculated field with the specified index.
   */
  public PivotFieldApi getCalculatedField( int index );

  /**
   * Returns the count of calculated fields.
   */
  public int getCalculatedFieldCount();

  /**
   * Get data field.
   */
  public PivotFieldApi getDataField();

  /**
   * Adds a new calculated field.
   *
   * @param   name          Field caption
   * @param   expression    Equation of calculated field
   * @return  The calculated field
   */
  public PivotFieldApi addCalculatedField( String name, String expression )
    throws XmlParseException;

  /**
   * Book that contains this pivot table.
   */
  public BookHandle getBook();

  /**
   * Get requested pivot area.
   */
  public AreaAPI getArea( EArea type );

  /**
   * Creates a new calculated field from a localized expression.
   *
   * @param   name          Field caption
   * @param   expression    Equation of calculated field
   * @return  The calculated field
   */
  public PivotFieldApi addCalculatedFieldLocal( String name, String expression )
    throws XmlParseException;

  /**
   * Declared to throw XmlParseException; callers use it before addCalculatedField or
   * addCalculatedFieldLocal.
   */
  public void checkCanAddCalculatedField() throws XmlParseException;

  /**
   * Declared to throw XmlParseException when the pivot range check fails.
   */
  public void checkIsValidPivotRange() throws XmlParseException;

  /**
   * Delete formula of the specified index.
   */
  public void deleteFormula( int index ) throws XmlParseException;

  /**
   * Delete formula of the specified index.
   */
  public void deleteFormula( int index, boolean remove ) throws XmlParseException;



  /**
   * Enumeration for pivot table auto format.
   */
  public final class EAutoFormat extends NumberFormatBase {
    /**
     * Constructor is protected, so only the constants below exist.
     */
    protected EAutoFormat( short value ) {
      super( value );
    }

    /**
     * Codes run from 0 to 21; eNone is 21, not 0.
     */
    public static final EAutoFormat eClassic = new EAutoFormat( (short) 0 );
    public static final EAutoFormat eReport1 = new EAutoFormat( (short) 1 );
    public static final EAutoFormat eReport2 = new EAutoFormat( (short) 2 );
    public static final EAutoFormat eReport3 = new EAutoFormat( (short) 3 );
    public static final EAutoFormat eReport4 = new EAutoFormat( (short) 4 );
    public static final EAutoFormat eReport5 = new EAutoFormat( (short) 5 );
    public static final EAutoFormat eReport6 = new EAutoFormat( (short) 6 );
    public static final EAutoFormat eReport7 = new EAutoFormat( (short) 7 );
    public static final EAutoFormat eReport8 = new EAutoFormat( (short) 8 );
    public static final EAutoFormat eReport9 = new EAutoFormat( (short) 9 );
    public static final EAutoFormat eReport10 = new EAutoFormat( (short) 10 );
    public static final EAutoFormat eTable1 = new EAutoFormat( (short) 11 );
    public static final EAutoFormat eTable2 = new EAutoFormat( (short) 12 );
    public static final EAutoFormat eTable3 = new EAutoFormat( (short) 13 );
    public static final EAutoFormat eTable4 = new EAutoFormat( (short) 14 );
    public static final EAutoFormat eTable5 = new EAutoFormat( (short) 15 );
    public static final EAutoFormat eTable6 = new EAutoFormat( (short) 16 );
    public static final EAutoFormat eTable7 = new EAutoFormat( (short) 17 );
    public static final EAutoFormat eTable8 = new EAutoFormat( (short) 18 );
    public static final EAutoFormat eTable9 = new EAutoFormat( (short) 19 );
    public static final EAutoFormat eTable10 = new EAutoFormat( (short) 20 );
    public static final EAutoFormat eNone = new EAutoFormat( (short) 21 );
  }


  /**
   * Pivot table areas available through {@link #getArea(EArea)}.
   */
  public class EArea extends NumberFormatBase
  {
    /**
     * Codes 1 to 4 return the shared constants of the same value; any other code, 0 included,
     * returns none.
     */
    protected static EArea fromCode( short code )
    {
      switch( code )
      {
        case 1: return row;
        case 2: return column;
        case 3: return page;
        case 4: return data;
        default: return none;
      }
    }


    /**
     * The constructor is public, so other instances with these codes can exist alongside the
     * shared constants.
     */
    public EArea( short value )
    {
      super( value );
    }


    /**
     * No pivot table area.
     */
    public static final EArea none = new EArea( (short) 0 );


    /**
     * Row field area.
     */
    public static final EArea row = new EArea( (short) 1 );


    /**
     * Column field area.
     */
    public static final EArea column = new EArea( (short) 2 );


    /**
     * Page field area.
     */
    public static final EArea page = new EArea( (short) 3 );


    /**
     * Data field area.
     */
    public static final EArea data = new EArea( (short) 4 );
  }
}

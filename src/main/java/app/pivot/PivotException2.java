package app.pivot;

import app.collation.XmlParseException;

/**
 * General exception of a pivot table.
 */
public class PivotException2 extends PivotException
{
  /**
   * Each type pairs PivotResources.class with its own code; Separator's API throws eGeneric when a
   * field cannot be added.
   */
  public static final XmlParseException.EType eGeneric = new XmlParseException.EType(
    PivotResources.class, 0x40000008 );

  public static final XmlParseException.EType eCannotMoveDataToPage = new XmlParseException.EType(
    PivotResources.class, 0x40000007 );

  public static final XmlParseException.EType eDataFieldNotAvailable = new XmlParseException.EType(
    PivotResources.class, 0x40000009 );


  public PivotException2( XmlParseException.EType type )
  {
    super( type );
  }
}

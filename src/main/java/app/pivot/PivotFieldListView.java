package app.pivot;

import app.collation.ElementListener;

/**
 * Field list view of a pivot table: whether selection is enabled, whether the field list is shown,
 * and event listeners.
 */
public interface PivotFieldListView
{
  /**
   * Check whether or not selection is enabled.
   */
  public boolean isSelectionEnabled();

  /**
   * Enable or disable selection.
   */
  public void setSelectionEnabled( boolean flag );


  /**
   * Returns the visibility of the pivot table field list.
   *
   * @return true, if the field list is visible; false, otherwise.
   */
  public boolean isShowingFieldList();


  /**
   * Adds an event listener.
   */
  public void addListener( ElementListener listener );

  /**
   * Removes an event listener.
   */
  public void removeListener( ElementListener listener );


  /**
   * Sets the visibility of the pivot table field list.
   *
   * @param show
   *      Visibility of the pivot table field list.
   */
  public void setIsShowingFieldList( boolean show );



  /**
   * Declares no members.
   */
  public static class Factory
  {
  }
}

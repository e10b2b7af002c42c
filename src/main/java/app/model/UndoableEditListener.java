package app.model;

/**
 * Receives {@link UndoableEdit UndoableEdits}.
 */
public interface UndoableEditListener
{
  /**
   * Indicate if this listener should listen to edits.
   */
  public boolean wantsUndoableEdit();

  /**
   * Notification that an undoable edit happened.
   */
  public void undoableEditHappened(app.model.UndoableEdit e);

  /**
   * Clear any remaining undo/redo edits.
   */
  public void clearUndoableEdits();
}

package app.model;

/**
 * An undoable/redoable edit.
 */
public interface UndoableEdit
{
  /**
   * Undo the effects of this edit.
   */
  public void undo();

  /**
   * Redo the effects of this edit.
   */
  public void redo();

  /**
   * Attaches a secondary edit to this edit.
   * @param undoable the secondary edit
   */
  public void setSecondaryUndo(UndoableEdit undoable);

  /**
   * Returns the secondary edit attached to this edit.
   */
   public UndoableEdit getSecondaryUndo();

   /**
   * Returns the presentation name of this edit.
   */
   public String getPresentationName();

  public abstract class Wrapper
  {
   protected abstract void doUndoableEdit()throws Throwable;
  }

   public void die();
}

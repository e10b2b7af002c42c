/*
 * A copy context that stays in save mode until setUndoRollback switches it to rollback for good;
 * reset runs only on that first switch.
 */
package app.collation;

public class UndoState
		extends CopyContext
{
	public UndoState ()
	{
		super();
	}

	public UndoState (
			Object monitor )
	{
		super( monitor );
	}

	public void setUndoRollback ()
	{
		if (rolledBack) return;

		rolledBack = true;
		reset();
	}

	@Override
	public boolean isUndoSave ()
	{
		return !rolledBack;
	}

	@Override
	public boolean isUndoRollback ()
	{
		return rolledBack;
	}

	//-----------------------------------------------------------------------

	boolean rolledBack = false;
}

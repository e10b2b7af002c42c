/*
 * Holds two view flags for a pivot field list, one per engine context: whether selection is
 * enabled and whether the field list is shown. Callers get the single instance for a context
 * through getPreferences, because the constructor is private and only the context-local factory
 * calls it. Outside code reads and writes the flags through the inner API, which takes the
 * inherited lock around each access. Changing the showing flag through the API sets the field and
 * then notifies the registered listeners, passing the API.
 */
package app.pivot;

import app.collation.ContextLocal;
import app.collation.EngineContext;
import app.collation.LockedBase;
import app.collation.ListenerSet;
import app.collation.ElementListener;
import app.collation.XmlParseException;

public class FieldListPreferences extends LockedBase
{
	private boolean selectionEnabled;
	private boolean showingFieldList = false;
	/**
	 * The listener set is built with the API object, so listeners receive the API rather than this
	 * model. This initializer creates the API early, before the constructor body runs.
	 */
	private final transient ListenerSet listeners = new ListenerSet (getAPI ());
	/**
	 * initialValue builds the instance that the factory hands out for a given context.
	 */
	private static ContextLocal factory = new ContextLocal ()
	{
		@Override
		protected Object initialValue (EngineContext dc)
		{
			return new FieldListPreferences (dc);
		}

	};

	/**
	 * This field has no initializer, so the API object created while initializing listeners is not
	 * reset to null afterwards.
	 */
	private API api;

	private FieldListPreferences (EngineContext dc)
	{
		super (dc);
		selectionEnabled = false;
	}

	public static FieldListPreferences getPreferences (EngineContext dc)
	{
		// A null context is rejected before the factory is consulted.
		if (dc == null) throw new IllegalArgumentException ();
		return (FieldListPreferences) factory.get (dc);
	}

	protected boolean isSelectionEnabled ()
	{
		return selectionEnabled;
	}

	public boolean isShowingFieldList ()
	{
		return showingFieldList;
	}

	protected void setShowingFieldList (boolean showingFieldList)
	{
		this.showingFieldList = showingFieldList;
		// When this is called from the API setter, the lock is still held while listeners run.
		notifyChanged ();
	}

	private void notifyChanged ()
	{
		try
		{
			listeners.changed (getAPI ());
		}
		catch (XmlParseException pf)
		{
		}
	}

	// Create the API on first use.
	protected PivotFieldListView getAPI ()
	{
		if (api == null) api = new API ();
		return api;
	}

	private class API extends LockedBase.API implements PivotFieldListView
	{
		// Return the model that owns this API.
		private FieldListPreferences getOwner ()
		{
			return FieldListPreferences.this;
		}

		public boolean isSelectionEnabled ()
		{
			getLock ();
			boolean enabled = getOwner ().isSelectionEnabled ();
			releaseLock ();
			return enabled;
		}

		public void setSelectionEnabled (boolean enabled)
		{
			getLock ();
			releaseLock ();
		}

		public boolean isShowingFieldList ()
		{
			getLock ();
			boolean showingFieldList = getOwner ().isShowingFieldList ();
			releaseLock ();
			return showingFieldList;
		}

		public void setIsShowingFieldList (boolean showing)
		{
			getLock ();
			// The finally block releases the lock even if a listener notification throws.
			try
			{
				getOwner ().setShowingFieldList (showing);
			}
			finally
			{
				releaseLock ();
			}
		}

		public void addListener (ElementListener listener)
		{
			getLock ();
			listeners.addListener (listener);
			releaseLock ();
		}

		public void removeListener (ElementListener listener)
		{
			getLock ();
			listeners.removeListener (listener);
			releaseLock ();
		}
	} // API
}

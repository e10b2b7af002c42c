/*
 * Drives a RowSet forward one row per next call. Each row, and then a single end notice, goes to
 * the registered RowListener objects. The cursor owns only its ended flag. Copies made through the
 * collation framework share the row set and the listener objects.
 */
package com.selnotia.data;

import app.collation.ApiBase;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.XmlParseException;

import java.util.ArrayList;

/**
 * Steps through a RowSet and tells its listeners of every row and of the end.
 */
public class RowCursor extends ApiBase {

	public RowCursor(RowSet rowSet) {
		this.rowSet = rowSet;
	}

	protected RowCursor(RowCursor t, CopyContext cc) {
		super(t, cc);
	}

	public void addListener(RowListener listener) {
		// Null listeners and listeners already registered are ignored, so each listener is told of
		// each row once.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Moves to the next row and hands it to the listeners. Past the last row the listeners are
	 * told of the end once, and every later call returns false.
	 */
	public boolean next() throws XmlParseException {
		// Once ended, the row set is not asked again, so its next is never called after it has
		// returned false.
		if (ended) {
			return false;
		}
		if (rowSet.next()) {
			// Taken after next, so listeners get the row at the new position.
			Row row = rowSet.getRow();
			// A copy of the list lets a listener remove itself while being told.
			RowListener[] current = listeners.toArray(new RowListener[listeners.size()]);
			for (int i = 0; i < current.length; i++) {
				// An XmlParseException from one listener stops the loop and propagates; later
				// listeners are not told of that row.
				current[i].rowFetched(this, row);
			}
			return true;
		}
		// Set before the listeners run, so a listener that calls next from rowsEnded gets false
		// instead of a second end notice.
		ended = true;
		RowListener[] current = listeners.toArray(new RowListener[listeners.size()]);
		for (int i = 0; i < current.length; i++) {
			current[i].rowsEnded(this);
		}
		return false;
	}

	@Override
	public ContextInstance newInstance(CopyContext cc) {
		return new RowCursor(this, cc);
	}

	/**
	 * The copy shares the source's row set and listeners and takes over its position.
	 */
	@Override
	public void copy(CopyTarget t, CopyContext cc) {
		RowCursor other = (RowCursor)t;
		this.rowSet = other.rowSet;
		// Cleared and refilled rather than replaced, because the field is final.
		this.listeners.clear();
		this.listeners.addAll(other.listeners);
		this.ended = other.ended;
		super.copy(t, cc);
	}

	private RowSet rowSet;
	private final ArrayList<RowListener> listeners = new ArrayList<RowListener>();
	private boolean ended;

}

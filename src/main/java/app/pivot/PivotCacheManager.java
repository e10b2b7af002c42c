/*
 * Holds a workbook's pivot caches and relays pivot events between pivot ranges and registered
 * listeners. Caches are added, copied across workbooks through the CopyContext machinery, and
 * dropped by a compaction pass that keeps only caches flagged as used. resetIndexes follows an add
 * or a compaction so that indexes map to identity again. Yes-or-no questions (rename, too large,
 * overwrite) go to DecisionListeners, and errors go to ErrorListeners through one shared event
 * object. Range changes can trigger an auto-format pass that resizes rows and columns under the
 * workbook lock.
 */
package app.pivot;

import app.biff.FormulaResult;
import app.sheet.CellBounds;
import app.sheet.SheetCopyContext;
import app.sheet.Workbook;
import app.sheet.Worksheet;

import app.collation.AbstractFilterRecord;
import app.collation.ChangeListener;
import app.collation.ChangeNotifier;
import app.collation.ContextInstance;
import app.collation.CopyClient;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyUtil;
import app.collation.ListenerList;
import app.collation.ListenerListBase;
import app.collation.ObjectArray;
import app.collation.ObjectList;
import app.collation.XmlParseException;

import java.util.EventListener;
import java.util.EventObject;

public class PivotCacheManager extends AbstractFilterRecord implements PivotValidation.Validator {
	public static class ErrorListenerList extends ListenerListBase {
		/**
		 * Set by fireError just before dispatch, because the shared errorEvent carries no error
		 * type of its own and reads this field instead.
		 */
		private ErrorListener.EType lastError;

		@Override
		protected void notifyListener(EventListener a, EventObject b) {
			((ErrorEvent) b).notify((ErrorListener) a);
		}

		/**
		 * The type must be stored before notifyAll, since errorEvent.notify reads lastError during
		 * the dispatch.
		 */
		private void fireError(EventObject event, ErrorListener.EType type) throws XmlParseException {
			this.lastError = type;
			notifyAll(event);
		}
	}

	private static class VetoableListenerList extends ListenerList {
		@Override
		protected void notifyListener(EventListener a, EventObject b) throws IllegalStateException {
			((VetoableEvent) b).dispatch((DecisionListener) a);
		}
	}

	protected abstract static class ErrorEvent extends EventObject {
		protected abstract void notify(ErrorListener a);

		ErrorEvent(PivotGroup opt) {
			super(opt);
		}
	}

	/**
	 * Base for questions put to DecisionListeners. A dispatch refuses by throwing
	 * IllegalStateException, and the notify methods below catch it and report false; the default
	 * dispatch never throws, so it never refuses.
	 */
	private abstract static class VetoableEvent extends EventObject {
		protected void dispatch(DecisionListener b) throws IllegalStateException {
		}

		protected VetoableEvent(PivotCacheManager source) {
			super(source);
		}
	}

	private static class RenameEvent extends VetoableEvent {
		final String oldName;

		final String newName;

		@Override
		protected void dispatch(DecisionListener a) throws IllegalStateException {
			// A single listener returning false is enough to turn the whole rename into a refusal.
			if( !a.onPageItemRename(oldName, newName) ) {
				throw new IllegalStateException();
			}
		}

		RenameEvent(PivotCacheManager source, String oldName, String newName) {
			super(source);
			this.oldName = oldName;
			this.newName = newName;
		}
	}

	/**
	 * Object handed out as the event source and to the ChangeNotifier. Each add method wraps the
	 * owner's call in the workbook lock.
	 */
	protected class API implements PivotGroup {
		protected final PivotCacheManager getOwner() {
			return PivotCacheManager.this;
		}

		public final void getLock() {
			book.getLock();
		}

		public final void releaseLock() {
			book.releaseLock();
		}

		@Override
		public void addErrorListener(ErrorListener listener) {
			getLock();
			getOwner().addErrorListener(listener);
			releaseLock();
		}

		@Override
		public void addDecisionListener(DecisionListener listener) {
			getLock();
			getOwner().addDecisionListener(listener);
			releaseLock();
		}

		@Override
		public void addChangeListener(ChangeListener listener) {
			getLock();
			getOwner().addChangeListener(listener);
			releaseLock();
		}
	}

	/**
	 * Scratch list that validate refills from every sheet; it is cleared first so that ranges from
	 * an earlier call do not remain.
	 */
	private final ObjectList pivotRanges;

	private final ErrorListenerList errorListeners = new ErrorListenerList();

	private final VetoableListenerList decisionListeners = new VetoableListenerList();

	/**
	 * getAPI runs here during field initialisation and sets api lazily. Because api has no
	 * initialiser of its own, the value survives, and errorEvent below gets the same API object.
	 */
	private final ChangeNotifier changeNotifier = new ChangeNotifier(getAPI());

	/**
	 * Stateless events, so one instance is reused for every too-large question and one for every
	 * overwrite question.
	 */
	private final VetoableEvent tooLargeEvent = new VetoableEvent(this) {
		@Override
		protected void dispatch(DecisionListener a) throws IllegalStateException {
			if( !a.onPivotRangeTooLarge() ) {
				throw new IllegalStateException();
			}
		}
	};

	private final VetoableEvent overwriteEvent = new VetoableEvent(this) {
		@Override
		protected void dispatch(DecisionListener a) throws IllegalStateException {
			if( !a.onValueOverwrite() ) {
				throw new IllegalStateException();
			}
		}
	};

	/**
	 * Source is the API object; the listener receives whatever fireError last stored in lastError.
	 */
	private final ErrorEvent errorEvent = new ErrorEvent(getAPI()) {
		@Override
		protected void notify(ErrorListener a) {
			a.onError(errorListeners.lastError);
		}
	};

	private final Workbook book;

	/**
	 * Slots may hold null, which the loops below skip.
	 */
	private final ObjectArray caches;

	private transient API api;

	public PivotCacheManager(Workbook book) {
		this.book = book;
		caches = new ObjectArray(PivotCache.class);
		pivotRanges = new ObjectList(PivotRangeImpl.class);
	}

	@Override
	public ContextInstance sharedNewInstance(CopyContext context) {
		SheetCopyContext cx = (SheetCopyContext) context;
		// On undo, or on a copy into another workbook, the new manager belongs to the destination
		// book; otherwise it stays with this manager's book.
		Workbook owner = cx.isUndo() || cx.isCopyBetweenBooks() ? cx.getDstBook() : getBook();
		return new PivotCacheManager(owner);
	}

	@Override
	public void sharedCopy(CopyTarget c, CopyContext context) {
		PivotCacheManager src = (PivotCacheManager) c;
		caches.copy(src.caches, context);
		super.sharedCopy(c, context);
	}

	@Override
	public void clear() {
		super.clear();
		caches.clear();
	}

	@Override
	protected void disposeCaches() {
		// Unlike clear, this disposes the cache array rather than only emptying it.
		super.clear();
		caches.dispose();
	}

	/**
	 * Releases the fields of every cache by index; no null check is made here, unlike the loops
	 * further down.
	 */
	protected void refreshCaches() {
		for( int i = 0; i < getCacheCount(); i++ ) {
			getCacheImpl(i).releaseFields();
		}
	}

	protected Workbook getBook() {
		return book;
	}

	public int getCacheCount() {
		return caches.getSize();
	}

	public PivotCache getCacheImpl(int i) {
		return (PivotCache) caches.getObject(i);
	}

	public void addCache(PivotCache cache) {
		caches.add(cache);
	}

	/**
	 * Builds a cache bound to this book and then resets indexes so that the new slot maps to its
	 * own position.
	 */
	public PivotCache addCache() {
		PivotCache cache = new PivotCache(book);
		this.addCache(cache);
		resetIndexes();
		return cache;
	}

	public void clearCache(PivotCache cache) {
		caches.clear(caches.find(cache));
	}

	@Override
	protected void copyCachesFrom(CopyClient o, CopyContext context, boolean b) {
		CopyUtil.setDstCopy(caches, o != null ? ((PivotCacheManager) o).caches : null, context);
	}

	/**
	 * Returns pc unchanged when it already belongs to this book. Otherwise it builds a context
	 * from this book to pc's book, sets this manager as the copy destination of other, and lets
	 * the cache array produce the copy.
	 */
	public PivotCache makeCopy(PivotCacheManager other, PivotCache pc) {
		if( pc.getWorkbook() == getBook() ) {
			return pc;
		}
		SheetCopyContext context = new SheetCopyContext(getBook(), pc.getWorkbook());
		other.setDstCopy(this, context);
		return (PivotCache) caches.makeCopy(pc, context);
	}

	public void visitAllFormulas(boolean formulas, boolean dependentShared, boolean arrayMembers, boolean controlFormulas, short formulaType) throws InterruptedException {
		for( int i = caches.getSize(); --i >= 0; ) {
			PivotCache cache = (PivotCache) caches.getObject(i);
			if( cache != null ) {
				cache.visitAllFormulas(formulas, dependentShared, arrayMembers, controlFormulas, formulaType);
			}
		}
	}

	public void resetIndexes() {
		caches.setNewIndexToIdentity();
	}

	public void prepareForCompact() {
		caches.prepareNewIndex(0);
	}

	/**
	 * Caches still flagged unused lose their producer before compact(0) reorganises the array.
	 */
	public void compact() {
		for( int i = caches.getSize(); --i >= 0; ) {
			PivotCache cache = (PivotCache) caches.getObject(i);
			if( cache != null && cache.isUnusedIndexFlag() ) {
				cache.clearProducer();
			}
		}
		caches.compact(0);
	}

	/**
	 * Only caches that still have listeners get the used flag here. compact then clears the
	 * producer of any cache still flagged unused, and resetIndexes restores identity indexes
	 * afterwards.
	 */
	protected void purgeUnused() {
		this.prepareForCompact();
		for( int i = caches.getSize(); --i >= 0; ) {
			PivotCache cache = (PivotCache) caches.getObject(i);
			if( cache != null && cache.hasListeners() ) {
				cache.setUsedIndexFlag();
			}
		}
		this.compact();
		this.resetIndexes();
	}

	/**
	 * Sheets are searched from last to first, and the first range found is returned; the result is
	 * null when no sheet matches.
	 */
	public PivotRangeImpl getPivotRange(FormulaResult formulaResult) {
		for( int i = book.getSheetCount(); --i >= 0; ) {
			PivotRangeImpl pivotRange = ((Worksheet) book.getSheet(i)).getPivotRange(formulaResult);
			if( pivotRange != null ) {
				return pivotRange;
			}
		}
		return null;
	}

	public void getPivotRanges(ObjectList result) {
		for( int i = book.getSheetCount(); --i >= 0; ) {
			((Worksheet) book.getSheet(i)).getPivotRanges(result);
		}
	}

	public void addErrorListener(ErrorListener errorListener) {
		errorListeners.addListener(errorListener);
	}

	public void addDecisionListener(DecisionListener decisionListener) {
		decisionListeners.addListener(decisionListener);
	}

	public void addChangeListener(EventListener changeListener) {
		changeNotifier.addListener(changeListener);
	}

	/**
	 * Collects every pivot range in the book afresh and validates each one, last first; an
	 * XmlParseException stops the loop.
	 */
	public void validate() throws XmlParseException {
		pivotRanges.clear();
		getPivotRanges(pivotRanges);
		for( int i = pivotRanges.getSize(); --i >= 0; ) {
			((PivotRangeImpl) pivotRanges.getObject(i)).validate();
		}
	}

	/**
	 * A new event is built for each call because it carries the two names.
	 */
	protected boolean notifyRename(String oldName, String newName) {
		VetoableEvent event = new RenameEvent(this, oldName, newName);
		try {
			decisionListeners.notifyAll(event);
		} catch( IllegalStateException e ) {
			return false;
		}
		return true;
	}

	protected boolean notifyCheckRecalc() {
		try {
			decisionListeners.notifyAll(tooLargeEvent);
		} catch( IllegalStateException e ) {
			return false;
		}
		return true;
	}

	protected boolean notifyValueOverwrite() {
		try {
			decisionListeners.notifyAll(overwriteEvent);
		} catch( IllegalStateException e ) {
			return false;
		}
		return true;
	}

	/**
	 * Validator callbacks from pivot ranges are passed on to the DecisionListeners, so the
	 * listeners decide the outcome.
	 */
	@Override
	public boolean onPageItemRename(String oldName, String newName) {
		return notifyRename(oldName, newName);
	}

	@Override
	public boolean onPivotRangeTooLarge() {
		return notifyCheckRecalc();
	}

	@Override
	public boolean onValueOverwrite() {
		return notifyValueOverwrite();
	}

	@Override
	public void onError(ErrorListener.EType error) {
		// An XmlParseException raised while notifying is dropped, so onError never fails its
		// caller.
		try {
			errorListeners.fireError(errorEvent, error);
		} catch( XmlParseException ignore ) {
		}
	}

	@Override
	public void onChanged(PivotRangeImpl pivotRange) {
		// The auto-format pass runs before change listeners are told, so they see the resized
		// columns.
		try {
			if( pivotRange.isAutoFormatOn() ) {
				changed(pivotRange);
			}
			changeNotifier.changed(pivotRange);
		} catch( XmlParseException ignore ) {
		}
	}

	/**
	 * Auto-fits rows and columns from the column before the data column to the range's last
	 * column. It then stores the widths of the data columns on the pivot range and writes them
	 * back. Example: dataCol 3 and col2 6 give x1 = 2, an array of length 4, then x1 = 3, and
	 * columns 3..6 fill incoming[0..3].
	 */
	protected void changed(PivotRangeImpl pivotRange) {
		CellBounds range = pivotRange.getLocation().getBounds();
		int x1 = pivotRange.getDataCol() - 1;
		int x2 = range.getCol2();
		Worksheet sheet = pivotRange.getSheet();
		getBook().getLock();
		try {
			getBook().checkRecalc(true);
			sheet.setRowHeightAuto(range.getRow1(), x1, range.getRow2(), x2, false);
			sheet.setColWidthAuto(range.getRow1(), x1, range.getRow2(), x2, false);
			int[] incoming = new int[x2 - x1];
			for( int i = (x1 = pivotRange.getDataCol()); i <= x2; i++ ) {
				incoming[i - x1] = sheet.getColWidth(i);
			}
			pivotRange.setColumnWidths(incoming);
			// Apply the widths in runs of adjacent columns with equal width
			for( int i = x1, j = x1; j <= x2; j++ ) {
				// A run ends at the last column or where the next width differs. For example,
				// widths 10,10,12 over columns 3..5 give setColWidth(3,4,10) and then
				// setColWidth(5,5,12).
				if( j == x2 || incoming[j - x1] != incoming[j + 1 - x1] ) {
					if( i == j ) {
						sheet.setColWidth(j, j, incoming[j - x1], false);
					} else {
						sheet.setColWidth(i, j, incoming[j - x1], false);
					}
					// The next run starts after the column just written.
					i = j + 1;
				}
			}
		} catch( XmlParseException ignore ) {
		}
		getBook().releaseLock();
	}

	/**
	 * Built on first use and then reused, so every caller gets the same API object.
	 */
	public PivotGroup getAPI() {
		if( api == null ) {
			api = new API();
		}
		return api;
	}

	public PivotCache getRWPivotCache(int i) {
		return getCacheImpl(i);
	}

	/**
	 * Only flags the cache; it stays in the array until compact clears its producer.
	 */
	public void remove(PivotCache cache) {
		cache.setUnusedIndexFlag();
	}
}

/*
 * Holds per-context locale settings, string comparison and parsing helpers, and a reentrant lock
 * whose owner can be any object, by default the current thread. Each new instance is added to a
 * static list of ListenerRef entries, which findAvailable scans for a context the calling thread
 * owns or one that is free. Named contexts sit in a second static singly linked list
 * (headContext/nextContext). setName moves a GroupMember between contexts and carries the owner's
 * lock nesting depth across. The static lists, the token counter and the creation of the shared
 * pool are guarded by the static lock monitor. The per-context lock waits and notifies on the
 * instance monitor.
 */
package app.collation;

import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;

public class EngineContext extends AbstractFilterRecord {
	private String name;
	private EngineContext	nextContext;
	private ThreadPool		threadPool;
	/**
	 * lockCount is the owner's nesting depth; waitCount counts threads blocked in getLock.
	 */
	private int				lockCount;
	private int				waitCount;
	/**
	 * Null while the context is unlocked.
	 */
	private Object			owner;
	private final ReleaseLockListenerList	releaseListeners = new ReleaseLockListenerList();
	/**
	 * One event object reused for every release notification; it calls onRelease on each listener.
	 */
	private final Event			releaseEvent = new Event (this) {
										protected void notify (ReleaseListener listener) {
											listener.onRelease();
										}
									};

	/**
	 * Static monitor shared by listenerHead, the named-context list, tokenCounter and the lazy
	 * shared thread pool.
	 */
	private final static Object							lock = new Object ();
	private static ListenerRef                  		listenerHead;
	private final MemberSet								groupMembers = new MemberSet (GroupMember.class);
	
	public	boolean						m_bMetric;
	public  boolean                     m_bShowChartTips = true;
    private final LocaleFormatSpec      m_chars;
    private final DateFormatSpec        m_next;
    
    public final LocalizedName			m_stTrue;
    public final LocalizedName			m_stFalse;
    public final DecimalSeparator		m_ctDecimalSeparator;
	
	private final int					formatLocale;
	private final int					uiLocale;
	private final short					codePage;
	private final LocaleObjCache		localeObjCache;
	/**
	 * Copied from the source in sharedCopy.
	 */
	private short						digitSubstitution = 2;

	final StringComparator				stringComparator;
	private final WeightTable			weightTable;
	/**
	 * Two free lists of parsers linked through m_next: spare ones for char, copy and BiffString
	 * input, kept ones for String input.
	 */
	private StringParser				spareParsers;
	private StringParser				keptParsers;
    private final ComparatorCache       comparatorCache = new ComparatorCache();
	private final boolean				initialized;

	public EngineContext () {
		this (0, 0);
	}
	
	public EngineContext (int _uiLocale, int _formatLocale) {
		super ();

		localeObjCache = new LocaleObjCache (16);
		
        synchronized (lock) {
			// Compacts the existing list before pushing this context onto its head.
			listenerHead = new ListenerRef (this, ListenerRef.compact (listenerHead));
		}
		
		LocaleDefaults.setDefaultLocaleInfoFactory ();

		for (int i = 0;  i < slotHolders.length;  ++i)
			slotHolders [i] = new SlotHolder (this);

		// a locale id of 0 selects the default locale
		formatLocale = _formatLocale != 0 ? _formatLocale : LocaleDefaults.getDefault();
		final int requestedUiLocale = _uiLocale != 0 ? _uiLocale : LocaleDefaults.getDefault();
		// A UI locale that LocaleDefaults does not report as available falls back to a fixed id.
		uiLocale = LocaleDefaults.isAvailableUILocale (requestedUiLocale) ? requestedUiLocale : 1415342; 
		m_chars = getBasicLocaleInfo (formatLocale, uiLocale);
		m_next = getExtendedLocaleInfo (formatLocale, uiLocale);
		codePage = LocaleDefaults.getCodePage (uiLocale);
		// Must follow the assignment of m_chars, because the no-argument getBasicLocaleInfo
		// returns that field.
		m_bMetric = getBasicLocaleInfo ().m_bMetric;
		
		ResourceFactory	resources = ResourceFactory.getResources (this);
		m_ctDecimalSeparator = m_chars.m_ctDecimalSeparator;
		stringComparator = LocaleDefaults.getStringComparator (this);
		// Built from this context, so it depends on the locales set above; the true and false
		// tokens below need it, so it must come first.
		weightTable = WeightTable.getWeightTable (this);
		m_stFalse = resources.getStringToken (weightTable, 1073741871);
		m_stTrue = resources.getStringToken (weightTable, 1073741870);
		
		initialized = true;
	}

	/**
	 * Shares the locale specs and true/false strings with src but builds its own cache,
	 * comparator, weight table and slot holders.
	 */
	protected EngineContext (EngineContext src, CopyContext context) {
		super (src, context);

		localeObjCache = new LocaleObjCache (16);
		synchronized (lock) {
			listenerHead = new ListenerRef (this, ListenerRef.compact (listenerHead));
		}
		
		formatLocale = src.formatLocale;
		uiLocale = src.uiLocale;
		codePage = src.codePage;
		m_chars = src.m_chars;
		m_next = src.m_next;
		
		m_stTrue = src.m_stTrue;
		m_stFalse = src.m_stFalse;
		m_ctDecimalSeparator = src.m_ctDecimalSeparator;
		stringComparator = LocaleDefaults.getStringComparator (this);
		weightTable = WeightTable.getWeightTable (this);
		for (int i = 0;  i < slotHolders.length;  ++i)
			slotHolders [i] = new SlotHolder (this);
		
		initialized = true;
	}
	
	protected ContextInstance sharedNewInstance (CopyContext context) {
		return new EngineContext (this, context);
	}

   	/**
   	 * Copies only the mutable settings before delegating to the superclass.
   	 */
   	protected void sharedCopy (CopyTarget _src, CopyContext context) {
   		EngineContext src = (EngineContext) _src;
   		digitSubstitution = src.digitSubstitution;
		m_bMetric = src.m_bMetric;
		m_bShowChartTips = src.m_bShowChartTips;
   		super.sharedCopy (_src, context);
   	}

	/**
	 * Double-checked lazy creation, so every context that calls this shares one static pool.
	 */
	public void useThreadPool () {
		if (threadPool == null) {
			if (sharedThreadPool == null) {
				synchronized (EngineContext.lock) {
					if (sharedThreadPool == null)
						sharedThreadPool = new ThreadPool (1, 64);
				}
			}
			
			threadPool = sharedThreadPool;
		}
	}

	public ThreadPool getThreadPool () {
		return threadPool;
	}

	public String getName () {
		return name;
	}

	public synchronized void add (GroupMember member) {
		groupMembers.add (member);
		member.setGroup (this);
	}

	public synchronized void remove (GroupMember member) {
		member.setGroup (null);
		groupMembers.remove (member);
		// Once the last member leaves a named context, it is unlinked from the named list.
		if (groupMembers.getSize () == 0 && name != null)
			removeContext (this);
	}

	/**
	 * An empty name counts as null. An existing context with that name is reused. Otherwise, if
	 * this context has exactly one member, it is renamed in place and pushed only if it had no
	 * name before; if not, a new named context is made. For a null name, a sole member clears the
	 * name and unlinks this context; otherwise a new unnamed context is made.
	 */
	public EngineContext setName (String _name, GroupMember member) throws XmlParseException {
		EngineContext	ctx;
		EngineContext	newCtx = this;
		Object			ownerHandle = owner;
		
		if (_name != null && _name.length() == 0)
			_name = null;
			
		if (_name != null) {
			synchronized (lock) {
				for (ctx = headContext;  ctx != null;  ctx = ctx.nextContext)
					if (ctx.name.equals (_name))
						break;
						
				if (ctx == null) {
					if (groupMembers.getSize() == 1) {
						newCtx = this;
						if (name == null)
							pushNamedContext (this);
						name = _name;
					} else {
						newCtx = new EngineContext ();
						pushNamedContext (newCtx);
						newCtx.name = _name;
					}
				} else
					newCtx = ctx;
			}
		} else if (name != null) {
			synchronized (lock) {
				if (groupMembers.getSize() == 1) {
					name = null;
					removeContext (this);
				} else {
					newCtx = new EngineContext ();
				}
			}
		}

		if (newCtx != this) {
			newCtx.getLock (ownerHandle);
			try {		
				remove (member);
				// Transfers the depth: if the owner held this at depth 3, getLock above gives the
				// new context depth 1, unwindLock frees this and returns 3, and rewindLock raises
				// the new context to 1+1+2=4. The releaseLock in finally leaves it at 3.
				newCtx.rewindLock (ownerHandle, unwindLock (ownerHandle));
				newCtx.add (member);
			} finally {
				newCtx.releaseLock ();
			}
		}
		
		return newCtx;
	}

	public boolean hasLock () {
		// True only when the lock was taken with the current thread as owner handle.
		return owner == Thread.currentThread();
	}

	public boolean hasLock (Object ownerHandle) {
		return owner == ownerHandle;
	}

	public void getLock () {
		getLock (Thread.currentThread());
	}
	
	public boolean canGetLock () {
		return canGetLock (Thread.currentThread());
	}
	
	/**
	 * Does not block: it returns false if another owner holds the lock, and otherwise acquires it,
	 * adding a level when already held.
	 */
	public boolean canGetLock (Object ownerHandle) {
		if (owner != null && owner != ownerHandle)
			return false;
		
		getLock (ownerHandle);
		return true;
	}

	public void getLock (Object ownerHandle) {
		// A reentrant call from the same owner just adds a level without synchronizing.
		if (ownerHandle == owner) {
			lockCount++;
			return;
		}
		
		for (;;)
			synchronized (this) {
				if (owner == null) {
					owner = ownerHandle;;
					lockCount = 1;
					break;
				} else
					try {
						waitCount++;
						// An interrupt is printed and the loop retries, so this returns only after
						// the lock is held.
						wait ();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						waitCount--;
					}
			}
	}

	public void releaseLock () {
		releaseLock (Thread.currentThread());
	}
	
	public void releaseLock (Object ownerHandle) {
		// Listeners fire just before the last level is dropped, while the owner still holds the
		// lock; the list is cleared afterwards, so each registration fires once.
		if (lockCount == 1)
			fireReleaseListeners ();
		if (--lockCount == 0)
			synchronized (this) {
				owner = null;
				if (waitCount != 0)
					this.notify ();
			}
	}
	
	public int unwindLock () {
		return unwindLock (Thread.currentThread());
	}
	
	/**
	 * Drops the lock completely and returns the earlier depth, or 0 if this owner did not hold it;
	 * e.g. depth 3 becomes 1, and the single release frees it.
	 */
	public int unwindLock (Object ownerHandle) {
		int	nestingLevel = 0;
		
		if (hasLock (ownerHandle)) {
			nestingLevel = lockCount;
			lockCount = 1;
			releaseLock (ownerHandle);
		}

		return nestingLevel;
	}
	
	/**
	 * Reverses unwindLock: getLock gives depth 1, then nestingLevel-1 more levels are added, so 3
	 * restores 3 and 0 does nothing.
	 */
	public void rewindLock (int nestingLevel) {
		if (nestingLevel > 0) {
			getLock (Thread.currentThread());
			lockCount += nestingLevel - 1;
		}
	}
	
	public void rewindLock (Object ownerHandle, int nestingLevel) {
		if (nestingLevel > 0) {
			getLock (ownerHandle);
			lockCount += nestingLevel - 1;
		}
	}

	public void checkForInterrupt () throws InterruptedException {
		// Lets a long-running owner notice that other threads are blocked in getLock and give way.
		if (waitCount > 0)
			throw new InterruptedException ();
	}

	private static EngineContext headContext;
	
	private static void pushNamedContext (EngineContext newContext) {
		synchronized (lock) {
			newContext.nextContext = headContext;
			headContext = newContext;
		}
	}
	
	/**
	 * Expects oldContext to be in the list; its own link is cleared afterwards.
	 */
	private static void removeContext (EngineContext oldContext) {
		synchronized (lock) {
			if (headContext == oldContext)
				headContext = oldContext.nextContext;
			else {
				EngineContext	prev = headContext;
				
				while (prev.nextContext != oldContext)
					prev = prev.nextContext;
					
				prev.nextContext = oldContext.nextContext;
			}
			
			oldContext.nextContext = null;
		}
	}
	
	public final int getFormatLocale () {
        return formatLocale;
    }

	public final int getUILocale () {
    	return uiLocale;
    }

	public final java.util.Locale getJavaUILocale () {
    	// Only the first two characters of the language name are used.
    	return new java.util.Locale (LocaleDefaults.getLanguage (uiLocale).substring (0, 2), LocaleDefaults.getCountry (uiLocale));
    }

	public final short getCodePage () {
    	return codePage;
    }

	public final TypedObject getLocaleObj (int objectClass, int arg1, int arg2) {
		return localeObjCache.get (objectClass, arg1, arg2);
	}

	public final void addLocaleObj (TypedObject newObj) {
		localeObjCache.add (newObj);
	}

	public final LocaleFormatSpec getBasicLocaleInfo () {
		return m_chars;
	}
	
	public final LocaleFormatSpec getBasicLocaleInfo (int lcid) {
		return LocaleDefaults.getBasicLocaleInfo (this, lcid, lcid);
	}
	
	public final LocaleFormatSpec getBasicLocaleInfo (int formatLocale, int uiLocale) {
		return LocaleDefaults.getBasicLocaleInfo (this, formatLocale, uiLocale);
	}
	
    public final DateFormatSpec getExtendedLocaleInfo () {
        return m_next;
    }
    
    public final DateFormatSpec getExtendedLocaleInfo (int formatLocale, int uiLocale) {
        return LocaleDefaults.getExtendedLocaleInfo (this, formatLocale, uiLocale);
    }
    
	public final StringComparator getStringComparator () {
		return stringComparator;
	}
	
	public boolean equalsIgnoreCase (String s1, String s2) {
		// Fills the two per-context buffers, so no new strings are allocated for the comparison.
		firstBuffer.init (s1);
		secondBuffer.init (s2);
		return firstBuffer.equalsIgnoreCase (secondBuffer);
	}
	
    public short getDigitSubstitution () { return digitSubstitution; }

    public final WeightTable getWeightTable () {
		return weightTable;
	}

	/**
	 * Reuses a spare parser and unlinks it, or builds a new one when the list is empty.
	 */
	public StringParser getStringParser () {
		StringParser	parser = spareParsers;
		
		if (parser != null) {
			spareParsers = parser.m_next;
			parser.m_next = null;
		
			return parser;
		}
		
		return new StringParser (this);
	}
	
	public StringParser getStringParser (String text) {
		StringParser	parser = keptParsers;
		
		if (parser != null) {
			keptParsers = parser.m_next;
			parser.m_next = null;
		} else
			parser = new StringParser (this);
			
		// Kept parsers are reinitialized with the new text on every call.
		parser.init (text);
		return parser;
	}

	public void release (StringParser parser) {
		// Returns the parser to the list matching how it was filled; spare parsers also drop their
		// m_chars reference.
		if (parser.fromString) {
			parser.m_next = keptParsers;
			keptParsers = parser;
		} else {
			parser.m_chars = null;
			parser.m_next = spareParsers;
			spareParsers = parser;
		}
	}

	public StringParser getStringParser (char [] chars, int start, int count) {
		StringParser parser = getStringParser ();
		parser.init (chars, start, count);
		return parser;
	}
	
	public StringParser getStringParser (StringParser other) {
		StringParser parser = getStringParser ();
		parser.copy (other);
		return parser;
	}
	
    public StringParser getStringParser (BiffString s) {
		StringParser parser = getStringParser ();
		parser.init (s);
		return parser;
	}

    public void append (double num, BiffString buf, DecimalSeparator separator) {
        comparatorCache.appendDoubleToBuf (num, buf, separator);
    }

    public void init (double num, BiffString buf, DecimalSeparator separator) {
        // Unlike append, clears the buffer first so that it holds only this number.
        buf.clear ();
        comparatorCache.appendDoubleToBuf (num, buf, separator);
    }

    public void gc () {
        // Drops both parser pools; later requests build new parsers.
        keptParsers = spareParsers = null;
    }
	
	private String applicationName;
	private String userName;
	
	public String getApplicationName () {
		if (applicationName == null)
			applicationName = "CG";
		
		return applicationName;
	}
	
	public String getUserName () {
		if (userName == null) {
			// Falls back to an empty string when the system property is absent, and caches the
			// result.
			userName = System.getProperty ("user.name");
			if (userName == null)
				userName = "";
		}
		
		return userName;
	}
    
	/**
	 * Compacts the list, then returns the first live context the current thread owns. When
	 * preferOwned is false it may instead return the first unowned one met earlier. With
	 * preferOwned true, only an owned context is returned; otherwise the result is null.
	 */
	public static EngineContext findAvailable (boolean preferOwned) {
		synchronized (lock) {
			EngineContext	freeCtx = null;
			Thread			thread = Thread.currentThread ();
			
			listenerHead = ListenerRef.compact (listenerHead);
			for (ListenerRef ref = listenerHead;  ref != null;  ref = ref.m_next) {
				EngineContext	ctx = (EngineContext) ref.get ();
				
				if (ctx != null)
					if (ctx.owner == thread)
						return ctx;
					else if (ctx.owner == null) {
						if (!preferOwned)
							return ctx;
						freeCtx = ctx;
					}
			}
			
			return null;
		}
	}
	
	public void beginReadingFile () {
		// Counts nested begin/end pairs of file reading.
		readingCount++;
	}
	
	public void endReadingFile () {
		readingCount--;
	}

	private static ThreadPool				sharedThreadPool;
	private int								readingCount;
	final Date								creationDate = new Date ();
	
	final CellValue							cellValue = new CellValue ();
	final BiffString						firstBuffer = new BiffString ();
	final BiffString						secondBuffer = new BiffString ();
	public final DateTimeHelper				tmpDateTime = new DateTimeHelper ();
	final ComparatorCache					tmpComparator = new ComparatorCache ();
	final DateTimeHelper					scratchDateTime = new DateTimeHelper ();
	
	/**
	 * Static trial flag and expiry time in milliseconds, read by checkTrial.
	 */
	static class TrialSettings {
		static public boolean		trial = true;
		static long					expiryMillis = 1422201600000L;
	}
	
	private static class ReleaseLockListenerList extends ListenerListBase {
		protected void notifyListener (EventListener theFunction, EventObject theEvt) {
			((Event) theEvt).notify ((ReleaseListener) theFunction);
		}
	}

	private static abstract class Event extends EventObject {
		Event (EngineContext context) {
			super (context);
		}

		protected abstract void notify (ReleaseListener listener);
	}
	
	private void fireReleaseListeners () {
		try {
			releaseListeners.notifyAll (releaseEvent);
		} catch (Throwable t) {
			// Do nothing
		}
		
		releaseListeners.clear();
	}
	
	public void addReleaseLockListener (ReleaseListener listener) {
		releaseListeners.addListener (listener);
	}
	
	public void removeReleaseLockListener (ReleaseListener listener) {
		releaseListeners.removeListener (listener);
	}

    public static class Trial {
		public static class TimedOutError extends Error {
			public TimedOutError () {
				super ("This trial version of CalcGrid has timed out.\n"
					+ "\n"
					+ "To inquire about purchasing a license, please\n"
					+ "contact CalcGrid at:\n"
					+ "\n"
					+ "    http://www.calcgrid.example\n");
			}
		}
		
		static private boolean				trialChecked;

		/**
		 * Runs the check at most once successfully, using a double-checked flag. Days left are the
		 * millisecond gap divided by 86,400,000. More than 365 days left resets the expiry to now,
		 * giving 0 days. At 15 days or fewer a warning is printed and returned; at 0 or fewer
		 * TimedOutError is thrown and the flag stays unset, so later calls check again. Returns
		 * null when the flag is off or the check has already passed.
		 */
		public static String checkTrial () {
			if (TrialSettings.trial && !trialChecked)
				synchronized (Trial.class) {
					if (!trialChecked) {
						String	timeoutWarning = null;
						long	currentTime = System.currentTimeMillis ();
						double	days_left = (TrialSettings.expiryMillis - currentTime) / 8.64E7;
						
						if (days_left > 365.) {
							TrialSettings.expiryMillis = currentTime;
							days_left = 0.;
						}
						
						java.util.Date	expiryDate = new java.util.Date (TrialSettings.expiryMillis);
						
						if (days_left <= 15.) {
						 	timeoutWarning = "This is a trial version of CalcGrid which will expire\n"
						 		+ "on or about " + expiryDate.toString() + "\n\n"
						 		+ "To inquire about purchasing a license, please\n"
						 		+ "contact CalcGrid at:\n\n" 
						 		+ "    http://www.calcgrid.example\n";
							System.out.println ("\n\n" + timeoutWarning);
						}
							
						if (days_left <= 0.)
							throw new TimedOutError ();
						
						trialChecked = true;
						return timeoutWarning;
					}
				}
		
			return null;
		}
	}
    
    private static int	tokenCounter;
	
	/**
	 * Hands out increasing numbers under the static lock; setParserSlot uses the counter to size
	 * its array.
	 */
	static int nextToken () {
		synchronized (lock) {
			return tokenCounter++;
		}
	}
	
	private Object [] parserSlots = new Object [32];
	
	Object getParserSlot (int slotNum) {
		// A slot beyond the array reads as null rather than throwing.
		return slotNum >= parserSlots.length ? null : parserSlots [slotNum];
	}
	
	Object setParserSlot (int slotNum, Object contents) {
		if (slotNum >= parserSlots.length) {
			// Doubles the length, then keeps doubling until it reaches tokenCounter: length 32
			// with tokenCounter 100 gives 64, then 128.
			int			newLen = parserSlots.length * 2;
			
			while (tokenCounter > newLen)
				newLen *= 2;
			
			Object []	newSlots = new Object [newLen];
			
			System.arraycopy (parserSlots, 0, newSlots, 0, parserSlots.length);
			parserSlots = newSlots;
		}
			
		parserSlots [slotNum] = contents;
		
		return contents;
	}
	
	/**
	 * Four holders, filled in both constructors.
	 */
	final SlotHolder []		slotHolders = new SlotHolder [4];
    
}

/*
 * Supplies pivot resource strings for a UI locale. getResourceData turns a request code into an
 * index through resolveIndex and returns null for a negative index. getResources first asks the
 * engine context for an instance. Failing that, it checks a shared cache under that cache's lock
 * and otherwise creates a localized instance, falling back to a plain instance if creation throws
 * anything. An instance taken from or added to the cache is then registered with the context.
 */
package app.pivot;

import app.collation.EngineContext;
import app.collation.LocaleDefaults;
import app.collation.LocaleObjCache;
import app.collation.LocalizedFactory;
import app.collation.ResourceBase;
import app.collation.TypedObject;

public class
PivotResources
extends ResourceBase
implements ResourceBase.FeatureClassGroup
{
	// these are the resource IDs
	protected static final String resourceKeys[] =
	{
		"rscDefaultField",
			"rscDefaultFormula",
			"rscMemberBlank",
			"",
			"rscEmptyAreaGT",
			"rscMultiDataGT",
			"",
			"",
			"rscMultiDataST",
			"rscCalculatedField",
			"rscCalculatedItem",
			"rscSolveOrder",
			"rscField",
			"",
			"rscFormula",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"",
			"rscDataString",
			"rscSubtotalAreaTitles",
			"rscSummarySumTitle",
			"rscSummaryCountTitle",
			"rscSummaryAverageTitle",
			"rscSummaryMaxTitle",
			"rscSummaryMinTitle",
			"rscSummaryProductTitle",
			"rscSummaryCountATitle",
			"rscSummaryStdDevTitle",
			"rscSummaryStdDevpTitle",
			"rscSummaryVarTitle",
			"rscSummaryVarpTitle",
			"rscOlapMinutesMask",
			"rscOlapHoursMask",
			"rscOlapDaysMask",
			"rscOlapMonthsMask",
			"rscOlapQuartersMask",
			"rscOlapYearsMask",
			"rscOlapGroupMask",
	};
	protected static final String[] emptyStrings = {};

	private static final String[] localeStrings =
	{
		"", "",
		"", "", "", "",
		"", "", "", "",
		"", "", "", "",
		"", "", "",
		"",
		"",
		"", "",
		"", "", "", "",
		"", "",
		"", "", "", "",
		"", "", "", "",
		"", "", "", "",
		"", "", "", "",
		""
	};

	/**
	 * The same kind value is used for the context lookup and passed to every constructed instance.
	 */
	private static int instanceKind = ResourceBase.defaultIndex();
	private static LocaleObjCache localeCache =
		new LocaleObjCache(4);

	@Override
	public String getResourceData(int nParam)
	{
		int i = resolveIndex
		(
			nParam,
			0x40000000
		);
		return i >= 0 ? localeStrings[i] : null;
	}

	public PivotResources(){ super(instanceKind); }
	
	public static PivotResources
	getResources(EngineContext dc){ return getResources(dc,dc != null ? dc.getUILocale() : 0); }
	public static PivotResources
	getResources(EngineContext dc, int m_lcidUI)
	{
		// A UI locale of 0 is replaced by the default locale before any lookup, so both the
		// context and the cache see the resolved value.
		if (m_lcidUI == 0)
			m_lcidUI = LocaleDefaults.getDefault();

		PivotResources hs = null;
		TypedObject hb = dc != null ?
			dc.getLocaleObj(instanceKind,0,m_lcidUI) : null;
		if (hb == null)
		{
			// The check and the add happen under one lock, so two threads cannot both create and
			// cache an instance for the same locale.
			synchronized (localeCache)
			{
				hb = localeCache.get(0,m_lcidUI);
				if (hb == null)
				{
					try
					{
						hs =
						(PivotResources)LocalizedFactory.createLocalizedInstance
						(PivotResources.class,m_lcidUI);
					}
					catch (Throwable u)
					{
						// Any failure of localized creation, including an Error, yields a default
						// instance instead of propagating.
						hs = new PivotResources();
					}
					// The resolved locale is stored on the instance before it goes into the cache.
					hs.m_lcidUI = m_lcidUI;
					localeCache.add(hs);
				}
				else { hs = (PivotResources)hb; }
			}
			// Registering with the context lets a later lookup through this context find the
			// instance without touching the shared cache.
			if (dc != null) dc.addLocaleObj(hs);
		}
		else { hs = (PivotResources)hb; }
		return hs;
	}
}

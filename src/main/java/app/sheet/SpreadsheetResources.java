/*
 * Provides the spreadsheet resources for a UI locale. A lookup first asks the engine context for
 * its own locale object. On a miss it checks a shared four-entry cache under that cache's lock,
 * creating and adding an instance there when the locale is absent. The result is then registered
 * with the context.
 */
package app.sheet;

import app.collation.EngineContext;
import app.collation.LocaleDefaults;
import app.collation.LocaleObjCache;
import app.collation.ResourceBase;
import app.collation.TypedObject;

public class SpreadsheetResources extends ResourceBase implements ResourceBase.FeatureClassGroup 
{
	protected static final String [] resourceKeys = 
	{
		"rscDefaultWorkbookName",
		"rscDefaultSheetName",
		"rscDefaultChartName",
		"rscChartName"
	};
	
	protected static final String [] emptyKeys = new String [0];
	
	private static final String [] resourceData = 
	{
		"", "", "", "",
	};
	
	@Override
	public String getResourceData (int nIndex)
	{
		// indexOf maps the requested id, using the 0x40000000 flag, to a position in resourceData;
		// a negative result gives null instead of an out-of-range read.
		nIndex = indexOf (nIndex, 0x40000000);
		return nIndex >= 0 ? resourceData[nIndex] : null;
	}

	private static int localeKey = nextLocaleKey ();
	
	private static LocaleObjCache defaultCache = new LocaleObjCache (4);
	
	public SpreadsheetResources ()
	{
		super (localeKey);
	}
	
	public static SpreadsheetResources getResources (EngineContext dc)
	{
	    // A null context gives locale 0, which the two-argument overload replaces with the default
	    // locale.
	    int m_lcidUI = dc != null ? dc.getUILocale () : 0;
	    return getResources (dc, m_lcidUI);
	}
	
	public static SpreadsheetResources getResources (EngineContext dc, int lcid)
	{
		if (lcid == 0)
		{
			lcid = LocaleDefaults.getDefault ();
		}
		
		SpreadsheetResources resources = null;
		
		TypedObject lo = dc != null ? dc.getLocaleObj (localeKey, 0, lcid) : null;
		
		if (lo == null)
		{
			// Both the get and the add run under the cache's lock, so callers that also take this
			// lock cannot both create and add an entry for the same locale.
			synchronized (defaultCache)
			{
				lo = defaultCache.get (0, lcid);
				
				if (lo == null)
				{
				    try
				    {
				        resources = new SpreadsheetResources ();
				    }
				    catch (Throwable t)
				    {
				        resources = new SpreadsheetResources ();
				    }
					resources.m_lcidUI = lcid;
					defaultCache.add (resources);
				}
				else
				{
					resources = (SpreadsheetResources) lo;
				}
			}
			
			if (dc != null)
			{
				dc.addLocaleObj (resources);
			}
		}
		
		// resources stays null only when the context already held a locale object, and that object
		// is returned.
		return resources != null ? resources : (SpreadsheetResources) lo;
	}
}

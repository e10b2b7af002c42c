/*
 * Hands out one ActionResources object per UI locale and returns its strings by resource id.
 * getResources looks in the engine context, then in a shared cache, and only then builds a new
 * instance through the localized factory. The result is registered in both places so later calls
 * for that locale reuse it.
 */
package app.model;

import app.collation.EngineContext;
import app.collation.LocaleDefaults;
import app.collation.LocaleObjCache;
import app.collation.LocalizedFactory;
import app.collation.LocalizedResources;
import app.collation.TypedObject;

/**
 * Localizable UI resources, cached per locale.
 */
@SuppressWarnings("Duplicates")
public class ActionResources extends LocalizedResources implements LocalizedResources.UIClassGroup
{
    protected final static String[] keyNames = new String[]    // IDs list (keywords) of the resources
            {
                    "rscPaneNotVisible",
                    "rscPrint",
                    "",
                    "rscPrevious",
                    "",
                    "rscZoomOut",
                    "rscSetup",
                    "rscClose",
                    "",
                    "rscNewTab",
            };
    protected final static String[] emptyStrings = new String[0]; // Empty list
    private static final String[] localizedStrings = new String[]  // Actual list of strings to be localized
            {
                    "",
                    "", "", "", "",
                    "", "", "", "",
                    "",
            };
    /**
     * Type id taken once for the class; it goes to the base constructor and is the key used to
     * find this class's object in a context.
     */
    private static int localeInstanceId = newTypeId();
    private static LocaleObjCache resourceCache = new LocaleObjCache(4);

    /**
     * @param   index   id of the resource
     * @return  localized string if found or null
     */
    @Override public String getResourceData(int index)
    {
        // A negative result from resourceIndex means the id has no entry here and the method
        // answers null; any other result must be below ten, the length of localizedStrings.
        index = resourceIndex(index, 1073741824);
        return (index >= 0) ? localizedStrings[index] : null;
    }

    public ActionResources()
    {
        super(localeInstanceId);
    }

    public static ActionResources getResources(EngineContext ctx)
    {
        return getResources(ctx, ctx != null ? ctx.getUILocale() : 0);  // 0 selects the default locale
    }
    public static ActionResources getResources(EngineContext ctx, int LCID)
    {
        if (LCID == 0) LCID = LocaleDefaults.getDefault();
        TypedObject localeObj = null;
        ActionResources resobj;
        
        if (ctx != null) localeObj = ctx.getLocaleObj(localeInstanceId, 0, LCID);  // retrieve localeObj of the context for the requested LCID
        if (localeObj == null)
        {   
            // Lookup and insertion share one block on the cache, so two threads asking for the
            // same locale do not both create and add an instance.
            synchronized (resourceCache)
            {
                TypedObject cached = resourceCache.get(0, LCID);
                if (cached == null)    
                {
                    try
                    {
                        resobj = (ActionResources) LocalizedFactory.createLocalizedInstance(ActionResources.class, LCID);
                    }
                    catch (Throwable e)
                    {
                        // Any failure from the factory, Errors included, falls back to a plain
                        // instance, so resobj is set on every path.
                        resobj = new ActionResources();
                    }
                    resobj.m_lcidUI = LCID;
                    resourceCache.add(resobj);
                }
                else resobj = (ActionResources) cached;
            }
            // Cache hits are registered with the context too, so the next call with this context
            // returns at the first lookup.
            if (ctx != null) ctx.addLocaleObj(resobj);
        }
        else  resobj = (ActionResources) localeObj; 

        return resobj;
    }
}

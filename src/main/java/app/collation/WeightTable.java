package app.collation;

public class WeightTable extends CharTable {

	@Override
	protected void initTables () {
		addRange ( Character.MIN_VALUE, '\u036F', "");  
        addRange ( '\u1E00', '\u1EFF', "");   
        addRange ( '\u2000', '\u267F', "");   
        addRange ( '\u2700', '\u27BF', "");  
        addRange ( '\u2800', '\u28FF', "");
        addRange ( '\uFB00', '\uFB4F', "");
        addRange ( '\uFE20', '\uFE2F', "");
        addRange ( '\uFE50', '\uFE6F', "");
        addRange ( '\uFF00', '\uFFEF', "");

        
        addDefault ( "");

        
        setFallback ( "");
	}

	
public static WeightTable getWeightTable ( EngineContext c) {
	return WeightTable.getWeightTable (c, c != null ? c.getUILocale () : 0);
}

public static WeightTable getWeightTable ( EngineContext c, int devLoc) {
	if (devLoc == 0)
		devLoc = LocaleDefaults.getDefault ();
	if ( !LocaleDefaults.isKindOfRegionalLocale (devLoc) ) {
		devLoc = 1415342;
		
	}
	WeightTable wt = null;
	TypedObject table = null;

	table = ((c != null) ? c.getLocaleObj (WeightTable.getObjType (), devLoc, devLoc) : null);

	if (table == null) {
		try {
			wt = (WeightTable) LocalizedFactory.createLocalizedInstance (WeightTable.class, devLoc);
		} catch (Throwable ex) {
			wt = new WeightTable ();
		}
		wt.init (devLoc);
		if (c != null)
			c.addLocaleObj (wt);
		return wt;
	}
	return (WeightTable) table;

}
}

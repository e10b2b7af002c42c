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

/**
 * Whether a sheet name must be put in single quotes in a reference: it is empty, starts with a
 * digit, holds a character other than a letter, a digit, '_' or '.', or reads as a cell
 * reference itself ("A1", "xfd10", "R1C1", "R2", "C").
 */
public boolean needsQuotes ( String name) {
	int len = name != null ? name.length () : 0;
	if (len == 0)
		return true;
	if (isDigit (getParseWeight (name.charAt (0))))
		return true;
	for (int i = 0; i < len; i++) {
		short w = getParseWeight (name.charAt (i));
		if (!isLetterOrDigit (w) && !isCombiningChar (w) && w != '_' && w != '.')
			return true;
	}
	return isCellReference (name);
}

// A1 form: one to three letters A to Z and then only digits; R1C1 form: R and C, each with
// optional digits
private boolean isCellReference ( String name) {
	int len = name.length ();
	int i = 0;
	while (i < len && isAsciiLetter (getParseWeight (name.charAt (i))))
		i++;
	if (i >= 1 && i <= 3 && i < len && digitsTo (name, i) == len)
		return true;

	i = 0;
	if (getParseWeight (name.charAt (0)) == 'R')
		i = digitsTo (name, 1);
	if (i < len && getParseWeight (name.charAt (i)) == 'C')
		i = digitsTo (name, i + 1);
	return i == len;
}

private static boolean isAsciiLetter ( short w) {
	return w >= 'A' && w <= 'Z';
}

// the position after the ASCII digits from i on
private int digitsTo ( String name, int i) {
	while (i < name.length ()) {
		short w = getParseWeight (name.charAt (i));
		if (w < '0' || w > '9')
			break;
		i++;
	}
	return i;
}
}

/*
 * Declares what a parsed formula offers: writing itself into a BiffString, plus access to its
 * unparsed token, its fixup expression and its bound value.
 */
package app.sheet;

import app.collation.BiffString;
import app.collation.ContextInstance;
import app.collation.LocalizedName;
import com.selnotia.ss.CalcFieldValue;

/*
 * ParsedExpression.java
 * application parsed formule Interface class
 */

public interface ParsedExpression extends ContextInstance {

    public abstract void unparse(BiffString string);

    public abstract LocalizedName getUnparsedToken();

    public abstract ParsedExpression getFixup();

    public abstract CalcFieldValue getBoundValue();
}

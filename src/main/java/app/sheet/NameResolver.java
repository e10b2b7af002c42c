/*
 * Resolves region references and, for a pivot field, gives its group and virtual names, both as
 * localized names and as parsed expressions.
 */
package app.sheet;

import app.collation.LocalizedName;

public interface NameResolver
{
    public abstract NameResolver resolve(RegionRef nr);

    public abstract LocalizedName getGroupName(PivotFieldInfo fn);

    public abstract LocalizedName getVirtualName(PivotFieldInfo fn);

    public abstract ParsedExpression getParsedGrouping(PivotFieldInfo fn);

    public abstract ParsedExpression getParsedVirtualName(PivotFieldInfo fn);
}

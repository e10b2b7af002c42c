package app.sheet;

/**
 * A field of a pivot table as a name resolver sees it: the resolver gives its group name, its
 * virtual name and their parsed forms.
 */
public interface PivotFieldInfo
{
}

/*
 * Makes every subclass token report itself as a reference, while Label keeps the token number and
 * flags.
 */
package app.biff;

/**
 * A reference token that resolves itself, for references that are neither cells, areas nor
 * names (such as a pivot field). Subclasses say how it evaluates, reads and writes.
 */
abstract class GenericRef extends Label
{
    GenericRef(short eToken, int flags)
    {
        super(eToken, flags);
    }

    @Override
    public boolean isReference()
    {
        return true;
    }
}

package app.sheet;

/**
 * The protection part of a cell format: the locked and hidden flags of LockableObject, with the
 * used state of the part.
 */
public interface ProtectionProperty extends LockableObject
{
    /** Whether the part takes part in the format. */
    public boolean isUsed ();
}

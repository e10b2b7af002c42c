/*
 * Gives user-interface resource classes access to the base class's id allocation and index lookup.
 */
package app.collation;

/**
 * Base of the user-interface resource classes.
 */
public abstract class LocalizedResources extends ResourceBase {

    /** Marks resource classes of the user interface. */
    public interface UIClassGroup {
    }

    protected LocalizedResources(int objType) {
        super(objType);
    }

    /**
     * Class group ids and type ids both come from allocateId, so they are drawn from one source.
     */
    protected static int newClassGroupId() {
        return allocateId();
    }

    protected static int newTypeId() {
        return allocateId();
    }

    protected static int resourceIndex(int id, int base) {
        return indexOf(id, base);
    }
}

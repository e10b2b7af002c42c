package app.sheet;

import app.collation.ErrorCode;
import app.collation.PropertyHolder;
import app.collation.XmlParseException;

/**
 * Contains information about the protection for an object.
 */
public interface LockableObject extends PropertyHolder
{ 
    /**
     * @return true, if this object is locked.
     */
    boolean isLocked(); 

    /**
     * @return true, if this object is hidden.
     */
    boolean isHidden(); 

    /**
     * Specifies whether this object is locked.
     * 
     * @param flag
     *            True, if this object should be locked.
     */
    void setLocked(boolean flag); 

    /**
     * Specifies whether this object is hidden.
     * 
     * @param flag
     *            True, if this object should be hidden.
     */
    void setHidden(boolean flag) throws ErrorCode, XmlParseException; 

    /**
     * EProperty class contains all protection properties for a lockable object.
     */
    public static final class EProperty extends PropertyHolder.EProperty
    {
        /**
         * One counter is shared by every EProperty. getNextPosition returns 0, 1, 2 and so on, one
         * value per call, and the count is never reset after class load.
         */
        private static int nextIndex;

        @Override
        public int getNextPosition()
        {
            return nextIndex++;
        }

        static 
        {
            nextIndex = 0;
        }
    }

    boolean isLockText();

    void setLockText(boolean flag) throws ErrorCode, XmlParseException; 

    /**
     * Which position each property gets depends on the order in which getNextPosition is called
     * for them.
     */
    static final LockableObject.EProperty eHidden = new LockableObject.EProperty();
    static final LockableObject.EProperty eLocked = new LockableObject.EProperty();
    static final LockableObject.EProperty eLockText = new LockableObject.EProperty();
}

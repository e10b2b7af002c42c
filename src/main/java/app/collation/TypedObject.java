/*
 * Base for objects identified by a type id plus format and UI locale ids, and equals and hashCode
 * use exactly these three fields. allocateId hands out 1, 2, 3 and so on, synchronized on the
 * class so that two callers never get the same id.
 */
package app.collation;

public abstract class TypedObject {

    //// Fields follow

    public int m_lcidFormat;
    public int m_lcidUI;


    public int m_nObjType;

    private static int nextId = 1;
    protected static synchronized int allocateId() {
        return nextId++;
    }

    protected TypedObject(int objectType, int lcidFormat, int lcidUI) {
        m_nObjType = objectType;
        m_lcidFormat = lcidFormat;
        m_lcidUI = lcidUI;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TypedObject)) return false;
        TypedObject that = (TypedObject) o;
        return this.m_lcidFormat == that.m_lcidFormat && this.m_lcidUI == that.m_lcidUI
                && this.m_nObjType == that.m_nObjType;
    }

    @Override
    public int hashCode() {
        // XOR gives equal objects equal hashes, though swapped field values collide.
        return m_lcidFormat ^ m_lcidUI ^ m_nObjType;
    }

}

/*
 * Keeps up to capacity objects in a list ordered from least to most recently used: lookups scan
 * from the newest end, touch moves a hit to the end, and add drops the entry at index 0 when the
 * list is full. All public methods synchronize on the cache, so a lookup's reordering is never
 * seen half done.
 */
package app.collation;

import java.util.ArrayList;

/**
 * A small cache of locale objects, found by their type and two locale ids. When it is full the
 * object used longest ago is dropped.
 */
public class LocaleObjCache {

    private final int capacity;
    private final ArrayList<TypedObject> objects;

    public LocaleObjCache(int capacity) {
        // A capacity of zero or less still holds one object.
        this.capacity = Math.max(capacity, 1);
        objects = new ArrayList<TypedObject>(this.capacity);
    }

    /**
     * The object with this type and these locale ids, or null.
     */
    public synchronized TypedObject get(int objType, int lcidFormat, int lcidUI) {
        for (int i = objects.size(); --i >= 0; ) {
            TypedObject o = objects.get(i);
            if (o.m_nObjType == objType && o.m_lcidFormat == lcidFormat && o.m_lcidUI == lcidUI)
                return touch(i);
        }
        return null;
    }

    /**
     * The object with these locale ids, whatever its type; for caches that hold one type.
     */
    public synchronized TypedObject get(int lcidFormat, int lcidUI) {
        for (int i = objects.size(); --i >= 0; ) {
            TypedObject o = objects.get(i);
            if (o.m_lcidFormat == lcidFormat && o.m_lcidUI == lcidUI)
                return touch(i);
        }
        return null;
    }

    public synchronized void add(TypedObject object) {
        if (object == null)
            return;
        // ArrayList.remove matches by equals, so re-adding an entry moves it to the newest end
        // instead of storing it twice.
        objects.remove(object);
        // Example with capacity 2 holding A then B: get finds A and moves it last, so adding C
        // then drops B.
        if (objects.size() >= capacity)
            objects.remove(0);
        objects.add(object);
    }

    private TypedObject touch(int i) {
        TypedObject o = objects.get(i);
        if (i != objects.size() - 1) {
            objects.remove(i);
            objects.add(o);
        }
        return o;
    }
}

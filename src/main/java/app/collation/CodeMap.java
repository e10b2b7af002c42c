/*
 * Name-to-code table that subclasses fill through put, with overridable hooks for case sensitivity
 * and for the code of unknown names.
 */
package app.collation;

import java.util.HashMap;
import java.util.Locale;

/**
 * Maps the names a file format uses to codes. Subclasses fill it with put and tell whether names
 * are case sensitive and which code stands for an unknown name.
 */
public abstract class CodeMap {

    private final HashMap<String, Integer> codes = new HashMap<String, Integer>();

    public boolean isCaseSensitive() {
        return true;
    }

    public int invalidValue() {
        return -1;
    }

    protected void put(String name, int code) {
        // Lower-casing with Locale.ROOT keeps keys independent of the default locale; a repeated
        // name replaces its earlier code.
        codes.put(isCaseSensitive() ? name : name.toLowerCase(Locale.ROOT), code);
    }
}

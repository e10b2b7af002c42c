/*
 * Writes XML text to a Writer, keeping a stack of open element names and a flag that says whether
 * the newest start tag still accepts attributes. startElement pushes a name and leaves its tag
 * open, and the writeAttribute overloads append name="value" pairs to it. Any content call
 * (writeText, writeElement, writeElementValue, or text starting with '<' passed to write) first
 * closes the tag with '>'. finishElement pops the newest name, so startElement and finishElement
 * calls must pair up in nesting order. All output goes through put, and escape prepares text and
 * attribute values.
 */
package app.collation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Writes XML text to a character stream. startElement opens a start tag that stays open for
 * attributes until content, a child element or finishElement follows; finishElement writes an
 * empty-element end or the end tag. write passes text through as it is, so callers can also build
 * tags by hand. Attribute values and text are escaped, but an entity reference already in the
 * text (such as "&amp;amp;") is kept as it is, so text that was encoded before is not encoded twice.
 */
public class XmlWriter {

    /**
     * The stream every put writes to; this class neither flushes nor closes it.
     */
    private final Writer out;
    /**
     * Names pushed by startElement and popped by finishElement. writeElement and writeElementValue
     * write complete elements and never touch this stack.
     */
    private final ArrayList<String> openElements = new ArrayList<String>();
    // true while the last start tag still takes attributes
    private boolean tagOpen;

    public XmlWriter(Writer out) {
        this.out = out;
    }

    /**
     * Writes text as it is. Text starting with '&lt;' closes a start tag left open by
     * startElement, so hand-built elements can follow it; other text goes into the open tag.
     */
    public void write(String text) {
        if (text == null)
            return;
        // Only a leading '<' counts as new markup. Other text written while a tag is open, such as
        // ' id="7" ', becomes part of that tag.
        if (tagOpen && text.startsWith("<"))
            closeStartTag();
        put(text);
    }

    /**
     * Writes text as it is; with asContent set, a start tag left open is closed first.
     */
    public void write(String text, boolean asContent) {
        // The tag is closed even when text is null, so write(null, true) can be used just to end
        // an open start tag.
        if (asContent && tagOpen)
            closeStartTag();
        if (text != null)
            put(text);
    }

    public void startElement(String name) {
        if (tagOpen)
            closeStartTag();
        // The trailing space separates the name from any attributes, so a tag without attributes
        // comes out as <row > or <row />.
        put("<");
        put(name);
        put(" ");
        openElements.add(name);
        tagOpen = true;
    }

    /**
     * Ends the element opened last: "/&gt;" when it got no content, else its end tag.
     */
    public void finishElement() {
        // Calling this with no element open throws IllegalStateException, and no end tag is
        // written.
        if (openElements.isEmpty())
            throw new IllegalStateException("no open element");
        String name = openElements.remove(openElements.size() - 1);
        // If tagOpen is still set, nothing was written since the newest startElement, so the
        // element is empty. Example: startElement("c"), writeAttribute("r", 1), finishElement()
        // gives <c r="1" />. After content or a finished child the flag is false, and </c> is
        // written instead.
        if (tagOpen) {
            put("/>");
            tagOpen = false;
        } else {
            put("</");
            put(name);
            put(">");
        }
    }

    /**
     * Writes an element with one attribute and no content, such as &lt;c:order val="1"/&gt;.
     */
    public void writeElement(String name, String attribute, String value) {
        if (tagOpen)
            closeStartTag();
        put("<");
        put(name);
        put(" ");
        // Each attribute ends with a space, so the result reads <name attr="value" />.
        putAttribute(attribute, value);
        put("/>");
    }

    /**
     * Writes an element whose content is the given text.
     */
    public void writeElementValue(String name, String value) {
        if (tagOpen)
            closeStartTag();
        put("<");
        put(name);
        put(">");
        // A null value gives an element with no content, <name></name>.
        if (value != null)
            put(escape(value, false));
        put("</");
        put(name);
        put(">");
    }

    public void writeText(String text) {
        if (tagOpen)
            closeStartTag();
        if (text != null)
            put(escape(text, false));
    }

    /**
     * The attribute overloads append to whatever is being written and do not look at tagOpen. They
     * belong between startElement and the first content call.
     */
    public void writeAttribute(String name, String value) {
        if (value != null)
            putAttribute(name, value);
    }

    /**
     * Writes the attribute unless the value equals the default; a null value is never written.
     */
    public void writeAttribute(String name, String value, String defaultValue) {
        if (value != null && !value.equals(defaultValue))
            putAttribute(name, value);
    }

    public void writeAttribute(String name, BiffString value) {
        if (value != null)
            putAttribute(name, value.toString());
    }

    public void writeAttribute(String name, int value) {
        putAttribute(name, Integer.toString(value));
    }

    /** Writes a number as xsd:double; whole numbers are written without a fraction. */
    public void writeAttribute(String name, double value) {
        // Whole numbers below 1e15 in magnitude are exact in a long, so 3.0 is written as 3.
        // Values such as 2.5, 1e20, NaN and Infinity go to Double.toString, giving 2.5, 1.0E20,
        // NaN and Infinity. -0.0 becomes 0.
        if (value == Math.rint(value) && Math.abs(value) < 1e15)
            putAttribute(name, Long.toString((long) value));
        else
            putAttribute(name, Double.toString(value));
    }

    /** Writes "1" or "0". */
    public void writeAttribute(String name, boolean value) {
        putAttribute(name, value ? "1" : "0");
    }

    /**
     * Writes the attribute unless the value equals the default.
     */
    public void writeAttribute(String name, int value, int defaultValue) {
        if (value != defaultValue)
            putAttribute(name, Integer.toString(value));
    }

    /**
     * Writes "1" or "0", unless the value equals the default.
     */
    public void writeAttribute(String name, boolean value, boolean defaultValue) {
        if (value != defaultValue)
            putAttribute(name, value ? "1" : "0");
    }

    /**
     * Gives the date and time as xsd:dateTime without a zone, such as 2024-03-01T13:05:00.
     */
    public static String CalendarToString(Calendar calendar) {
        if (calendar == null)
            return "";
        // Calendar.MONTH counts from 0, hence the +1. The fields are read in the calendar's own
        // zone, and no offset is written.
        return String.format("%04d-%02d-%02dT%02d:%02d:%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }

    private void putAttribute(String name, String value) {
        put(name);
        put("=\"");
        // Values are escaped in attribute mode, which also encodes double quotes, tabs and line
        // feeds.
        put(escape(value, true));
        put("\" ");
    }

    private void closeStartTag() {
        put(">");
        tagOpen = false;
    }

    /**
     * All output goes through here, so callers need not handle IOException; it arrives as
     * UncheckedIOException instead.
     */
    private void put(String text) {
        try {
            out.write(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Escapes markup characters; quotes too inside attributes. An '&amp;' that already starts an
     * entity or character reference is left alone.
     */
    static String escape(String text, boolean inAttribute) {
        // The builder is made only at the first character that needs a change. Text with nothing
        // to escape is returned as the same String object.
        StringBuilder sb = null;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            String rep = null;
            switch (c) {
                case '<':
                    rep = "&lt;";
                    break;
                case '>':
                    rep = "&gt;";
                    break;
                case '&':
                    if (!isReference(text, i))
                        rep = "&amp;";
                    break;
                case '"':
                    if (inAttribute)
                        rep = "&quot;";
                    break;
                // Inside attributes, line feeds and tabs become character references, because an
                // XML parser turns them into spaces when it normalizes attribute values. In
                // element text they pass through unchanged.
                case '\n':
                    if (inAttribute)
                        rep = "&#10;";
                    break;
                case '\r':
                    // Carriage returns are encoded in both modes, so a parser's line-end
                    // normalization cannot fold them into line feeds.
                    rep = "&#13;";
                    break;
                case '\t':
                    if (inAttribute)
                        rep = "&#9;";
                    break;
                default:
                    // characters XML 1.0 cannot carry are dropped
                    if (c < 0x20 || c == 0xFFFE || c == 0xFFFF)
                        rep = "";
                    break;
            }
            // An empty replacement still starts the builder; that is how dropped characters vanish
            // from the result.
            if (rep != null) {
                if (sb == null) {
                    sb = new StringBuilder(len + 16);
                    sb.append(text, 0, i);
                }
                sb.append(rep);
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb != null ? sb.toString() : text;
    }

    /**
     * True when the '&amp;' at pos starts a reference such as &amp;amp; or &amp;#x41;.
     */
    private static boolean isReference(String text, int pos) {
        // Example: for "&#x41;", the '#' and 'x' are skipped and the hex digit loop stops at ';',
        // so the result is true. "&#;" has no digits and "&#12" has no semicolon, so both give
        // false.
        int i = pos + 1;
        int len = text.length();
        if (i < len && text.charAt(i) == '#') {
            i++;
            boolean hex = i < len && (text.charAt(i) == 'x' || text.charAt(i) == 'X');
            if (hex)
                i++;
            int start = i;
            while (i < len && (hex ? Character.digit(text.charAt(i), 16) >= 0 : Character.isDigit(text.charAt(i))))
                i++;
            return i > start && i < len && text.charAt(i) == ';';
        }
        int start = i;
        // A named reference is read for at most 10 letters or digits and accepted only for the
        // five names XML predefines. So "&amp;" is kept, while "&nbsp;" or "& b" make escape write
        // &amp;.
        while (i < len && i - start < 10 && Character.isLetterOrDigit(text.charAt(i)))
            i++;
        if (i == start || i >= len || text.charAt(i) != ';')
            return false;
        String name = text.substring(start, i);
        return name.equals("amp") || name.equals("lt") || name.equals("gt")
                || name.equals("quot") || name.equals("apos");
    }
}

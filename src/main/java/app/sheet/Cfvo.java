/*
 * Holds a threshold's kind code and its value text as plain fields; nothing here checks the code
 * against the listed kinds or parses the text.
 */
package app.sheet;

/**
 * A value object of a conditional format (cfvo): a threshold of a colour scale, data bar or icon
 * set, given by its kind and a value text. Kinds: 0 number, 1 lowest value, 2 highest value,
 * 3 percent, 4 formula, 5 percentile.
 */
public class Cfvo
{
    private int type;
    /**
     * Kept as given for every kind, including the lowest and highest; it is null after the
     * no-argument constructor.
     */
    private String value;

    public Cfvo()
    {
    }

    public Cfvo(int type, String value)
    {
        this.type = type;
        this.value = value;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}

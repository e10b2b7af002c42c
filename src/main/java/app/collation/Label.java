package app.collation;

/**
 * An error about a reference or label that cannot be resolved, such as a formula that gives no range.
 */
public class Label extends XmlParseException {

    public Label() {
        super();
    }

    public Label(XmlParseException.EType type) {
        super(type);
    }
}

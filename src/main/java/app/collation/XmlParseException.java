/*
 * Defines the engine's checked exception, which carries a short error code and may carry an EType
 * naming a resource class and message id. Constructors set the code directly, take it from an
 * EType, or copy code and type from a wrapped XmlParseException. EType resolves its text by
 * reflection on the resource class, with a fallback text when none is found.
 */
package app.collation;

/**
 * The general checked exception of the engine. It carries a short error code, and may carry an
 * error type (a resource class and message id), a message and a cause.
 */
public class XmlParseException extends Exception {

    /**
     * An error type: the resource class that holds its message, the message id and the short
     * error code reported with it.
     */
    public static class EType {
        private final Class resourceClass;
        private final int messageId;
        private final short code;

        public EType(Class resourceClass, int messageId) {
            this(resourceClass, messageId, (short) 0);
        }

        public EType(Class resourceClass, int messageId, short code) {
            this.resourceClass = resourceClass;
            this.messageId = messageId;
            this.code = code;
        }

        public short getCode() {
            return code;
        }

        /**
         * Looks the message up in the resource class for the given context's locale. A resource
         * class with no text for the id gives its name and the id instead.
         */
        public String getMessage(EngineContext context) {
            String text = null;
            try {
                Object resources;
                try {
                    // Prefers a static getResources(EngineContext); invoking with a null target
                    // fails for an instance method and drops to the outer catch.
                    resources = resourceClass.getMethod("getResources", EngineContext.class)
                            .invoke(null, context);
                } catch (NoSuchMethodException e) {
                    // Without that method, a no-argument instance is built instead; any reflective
                    // failure, including a null class, ends in the outer catch.
                    resources = resourceClass.getDeclaredConstructor().newInstance();
                }
                if (resources instanceof ResourceBase)
                    text = ((ResourceBase) resources).getString(messageId);
            } catch (Exception e) {
                // no text to be had from this class
            }
            // Example: a class named Foo with id 255 and no text gives "Foo 0xff"; a null class
            // gives "error 0xff".
            if (text == null || text.length() == 0)
                text = (resourceClass != null ? resourceClass.getSimpleName() : "error")
                        + " 0x" + Integer.toHexString(messageId);
            return text;
        }

        public String toString() {
            return getMessage(null);
        }
    }

    /** The type used when nothing more precise is known. */
    public static final EType eGeneric = new EType(ResourceFactory.class, 0x40000000);

    /**
     * Zero when no code was given; taken from the EType's code when built from a type.
     */
    private final short errorCode;
    private final EType type;

    public XmlParseException() {
        // The code ends up zero, because eGeneric is built with the two-argument EType
        // constructor.
        this(eGeneric);
    }

    public XmlParseException(short errorCode) {
        super("error " + errorCode);
        this.errorCode = errorCode;
        this.type = null;
    }

    public XmlParseException(short errorCode, Throwable cause) {
        // Example: code 7 and a cause with message "bad" give "error 7: bad"; a cause without a
        // message gives "error 7".
        super("error " + errorCode + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
        this.errorCode = errorCode;
        this.type = null;
    }

    public XmlParseException(short errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.type = null;
    }

    /**
     * Wraps another failure. A wrapped XmlParseException passes on its code and type.
     */
    public XmlParseException(Throwable cause) {
        super(cause != null ? cause.getMessage() : null, cause);
        if (cause instanceof XmlParseException) {
            this.errorCode = ((XmlParseException) cause).errorCode;
            this.type = ((XmlParseException) cause).type;
        } else {
            this.errorCode = 0;
            this.type = null;
        }
    }

    public XmlParseException(String message) {
        super(message);
        this.errorCode = 0;
        this.type = null;
    }

    public XmlParseException(EType type) {
        // The message is resolved once, with a null context; a null type gives a null message,
        // code zero and no type.
        super(type != null ? type.getMessage(null) : null);
        this.type = type;
        this.errorCode = type != null ? type.getCode() : 0;
    }

    public EType getType() {
        return type;
    }
}

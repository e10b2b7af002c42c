/*
 * Gathers file error types in one place; eInvalidPassword is the very object held in
 * ReadException.
 */
package app.collation;

/**
 * Error types raised while a file is read or written.
 */
public final class FileErrors {

    /** The password of an encrypted file is wrong. */
    public static final XmlParseException.EType eInvalidPassword = ReadException.eInvalidPassword;

    private FileErrors() {
    }
}

/*
 * Collects the settings used to read a spreadsheet and turns them into a ReadOptions session. The
 * flags passed to the constructor travel to the session as its code page.
 */
package app.sheet;

import java.util.Properties;

import app.collation.RecoverableFileHandler;

/**
 * Stores options that configure the way a spreadsheet is read from a document.
 */
public class FileOpenOptions implements SupplementaryMarker {

    private int flags;
    private RecoverableFileHandler handler;
    private String openPassword, password;
    private Properties properties;
    private boolean readOnly;
    
    public FileOpenOptions() {
        this(0);
    }

    public FileOpenOptions(int flags) {
        this.flags = flags;
    }

    public FileOpenOptions(String openPassword) {
        this();
        this.openPassword = openPassword;
    }
    
    /**
     * The open password, the code page and the recoverable-file handler are handed over through
     * the chained setters when the session is built. The password and the properties are instead
     * read from this object each time the session asks, through the anonymous overrides.
     */
    ReadOptions createSession() {
        return new ReadOptions() {
            @Override
            String getPassword() {
                return FileOpenOptions.this.password;
            }
            
            @Override
            protected Properties getProperties() {
                return FileOpenOptions.this.properties;
            }
        }
        .setCodePage(flags)
        .setOpenPassword(openPassword)
        .setRecoverableFileException(handler);
    }

}

/*
 * Holds a workbook's file-level settings: code page, encryption, file type, and the open, save and
 * write protection passwords. The book constructor sets defaults. The copying constructor carries
 * over the basic fields and either copies or resets the password ones. testSavePassword checks a
 * candidate against the stored save-password hash.
 */
package app.sheet;

import app.collation.BiffString;
import app.collation.LocaleDefaults;
import app.collation.TextConverter;

public class WorkbookFileInfo implements SupplementaryMarker {
    /**
     * With copyEncryption true, the password and write-protection fields are reset rather than
     * copied: passwords become null, the hash 0 and the mode AUTO. passwordProtected is still
     * copied.
     */
    WorkbookFileInfo(WorkbookFileInfo fi, boolean copyEncryption) {
        this.book = fi.book;
        codePage = fi.codePage;
        encryption = fi.encryption;
        fileType = fi.fileType;
        passwordProtected = fi.passwordProtected;

        if (copyEncryption) {
            openPassword = null;
            writeProtected = false;
            savePasswordHash = 0;
            savePasswordUser = null;
            reservedPassword = null;
            filePassword = null;
            encryptPassword = EncryptionMode.AUTO;
        } else {
            openPassword = fi.openPassword;
            writeProtected = fi.writeProtected;
            savePasswordHash = fi.savePasswordHash;
            savePasswordUser = fi.savePasswordUser;
            filePassword = fi.filePassword;
            reservedPassword = fi.reservedPassword;
            encryptPassword = fi.encryptPassword;
        }

    }

    WorkbookFileInfo(Workbook book) {
        this.book = book;
        codePage = 0;
        encryption = 0;
        fileType = 0x12;
        passwordProtected = writeProtected = false;
        savePasswordHash = 0;
        savePasswordUser = null;
        encryptPassword = EncryptionMode.AUTO;
    }

    Workbook book;
    int codePage;
    short encryption;
    String openPassword;
    short fileType;
    boolean passwordProtected, writeProtected;
    short savePasswordHash;
    String savePasswordUser;
    String filePassword, reservedPassword;
    EncryptionMode encryptPassword;


    public final int getCodePage() {
        return codePage;
    }

    public final short getEncryption() {
        return encryption;
    }

    public short getFileType() {
        return fileType;
    }

    public String getOpenPassword() {
        return openPassword;
    }

    public String getSavePasswordUser() {
        return savePasswordUser;
    }

    public boolean testSavePassword(String password) {
        // A stored hash of 0 means no save password, so any input passes.
        if (savePasswordHash == 0) {
            return true; //no password
        }
        TextConverter converter = LocaleDefaults.getTextConverter(book.getGroup());
        BiffString str = new BiffString(password);
        // Allows two bytes per character. The converter's result is handed to encryptPassword with
        // the buffer, and the short it returns must equal the stored hash.
        byte[] enc = new byte[password.length() * 2];
        return PasswordCipher.encryptPassword(enc, converter.fromUnicode(enc, str, 0, str.m_nLength), true) == savePasswordHash;
    }

}

/*
 * Implements a password-based RC4 stream cipher for an encrypted legacy workbook. The constructor
 * slices the encryption header out of a record, readHeader parses the salt, verifier and verifier
 * hash, and testPassword derives a key by hashing the salt with the password and checks it by
 * decrypting the verifier. After a match, data goes through m_cipher while m_nCycles counts the
 * bytes used in the current 1024-byte block; when that count reaches 1024, reKey derives a fresh
 * key from the password, the salt and the block counter. cycle and nextRecord advance the
 * keystream without data, and copy transfers the key state into a blank instance from newInstance.
 */
package app.sheet;

import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.FileErrors;
import document.ArrayUtil;
import document.CryptoHelper;
import document.DataReader;
import document.HashUtil;
import document.RC4Cipher;
import document.StreamCipher;
import app.io.ByteArrayStream;

import java.io.IOException;

/*
 * Excel97Encryption.java
 * Excel97 Version Encryption Algorithm
 */

public class Excel97Encryption extends WorkbookCipher {

    // fields
    private byte encryptedVerifier[];
    private byte salt[];
    /**
     * Key length in bytes, set from the header's bit count divided by 8; reKey copies this many
     * hash bytes into m_finalKey and zero-fills the rest.
     */
    private int  keySize             = 16;
    private byte encryptedVerifierHash[];
    private String providerName;
    private String password = null;
    public  String m_strPassword;
    public  byte[] m_baseKey       = new byte[16];
    public  byte[] m_reKey         = new byte[ArrayUtil.getArrayLen(9)];
    public  byte[] m_finalKey      = new byte[16];
    public  StreamCipher m_cipher;
    /**
     * Block number that the next reKey uses; it is incremented after each rekey, so it is one past
     * the block currently in use.
     */
    public  int       m_nReKeyCounter;
    /**
     * Keystream bytes consumed since the last reKey; cycle, encrypt and decrypt rekey whenever
     * this would reach 1024.
     */
    public  int       m_nCycles;
    /**
     * The constructor sets this to 3; reKey acts only on 3, and nextRecord handles 3 and 1.
     */
    public  short     m_eCipher;
    public  byte[] m_fp;

    // constructor
    public Excel97Encryption(int org, byte[] byteArr, int arrayPos, int recLen, String strPassword) throws Exception
    {
        // increase the ARRAY_POSITION by 2, if the recLen eqauls 6
        int ARRAY_POSITION = recLen == 6 ? arrayPos + 2 : arrayPos;

        // decrease the ARRAY_LENGTH by 2, if the recLen eqauls 6
        int ARRAY_LENGTH = recLen == 6 ? recLen - 2 : recLen;

        m_fp        = null;

        // For example, recLen 6 becomes length 4 and is rejected here, before any parsing.
        if (ARRAY_LENGTH <= 54) {
            throw new Exception("unsupport excel97 encryption");
        }

        m_eCipher = 3;
        // Copies the header so that it starts at index 0, where readHeader begins reading.
        byte[] record = java.util.Arrays.copyOfRange(byteArr, ARRAY_POSITION, ARRAY_POSITION + ARRAY_LENGTH);
        // A failure with the supplied password, including a null or empty one, leads to reparsing
        // the header with a fixed fallback password; the invalid-password error is thrown only if
        // both attempts fail.
        if (!readHeader(record, org, ARRAY_LENGTH, strPassword)) {
            strPassword = "VelvetSweatshop";
            if (!readHeader(record, org, ARRAY_LENGTH, strPassword)) {
                throw new EncryptionException(FileErrors.eInvalidPassword);
            }
        }
        // Records whichever password matched, which may be the fallback.
        m_strPassword    = strPassword;
    }

    private boolean readHeader(byte[] byteArr, int nPos, int nLen, String strPassword)
        throws IOException {

        // validate strPassword string
        if (strPassword == null || strPassword.length() == 0)
            return false;

        // set the user input password
        password    = strPassword;

        // copy the first nLen bytes of byteArr
        byte[] header = new byte[nLen];
        for (int i = 0; i < nLen; i++) {
            header[i] = byteArr[i];
        }

        // read the header fields via the stream
        ByteArrayStream stream = new ByteArrayStream(header);
        byte[]          buffer = new byte[4];

        // skip the leading fields
        DataReader.ReadInt32(stream, buffer);
        DataReader.ReadInt16(stream, buffer);

        int        nFlags      = DataReader.ReadInt32(stream, buffer);
        boolean    fDocProps   = (nFlags   & 0x00000008) != 0;
        boolean    fExternal   = (nFlags   & 0x00000010) != 0;
        boolean    fAES        = (nFlags   & 0x00000020) != 0;
        boolean    fAPI        = (nFlags   & 0x00000040) != 0;

        DataReader.ReadInt32(stream, buffer);
        DataReader.ReadInt32(stream, buffer);
        DataReader.ReadInt32(stream, buffer);
        DataReader.ReadInt32(stream, buffer);
        DataReader.ReadInt32(stream, buffer);
        int        nKeySize    = DataReader.ReadInt32(stream, buffer);
        DataReader.ReadInt32(stream, buffer);
        DataReader.ReadInt32(stream, buffer);
        DataReader.ReadInt32(stream, buffer);

        providerName = DataReader.ReadUnicodeStringZero(stream);
        int        nSaltSize   = DataReader.ReadInt32(stream, buffer);
        // Salt and verifier each take nSaltSize bytes, so the size is bounded by nLen/2; a
        // negative or oversized value throws IOException instead of allocating arrays.
        if (nSaltSize < 0 || nSaltSize > nLen / 2)
            throw new IOException("invalid excel97 encryption header");
        this.salt   = new byte[nSaltSize];
        this.encryptedVerifier = new byte[nSaltSize];
        DataReader.ReadArray(stream, this.salt);
        DataReader.ReadArray(stream, this.encryptedVerifier);
        int        nHashSize   = DataReader.ReadInt32(stream, buffer);
        if (nHashSize < 0 || nHashSize > nLen)
            throw new IOException("invalid excel97 encryption header");
        encryptedVerifierHash = new byte[nHashSize];
        DataReader.ReadArray(stream, encryptedVerifierHash);
        // For example, a key size of 40 bits gives 5 bytes.
        keySize = nKeySize / 8;

        if (!testPassword(this.salt, this.encryptedVerifier, encryptedVerifierHash, strPassword))
            return false;

        // testPassword has already consumed 36 keystream bytes decrypting the 16-byte verifier and
        // the 20-byte hash, so subtracting 36 leaves the stream at byte nPos + nLen. For example,
        // nPos 100 and nLen 200 cycle 264 more bytes, for 300 in total.
        cycle(nPos + nLen - 36);

        return true;
    }

    /**
     * Arguments are salt, encrypted verifier, encrypted verifier hash and password; the second
     * needs at least 16 bytes and the third at least 20. Both are decrypted in place with the
     * block-0 key, and the match compares the hash of the decrypted verifier against the first 16
     * bytes of the decrypted hash.
     */
    public boolean testPassword(byte[] byte1, byte[] byte2, byte[] byte3, String str) {
        password = str;
        byte[] nKeySize = new byte[4];
        byte[] nProviderType = toUnicodeBytes(str);
        m_baseKey = hashWithSalt(nProviderType, byte1, nKeySize);
        byte[] xorArray      = byte2;
        byte[] encryptedVerifier = byte3;
        System.arraycopy(this.m_baseKey, 0, m_reKey, 0, 5);
        for (int i = 5; i < 9; i++) {
            this.m_reKey[i] = 0;
        }

        this.m_cipher = new RC4Cipher();
        // The counter is reset so that the reKey below uses block 0 and leaves the counter at 1.
        m_nReKeyCounter = 0;
        reKey();
        decrypt(xorArray,      0, 16);
        decrypt(encryptedVerifier, 0, 20);
        byte[] result = HashUtil.ComputeHash(xorArray);
        return compareBytes(result, encryptedVerifier, 16);
    }

    /**
     * Writes each char as two bytes with the low byte first, so 'A' (0x41) becomes 41 00; no
     * terminator is added.
     */
    private byte[] toUnicodeBytes(String strPassword) {
        byte[] hashCodehex =
            new byte[strPassword.length() * 2];
        for (int i = 0; i < strPassword.length(); i++) {
            char car = strPassword.charAt(i);
            hashCodehex[i * 2]     =  (byte)car;
            hashCodehex[i * 2 + 1] = (byte)(car >> 8);
        }
        return hashCodehex;
    }

    /**
     * Hashes the salt combined with the data, then hashes that result combined with the suffix;
     * reKey passes the four-byte block number as the suffix, so every block gets its own key.
     */
    private byte[] hashWithSalt(byte[] xorArray, byte[] salt, byte[] encryptedVerifier) {
        byte[] combined =   CryptoHelper.CombineArray(salt, xorArray);
        byte[] hash =  HashUtil.ComputeHash(combined);
        combined =   CryptoHelper.CombineArray(hash, encryptedVerifier);
        hash =  HashUtil.ComputeHash(combined);
        return hash;
    }

    /**
     * Compares only the first n bytes given by the third argument, so both arrays need at least
     * that many bytes.
     */
    private boolean compareBytes(byte[] xorArray, byte[] byteArrayStream2, int salt) {
        for (int i = 0; i < salt; i++) {
            if (xorArray[i] != byteArrayStream2[i])
                return false;
        }
        return true;
    }

    /**
     * Used by newInstance; this instance has no password, salt or cipher until copy fills them in.
     */
    public Excel97Encryption()
    {
        m_baseKey       = new byte[16];
        m_reKey         = new byte[ArrayUtil.getArrayLen(9)];
        m_finalKey      = new byte[16];
    }

    @Override
    public void init(byte[] byteArr, int arrayPos) {
    }

    @Override
    public void reKey() {
        m_nCycles = 0;
        switch (this.m_eCipher) {
            case 3: {
                byte[] byte1 = new byte[4];
                // The block counter is written little-endian, so 258 becomes 02 01 00 00.
                byte1[0] = (byte)(this.m_nReKeyCounter & 0xff);
                byte1[1] = (byte)((this.m_nReKeyCounter >> 8) & 0xff);
                byte1[2] = (byte)((this.m_nReKeyCounter >> 16) & 0xff);
                byte1[3] = (byte)((this.m_nReKeyCounter >> 24) & 0xff);
                byte[] result = hashWithSalt(toUnicodeBytes(password), salt, byte1);
                System.arraycopy(result, 0, m_finalKey, 0, this.keySize);
                for (int i = keySize; i < m_finalKey.length; i++) {
                    m_finalKey[i] = 0;
                }
                // The cipher is always given 16 key bytes; with keySize 5, bytes 5 to 15 stay
                // zero.
                this.m_cipher.init(m_finalKey, 16);
                m_nReKeyCounter++;
                break;
            }
        }
    }

    @Override
    public int getFILEPASS(byte[] byteArr, int arrayPos) {
        // Requires m_fp to be set; the constructor leaves it null, and copy copies it only when
        // the source has one.
        System.arraycopy(m_fp, 0, byteArr, arrayPos, m_fp.length);
        return m_fp.length;
    }

    @Override
    public void seek(int position) {}

    @Override
    public void nextRecord(int org, int current) {
        // Mode 3 skips four keystream bytes per record, and mode 1 seeks to org + current + 4;
        // other modes do nothing.
        switch (m_eCipher)
        {
        default:
            break;

        case 3:
            cycle(4);
            break;

        case 1:
            m_cipher.seek(org + current + 4);
            break;
        }
    }

    @Override
    public void cycle(int org) {
        // Worked example: with m_nCycles at 1000 and org 100, 24 bytes finish the block, reKey
        // starts the next one, and the remaining 76 leave m_nCycles at 76. A total of exactly 1024
        // also rekeys and leaves 0.
        int nCyclesLocal = org;
        while (this.m_nCycles + nCyclesLocal >= 1024) {
            int n_2  = 1024 - this.m_nCycles;
            this.m_cipher.cycle(n_2);
            reKey();
            nCyclesLocal -= n_2;
        }
        this.m_cipher.cycle(nCyclesLocal);
        this.m_nCycles += nCyclesLocal;
    }

    @Override
    public void encrypt(byte[] byteArr, int arrayPos1, int arrayPos2) {
        int current = arrayPos1;
        // arrayPos2 is an end index, not a length, so arrayPos2 - arrayPos1 bytes are processed;
        // the range is split at each 1024-byte block boundary, as in cycle.
        while (m_nCycles + (arrayPos2 - current) >= 1024)
        {
            int key    = current + (1024 - m_nCycles);
            m_cipher.encrypt(byteArr,      current, key);
            reKey();
            current = key;
        }
        m_cipher.encrypt(byteArr,      current,    arrayPos2);
        m_nCycles += arrayPos2 - current;
    }

    @Override
    public void decrypt(byte[] byteArr, int arrayPos1, int arrayPos2) {
        // Splits blocks exactly as encrypt does, so the same range processed from the same state
        // uses the same keystream.
        int current = arrayPos1;
        while (m_nCycles + (arrayPos2 - current) >= 1024)
        {
            int key    = current + (1024 - m_nCycles);
            m_cipher.decrypt(byteArr,      current, key);
            reKey();
            current = key;
        }
        m_cipher.decrypt(byteArr,      current,    arrayPos2);
        m_nCycles += arrayPos2 - current;
    }

    @Override
    public void copy(CopyTarget copytarget, CopyContext copycontext) {
        // copytarget is the source: its key buffers are copied element by element into this
        // instance's arrays, and its counters and passwords are assigned.
        Excel97Encryption excel97encryption = (Excel97Encryption) copytarget;
        System.arraycopy(excel97encryption.m_baseKey, 0, this.m_baseKey, 0, this.m_baseKey.length);
        System.arraycopy(excel97encryption.m_reKey, 0, this.m_reKey, 0, this.m_reKey.length);
        System.arraycopy(excel97encryption.m_finalKey, 0, this.m_finalKey, 0, this.m_finalKey.length);
        this.m_nReKeyCounter = excel97encryption.m_nReKeyCounter;
        this.m_nCycles       = excel97encryption.m_nCycles;
        this.keySize         = excel97encryption.keySize;
        this.m_strPassword = excel97encryption.m_strPassword;
        this.password    = excel97encryption.password;
        this.m_eCipher       = excel97encryption.m_eCipher;
        if(excel97encryption.m_fp != null)
        {
            this.m_fp = new byte[excel97encryption.m_fp.length];
            System.arraycopy(excel97encryption.m_fp, 0, this.m_fp, 0, this.m_fp.length);
        }
        if(excel97encryption.salt != null)
        {
            this.salt = new byte[excel97encryption.salt.length];
            System.arraycopy(excel97encryption.salt, 0, this.salt, 0, this.salt.length);
        }
        // m_cipher comes from clone() on the source's cipher, so the source must already have one.
        this.m_cipher = (StreamCipher) excel97encryption.m_cipher.clone();
    }

    @Override
    public ContextInstance newInstance(CopyContext copycontext) {
        return new Excel97Encryption();
    }

    @Override
    public void reset()
    {
        // Restarts at block 0: reKey derives the block-0 key, sets m_nCycles to 0 and leaves the
        // counter at 1.
        this.m_nReKeyCounter = 0;
        reKey();
    }

}

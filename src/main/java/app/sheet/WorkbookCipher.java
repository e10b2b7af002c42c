/*
 * Encrypts and decrypts a workbook stream under one of two password schemes, and builds or checks
 * the FILEPASS payload that describes the scheme. Scheme 1 checks a 16-bit key and verifier from
 * PasswordCipher and then runs a KeyStreamCipher. Scheme 2 hashes the salted password into a
 * 5-byte key, then re-initialises document.RC4Cipher from a digest of that key plus a block number
 * every 1024 bytes. The reading constructor parses an existing payload and finds the password; the
 * writing constructor makes a fresh payload from a given password. Afterwards nextRecord, encrypt,
 * decrypt and cycle must be called in stream order, because blockOffset and blockIndex carry the
 * position from one call to the next.
 */
package app.sheet;

import app.collation.ApiBase;
import app.collation.BiffString;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.EngineContext;
import app.collation.LocaleDefaults;
import app.collation.ReadException;
import app.collation.TextConverter;
import app.collation.UnsupportedFormatException;

import java.security.SecureRandom;

public class WorkbookCipher extends ApiBase
  implements document.StreamCipher, Cloneable {
    /**
     * 1 selects the PasswordCipher key-stream scheme and 2 the block-rekeyed scheme; reKey and
     * nextRecord act only on these two values.
     */
    public short m_eCipher;
    public String m_strPassword;
    static byte[] scratchA = new byte[16];
    static byte[] scratchB = new byte[16];
    /**
     * 16-byte digest of the salted 336-byte password buffer; only its first 5 bytes feed keyBlock.
     */
    byte[] key = new byte[16];
    /**
     * Bytes 0-4 hold the password key and bytes 5-8 the block number written by reKey; only these
     * 9 bytes are hashed.
     */
    protected byte[] keyBlock = new byte[document.Md5Digest.getArrayLen(9)];
    /**
     * Per-block key produced by reKey and passed to cipher.init.
     */
    protected byte[] digest = new byte[16];
    /**
     * Number of the next block reKey will key, so it runs one ahead of the block in use.
     */
    int blockIndex;
    // position inside the current 1024-byte block
    int blockOffset;
    boolean decrypting = false;
    boolean encrypting = false;
    boolean encryptionUnavailable = false;
    // FILEPASS record payload
    byte[] filePassData;
    /**
     * Used both for the password hashes and for every per-block key in reKey.
     */
    document.Md5Digest hasher = new document.Md5Digest();
    /**
     * Set by the password check or by the writing constructor; for scheme 2 every reKey
     * re-initialises it.
     */
    document.StreamCipher cipher;

    public WorkbookCipher() {
    }

    @Override
    public void copy(CopyTarget gt, CopyContext gx) {
        // Copies state from gi into this. Arrays are copied element by element rather than shared,
        // because reKey and the password check write into key, keyBlock and digest in place.
        WorkbookCipher gi = (WorkbookCipher)gt;
        System.arraycopy(gi.key, 0, this.key, 0, this.key.length);
        System.arraycopy(gi.keyBlock, 0, this.keyBlock, 0, this.keyBlock.length);
        System.arraycopy(gi.digest, 0, this.digest, 0, this.digest.length);
        this.blockIndex = gi.blockIndex;
        this.blockOffset = gi.blockOffset;
        this.decrypting = gi.decrypting;
        this.encrypting = gi.encrypting;
        this.encryptionUnavailable = gi.encryptionUnavailable;
        this.m_strPassword = gi.m_strPassword;
        this.m_eCipher = gi.m_eCipher;
        // If the source has no payload, this object keeps whatever filePassData it already had.
        if (gi.filePassData != null) {
            this.filePassData = new byte[gi.filePassData.length];
            System.arraycopy(gi.filePassData, 0, this.filePassData, 0, this.filePassData.length);
        }
        this.cipher = (document.StreamCipher)gi.cipher.clone();
    }

    public WorkbookCipher(EngineContext gb, int nFilePos, byte[] fp, int recordStart, int recordLen, ReadOptions sf) throws ReadException, UnsupportedFormatException {
        // Encryption counts as unavailable when either the format locale or the process default
        // locale, masked with 0x3FF800, equals 430080; only the scheme-2 branch acts on this.
        int unavailable = (gb.getFormatLocale() & 0x3FF800) == 430080 || (LocaleDefaults.getDefault() & 0x3FF800) == 430080 ? 1 : 0;
        // A 6-byte payload starts with 2 extra bytes that are skipped. For example, recordStart
        // 100 and recordLen 6 give nStart 102 and nLen 4, which selects scheme 1; 54 bytes select
        // scheme 2, and any other length is rejected.
        int nStart = recordLen == 6 ? recordStart + 2 : recordStart;
        int nLen = recordLen == 6 ? recordLen - 2 : recordLen;
        this.filePassData = null;
        Object o = null;
        ReadOptions.Password password;
        switch (nLen) {
          case 4:
            this.m_eCipher = 1;
            password = new ReadOptions.Password(){

                @Override
                void checkPassword(String pw) throws PasswordException {
                    byte[] eKeyStream;
                    // Key word at payload bytes 0-1 and verifier word at bytes 2-3, each
                    // little-endian.
                    short eVector = (short)(fp[nStart + 0] & 0xFF | (fp[nStart + 1] & 0xFF) << 8);
                    short eVerifier = (short)(fp[nStart + 2] & 0xFF | (fp[nStart + 3] & 0xFF) << 8);
                    TextConverter textConverter = LocaleDefaults.getTextConverter(gb);
                    BiffString text = new BiffString(pw);
                    byte[] passwordBytes = new byte[pw.length() * 2];
                    // The password goes through the context's text converter, so the bytes that
                    // are checked depend on that converter's encoding.
                    int byteCount = textConverter.fromUnicode(passwordBytes, text, 0, text.m_nLength);
                    // Both the verifier and the key must match; a mismatch throws so that another
                    // password can be tried.
                    if (eVerifier != PasswordCipher.encryptPassword(passwordBytes, byteCount, true) || eVector != PasswordCipher.getKey(passwordBytes, byteCount)) {
                        throw new PasswordException();
                    }
                    // The cipher is installed only after a match, so a rejected password leaves
                    // any earlier cipher in place.
                    WorkbookCipher.this.cipher = new KeyStreamCipher(eKeyStream = PasswordCipher.getKeyStream(eVector, passwordBytes, byteCount), eKeyStream.length);
                    WorkbookCipher.this.reKey();
                }
            };
            break;
          case 54:
            if (unavailable != 0) {
                throw new ReadException(ReadException.eEncryptionUnavailable);
            }
            this.m_eCipher = 2;
            password = new ReadOptions.Password(){

                @Override
                void checkPassword(String pw) throws PasswordException {
                    int i;
                    byte[] saltValue = new byte[16];
                    byte[] encryptedVerifier = new byte[document.Md5Digest.getArrayLen(16)];
                    byte[] encryptedVerifierHash = new byte[16];
                    // Payload layout after the 6 header bytes: 16-byte salt at 6, encrypted
                    // verifier at 22, encrypted verifier hash at 38.
                    System.arraycopy(fp, nStart + 6, saltValue, 0, saltValue.length);
                    System.arraycopy(fp, nStart + 22, encryptedVerifier, 0, 16);
                    System.arraycopy(fp, nStart + 38, encryptedVerifierHash, 0, encryptedVerifierHash.length);
                    byte[] verifier = new byte[document.Md5Digest.getArrayLen(pw.length() * 2)];
                    // Each char is written low byte first, so the hashed password is its UTF-16
                    // little-endian form.
                    for (int i2 = 0; i2 < pw.length(); ++i2) {
                        char c;
                        verifier[i2 * 2] = (byte)(c = pw.charAt(i2));
                        verifier[i2 * 2 + 1] = (byte)(c >> 8);
                    }
                    byte[] encoded = WorkbookCipher.this.hasher.getMD5(null, verifier, pw.length() * 2);
                    verifier = new byte[document.Md5Digest.getArrayLen(336)];
                    // Each pass writes 5 hash bytes and then the 16 salt bytes. The inner i += 5
                    // plus the loop's i += 16 step 21 bytes, so 16 passes fill exactly 336 bytes.
                    for (i = 0; i < 336; i += 16) {
                        System.arraycopy(encoded, 0, verifier, i, 5);
                        System.arraycopy(saltValue, 0, verifier, i += 5, saltValue.length);
                    }
                    WorkbookCipher.this.hasher.getMD5(WorkbookCipher.this.key, verifier, 336);
                    // Bytes 5-8 are cleared here; reKey then fills them with the block number.
                    System.arraycopy(WorkbookCipher.this.key, 0, WorkbookCipher.this.keyBlock, 0, 5);
                    for (i = 5; i < 9; ++i) {
                        WorkbookCipher.this.keyBlock[i] = 0;
                    }
                    WorkbookCipher.this.cipher = new document.RC4Cipher();
                    // Starting at block 0 means the verifier fields are decrypted with the first
                    // block's key.
                    WorkbookCipher.this.blockIndex = 0;
                    WorkbookCipher.this.reKey();
                    // The third argument is an end index, not a length; together the two calls
                    // consume 32 bytes of key stream.
                    WorkbookCipher.this.decrypt(encryptedVerifier, 0, 16);
                    WorkbookCipher.this.decrypt(encryptedVerifierHash, 0, encryptedVerifierHash.length);
                    // The password is right only if the hash of the decrypted verifier equals the
                    // decrypted hash in all 16 bytes.
                    byte[] verificationBits = WorkbookCipher.this.hasher.getMD5(null, encryptedVerifier, 16);
                    for (i = 0; i < encryptedVerifierHash.length; ++i) {
                        if (encryptedVerifierHash[i] == verificationBits[i]) continue;
                        throw new PasswordException();
                    }
                    // After the 32 verifier bytes, this brings the total stream count to nFilePos
                    // + nLen. For nFilePos 2000 and nLen 54, cycle(2022) starting at offset 32
                    // crosses two 1024-byte boundaries and ends at block offset 6 with blockIndex
                    // 3.
                    WorkbookCipher.this.cycle(nFilePos + nLen - 32);
                }
            };
            break;
          default:
            throw new UnsupportedFormatException(UnsupportedFormatException.eEncryption);
        }
        // Try the default password first, then ask the user
        try {
            // A built-in default password is tried first, so a workbook saved with it opens
            // without asking.
            password.submitPassword("VelvetSweatshop");
        }
        catch (PasswordException e) {
            // ReadOptions is asked only after the default is rejected; a null password afterwards
            // ends the read with eInvalidPassword.
            sf.requestPassword("", password);
            if (password.getPassword() == null) {
                throw new PasswordException(ReadException.eInvalidPassword);
            }
        }
        this.m_strPassword = password.getPassword();
    }

    public WorkbookCipher(EngineContext gb, int biffVersion, short eCipher, int nWorkbookPos, String strPassword) {
        int unavailable = (gb.getFormatLocale() & 0x3FF800) == 430080 || (LocaleDefaults.getDefault() & 0x3FF800) == 430080 ? 1 : 0;
        // Older versions, and locales where encryption is unavailable, always get scheme 1. For
        // version 8 and up, eCipher 0 is turned into scheme 2.
        if (unavailable != 0 || biffVersion < 8) {
            this.m_eCipher = 1;
        } else {
            this.m_eCipher = eCipher;
            switch (this.m_eCipher) {
              case 0: {
                this.m_eCipher = biffVersion >= 8 ? (short) 2 : (short) 1;
                break;
              }
            }
        }
        int i2 = 0;
        switch (this.m_eCipher) {
          case 1: {
            TextConverter textConverter = LocaleDefaults.getTextConverter(gb);
            BiffString text = new BiffString(strPassword);
            byte[] passwordBytes = new byte[strPassword.length() * 2];
            int byteCount = textConverter.fromUnicode(passwordBytes, text, 0, text.m_nLength);
            short eVerifier = PasswordCipher.encryptPassword(passwordBytes, byteCount, true);
            short eVector = PasswordCipher.getKey(passwordBytes, byteCount);
            int n = i2;
            // Version 8 and up writes two leading zero bytes, giving the 6-byte form that the
            // reading constructor skips over; older versions write the bare 4 bytes.
            if (biffVersion >= 8) {
                this.filePassData = new byte[6];
                this.filePassData[n++] = 0;
                this.filePassData[n++] = 0;
            } else {
                this.filePassData = new byte[4];
            }
            // Key and verifier are stored little-endian, the order the reading constructor
            // decodes.
            this.filePassData[n++] = (byte)eVector;
            this.filePassData[n++] = (byte)(eVector >>> 8);
            this.filePassData[n++] = (byte)eVerifier;
            this.filePassData[n++] = (byte)(eVerifier >>> 8);
            byte[] eKeyStream = PasswordCipher.getKeyStream(eVector, passwordBytes, byteCount);
            this.cipher = new KeyStreamCipher(eKeyStream, eKeyStream.length);
            this.reKey();
            break;
          }
          case 2: {
            this.cipher = new document.RC4Cipher();
            this.filePassData = new byte[54];
            // header words 1, 1, 1
            this.filePassData[4] = 1;
            this.filePassData[2] = 1;
            this.filePassData[0] = 1;
            this.filePassData[5] = 0;
            this.filePassData[3] = 0;
            this.filePassData[1] = 0;
            // Derives the key the same way the reading constructor does, but from a fresh random
            // salt and a random verifier rather than ones read from a file.
            byte[] verifier = new byte[document.Md5Digest.getArrayLen(strPassword.length() * 2)];
            int i = 0;
            while (i < strPassword.length()) {
                char c;
                verifier[i * 2] = (byte)(c = strPassword.charAt(i));
                verifier[i * 2 + 1] = (byte)(c >> 8);
                ++i;
            }
            byte[] randomVerifier = new byte[document.Md5Digest.getArrayLen(16)];
            byte[] encoded = this.hasher.getMD5(null, verifier, strPassword.length() * 2);
            SecureRandom random = new SecureRandom();
            byte[] verifierDigest = new byte[16];
            random.nextBytes(verifierDigest);
            System.arraycopy(verifierDigest, 0, randomVerifier, 0, 16);
            // Hash of the plain random verifier; a reader checks a password by recomputing this
            // hash from the decrypted verifier.
            byte[] verifierHash = this.hasher.getMD5(null, randomVerifier, 16);
            byte[] randomEncoded = new byte[16];
            random.nextBytes(randomEncoded);
            verifier = new byte[document.Md5Digest.getArrayLen(336)];
            i = 0;
            // Same 21-byte stepping as the reading constructor: 5 hash bytes plus 16 salt bytes,
            // repeated 16 times.
            while (i < 336) {
                System.arraycopy(encoded, 0, verifier, i, 5);
                System.arraycopy(randomEncoded, 0, verifier, i += 5, 16);
                i += 16;
            }
            this.hasher.getMD5(this.key, verifier, 336);
            System.arraycopy(this.key, 0, this.keyBlock, 0, 5);
            int i4 = 5;
            while (i4 < 9) {
                this.keyBlock[i4] = 0;
                ++i4;
            }
            this.blockIndex = 0;
            this.reKey();
            // Salt at 6, verifier at 22 and its hash at 38 match the offsets the reading
            // constructor expects.
            System.arraycopy(randomEncoded, 0, this.filePassData, 6, 16);
            System.arraycopy(verifierDigest, 0, this.filePassData, 22, 16);
            System.arraycopy(verifierHash, 0, this.filePassData, 38, 16);
            // Encrypts bytes 22 up to 54 with block 0's key, leaving the header words and the salt
            // readable.
            this.encrypt(this.filePassData, 22, this.filePassData.length);
            // As in the reading constructor, this brings the total stream count to nWorkbookPos
            // plus the 54 payload bytes.
            this.cycle(nWorkbookPos + this.filePassData.length - 32);
            break;
          }
        }
        this.m_strPassword = strPassword;
    }

    public int getFILEPASS(byte[] dest, int index) {
        // Copies the whole payload (4 or 6 bytes for scheme 1, 54 for scheme 2) and returns that
        // count as the number of bytes written.
        System.arraycopy(this.filePassData, 0, dest, index, this.filePassData.length);
        return this.filePassData.length;
    }

    public void init(byte[] in, int ibIn) {
    }

    // Derives the key for the next 1024-byte block
    protected void reKey() {
        // The offset is reset for every scheme, which restarts the boundary arithmetic in cycle,
        // encrypt and decrypt.
        this.blockOffset = 0;
        switch (this.m_eCipher) {
          case 2: {
            // Block number goes in bytes 5-8, little-endian; block 258 writes 2, 1, 0, 0.
            this.keyBlock[5] = (byte)this.blockIndex;
            this.keyBlock[6] = (byte)(this.blockIndex >>> 8);
            this.keyBlock[7] = (byte)(this.blockIndex >>> 16);
            this.keyBlock[8] = (byte)(this.blockIndex >>> 24);
            this.hasher.getMD5(this.digest, this.keyBlock, 9);
            this.cipher.init(this.digest, 16);
            // Incremented after use, so setting blockIndex to 0 and calling reKey leaves it at 1.
            ++this.blockIndex;
            break;
          }
        }
    }

    public void cycle(int n) {
        // Advances the key stream by n bytes without any data, rekeying at each boundary; reaching
        // exactly 1024 rekeys at once. From offset 1000, cycle(30) spends 24 bytes, rekeys and
        // ends at offset 6.
        while (this.blockOffset + n >= 1024) {
            int k = 1024 - this.blockOffset;
            this.cipher.cycle(k);
            this.reKey();
            n -= k;
        }
        this.cipher.cycle(n);
        this.blockOffset += n;
    }

    public void nextRecord(int nPos, int nLen) {
        switch (this.m_eCipher) {
          case 1: {
            // Scheme 1's key stream is positioned by absolute offset, here the end of the record
            // plus 4.
            this.cipher.seek(nPos + nLen + 4);
            break;
          }
          case 2: {
            // Scheme 2 only counts the 4 bytes, which keeps the block position in step without
            // transforming anything.
            this.cycle(4);
            break;
          }
        }
    }

    public void encrypt(byte[] buf, int offset, int n) {
        // n is an exclusive end index, and the loop handles each crossing of a 1024-byte block.
        // With blockOffset 1000, offset 0 and n 50, bytes 0-23 use the current key, reKey runs,
        // and bytes 24-49 leave blockOffset at 26.
        while (this.blockOffset + (n - offset) >= 1024) {
            int k = offset + (1024 - this.blockOffset);
            this.cipher.encrypt(buf, offset, k);
            offset = k;
            this.reKey();
        }
        this.cipher.encrypt(buf, offset, n);
        this.blockOffset += n - offset;
    }

    /**
     * Mirrors encrypt step for step, so a reader and a writer starting at the same position use
     * matching key streams.
     */
    public void decrypt(byte[] buf, int offset, int n) {
        while (this.blockOffset + (n - offset) >= 1024) {
            int k = offset + (1024 - this.blockOffset);
            this.cipher.decrypt(buf, offset, k);
            offset = k;
            this.reKey();
        }
        this.cipher.decrypt(buf, offset, n);
        this.blockOffset += n - offset;
    }

    public void seek(int i) {
    }

    public void reset() {
        // Restarts at block 0; for scheme 1 this only clears blockOffset.
        this.blockIndex = 0;
        this.reKey();
    }

    @Override
    public ContextInstance newInstance(CopyContext gx) {
        // Returns a blank instance; clone relies on copy to fill it.
        return new WorkbookCipher();
    }

    // A copy made through newInstance and copy, so it keys on independently.
    @Override
    public Object clone() {
        WorkbookCipher c = (WorkbookCipher)this.newInstance(null);
        c.copy(this, null);
        return c;
    }
}

package document;

import static org.junit.Assert.*;

import app.io.ByteArrayStream;
import app.io.OleStorage;
import app.io.OutputStreamSink;
import app.storage.StorageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The encrypted-package layer of .xlsx and .xlsb files, joined as WorkbookModel's writeXLSX and
 * readXLSX with a password join it.
 */
public class OfficeEncryptionTest {

	private static byte[] encrypt(byte[] plain, String password) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayStream bs = new ByteArrayStream(new OutputStreamSink(out));
		OleStorage storage = StorageUtil.createStorage(bs, 18);
		new OfficeEncryptor().Encrypt(new ByteArrayStream(plain), password, storage);
		storage.release();
		bs.release();
		return out.toByteArray();
	}

	private static StandardDocumentDecryptor open(byte[] file) throws Exception {
		ByteArrayStream in = new ByteArrayStream(new ByteArrayInputStream(file));
		assertTrue(StorageUtil.CheckSignature(new ByteArrayStream(new ByteArrayInputStream(file))));
		StandardDocumentDecryptor decryptor = new StandardDocumentDecryptor();
		decryptor.Initialize(StorageUtil.openStorage(in, 16));
		return decryptor;
	}

	@Test
	public void encryptedPackageDecryptsWithItsPasswordOnly() throws Exception {
		byte[] plain = "PK\u0003\u0004 a package that is not a multiple of the block size"
				.getBytes(StandardCharsets.ISO_8859_1);
		byte[] file = encrypt(plain, "secret");

		assertFalse(open(file).CheckPassword("Secret"));
		StandardDocumentDecryptor decryptor = open(file);
		assertTrue(decryptor.CheckPassword("secret"));
		assertArrayEquals(plain, decryptor.Decrypt().toByteArray());
	}
}

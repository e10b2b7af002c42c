package document;

import app.io.SeekableInput;
import app.io.OleStream;
import app.io.OleStorage;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

public class OfficeEncryptor {
	private static int algorithmId = 26126; // AES-128
	private byte[] randomBytes(int size) {
		byte data[] = new byte[size];

		Random rnd = new SecureRandom();
		int len = 256;
		for (int i = 0; i < size; i++) {
			data[i] = (byte) rnd.nextInt(len);
		}

		return data;
	}

	static private String cspName = "Microsoft Enhanced RSA and AES Cryptographic Provider (Prototype)";
	static private int flags = 0x24; // fCryptoAPI | fAES
	static private int providerType = 24; // 'RSA_AES'
	private static int versionInfo = (2 << 16) + 3;

	private static int blockSize = 16;
	private static int hashAlgorithmId = 0x8004; // CALG_SHA1

	private byte[] aesEncrypt(byte[] data, byte[] key) {
		AesCipher aesCipher = new AesCipher(AesCipher.Bits128, key);
		return CryptoHelper.EncryptDecrypt(data, true, key.length,
				aesCipher);
	}

	public void Encrypt(SeekableInput dataIn, String password, OleStorage root)
			throws IOException {
			byte[] key = writeEncryptionInfo(root, password);
			writeDataSpaces(root);
	
			OleStream encryptedPackageStream = root.createStream("EncryptedPackage", 18);
			// Write stream size, 64 bit
			encryptedPackageStream.write(ByteConverter.GetBytes(dataIn.length()), 0, 8); 
			writeEncryptedPackage(dataIn, key, encryptedPackageStream);
			encryptedPackageStream.release();
	}

	private void writeEncryptedPackage(SeekableInput dataIn, byte[] key,
			OleStream encryptedPackageStream) throws IOException {
		AesCipher aesCipher = new AesCipher(AesCipher.Bits128, key);
		byte[] Buffer = new byte[16], encryptedBuffer = new byte[16];
		while (dataIn.read(Buffer, 0, 16) > 0) {
			// encrypt 16 bytes at a time
			aesCipher.Cipher(Buffer, encryptedBuffer);
			encryptedPackageStream.write(encryptedBuffer, 0, 16);
		}
	}

	private void writeDataSpaces(OleStorage root) throws IOException {
		if (root == null)
			throw new IOException("root");

		OleStorage dataSpaces = root.createStorage("\u0006DataSpaces", 18);

		writeDataSpaceInfo(dataSpaces);
		writeTransformInfo(dataSpaces);
		writeVersion(dataSpaces);
		writeDataSpaceMap(dataSpaces);

		dataSpaces.release();

	}

	private byte[] writeEncryptionInfo(OleStorage root, String password)
			throws IOException {
		byte[] salt = randomBytes(16);

		byte[] key = CryptoHelper.CreateKey(password, salt, 16);
		byte[] verifier = randomBytes(16);

		OleStream encryptionInfoStream = root.createStream("EncryptionInfo", 18);

		try {
			EncryptionInfo info = new EncryptionInfo();

			info.m_iVersionInfo = versionInfo;
			info.m_iFlags = flags;

			EncryptionHeader header = info.m_header;
			header.setFlags(flags);
			header.setAlgorithmId(algorithmId);
			header.setAlgorithmIdHash(hashAlgorithmId);
			header.setKeySize(128);
			header.setProviderType(providerType);
			header.setReserved1(0);
			header.setReserved2(0);

			header.setCSPName(cspName);

			EncryptionVerifier v = info.m_verifier;

			v.setSalt(salt);

			v.setEncryptedVerifier(aesEncrypt(verifier, key));

			MessageDigest hash = MessageDigest.getInstance("SHA");
			byte[] hashValue = hash.digest(verifier);

			int n = hashValue.length % 16;

			v.setVerifierHashSize(hashValue.length);

			if (n != 0) {
				hashValue = CryptoHelper.CombineArray(
						hashValue, new byte[16 - n]);
			}

			v.setEncryptedVerifierHash(aesEncrypt(hashValue, key));

			info.Serialize(encryptionInfoStream);

		} catch (Exception e) {
			e.printStackTrace();
		}

		encryptionInfoStream.release();

		return key;
	}

	private void writeDataSpaceInfo(OleStorage dataSpaces) throws IOException {
		OleStorage dataSpaceInfo = dataSpaces.createStorage("DataSpaceInfo", 18);

		OleStream dataSpaceDefinition = dataSpaceInfo
				.createStream(
						"StrongEncryptionDataSpace",
						18);

		DataSpaceDefinition defs = new DataSpaceDefinition();
		defs.getTransformRefs().add("StrongEncryptionTransform");
		defs.Serialize(dataSpaceDefinition);

		dataSpaceDefinition.release();
		dataSpaceInfo.release();
	}

	private void writeDataSpaceMap(OleStorage dataSpaces) throws IOException {
		if (dataSpaces == null)
			throw new IOException("dataSpaces");

		OleStream dataSpaceMap = dataSpaces.createStream("DataSpaceMap", 18);
		DataSpaceMap map = new DataSpaceMap();
		
		DataSpaceMapEntry entry = new DataSpaceMapEntry();
		DataSpaceComponent component=new DataSpaceComponent(0,"EncryptedPackage");
		map.getMapEntries().add(entry);
		entry.getComponents().add(component);
		
		entry.setDataSpaceName("StrongEncryptionDataSpace");
		map.Serialize(dataSpaceMap);
		
		dataSpaceMap.release();
	}

	private void writeTransformInfo(OleStorage dataSpaces) throws IOException {
		OleStorage transformInfo = dataSpaces.createStorage("TransformInfo", 18);
		OleStorage transform = transformInfo.createStorage(
				"StrongEncryptionTransform",
				18);
		
		
		OleStream info = transform.createStream("\u0006Primary", 18);

		TransformHeader header = new TransformHeader();
		
		header.setTransformType(1);
		header.setTransformId("{FF9A3F03-56EF-4613-BDD5-5A41C1D07246}");
		header.setTransformName("Microsoft.Container.EncryptionTransform");

		header.setReaderVersion(1);
		header.setUpdaterVersion(1);
		header.setWriterVersion(1);
		
		header.Serialize(info);

		TransformAlgorithm algorithm = new TransformAlgorithm();
		algorithm.setName("AES128");
		
		algorithm.Serialize(info);
		
		info.release();
		
		transform.release();
		transformInfo.release();

	}

	private void writeVersion(OleStorage dataSpaces) throws IOException {
		if (dataSpaces == null)
			throw new IOException("dataSpaces");

		OleStream version = dataSpaces.createStream("Version", 18);
		VersionInfo ver = new VersionInfo();
		ver.Serialize(version);
		version.release();
	}

}

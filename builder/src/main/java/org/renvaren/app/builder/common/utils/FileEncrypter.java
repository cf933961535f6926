package org.renvaren.app.builder.common.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.renvaren.app.builder.common.settings.Settings;
import org.renvaren.app.lib.common.utils.StringUtils;

public class FileEncrypter {
	public FileEncrypter(Settings settings) {
		mSettings = settings;
	}

	/**
	 * Get the Settings object
	 * 
	 * @return Settings
	 */
	protected Settings getSettings() {
		return mSettings;
	}

	private final Settings mSettings;
	/**
	 * File layout: these 4 magic bytes, int iterations, int salt length, salt, int nonce length,
	 * nonce, then the AES-GCM ciphertext with its tag. Both decrypt methods read the header back
	 * in exactly this order.
	 */
	private static final byte[] ENCRYPT_MAGIC = new byte[] { 'A', 'B', 'E', '1' };
	private static final int PBKDF2_ITERATIONS = 120000;
	private static final int MIN_PBKDF2_ITERATIONS = 10000;
	private static final int MAX_PBKDF2_ITERATIONS = 1000000;
	private static final int SALT_LENGTH = 16;
	private static final int NONCE_LENGTH = 12;
	private static final int KEY_LENGTH = 256;
	private static final int GCM_TAG_LENGTH = 128;
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Encypts a file with a password.
	 * 
	 * @param filename          The filename to encrypt
	 * @param encryptedFilename The encrypted version of the file
	 * @param password          The password used to engrypt the file
	 * @return Whether or not it was able to encrypt the file
	 */
	public boolean encryptFile(String filename, String encryptedFilename, String password) {
		boolean encrypted = true;

		try {
			byte[] salt = new byte[SALT_LENGTH];
			byte[] nonce = new byte[NONCE_LENGTH];
			// A fresh salt and nonce are made on every call; reusing a nonce with the same GCM key
			// would break its security.
			SecureRandom random = new SecureRandom();
			random.nextBytes(salt);
			random.nextBytes(nonce);

			SecretKey key = deriveEncryptionKey(password, salt);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, nonce);
			cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);

			try (FileInputStream in = new FileInputStream(filename);
					FileOutputStream fos = new FileOutputStream(encryptedFilename);
					DataOutputStream out = new DataOutputStream(fos)) {
				// The header is written to the plain stream before the cipher stream wraps it, so
				// the salt and nonce stay readable for decryption.
				out.write(ENCRYPT_MAGIC);
				out.writeInt(PBKDF2_ITERATIONS);
				out.writeInt(salt.length);
				out.write(salt);
				out.writeInt(nonce.length);
				out.write(nonce);

				// Closing the cipher stream calls doFinal, which writes the GCM tag; it must close
				// before the outer stream does.
				try (CipherOutputStream cipherOut = new CipherOutputStream(out, cipher)) {
					copyStream(in, cipherOut);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			encrypted = false;
		}

		return encrypted;
	}

	/**
	 * Decrypts a file with a password
	 * 
	 * @param encryptedFilename The encrypted version of the file
	 * @param decryptedFilename The filename to decrypt to
	 * @param password          The password used to decrypt the file
	 * @return Whether or not it was able to decrypt the file
	 */
	public boolean decryptFile(String encryptedFilename, String decryptedFilename, String password) {
		boolean decrypted = true;

		try (FileInputStream fis = new FileInputStream(encryptedFilename)) {
			try (DataInputStream in = new DataInputStream((fis))) {
				byte[] magic = new byte[ENCRYPT_MAGIC.length];
				in.readFully(magic);
				if (!Arrays.equals(magic, ENCRYPT_MAGIC)) {
					decrypted = false;
				} else {
					// The iteration count is read from the file but bounded to 10000..1000000, so
					// a corrupt header cannot force a trivially weak or very slow key derivation.
					int iterations = readIterationCount(in);
					byte[] salt = readHeaderBytes(in, SALT_LENGTH);
					byte[] nonce = readHeaderBytes(in, NONCE_LENGTH);

					SecretKey key = deriveEncryptionKey(password, salt, iterations);
					Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
					GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, nonce);
					cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);

					try (CipherInputStream cipherIn = new CipherInputStream(in, cipher);
							FileOutputStream out = new FileOutputStream(decryptedFilename)) {
						// A wrong password or tampered data fails the tag check and throws here,
						// and the method returns false. The output file may already exist and be
						// partly written by then.
						copyStream(cipherIn, out);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			decrypted = false;
		}

		return decrypted;
	}

	/**
	 * Encrypts a list of strings to a file with a password.
	 * 
	 * @param lines             Lines of text
	 * @param encryptedFilename The encrypted version of the file
	 * @param password          The password used to encrypt the file
	 * @return Whether or not it was able to encrypt the file
	 */
	public boolean encryptLinesToFile(List<String> lines, String encryptedFilename, String password) {
		boolean encrypted = true;

		try {
			byte[] salt = new byte[SALT_LENGTH];
			byte[] nonce = new byte[NONCE_LENGTH];
			SecureRandom random = new SecureRandom();
			random.nextBytes(salt);
			random.nextBytes(nonce);

			SecretKey key = deriveEncryptionKey(password, salt);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, nonce);
			cipher.init(Cipher.ENCRYPT_MODE, key, gcmSpec);

			// The writer closes first, which flushes and finalizes the cipher. The header is still
			// written straight to the data stream, ahead of any text.
			try (FileOutputStream fos = new FileOutputStream(encryptedFilename);
					DataOutputStream out = new DataOutputStream(fos);
					CipherOutputStream cipherOut = new CipherOutputStream(out, cipher);
					OutputStreamWriter osWriter = new OutputStreamWriter(cipherOut, StandardCharsets.UTF_8);
					BufferedWriter writer = new BufferedWriter(osWriter)) {
				out.write(ENCRYPT_MAGIC);
				out.writeInt(PBKDF2_ITERATIONS);
				out.writeInt(salt.length);
				out.write(salt);
				out.writeInt(nonce.length);
				out.write(nonce);

				for (String line : lines) {
					// Null entries become empty lines, so the line count is preserved.
					writer.write(line != null ? line : "");
					writer.newLine();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			encrypted = false;
		}

		return encrypted;
	}

	/**
	 * Decrypts a file with a password to a list of lines
	 * 
	 * @param encryptedFilename The encrypted version of the file
	 * @param password          The password used to decrypt the file
	 * @return The list of strings or empty if it couldn't decrypt
	 */
	public List<String> decryptFileToLines(String encryptedFilename, String password) {
		List<String> lines = new ArrayList<>();

		try (FileInputStream fis = new FileInputStream(encryptedFilename)) {
			try (DataInputStream in = new DataInputStream((fis))) {
				byte[] magic = new byte[ENCRYPT_MAGIC.length];
				in.readFully(magic);
				if (Arrays.equals(magic, ENCRYPT_MAGIC)) {
					int iterations = readIterationCount(in);
					byte[] salt = readHeaderBytes(in, SALT_LENGTH);
					byte[] nonce = readHeaderBytes(in, NONCE_LENGTH);

					SecretKey key = deriveEncryptionKey(password, salt, iterations);
					Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
					GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, nonce);
					cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);

					try (CipherInputStream cipherIn = new CipherInputStream(in, cipher);
							InputStreamReader isReader = new InputStreamReader(cipherIn, StandardCharsets.UTF_8);
							BufferedReader reader = new BufferedReader(isReader)) {
						String line;
						boolean isFirstLine = true;
						while ((line = reader.readLine()) != null) {
							if (isFirstLine) {
								// A byte order mark at the start of the plaintext is stripped from
								// the first line only.
								line = StringUtils.removeUTF8BOM(line);
								isFirstLine = false;
							}
							lines.add(line);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// On any failure, lines decoded before the error are discarded so callers never get a
			// partial list.
			lines.clear();
		}

		return lines;
	}

	private SecretKey deriveEncryptionKey(String password, byte[] salt) throws Exception {
		return deriveEncryptionKey(password, salt, PBKDF2_ITERATIONS);
	}

	private SecretKey deriveEncryptionKey(String password, byte[] salt, int iterations) throws Exception {
		// Produces a 256-bit AES key with PBKDF2-HMAC-SHA256; a null password throws here.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_LENGTH);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] keyBytes = factory.generateSecret(spec).getEncoded();
		return new SecretKeySpec(keyBytes, "AES");
	}

	private int readIterationCount(DataInputStream in) throws IOException {
		int iterations = in.readInt();
		if (iterations < MIN_PBKDF2_ITERATIONS || iterations > MAX_PBKDF2_ITERATIONS) {
			throw new IOException("Invalid PBKDF2 iteration count: " + iterations);
		}
		return iterations;
	}

	private byte[] readHeaderBytes(DataInputStream in, int expectedLength) throws IOException {
		int length = in.readInt();
		// Only the exact expected lengths (16 salt, 12 nonce) are accepted, so a corrupt length
		// cannot force a huge allocation.
		if (length != expectedLength) {
			throw new IOException("Invalid encryption header length: " + length);
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	private void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}

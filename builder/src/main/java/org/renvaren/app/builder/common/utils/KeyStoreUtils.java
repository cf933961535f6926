package org.renvaren.app.builder.common.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reading Java keystores: opening one with its password, its aliases, and the key and certificate
 * of an alias.
 */
public class KeyStoreUtils {

	/**
	 * The keystore (JKS or PKCS12), or null when the file cannot be opened with the password.
	 */
	public static KeyStore loadKeyStore(String filename, String password) {
		// A null password is tried as an empty one.
		char[] pwd = (password != null) ? password.toCharArray() : new char[0];
		// JKS is tried first, then PKCS12, opening the file again for each attempt. A wrong
		// password, a missing file or another format fails both and gives null.
		for (String type : new String[] { "JKS", "PKCS12" }) {
			try (InputStream in = new FileInputStream(filename)) {
				KeyStore keyStore = KeyStore.getInstance(type);
				keyStore.load(in, pwd);
				return keyStore;
			} catch (Exception e) {
				// try the next type
			}
		}
		return null;
	}

	public static List<String> getAliasList(KeyStore keyStore) {
		List<String> aliases = new ArrayList<>();
		if (keyStore != null) {
			try {
				// Any failure here, such as a keystore that was never loaded, leaves the list
				// empty.
				aliases.addAll(Collections.list(keyStore.aliases()));
			} catch (Exception e) {
				// no aliases
			}
		}
		return aliases;
	}

	public static List<String> getAliasList(String filename, String password) {
		// A missing file gives an empty list without trying to load it.
		return FileUtils.fileExists(filename) ? getAliasList(loadKeyStore(filename, password)) : new ArrayList<>();
	}

	private static PublicKey getPublicKey(KeyStore keyStore, String alias) {
		try {
			Certificate cert = (keyStore != null && alias != null) ? keyStore.getCertificate(alias) : null;
			return (cert != null) ? cert.getPublicKey() : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The algorithm of the alias's key ("RSA", "EC", ...), or "".
	 */
	public static String getKeyAlgorithm(KeyStore keyStore, String alias) {
		PublicKey key = getPublicKey(keyStore, alias);
		return (key != null) ? key.getAlgorithm() : "";
	}

	/**
	 * The size in bits of the alias's key, or 0 when it is not known.
	 */
	public static int getKeySize(KeyStore keyStore, String alias) {
		// RSA keys give the modulus length (e.g. 2048), EC keys the bit length of the curve order
		// (256 for P-256), DSA keys that of the prime P. Other key types, or no certificate, give
		// 0.
		Key key = getPublicKey(keyStore, alias);
		if (key instanceof RSAKey) {
			return ((RSAKey) key).getModulus().bitLength();
		} else if (key instanceof ECKey) {
			return ((ECKey) key).getParams().getOrder().bitLength();
		} else if (key instanceof DSAKey) {
			return ((DSAKey) key).getParams().getP().bitLength();
		}
		return 0;
	}

	public static boolean isRsaKey(KeyStore keyStore, String alias) {
		// With no key the algorithm is "", so this is false.
		return "RSA".equalsIgnoreCase(getKeyAlgorithm(keyStore, alias));
	}

	/**
	 * The SHA-256 fingerprint of the alias's certificate as keytool shows it (AB:CD:...), or "".
	 */
	public static String getCertificateSha256(KeyStore keyStore, String alias) {
		try {
			Certificate cert = (keyStore != null && alias != null) ? keyStore.getCertificate(alias) : null;
			if (cert == null) {
				return "";
			}
			// The hash is taken over the certificate's encoded form. Its 32 bytes become two
			// upper-case hex digits each, joined by colons: 95 characters.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				if (sb.length() > 0) {
					sb.append(':');
				}
				// A negative byte prints as its unsigned value, so -1 gives "FF".
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}

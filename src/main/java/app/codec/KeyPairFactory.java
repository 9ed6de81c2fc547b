/*
 * Generates an asymmetric key pair under a caller-chosen alias and gives back only the encoded
 * public key; the private half is never returned. The KeyStore type, the generator's algorithm and
 * provider, and the subject text all come from StringDecryptor calls evaluated at run time, and
 * the store is loaded before the generator is set up.
 */
package app.codec;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import com.android.tools.r8.a;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.security.auth.x500.X500Principal;

public class KeyPairFactory {

	/**
	 * Computed once when the class is first loaded; nothing in this file reads it.
	 */
	public static final String DEFAULT_STORE = StringDecryptor.decryptAlt("", (char) (0x9482535a ^ XorKeyC.xorMask()),
			(char) (0x1006ed2f ^ CharConstantsE.charMask()));

	private KeyPairFactory() {
		// Private constructor
	}

	/**
	 * Every checked exception from store lookup, store loading and key generation propagates to
	 * the caller unchanged.
	 */
	public static byte[] createKeyPair(Context context, String alias) throws NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, CertificateException {
		KeyStore kp = KeyStore.getInstance(StringDecryptor.decryptAlt("", (char) (0x10713c35 ^ XorKeyB.xorKey()), (char) (0x94825349 ^ XorKeyC.xorMask())));
		// A null parameter loads the store without an input stream; a KeyStore must be loaded
		// before any other operation on it.
		kp.load(null);

		// The alias ties the generated pair to its entry, and the subject principal is built by
		// a.a from a computed string and the alias.
		KeyPairGeneratorSpec keyCfg = new KeyPairGeneratorSpec.Builder(context)
				.setAlias(alias)
				.setSubject(new X500Principal(a.a(StringDecryptor.decryptAlt("", (char) (0x1006ed44 ^ CharConstantsE.charMask()), (char) (0x9482534a ^ XorKeyC.xorMask())), alias)))
				.build();

		KeyPairGenerator keygen = KeyPairGenerator.getInstance(StringDecryptor.decryptAlt("", (char) (0x10713c50 ^ XorKeyB.xorKey()), (char) (0x10713c45 ^ XorKeyB.xorKey())), StringDecryptor.decryptAlt("", (char) (0x10713c38 ^ XorKeyB.xorKey()), (char) (0x10713c40 ^ XorKeyB.xorKey())));
		keygen.initialize(keyCfg);

		// getEncoded yields the public key's standard encoded form, so callers receive bytes
		// rather than a key object.
		return keygen.generateKeyPair().getPublic().getEncoded();
	}
}

/*
 * Builds and checks the encrypted, MAC-tagged cryptograms of an authentication exchange.
 * buildCryptogram encrypts the joined nonces and ephemeral data and appends a truncated CMAC;
 * decryptResponse reverses that layout by checking the last MAC_LENGTH bytes before decrypting the
 * rest. The two decryptAndVerify methods then compare fixed 8-byte slices of the plaintext against
 * nonces or a counter cryptogram. A mismatch raises SeosException, or InvalidCounterException when
 * only the counter differs. Nonces come from SecureRandom unless devMode selects fixed constants.
 */
package app.codec;

import com.android.tools.r8.a;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.InvalidCounterException;
import com.assaabloy.seos.access.util.SeosException;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

public final class SeosCrypto {

	/**
	 * Length of the CMAC tag that buildCryptogram appends and decryptResponse strips, and of the
	 * short nonce.
	 */
	public static final int MAC_LENGTH = 8;
	/**
	 * Length of the long nonce made by randomNonce16.
	 */
	public static final int BLOCK_LENGTH = 16;
	/**
	 * Returned by randomNonce16 instead of random bytes when devMode is set.
	 */
	private static final byte[] FIXED_BYTES_16 = HexUtils.toBytes("");
	/**
	 * Returned by randomNonce8 instead of random bytes when devMode is set.
	 */
	private static final byte[] FIXED_BYTES_8 = HexUtils.toBytes("");

	private SeosCrypto() {
	}

	/**
	 * Encrypts the concatenated inputs and appends the truncated CMAC of the ciphertext.
	 */
	public static SeosResponse buildCryptogram(SymmetricKeyPair symmetricKeyPair, byte[] r_pcd, byte[] r_picc, byte[] eph_pcd) {
		// Order is r_pcd, r_picc, eph_pcd, the same order decryptAndVerify reads back at offsets 0
		// and 8; with 8, 8 and 16 byte inputs the body is 32 bytes.
		byte[] body = new FluentOutputStream()
				.write(r_pcd)
				.write(r_picc)
				.write(eph_pcd)
				.toByteArray();

		// The IV is a fresh zero-filled array exactly one cipher block long.
		byte[] encryptedBody = symmetricKeyPair
				.encryptionKey()
				.encrypt(body, new byte[symmetricKeyPair.encryptionAlgorithm().blockSize()], false);

		// The MAC covers the ciphertext, not the plaintext, which is what decryptResponse
		// recomputes before decrypting.
		byte[] cmac = symmetricKeyPair
				.macKey()
				.cmac(encryptedBody);
		byte[] truncatedCmac = CryptoUtils.truncateToMacLength(cmac);

		// Ciphertext first, tag last: a 32-byte ciphertext plus an 8-byte tag gives 40 bytes, the
		// layout decryptResponse splits.
		byte[] value = new FluentOutputStream()
				.write(encryptedBody)
				.write(truncatedCmac)
				.toByteArray();

		return new SeosResponse(SeosResponse.RESPONSE_TAG, value);
	}

	/**
	 * Tries the local counter first; on mismatch it reads the device's counter from the
	 * cryptogram's first two bytes (big-endian, ByteBuffer's default) and recomputes. Example:
	 * local counter 5, cryptogram starting 0x00 0x07 is recomputed with 7; a match then means only
	 * the counters disagree and raises InvalidCounterException(7), otherwise a plain validation
	 * failure.
	 */
	public static void verifyCryptogram(SymmetricKeyPair localKeys, byte[] cryptogram, short counter, String formatted) {
		byte[] expectedCryptogram = ExpectedCryptogram
				.compute(localKeys, counter)
				.toBytes();

		if (!Arrays.equals(cryptogram, expectedCryptogram)) {
			// Throws BufferUnderflowException if the cryptogram is shorter than two bytes.
			short counterReceivedFromDevice = ByteBuffer.wrap(cryptogram).getShort();
			expectedCryptogram = ExpectedCryptogram
					.compute(localKeys, counterReceivedFromDevice)
					.toBytes();
			if (Arrays.equals(cryptogram, expectedCryptogram)) {
				throw new InvalidCounterException(counterReceivedFromDevice);
			}
			throw new SeosException(a.a("Cryptogram data validation failed: ", formatted));
		}
	}

	/**
	 * Precondition: the tagged value holds at least MAC_LENGTH bytes; shorter data makes
	 * Arrays.copyOf throw on a negative length.
	 */
	public static byte[] decryptResponse(byte[] response, SymmetricKeyPair symmetricKeyPair) {
		TlvNode template = SeosResponse.parseTemplate(response);

		SeosTag tag = SeosResponse.RESPONSE_TAG;
		if (!template.hasTag(tag)) {
			throw new SeosException("Invalid response, expected response tag in the authentication template");
		}

		// For 40 bytes of data, bytes 0 to 32 are ciphertext and 32 to 40 the tag.
		byte[] data = template.bytesOf(tag);

		byte[] cmac = symmetricKeyPair
				.macKey()
				.cmac(Arrays.copyOf(data, data.length - MAC_LENGTH));

		final byte[] truncatedCmac = CryptoUtils.truncateToMacLength(cmac);
		final byte[] truncatedMacTag = Arrays.copyOfRange(data, data.length - MAC_LENGTH, data.length);
		// This check runs before decryption, so the tag is judged on the raw ciphertext.
		CryptoUtils.verifyMac(truncatedCmac, truncatedMacTag);

		// Decrypts the same prefix the MAC covered, with the zero-filled one-block IV that
		// buildCryptogram also uses.
		return symmetricKeyPair
				.encryptionKey()
				.decrypt(Arrays.copyOf(data, data.length - MAC_LENGTH), new byte[symmetricKeyPair.encryptionAlgorithm().blockSize()], false);
	}

	public static byte[] decryptAndVerify(byte[] response, SymmetricKeyPair symmetricKeyPair, byte[] r_pcd, byte[] r_picc) {
		byte[] encryptedAuthenticationDataPrime = decryptResponse(response, symmetricKeyPair);

		// Slices are compared whole, so r_pcd and r_picc must each be exactly 8 bytes to pass; a
		// plaintext shorter than 8 bytes makes the second copyOfRange throw.
		byte[] actual = Arrays.copyOfRange(encryptedAuthenticationDataPrime, 0, 8);
		byte[] expected = r_pcd;
		verifyEqual(actual, expected, "");

		actual = Arrays.copyOfRange(encryptedAuthenticationDataPrime, 8, 16);
		expected = r_picc;
		verifyEqual(actual, expected, "");

		// The whole plaintext is returned with both nonces still at its start, so callers skip 16
		// bytes to reach what follows.
		return encryptedAuthenticationDataPrime;
	}

	public static byte[] decryptAndVerifyCounter(byte[] response, SymmetricKeyPair symmetricKeyPair, short counter, byte[] r_pcd) {
		byte[] encryptedAuthenticationDataPrime = decryptResponse(response, symmetricKeyPair);

		// Here the first 8 bytes are the counter cryptogram rather than a nonce, and r_pcd sits at
		// bytes 8 to 16.
		byte[] cryptogram = Arrays.copyOfRange(encryptedAuthenticationDataPrime, 0, 8);
		verifyCryptogram(symmetricKeyPair, cryptogram, counter, "");

		byte[] actual = Arrays.copyOfRange(encryptedAuthenticationDataPrime, 8, 16);
		byte[] expected = r_pcd;
		verifyEqual(actual, expected, "");

		return encryptedAuthenticationDataPrime;
	}

	public static byte[] randomNonce16(boolean devMode) {
		return fixedOrRandom(devMode, FIXED_BYTES_16, BLOCK_LENGTH);
	}

	public static byte[] randomNonce8(boolean devMode) {
		return fixedOrRandom(devMode, FIXED_BYTES_8, MAC_LENGTH);
	}

	/**
	 * In devMode the length argument is ignored and the fixed constant's own length decides the
	 * result.
	 */
	private static byte[] fixedOrRandom(boolean devMode, byte[] fixedBytes, int length) {
		if (devMode) {
			return ArrayUtils.copy(fixedBytes);
		}
		byte[] random = new byte[length];
		new SecureRandom().nextBytes(random);
		return random;
	}

	/**
	 * Arrays.equals fails on any length difference, so a correct prefix of the wrong length is
	 * still rejected.
	 */
	private static void verifyEqual(byte[] actual, byte[] expected, String formatted) {
		if (!Arrays.equals(actual, expected)) {
			throw new SeosException(a.a("Cryptogram data validation failed: ", formatted));
		}
	}
}

/*
 * Formats labelled messages and joins URL path segments. Each format method hands String.format a
 * pattern computed at run time by StringDecryptor, with its arguments interleaved with separator
 * strings computed the same way; formatTriple and formatLast add their final part only when it is
 * non-null. The URL methods are plain string joins with one slash, all built on combine.
 */
package app.codec;

import com.android.tools.r8.a;

public class SeosUtil {

	private static final String EMPTY_LABEL = StringDecryptor.decryptAlt("", (char) (0x286f930f ^ KeyConstantsB.keyMask()),
			(char) (0x286f93b6 ^ KeyConstantsB.keyMask()));

	private SeosUtil() {
		// Private constructor
	}

	/**
	 * label is the first format argument and a computed string the second; String.format ignores
	 * any arguments beyond the pattern's slots.
	 */
	public static String formatSingle(String label) {
		return String.format(StringDecryptor.decrypt("", (char) (0x286f9360 ^ KeyConstantsB.keyMask()), (char) (0x10713c49 ^ XorKeyB.xorKey()),
						(char) (0x1006ed24 ^ CharConstantsE.charMask())),
				label, StringDecryptor.decryptAlt("", (char) (0x10713cc7 ^ XorKeyB.xorKey()), (char) (0x10713c47 ^ XorKeyB.xorKey())));
	}

	/**
	 * p1 and p2 sit on either side of a computed separator argument.
	 */
	public static String formatPair(String p1, String p2) {
		return String.format(StringDecryptor.decryptAlt("", (char) (0x286f9329 ^ KeyConstantsB.keyMask()), (char) (0x1006ed26 ^ CharConstantsE.charMask())),
				p1, StringDecryptor.decrypt("", (char) (0x286f9362 ^ KeyConstantsB.keyMask()), (char) (0x10713cce ^ XorKeyB.xorKey()), (char) (0x10713c46 ^ XorKeyB.xorKey())),
				p2);
	}

	/**
	 * A null p3 becomes an empty string, so the last slot is still filled and never prints null.
	 */
	public static String formatTriple(String p1, String p2, String p3) {
		return String.format(StringDecryptor.decrypt("", (char) (0x286f9323 ^ KeyConstantsB.keyMask()), (char) (0x286f93e0 ^ KeyConstantsB.keyMask()), (char) (0x9482534d ^ XorKeyC.xorMask())),
				p1,
				StringDecryptor.decrypt("", (char) (0x1006edcc ^ CharConstantsE.charMask()), (char) (0x286f93db ^ KeyConstantsB.keyMask()), (char) (0x10713c44 ^ XorKeyB.xorKey())),
				p2,
				p3 != null ? a.a(StringDecryptor.decryptAlt("", (char) (0x10713ce4 ^ XorKeyB.xorKey()), (char) (0x1006ed22 ^ CharConstantsE.charMask())), p3) : "");
	}

	/**
	 * Same shape as formatSingle, with a different computed pattern and trailing argument.
	 */
	public static String formatWrapped(String label) {
		return String.format(StringDecryptor.decrypt("", (char) (0x10713c93 ^ XorKeyB.xorKey()), (char) (0x94825315 ^ XorKeyC.xorMask()),
						(char) (0x10713c43 ^ XorKeyB.xorKey())),
				label, StringDecryptor.decryptAlt("", (char) (0x286f9397 ^ KeyConstantsB.keyMask()), (char) (0x10713c40 ^ XorKeyB.xorKey())));
	}

	/**
	 * tag and value are the first and third arguments, with a computed separator between them.
	 */
	public static String formatKeyed(String tag, String value) {
		return String.format(StringDecryptor.decryptAlt("", (char) (0x10713c3a ^ XorKeyB.xorKey()), (char) (0x10713c44 ^ XorKeyB.xorKey())),
				tag, StringDecryptor.decryptAlt("", (char) (0x10713c84 ^ XorKeyB.xorKey()), (char) (0x286f93be ^ KeyConstantsB.keyMask())),
				value);
	}

	public static String formatAlt(String p1, String p2) {
		return String.format(StringDecryptor.decryptAlt("", (char) (0x10713c1a ^ XorKeyB.xorKey()), (char) (0x10713c45 ^ XorKeyB.xorKey())),
				p1, StringDecryptor.decryptAlt("", (char) (0x10713c4f ^ XorKeyB.xorKey()), (char) (0x286f93be ^ KeyConstantsB.keyMask())),
				p2);
	}

	/**
	 * As in formatTriple, a null p2 is replaced by an empty string instead of being passed to a.a.
	 */
	public static String formatLast(String p1, String p2) {
		return String.format(StringDecryptor.decryptAlt("", (char) (0x10713cb7 ^ XorKeyB.xorKey()), (char) (0x9482534d ^ XorKeyC.xorMask())),
				p1, StringDecryptor.decryptAlt("", (char) (0x948253a7 ^ XorKeyC.xorMask()), (char) (0x9482534c ^ XorKeyC.xorMask())),
				p2 != null ? a.a(StringDecryptor.decryptAlt("", (char) (0x10713c34 ^ XorKeyB.xorKey()), (char) (0x10713c45 ^ XorKeyB.xorKey())), p2) : "");
	}

	/** A URL under a base URL: base/path. */
	public static String combine(String base, String path) {
		// No slash handling: combine("a/", "b") gives "a//b", and a null part prints as "null".
		return base + "/" + path;
	}

	/** The URL of one command of an endpoint server session: session/endpoint/command. */
	public static String composeId(String session, String endpoint, String command) {
		// Example: composeId("s", "e", "c") gives "s/e/c" through two nested combine calls.
		return combine(combine(session, endpoint), command);
	}

	/** The URL of an endpoint's resource at a server: base/id. */
	public static String buildUrl(String base, String id) {
		// Delegates unchanged, so it shares combine's lack of slash handling.
		return combine(base, id);
	}
}

/*
 * Maps code points to and from a local number range. toLocal shifts a code point down by 127, and
 * toGlobal wraps a value modulo 1921 and then shifts it up by 127. isInRange accepts 0 or values
 * from 128 to 2047.
 */
package app.codec;

public final class Tables extends CodePointCodec {
	private static final int MODULUS = 1921; // 0x781
	private static final int LIMIT_HIGH = 2048; // 0x800
	private static final int LIMIT_LOW = 127; // 0x7f
	public static int base = 1;
	public static int expected = 0;
	public static int divisor = 2;
	public static int seed = 13;

	public Tables() {
		super();
	}

	public static int getZero() {
		return 0;
	}

	public static int getTwo() {
		return 2;
	}

	public static int getTwentyNine() {
		return 29;
	}

	@Override
	public int toLocal(int codePoint) {
		// Zero maps to zero in both directions; any other value has 127 subtracted, so 128 becomes
		// 1.
		if (codePoint == 0) {
			return 0;
		}
		codePoint -= LIMIT_LOW;
		int current = seed;
		if ((base + current) * current % divisor != getZero()) {
			seed = 79;
			expected = 36;
			if (79 * (base + 79) % divisor != 0) {
				seed = getTwentyNine();
				expected = getTwentyNine();
			}
		}
		return codePoint;
	}

	@Override
	public int toGlobal(int value) {
		int wrapped = value % MODULUS;
		if (wrapped == 0) {
			return 0;
		}
		// Java's % keeps the sign of the dividend, so negative values are lifted into range: -5
		// becomes 1916 and is returned as 2043.
		if (wrapped < 0) {
			wrapped += MODULUS;
			if ((getTwentyNine() + base) * getTwentyNine() % divisor != expected) {
				if ((base + seed) * seed % divisor != expected) {
					seed = 74;
					expected = getTwentyNine();
				}
				seed = getTwentyNine();
				expected = getTwentyNine();
			}
		}
		return wrapped + LIMIT_LOW;
	}

	@Override
	public int maxValue() {
		int current = seed;
		if ((base + current) * current % divisor != expected) {
			seed = 59;
			expected = getTwentyNine();
		}
		// The bound returned is the modulus that toGlobal uses, not the shifted maximum.
		return MODULUS;
	}

	@Override
	public boolean isInRange(int value) {
		boolean inRange = false;
		if (value >= 0) {
			if (value > 0) {
				if ((seed) * (base + seed) % divisor != 0) {
					seed = getTwentyNine();
					expected = 47;
				}
				// Positive values below 128 are rejected, while 0 falls through and counts as in
				// range.
				if (value < 128) {
					return inRange;
				}
			}
			if (value < 2048) {
				inRange = true;
			}
		}
		return inRange;
	}
}

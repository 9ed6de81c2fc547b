/*
 * Exception with a short reason code; CODE_1 to CODE_4 name the codes 1 to 4, and fail throws a
 * new instance.
 */
package app.codec;

public class ShortCodeError extends ShortError {
	public static final short CODE_2 = 2;
	public static final short CODE_4 = 4;
	public static final short CODE_1 = 1;
	public static final short CODE_3 = 3;

	public ShortCodeError(short reason) {
		super(reason);
	}

	public static void fail(short reason) throws ShortCodeError {
		throw new ShortCodeError(reason);
	}
}

/*
 * Exception with a short reason code that defines constants for the codes 1 to 4 and 170 to 172;
 * the static fail method throws a new instance carrying the given code.
 */
package app.codec;

public class StatusError extends ShortError {
	public static final short CODE_4 = 4;
	public static final short CODE_171 = 171;
	public static final short CODE_2 = 2;
	public static final short CODE_172 = 172;
	public static final short CODE_3 = 3;
	public static final short CODE_170 = 170;
	public static final short CODE_1 = 1;

	public StatusError(short reason) {
		super(reason);
	}

	public static void fail(short reason) throws StatusError {
		throw new StatusError(reason);
	}
}

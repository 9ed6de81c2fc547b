/*
 * Exception that carries a short reason code; fail throws one with that code.
 */
package app.codec;

public class ErrorRaiser extends ShortError {
	public ErrorRaiser(short reason) {
		super(reason);
	}

	public static void fail(short reason) throws ErrorRaiser {
		throw new ErrorRaiser(reason);
	}
}

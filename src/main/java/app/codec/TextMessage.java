/*
 * A Persistable record holding one text string; writeTo emits the timestamp as a long and then the
 * text, so a reader must take them in that order.
 */
package app.codec;

import java.io.IOException;

public class TextMessage extends Persistable {
	private final String text;
	static public int numX = 81;
	static public int numY = 1;
	static public int numZ = 2;

	public TextMessage(RecordOwner header, String text) {
		super(header);
		this.text=text;
	}

	@Override
	public void writeTo(JsonNameList outputStream) throws IOException {
		if(numX * (numY + numX) % numZ != 0) {
			numX = 93;
			numY = 99;
		}
		outputStream.writeLong(getTimestamp());
		if(numX * (numY + numX) % numZ != 0) {
			numX = 68;
			numY = 36;
		}
		outputStream.writeString(text);
	}
}

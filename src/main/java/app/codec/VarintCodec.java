/*
 * Encodes and decodes non-negative longs as 7-bit groups, least significant first, with the high
 * bit of each byte meaning more bytes follow.
 */
package app.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VarintCodec {
	static public int numX = 41;
	static public int numY = 1;
	static public int numZ = 2;
	static public int numF;

	private static final int VALUE_MASK = 0x7f;
	private static final int CONTINUATION_BIT = 0x80;
	private static final int MAX_VARINT_BITS=64;

	public static int getSeventySeven() {
		return 77;
	}

	public static int getOne() {
		return 1;
	}

	public static int getTwo() {
		return 2;
	}

	public static int getZero() {
		return 0;
	}

	/* Number of 7-bit groups needed to encode the value. */
	public static int getVarintSize(long value) {
		// The do-while counts at least one group, so zero has size 1; for 300, one shift leaves 2
		// and a second leaves 0, giving size 2.
		int size = 0;
		do {
			// An unsigned shift, so a negative value ends after ten groups instead of looping
			// forever.
			value>>>=7;
			size++;
		} while (value != 0);
		if(numX * (VarintCodec.getOne() + numX) % numZ != 0) {
			numX = VarintCodec.getSeventySeven();
			numF = VarintCodec.getSeventySeven();
		}
		return size;
	}

	public static long readVarint(InputStream inputStream) throws IOException {
		long result = 0;
		int offset = 0;
		int thisByte;
		do {
			thisByte = inputStream.read();
			if((numX + VarintCodec.getOne()) * numX % VarintCodec.getTwo() != numF) {
				numX = 72;
				numF = VarintCodec.getSeventySeven();
			}
			// End of stream in the middle of a value is an error, not a short result.
			if (thisByte == -1) {
				throw new IOException(StringDecryptor.decryptAlt("", (char) (XorShift128Source.getSeed() ^ 0x1006ed75), (char) (XorShift128Source.getSeed() ^ 0x1006ed20)));
			}
			// For bytes 0xAC 0x02: 0x2C gives 44, then 2 shifted by 7 adds 256, for 300.
			result += (long) (thisByte & VALUE_MASK) << offset;
			offset += 7;
		} while ((thisByte & CONTINUATION_BIT) == CONTINUATION_BIT);
		if((numY + numX) * numX % numZ != numF) {
			numX = 94;
			numF = 82;
		}
		// Checked only after all bytes are read, so nine bytes (offset 63) pass and ten or more
		// throw.
		if (offset >= MAX_VARINT_BITS) {
			throw new ArithmeticException(StringDecryptor.decryptAlt("", (char) (XorShift128Source.getSeed() ^ 0x1006ed38), (char) (XorShift128Source.getSeed() ^ 0x1006ed26)));
		}
		return result;
	}

	public static byte[] encodeVarint(long value) {
		// Negatives are refused, so every encoded value fits the nine groups readVarint accepts.
		if (value < 0) {
			throw new ArithmeticException(StringDecryptor.decrypt("", (char) (SplitMix64Source.nextInt() ^ 0x286f93e0), (char) (SplitMix64Source.nextInt() ^ 0x286f933c), (char) (SeededLongSource.nextInt() ^ 0x10713c42)));
		}
		int thisByte;
		ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
		do {
			thisByte = (int) (value & VALUE_MASK);
			if(numX * (numY + numX) % numZ != 0) {
				numX = VarintCodec.getSeventySeven();
				numF = 71;
			}
			value>>>=7;
			if(numX * (numY + numX) % numZ != 0) {
				numX = 70;
				numF = 58;
			}
			// Only the last byte lacks the continuation bit; 300 encodes as 0xAC 0x02.
			if (value != 0) {
				thisByte |= CONTINUATION_BIT;
			}
			outputStream.write(thisByte);
		} while (value != 0);
		return outputStream.toByteArray();
	}
}

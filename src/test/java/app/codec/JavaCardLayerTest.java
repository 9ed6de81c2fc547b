/*
 * Exercises a software Java Card layer: CRC checksum ciphers, SHA digests, RSA and ECDSA
 * signatures (with a message-recovery variant), EC key agreement, BER-TLV headers, AID byte
 * ranges, a simulated card that installs and selects applets, and a paged record memory. Each test
 * builds its objects directly, passes data as array, offset and length in the Java Card style, and
 * compares outputs with known values. Failures are checked through the reason helper, which
 * returns the short code carried by a ShortError subclass. The card test also reads the static
 * simulator of CardSimulatorHolder, so its active AID is visible across calls.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.assaabloy.seos.access.internal.util.HexUtils;
import com.licel.jcardsim.base.a;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** The software Java Card layer of app/codec: checksums, digests, signatures, TLV, AIDs and the card. */
public class JavaCardLayerTest {

    /**
     * Input for the catalogued CRC check values, so each expected checksum below is the known
     * result over these nine ASCII bytes.
     */
    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    /**
     * assertThrows accepts the given type or a subclass and returns the thrown instance, so a test
     * compares its reason code and not just the class.
     */
    private static short reason(Class<? extends ShortError> type, ThrowingRunnable call) {
        return assertThrows(type, call).getReason();
    }

    /**
     * Copies the first length bytes, padding with zeros if the array is shorter, so only the part
     * an operation wrote into a larger buffer is compared; e.g. a CRC-16 writes 2 of out's 4 bytes
     * and hex(out, 2) reads those.
     */
    private static String hex(byte[] bytes, int length) {
        return HexUtils.toHex(java.util.Arrays.copyOf(bytes, length)).toLowerCase();
    }

    @Test
    public void checksumsGiveTheKnownCrcsAndKeepTheirStateUntilFinished() {
        // Type TYPE_FIRST without the second flag gives the 16-bit CRC.
        SymmetricCipher crc16 = SymmetricCipher.create(SymmetricCipher.TYPE_FIRST, false);
        assertTrue(crc16 instanceof CrcCipher);
        byte[] out = new byte[4];
        // CRC-16, polynomial 0x1021 from 0, complemented at the end (CRC-16/XMODEM 31C3, inverted)
        crc16.encrypt(CHECK, (short) 0, (short) 4);
        // encrypt fed "1234" into the running state and transform adds "56789" and writes the
        // result, so the 2-byte checksum covers all nine bytes across two calls.
        assertEquals(2, crc16.transform(CHECK, (short) 4, (short) 5, out, (short) 0));
        assertEquals("ce3c", hex(out, 2));
        // state given as FFFF: CRC-16/GENIBUS; the state was cleared after the last result
        crc16.decrypt(new byte[] {(byte) 0xFF, (byte) 0xFF}, (short) 0, (short) 2);
        // This run takes all nine bytes in one call, and decrypt just before supplied the starting
        // state instead of data.
        crc16.transform(CHECK, (short) 0, (short) 9, out, (short) 0);
        assertEquals("d64e", hex(out, 2));
        // Three state bytes for a 16-bit CRC are refused with reason 1.
        assertEquals(1, reason(KeyCodecException.class, () -> crc16.decrypt(new byte[3], (short) 0, (short) 3)));

        // TYPE_SECOND gives the 32-bit CRC, so transform reports 4 result bytes.
        SymmetricCipher crc32 = SymmetricCipher.create(SymmetricCipher.TYPE_SECOND, false);
        assertEquals(4, crc32.transform(CHECK, (short) 0, (short) 9, out, (short) 0));
        assertEquals("765e7680", hex(out, 4));
        // Four bytes of state for the 32-bit CRC, all ones, change the result just as FFFF did for
        // the 16-bit one.
        crc32.decrypt(new byte[] {-1, -1, -1, -1}, (short) 0, (short) 4);
        crc32.transform(CHECK, (short) 0, (short) 9, out, (short) 0);
        assertEquals("fc891918", hex(out, 4));

        // Reason 3 marks a request the factory does not offer: either CRC type with the second
        // flag set, or the unknown type 9.
        assertEquals(3, reason(KeyCodecException.class, () -> SymmetricCipher.create(SymmetricCipher.TYPE_FIRST, true)));
        assertEquals(3, reason(KeyCodecException.class, () -> SymmetricCipher.create((byte) 9, false)));
    }

    @Test
    public void digestsGiveTheKnownHashes() {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[32];
        // Algorithm byte 1 gives SHA-1 (20 bytes) and 4 gives SHA-256 (32 bytes); byte 5 is
        // refused with reason 3.
        DigestWrapper sha1 = new DigestWrapper((byte) 1);
        // update takes "a" and doFinal takes "bc" from offset 1, so the digest spans both calls
        // and must equal the known hash of "abc".
        sha1.update(abc, (short) 0, (short) 1);
        assertEquals(20, sha1.doFinal(abc, (short) 1, (short) 2, out, (short) 0));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(out, 20));
        DigestWrapper sha256 = new DigestWrapper((byte) 4);
        assertEquals(32, sha256.getDigestLength());
        sha256.doFinal(abc, (short) 0, (short) 3, out, (short) 0);
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(out, 32));
        assertEquals(3, reason(KeyCodecException.class, () -> new DigestWrapper((byte) 5)));
    }

    @Test
    public void keyPairsSignAndVerifyAndATamperedMessageFails() {
        byte[] message = "open door 4".getBytes(StandardCharsets.US_ASCII);
        // flush generates the pair; getTrailer is the private half that signs in mode 1 and
        // getHeader the public half that verifies in mode 2, and 1024 bits give a 128-byte
        // signature.
        Packet rsa = new Packet(Packet.TYPE_1, (short) 1024);
        rsa.flush();
        SignatureAdapter signer = new SignatureAdapter((byte) 10);
        signer.initKey((Mixer) rsa.getTrailer(), (byte) 1);
        assertEquals(128, signer.getSignatureLength());
        byte[] signature = new byte[128];
        assertEquals(128, signer.sign(message, (short) 0, (short) message.length, signature, (short) 0));
        SignatureAdapter verifier = new SignatureAdapter((byte) 10);
        verifier.initKey((Mixer) rsa.getHeader(), (byte) 2);
        assertTrue(verifier.verify(message, (short) 0, (short) message.length, signature, (short) 0, (short) 128));
        // Flipping one bit of the first message byte must make the same signature fail.
        message[0] ^= 1;
        assertFalse(verifier.verify(message, (short) 0, (short) message.length, signature, (short) 0, (short) 128));

        // ECDSA with SHA-256 on a P-256 pair; the halves of one packet make another
        Packet ec = new Packet(Packet.TYPE_5, (short) 256);
        ec.flush();
        // The two-argument constructor takes the private half first and the public half second;
        // with both null it fails with reason 1.
        Packet same = new Packet(ec.getTrailer(), ec.getHeader());
        SignatureAdapter ecdsa = new SignatureAdapter((byte) 24);
        ecdsa.initKey((Mixer) same.getTrailer(), (byte) 1);
        // 72 bytes is the largest DER ECDSA signature on a 256-bit curve: a 2-byte sequence header
        // plus two integers of at most 2 + 33 bytes; sign returns the real length, which can be
        // shorter, so verify is given length rather than 72.
        assertEquals(72, ecdsa.getSignatureLength());
        byte[] ecSignature = new byte[72];
        short length = ecdsa.sign(message, (short) 0, (short) message.length, ecSignature, (short) 0);
        // Re-initialising the same adapter with the public half in mode 2 turns it from signing to
        // verifying.
        ecdsa.initKey((Mixer) same.getHeader(), (byte) 2);
        assertTrue(ecdsa.verify(message, (short) 0, (short) message.length, ecSignature, (short) 0, length));
    }

    @Test
    public void messageRecoverySignsWithLengthAndVerifiesTheStoredSignature() {
        Packet rsa = new Packet(Packet.TYPE_2, (short) 1024);
        rsa.flush();
        byte[] message = "short message".getBytes(StandardCharsets.US_ASCII);
        // Algorithm byte -47 selects the message-recovery signature; the short array and offset
        // given to signWithLength receive a value this test does not read.
        SignatureAdapter signer = new SignatureAdapter((byte) -47);
        signer.initKey((Mixer) rsa.getTrailer(), (byte) 1);
        byte[] signature = new byte[128];
        assertEquals(128, signer.signWithLength(message, (short) 0, (short) message.length, signature, (short) 0, new short[1], (short) 0));

        SignatureAdapter verifier = new SignatureAdapter((byte) -47);
        verifier.initKey((Mixer) rsa.getHeader(), (byte) 2);
        // verifyStored needs a signature stored by extractSignature first and fails with reason 5
        // without one.
        assertEquals(5, reason(KeyCodecException.class, () -> verifier.verifyStored(message, (short) 0, (short) 0)));
        // extractSignature returns the recovered message length, 13 for "short message", after
        // which verifyStored succeeds with no further message bytes.
        assertEquals(message.length, verifier.extractSignature(signature, (short) 0, (short) 128));
        assertTrue(verifier.verifyStored(message, (short) 0, (short) 0));
        // the recovering adapter neither signs nor verifies the plain way
        assertEquals(5, reason(KeyCodecException.class, () -> verifier.sign(message, (short) 0, (short) 1, signature, (short) 0)));
    }

    @Test
    public void keyAndSignatureErrorsCarryTheirCodes() {
        // Reason 3 marks an unknown algorithm (99) or key type (6); reason 1 marks absent halves
        // and a 100-bit EC packet whose flush cannot proceed.
        assertEquals(3, reason(KeyCodecException.class, () -> new SignatureAdapter((byte) 99)));
        assertEquals(3, reason(KeyCodecException.class, () -> new Packet((byte) 6, (short) 1024)));
        assertEquals(1, reason(KeyCodecException.class, () -> new Packet(null, null)));
        Packet noCurve = new Packet(Packet.TYPE_5, (short) 100);
        assertEquals(1, reason(KeyCodecException.class, noCurve::flush));

        // An adapter whose key was never set refuses sign and update with reason 4.
        SignatureAdapter adapter = new SignatureAdapter((byte) 10);
        byte[] data = new byte[8];
        assertEquals(4, reason(KeyCodecException.class, () -> adapter.sign(data, (short) 0, (short) 8, data, (short) 0)));
        assertEquals(4, reason(KeyCodecException.class, () -> adapter.update(data, (short) 0, (short) 8)));
        // initKey gives reason 2 both for null and for a half whose packet was never flushed,
        // while init with a parameter array on that half gives reason 1.
        assertEquals(2, reason(KeyCodecException.class, () -> adapter.initKey(null, (byte) 1)));
        Packet unflushed = new Packet(Packet.TYPE_1, (short) 1024);
        assertEquals(2, reason(KeyCodecException.class, () -> adapter.initKey((Mixer) unflushed.getTrailer(), (byte) 1)));
        assertEquals(1, reason(KeyCodecException.class, () -> adapter.init((Mixer) unflushed.getTrailer(), (byte) 1, data, (short) 0, (short) 1)));
    }

    @Test
    public void keyAgreementsGiveTheSharedXDigestedWithSha1UnlessVariant3() throws Exception {
        // private value 1 on P-256 against the generator: the shared secret is the generator's x
        ECDomainParameters p256 = new ECDomainParameters(ECNamedCurveTable.getByName("secp256r1"));
        // With private value 1 the product with the generator is the generator itself, so the
        // agreement output is its x coordinate.
        PrivateKeyWrapper key = new PrivateKeyWrapper(new ECPrivateKeyParameters(BigInteger.ONE, p256));
        // The 65-byte uncompressed point (04, x, y) sits at offset 3 in a larger window, so the
        // test also checks that offsets are honoured.
        byte[] window = new byte[70];
        System.arraycopy(p256.getG().getEncoded(false), 0, window, 3, 65);
        String gx = "6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296";
        byte[] out = new byte[40];
        SigningCipher raw = new SigningCipher((byte) 3);
        raw.setKey(key);
        // Variant 3 writes the raw 32-byte x, here from offset 2 of the output buffer.
        assertEquals(32, raw.sign(window, (short) 3, (short) 65, out, (short) 2));
        assertEquals(gx, hex(java.util.Arrays.copyOfRange(out, 2, 34), 32));
        // Variants 1 and 2 both write the 20-byte SHA-1 of x instead of x itself.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(HexUtils.toBytes(gx));
        for (byte variant : new byte[] {1, 2}) {
            SigningCipher digested = new SigningCipher(variant);
            digested.setKey(key);
            assertEquals(20, digested.sign(window, (short) 3, (short) 65, out, (short) 0));
            assertArrayEquals(sha1, java.util.Arrays.copyOf(out, 20));
        }

        // Variant 4 is refused with reason 3, a null key with reason 2, and a KeyMaterial of
        // another kind with reason 1.
        assertEquals(3, reason(KeyCodecException.class, () -> new SigningCipher((byte) 4)));
        assertEquals(2, reason(KeyCodecException.class, () -> raw.setKey(null)));
        KeyMaterial storedKey = new KeyMaterial() {
            @Override
            public byte[] obtainKey() {
                return new byte[16];
            }

            @Override
            public void releaseKey() {
            }
        };
        assertEquals(1, reason(KeyCodecException.class, () -> raw.setKey(storedKey)));
    }

    @Test
    public void tlvHeadersAreWrittenAndReadInTheirThreeLengthForms() {
        byte[] buffer = new byte[8];
        // Tag 0x30 with length 5 needs one tag byte and one short-form length byte, so the header
        // is 2 and readLengthChecked reports header plus value, 7.
        assertEquals(2, Interpolator.writeTagLength(buffer, (short) 0, (short) 0x30, (short) 5));
        assertEquals(0x30, Interpolator.readTag(buffer, (short) 0));
        assertEquals(2, Interpolator.headerLength(buffer, (short) 0));
        assertEquals(7, Interpolator.readLengthChecked(buffer, (short) 0));
        assertEquals(5, Interpolator.readLengthPlain(buffer, (short) 0));
        // flagSet is true for 0x30, which has bit 0x20 set, and false for 0x04, which does not.
        assertTrue(Interpolator.flagSet((short) 0x30));
        assertFalse(Interpolator.flagSet((short) 0x04));

        // a two-byte tag and a one-byte long form
        assertEquals(4, Interpolator.writeTagLength(buffer, (short) 0, (short) 0x5F20, (short) 200));
        // 0x5F20 takes two tag bytes and 200, above 127, takes 0x81 plus one length byte, so the
        // header is 4 and the checked length 204.
        assertEquals(0x5F20, Interpolator.readTag(buffer, (short) 0));
        assertEquals(4, Interpolator.headerLength(buffer, (short) 0));
        assertEquals(4 + 200, Interpolator.readLengthChecked(buffer, (short) 0));
        assertEquals(200, Interpolator.readLengthPlain(buffer, (short) 0));

        // two length bytes
        assertEquals(4, Interpolator.writeTagLength(buffer, (short) 0, (short) 0x04, (short) 300));
        // 300, above 255, needs 0x82 plus two length bytes, giving again a 4-byte header and a
        // checked length of 304.
        assertEquals(300, Interpolator.readLengthPlain(buffer, (short) 0));
        assertEquals(4 + 300, Interpolator.readLengthChecked(buffer, (short) 0));
        // A lone 0x80 length byte, the indefinite form, makes readLengthPlain return NO_VALUE
        // instead of throwing.
        buffer[1] = (byte) 0x80;
        assertEquals(Interpolator.NO_VALUE, Interpolator.readLengthPlain(buffer, (short) 0));

        // five length bytes, and a tag longer than two bytes: wrong data
        byte[] tooLong = {0x04, (byte) 0x85, 0, 0, 0, 0, 1};
        // 0x85 announces five length bytes, more than either reader handles, so both raise 0x6A80.
        assertEquals((short) 0x6A80, reason(ErrorRaiser.class, () -> Interpolator.readLengthPlain(tooLong, (short) 0)));
        assertEquals((short) 0x6A80, reason(ErrorRaiser.class, () -> Interpolator.readLengthChecked(tooLong, (short) 0)));
        // The second tag byte has its high bit set, so a third tag byte follows, and a tag of
        // three bytes is refused.
        byte[] longTag = {0x5F, (byte) 0x81, 0x01, 0x00};
        assertEquals((short) 0x6A80, reason(ErrorRaiser.class, () -> Interpolator.headerLength(longTag, (short) 0)));
    }

    @Test
    public void aidsHoldFiveToSixteenBytesAndCompareByContent() {
        byte[] bytes = {(byte) 0xA0, 0, 0, 0, 0x62, 0x03, 0x01};
        ByteRange aid = new ByteRange(bytes, (short) 0, (byte) 7);
        // equals compares content, not array identity, and a six-byte range with the same start is
        // not equal.
        assertTrue(aid.equals(new ByteRange(bytes.clone(), (short) 0, (byte) 7)));
        assertFalse(aid.equals(new ByteRange(bytes, (short) 0, (byte) 6)));
        // matches accepts the five given bytes as agreeing with the AID, while equalsBytes also
        // needs the lengths to agree and so rejects them.
        assertTrue(aid.matches(bytes, (short) 0, (byte) 5));
        assertFalse(aid.equalsBytes(bytes, (short) 0, (byte) 5));
        assertTrue(aid.matchesPrefix(new ByteRange(bytes, (short) 0, (byte) 5)));
        byte[] out = new byte[8];
        // Copying from offset 2 of the seven-byte AID yields its last 5 bytes, written at the
        // start of out.
        assertEquals(5, aid.copyOut((short) 2, out, (short) 0, (byte) 0));
        assertArrayEquals(new byte[] {0, 0, 0x62, 0x03, 0x01, 0, 0, 0}, out);
        // AIDs of 4 or 17 bytes are refused with reason 1, leaving 5 to 16 bytes as the accepted
        // range.
        assertEquals(1, reason(CardException.class, () -> new ByteRange(bytes, (short) 0, (byte) 4)));
        assertEquals(1, reason(CardException.class, () -> new ByteRange(new byte[17], (short) 0, (byte) 17)));

        // the byte helpers beneath: big-endian shorts, signed comparison
        ByteArrays.writeShort(out, (short) 0, (short) 0x12FF);
        // The short is written big-endian: out[0] = 0x12, out[1] = 0xFF.
        assertEquals(0x12FF, ByteArrays.readShort(out, (short) 0));
        // Bytes compare signed, so 0x80 (-128) sorts before 1 and the result is -1.
        assertEquals(-1, ByteArrays.compareRange(new byte[] {(byte) 0x80}, (short) 0, new byte[] {1}, (short) 0, (short) 1));
        // A negative length reaches the array and throws ArrayIndexOutOfBoundsException.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ByteArrays.fill(out, (short) 0, (short) -1, (byte) 0));
    }

    @Test
    public void theCardInstallsAppletsUnderTheirAidSelectsThemAndReportsFailuresAs6F00() {
        AsyncCardChannel card = new AsyncCardChannel();
        card.connect();
        ByteRange aid = card.transmitRaw(new byte[] {(byte) 0xA0, 0, 0, 0, 0x62, 0x01}, (short) 0, (byte) 6);
        List<String> installs = new ArrayList<>();
        a applet = new a() {
            @Override
            public void a(byte[] bArray, short bOffset, byte bLength) {
                // the applet's AID is the active one while it installs
                assertSame(aid, CardSimulatorHolder.getSimulator().openSession());
                installs.add(hex(java.util.Arrays.copyOfRange(bArray, bOffset, bOffset + bLength), bLength));
            }
        };
        // Installing passes only bytes 1 to 2 of the parameter array (01 02) to the applet and
        // returns the same AID object.
        assertSame(aid, card.transmit(aid, applet, new byte[] {9, 1, 2}, (short) 1, (byte) 2));
        assertEquals(List.of("0102"), installs);
        // Once installation ends, no AID is active any longer.
        assertNull(CardSimulatorHolder.getSimulator().openSession());
        assertSame(applet, card.configure(aid).applet);

        // Selecting the installed AID answers 9000, and one with no applet answers 6A82.
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, card.receive(aid).getBytes());
        ByteRange other = card.transmitRaw(new byte[] {1, 2, 3, 4, 5}, (short) 0, (byte) 5);
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, card.receive(other).getBytes());
        byte[] select = {0, (byte) 0xA4, 4, 0, 6, (byte) 0xA0, 0, 0, 0, 0x62, 0x01};
        // A full SELECT APDU (CLA 00, INS A4, P1 04, P2 00, Lc 06, then the AID) reaches the same
        // applet as receive did.
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, card.send(new CardCommand(select)).getBytes());
        // A GET DATA command (INS CA) is answered 6D00, instruction not supported.
        assertArrayEquals(new byte[] {0x6D, 0}, card.sendRaw(new CardCommand(new byte[] {0, (byte) 0xCA, 0, 0})).getBytes());

        // a missing applet and one that fails both come back as 6F00 from the card's thread
        assertEquals((short) 0x6F00, reason(CardException.class, () -> card.transmit(other, null)));
        // An exception thrown by an applet during installation comes back as CardException 6F00,
        // the same code as a missing applet.
        a failing = new a() {
            @Override
            public void a(byte[] bArray, short bOffset, byte bLength) {
                throw new IllegalStateException("no room");
            }
        };
        assertEquals((short) 0x6F00, reason(CardException.class, () -> card.transmit(other, failing)));
    }

    @Test
    public void theRecordMemoryInstallsUnderItsAidAndStopsAtItsHiddenGuardBeforeTakingAKey() {
        // install parameters: the AID's length and bytes, then the page size 4 bytes past the AID
        PageBufferCodec.applyHeader(new byte[] {5, (byte) 0xA0, 0, 0, 0x44, 1, 0, 0, 0, 2, 0}, (short) 0, (byte) 11);
        // With the same layout, the page size bytes 80 00 read as the short -32768, so allocating
        // the pages fails; the accepted call above reads 02 00, a page size of 512.
        assertThrows(NegativeArraySizeException.class, () -> PageBufferCodec.applyHeader(
                new byte[] {5, (byte) 0xA0, 0, 0, 0x44, 1, 0, 0, 0, (byte) 0x80, 0}, (short) 0, (byte) 11));
        // An AID length of 4 is refused with reason 1, matching the five-byte minimum of
        // ByteRange.
        assertEquals(1, reason(CardException.class, () -> PageBufferCodec.applyHeader(
                new byte[] {4, (byte) 0xA0, 0, 0, 0x44, 0, 0, 0, 2, 0}, (short) 0, (byte) 10)));

        // the guard class's name is hidden, so loading stops there, before the key is taken
        PageBufferCodec codec = new PageBufferCodec((short) 32);
        // One saved page of 32 bytes, the page size the codec was built with, plus a 4-byte array.
        ByteStore saved = new ByteStore(new byte[][] {new byte[32]}, new byte[4]);
        ECDomainParameters p256 = new ECDomainParameters(ECNamedCurveTable.getByName("secp256r1"));
        assertThrows(ClassNotFoundException.class, () -> codec.initialize(saved,
                new PrivateKeyWrapper(new ECPrivateKeyParameters(BigInteger.TEN, p256))));
        // With initialize not completed, finalizeBlock throws NullPointerException.
        assertThrows(NullPointerException.class, () -> codec.finalizeBlock((short) 0, (short) 0, new byte[16], (short) 0, (short) 16));
    }
}

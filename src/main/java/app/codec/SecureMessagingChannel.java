/*
 * Runs a secure-messaging session that derives an encryption key and a MAC key from authentication
 * nonces, then MACs each command and response by encrypting a counter block followed by padded
 * data. The counter block starts from halves of the two random nonces. Its last eight bytes are a
 * big-endian counter, advanced before every MAC by a step from stepsFor, so commands and responses
 * fall on alternate counter values. createTags builds the outgoing cryptogram, Le and MAC tags,
 * verifyResponse recomputes the response MAC and checks the secured status word, and reset rewinds
 * the counter block and state.
 */
package app.codec;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecureMessagingChannel extends SecureChannelBase {
    private static final Logger LOG = LoggerFactory.getLogger(SecureMessagingChannel.class);

    /**
     * Length in bytes of each derived key; deriveKeys splits its output at this offset whatever
     * the algorithm's key size is.
     */
    private static final int KEY_SIZE = 16;

    private static final int COUNTER_LENGTH = Long.BYTES;

    /**
     * Fixed bytes that open every derivation hash input, ahead of the round counter byte.
     */
    private static final byte[] DERIVATION_PREFIX = HexUtils.toBytes("000000");

    /**
     * ISO/IEC 7816-4 padding, which is a 0x80 byte followed by zeros.
     */
    private final BlockCipherPadding padding = new ISO7816d4Padding();

    private final EncryptionAlgorithm algorithm;

    /**
     * Starting counter block, kept for reset and getSessionResult; no shown method changes it
     * after construction.
     */
    private byte[] initialMac;

    /**
     * Working counter block; advanceCounter rewrites its last eight bytes in place and every MAC
     * input begins with it, but computed MACs never replace it.
     */
    private byte[] mac;

    private SymmetricKeyPair keyPair;

    /**
     * Kind of message MACed last; stepsFor reads it to choose the counter step.
     */
    private SessionState2 state = SessionState2.INITIALIZED;

    /**
     * Both MAC fields get their own copies, so in-place counter updates never touch the reset
     * value or the caller's array; the key pair is stored only when both halves are non-null, and
     * the base class gets a zero IV one block long.
     */
    public SecureMessagingChannel(final EncryptionAlgorithm algorithm, final SymmetricKey persistentKey,
                         final SymmetricKey derivedMac, final SymmetricKey derivedPairE, final SymmetricKey derivedPairM, final byte[] initialMac) {
        super(persistentKey, derivedMac, true, new byte[algorithm.blockSize()]);
        this.algorithm = algorithm;
        this.initialMac = ArrayUtils.copy(initialMac);
        this.mac = ArrayUtils.copy(initialMac);
        if (derivedPairE != null && derivedPairM != null) {
            this.keyPair = new SymmetricKeyPair(derivedPairE, derivedPairM);
        }
    }

    /**
     * Used by create, so channels built from nonces start without a key pair.
     */
    private SecureMessagingChannel(final EncryptionAlgorithm algorithm, final SymmetricKey persistentKey, final SymmetricKey derivedMac,
                         final byte[] initialMac) {
        this(algorithm, persistentKey, derivedMac, null, null, initialMac);
    }

    /**
     * ByteBuffer is big-endian by default, so the result is always eight bytes with the most
     * significant byte first.
     */
    public static byte[] longToBytes(final long x) {
        final ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(x);
        return buffer.array();
    }

    /**
     * Reads the first eight bytes as a big-endian long; fewer than eight bytes throws
     * BufferUnderflowException.
     */
    public static long bytesToLong(final byte[] bytes) {
        final ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return buffer.getLong();
    }

    private boolean hasKeyPair() {
        return this.keyPair != null;
    }

    /**
     * For a 16-byte block the starting counter block is the first 8 bytes of randomIcc followed by
     * the first 8 bytes of randomIfd.
     */
    public static SecureMessagingChannel create(final EncryptionAlgorithm encryptionAlgorithm, final HashAlgorithm hashAlgorithm,
                                      final AuthNonces nonces) {
        final KeyDerivationResult derivedKeys = deriveKeys(encryptionAlgorithm, hashAlgorithm, nonces);
        final byte[] initialMacBytes = mixHalves(nonces.getRandomIfd(), nonces.getRandomIcc(), encryptionAlgorithm.blockSize());
        return new SecureMessagingChannel(encryptionAlgorithm, derivedKeys.encryptionKey(), derivedKeys.macKey(), initialMacBytes);
    }

    private byte[] padData(final byte[] data) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(data, 0, data.length);
        final int blockSize = algorithm.blockSize();
        // A block-aligned input still gets a full block of padding
        final int padSize = data.length % blockSize == 0 ? blockSize : blockSize - data.length % blockSize;
        // With 16-byte blocks, 5 data bytes get 11 padding bytes (0x80 then ten zeros) for a total
        // of 16, 16 bytes grow to 32, and empty input becomes one block of pure padding.
        final byte[] padding = new byte[padSize];
        this.padding.addPadding(padding, 0);
        outputStream.write(padding, 0, padSize);
        return outputStream.toByteArray();
    }

    /**
     * half2 is written first; Arrays.copyOf zero-fills halves shorter than blockSize / 2.
     */
    public static byte[] mixHalves(final byte[] half1, final byte[] half2, final int blockSize) {
        return new FluentOutputStream()
                .write(Arrays.copyOf(half2, blockSize / 2))
                .write(Arrays.copyOf(half1, blockSize / 2))
                .toByteArray();
    }

    /**
     * With SHA-1 (20-byte digests) and 16-byte keys, 32 bytes are needed: two rounds yield 40, the
     * encryption key is bytes 0 to 15 and the MAC key bytes 16 to 31, while SHA-256 yields 32
     * bytes in a single round.
     */
    public static KeyDerivationResult deriveKeys(final EncryptionAlgorithm encryptionAlgorithm, final HashAlgorithm hashAlgorithm,
                             final AuthNonces nonces) {
        final FluentOutputStream derivedKeysStream = new FluentOutputStream();
        // One-byte round counter starting at 1, so each round hashes a different input.
        byte derivator = 1;
        // Hash with an incrementing counter until enough material exists for both keys
        while (derivedKeysStream.size() < 2 * encryptionAlgorithm.keySize()) {
            final byte[] material = new FluentOutputStream()
                    .write(DERIVATION_PREFIX)
                    .write(derivator)
                    .write(Arrays.copyOf(nonces.getKeyMaterial3(), encryptionAlgorithm.keySize() / 2))
                    .write(Arrays.copyOf(nonces.getKeyMaterial4(), encryptionAlgorithm.keySize() / 2))
                    .write(encryptionAlgorithm.algorithmId())
                    .write(encryptionAlgorithm.algorithmId())
                    .write(nonces.getRandomIcc())
                    .write(nonces.getRandomIfd())
                    .toByteArray();
            // A new digest each round keeps earlier rounds out of the hash state.
            final Digest digest = createDigest(hashAlgorithm);
            digest.update(material, 0, material.length);
            final byte[] derivedKey = new byte[digest.getDigestSize()];
            digest.doFinal(derivedKey, 0);
            derivedKeysStream.write(derivedKey);
            derivator++;
        }
        final byte[] derivedKeysBytes = derivedKeysStream.toByteArray();
        final byte[] encryptionKeyBytes = Arrays.copyOfRange(derivedKeysBytes, 0, KEY_SIZE);
        final byte[] macKeyBytes = Arrays.copyOfRange(derivedKeysBytes, KEY_SIZE, 2 * KEY_SIZE);
        return new KeyDerivationResult(
                new SymmetricKeyBc(encryptionAlgorithm, encryptionKeyBytes),
                new SymmetricKeyBc(encryptionAlgorithm, macKeyBytes));
    }

    public static Digest createDigest(HashAlgorithm hashAlgorithm) {
        switch (hashAlgorithm) {
            case SHA_1:
                return new SHA1Digest();
            case SHA_256:
                return new SHA256Digest();
            default:
                throw new SeosException("Hash algorithm not supported: " + hashAlgorithm);
        }
    }

    /**
     * getMac and getEncryptionKey are read from the base class; the key-pair entries are null when
     * no pair is set, and the initial counter block is returned rather than the current one.
     */
    @Override
    public SessionEstablishmentResult getSessionResult() {
        SymmetricKey encryptionKeyPair = this.keyPair != null ?
                this.keyPair.encryptionKey() : null;
        SymmetricKey macKeyPair = this.keyPair != null ?
                this.keyPair.macKey() : null;
        return new SessionEstablishmentResult(algorithm, new KeyDerivationResult(getEncryptionKey(), getMacKey(), encryptionKeyPair, macKeyPair), initialMac);
    }

    // Counter increment needed to reach the given state from the current one
    public int stepsFor(SessionState2 sessionState2) {
        if (sessionState2 == SessionState2.INITIALIZED) {
            throw new IllegalArgumentException("Can't go to INITIALIZED state");
        } else if (state == SessionState2.INITIALIZED) {
            // These steps put commands on odd offsets from the initial counter c and responses on
            // even ones, for example command c+1, response c+2, command c+3, command c+5, response
            // c+6.
            return sessionState2 == SessionState2.RESPONSE ? 2 : 1;
        } else if (state == sessionState2) {
            return 2;
        }
        return 1;
    }

    @Override
    public void verifyResponse(final TagList response, final StatusWord plainStatusWord) {
        // The MAC is recomputed over the response without its MAC tag.
        final Tag macTag = response.findTag(TagList.TagType.MAC);
        final byte[] mac = macTag.getValue();
        // secureResponse advances the counter and sets the state before the comparison, so a
        // failed check still consumes a counter value.
        CryptoUtils.verifyMac(secureResponse(response.toBytesWithoutMac()), mac);
        final Tag statusWordTag = response.findTag(TagList.TagType.STATUS_WORD);

        final StatusWord securedStatusWord;
        if (statusWordTag != null) {
            final byte[] securedStatusWordBytes = statusWordTag.getValue();
            securedStatusWord = StatusWord.parse(securedStatusWordBytes);
        } else {
            securedStatusWord = null;
        }
        // A missing status word tag is treated as a mismatch.
        if (securedStatusWord == null || !securedStatusWord.equals(plainStatusWord)) {
            throw new SeosException("Secured status word does not match plain SW, secured: "
                    + (securedStatusWord != null ? securedStatusWord.toHexString() : "null")
                    + ", plain: " + plainStatusWord.toHexString());
        }
    }

    @Override
    public byte[] secureResponse(final byte[] responseBytes) {
        final int counterIncrement = stepsFor(SessionState2.RESPONSE);
        advanceCounter(counterIncrement);
        this.state = SessionState2.RESPONSE;
        // The MAC input is the counter block followed by the padded response bytes.
        return CryptoUtils.truncateToMacLength(
                encrypt(new FluentOutputStream()
                        .write(mac)
                        .write(padData(responseBytes))
                        .toByteArray()));
    }

    public SecureMessagingChannel.SessionState2 getState() {
        return this.state;
    }

    public void setState(SecureMessagingChannel.SessionState2 sessionState2) {
        this.state = sessionState2;
    }

    @Override
    public void reset() {
        // A copy is needed because advanceCounter writes into mac in place, which would otherwise
        // alter initialMac.
        this.mac = ArrayUtils.copy(initialMac);
        this.state = SessionState2.INITIALIZED;
    }

    /**
     * The order of MAC operations, used only to pick counter steps.
     */
    public enum SessionState2 {
        INITIALIZED, COMMAND, RESPONSE
    }

    @Override
    public TagList createTags(final ApduCommand apduCommand, final byte[] dataBytes, final Byte lengthBytes) {
        // The cryptogram is built first, because its encoded bytes are part of the MAC input.
        final Tag cryptogramTag = new Tag(TagList.TagType.CRYPTOGRAM, encryptData(dataBytes));
        final Tag leTag = new Tag(TagList.TagType.LENGTH_EXPECTED, new byte[0]);
        final byte[] headerBytes = leTag.toBytes();
        final byte[] allHeadersBytes = new FluentOutputStream()
                .write(cryptogramTag.toBytes())
                .write(headerBytes)
                .toByteArray();
        final byte[] encodedApdu = apduCommand.getHeader();
        // secureCommand pads the APDU header and the joined cryptogram and Le tag bytes separately
        // and advances the counter as a command.
        final Tag macTag = new Tag(TagList.TagType.MAC, secureCommand(encodedApdu, allHeadersBytes));
        HexUtils.toHex(dataBytes);
        return new TagList(cryptogramTag, leTag, macTag);
    }

    @Override
    public void protect(final KekProtected kek) {
        // Does nothing when no key pair is set.
        if (hasKeyPair()) {
            kek.protect(keyPair);
        }
    }

    // The last eight bytes of the chaining value form a big-endian counter
    public void advanceCounter(final int increment) {
        // mac must be at least eight bytes long; for example a counter ending 00FF plus 1 becomes
        // 0100, and a long overflow wraps around.
        final byte[] counterBytes = Arrays.copyOfRange(mac, mac.length - COUNTER_LENGTH, mac.length);
        final long nextCounter = bytesToLong(counterBytes) + increment;
        final byte[] nextCounterBytes = longToBytes(nextCounter);
        System.arraycopy(nextCounterBytes, 0, this.mac, mac.length - COUNTER_LENGTH, nextCounterBytes.length);
    }

    @Override
    public void setKeyPair(final SymmetricKeyPair keyPair) {
        // Null is ignored, so an existing pair is kept.
        if (keyPair != null) {
            this.keyPair = keyPair;
        }
    }

    @Override
    public byte[] secureCommand(final byte[] commandBytes, final byte[] headerBytes) {
        final int counterIncrement = stepsFor(SessionState2.COMMAND);
        advanceCounter(counterIncrement);
        this.state = SessionState2.COMMAND;
        // The command and header are each padded to a block boundary before being joined after the
        // counter block.
        return CryptoUtils.truncateToMacLength(encrypt(
                new FluentOutputStream()
                        .write(mac)
                        .write(padData(commandBytes))
                        .write(padData(headerBytes))
                        .toByteArray()));
    }

    public byte[] getMac() {
        // Returns a copy, so callers can't change the working counter block.
        return ArrayUtils.copy(mac);
    }

    public void setMac(byte[] mac) {
        // Stores a copy, so the caller's array is not changed by later counter updates.
        this.mac = ArrayUtils.copy(mac);
    }

}

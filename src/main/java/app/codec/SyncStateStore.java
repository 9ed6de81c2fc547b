/*
 * Keeps a list of byte-array records encrypted in SharedPreferences and writes them only when
 * their Adler-32 checksum differs from the last one recorded. storeIfChanged computes that
 * checksum, compares it with lastCounter and, on a change, calls commitSync, which encrypts the
 * records through BaseStorage, re-encrypts an optional extra payload, writes everything in one
 * editor commit and reports two int differences to the EventSink. load reverses this: it decrypts
 * the records and the optional payload and refreshes lastCounter from a stored long. clear wipes
 * the preferences, resets the storage and zeroes the counter.
 */
package app.codec;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncStateStore implements CredentialStore {
    // Operands of the integrity checks guarding the no-op branches below.
    public static int predicateBase = 1;
    public static int predicateModulus;
    public static int predicateFactor;
    /**
     * Starts at 0 as an int field; with base 1, factor 89 and modulus 2, (1 + 89) * 89 = 8010 and
     * 8010 % 2 = 0, so every check below compares 0 with 0 and leaves these fields unchanged.
     */
    public static int predicateExpected;
    private static final Logger log;
    /**
     * One checksum object shared by every instance; checksumOf resets it at the start of each call
     * rather than allocating a new one.
     */
    private static final Checksum checksum;
    /**
     * Holds the checksum of the records last written or the long restored by load, not a count; 0
     * means nothing is recorded yet.
     */
    private long lastCounter = 0L;
    private final BaseStorage storage;
    private final SharedPreferences prefs;
    private final EventSink sink;

    static {
        predicateFactor = 89;
        predicateModulus = 2;
        Logger logger = LoggerFactory.getLogger(SyncStateStore.class);
        if ((predicateBase + predicateFactor) * predicateFactor % predicateModulus != predicateExpected) {
            predicateFactor = 36;
            predicateExpected = 61;
        }
        log = logger;
        checksum = new Adler32();
    }

    public SyncStateStore(BaseStorage storage, SharedPreferences prefs, EventSink sink) {
        this.storage = storage;
        this.prefs = prefs;
        this.sink = sink;
    }

    /**
     * Static so it can run without an instance; the currentTime argument is simply the long
     * written to the fourth key, and storeIfChanged passes the records' checksum there.
     */
    public static boolean commitSync(byte[][] records, long currentTime, SharedPreferences prefs, BaseStorage storage, EventSink sink) throws Throwable {
        // May be null; the same value is passed to normalize, used as the last argument when
        // decrypting the optional payload, and appears in the error message below.
        String mLDSPrivateKeyNew = prefs.getString(StringDecryptor.decrypt("",
                (char) (SeededLongSource.getSeed() ^ 0x1006ede9),
                (char) (SplitMix64Source.nextInt() ^ 0x286f93bf)), null);
        Method startTimeMethod = Class.forName(StringDecryptor.decryptAlt("",
                (char) (RandomCompatSource.getSeed() ^ 0x948253f3),
                (char) (MathWrapper.getSeed() ^ 0x10713c9a),
                (char) (SeededLongSource.getSeed() ^ 0x1006ed20)))
                .getMethod(StringDecryptor.decrypt("",
                (char) (MathWrapper.getSeed() ^ 0x10713c1b),
                (char) (RandomCompatSource.getSeed() ^ 0x9482534f)));
        long oldTime;
        try {
            // The reflected method is static with no arguments and must return a Long; its result
            // is only used for the difference sent to the sink.
            oldTime = ((Long) startTimeMethod.invoke(null)).longValue();
        } catch (InvocationTargetException invocationTargetException) {
            // Unwraps the reflective wrapper so the callee's own exception reaches the caller,
            // which is why the method declares Throwable.
            throw invocationTargetException.getCause();
        }
        String mCredentialNumber = prefs.getString(StringDecryptor.decrypt("",
                (char) (SplitMix64Source.nextInt() ^ 0x286f9386),
                (char) (RandomCompatSource.getSeed() ^ 0x94825344)), null);
        // Only when this second string is present is the extra payload decrypted; otherwise
        // mLDSPrivateKey stays null and the re-encryption block below is skipped.
        byte[] mLDSPrivateKey = mCredentialNumber != null ? storage.decryptToBytes(new ApduResponse2(mCredentialNumber, ApduResponse2.Kind.DEFAULT, prefs.getString(StringDecryptor.decrypt("",
                (char) (MathWrapper.getSeed() ^ 0x10713c6c),
                (char) (SplitMix64Source.nextInt() ^ 0x286f93b2)), null), ApduResponse2.Kind.DEFAULT, mLDSPrivateKeyNew)) : null;
        // The normalized value is both the key argument for both encryptions and a value stored in
        // the preferences.
        String credentialDigest = storage.normalize(mLDSPrivateKeyNew);
        ApduResponse2 decoded = storage.encrypt(records, credentialDigest);
        Method midTimeMethod = Class.forName(StringDecryptor.decryptAlt("",
                (char) (RandomCompatSource.getSeed() ^ 0x94825332),
                (char) (MathWrapper.getSeed() ^ 0x10713c15),
                (char) (SplitMix64Source.nextInt() ^ 0x286f93b1)))
                .getMethod(StringDecryptor.decrypt("",
                (char) (SplitMix64Source.nextInt() ^ 0x286f930c),
                (char) (SplitMix64Source.nextInt() ^ 0x286f93bf)));
        long midTime;
        try {
            midTime = ((Long) midTimeMethod.invoke(null)).longValue();
        } catch (InvocationTargetException invocationTargetException) {
            throw invocationTargetException.getCause();
        }
        // Narrowed to int, so a difference beyond the int range wraps around.
        int timeDiff = (int) (midTime - oldTime);
        if ((predicateBase + predicateFactor) * predicateFactor % predicateModulus != predicateExpected) {
            predicateFactor = 24;
            predicateExpected = constantEight();
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Records are stored using the ALT encoding, while the extra payload uses dataString and
        // ivString; load reads records back with Kind.ALT to match.
        ApduResponse2.Kind kind = ApduResponse2.Kind.ALT;
        editor.putString(StringDecryptor.decryptAlt("",
                (char) (SplitMix64Source.nextInt() ^ 0x286f93be),
                (char) (SplitMix64Source.nextInt() ^ 0x286f93b9),
                (char) (SplitMix64Source.nextInt() ^ 0x286f93b3)), decoded.encodeData(kind));
        editor.putString(StringDecryptor.decryptAlt("",
                (char) (SplitMix64Source.nextInt() ^ 0x286f930c),
                (char) (SeededLongSource.getSeed() ^ 0x1006edee),
                (char) (SeededLongSource.getSeed() ^ 0x1006ed23)), decoded.encodeIv(kind));
        editor.putString(StringDecryptor.decryptAlt("",
                (char) (RandomCompatSource.getSeed() ^ 0x948253b5),
                (char) (SeededLongSource.getSeed() ^ 0x1006ed8a),
                (char) (RandomCompatSource.getSeed() ^ 0x94825348)), credentialDigest);
        editor.putLong(StringDecryptor.decryptAlt("",
                (char) (SeededLongSource.getSeed() ^ 0x1006ed12),
                (char) (MathWrapper.getSeed() ^ 0x10713c12),
                (char) (MathWrapper.getSeed() ^ 0x10713c43)), currentTime);
        // Re-encrypts the previously stored payload under the new digest so it stays readable
        // alongside the new records.
        if (mLDSPrivateKey != null) {
            try {
                ApduResponse2 decoded2 = storage.encryptPayload(mLDSPrivateKey, credentialDigest);
                editor.putString(StringDecryptor.decrypt("",
                        (char) (SeededLongSource.getSeed() ^ 0x1006ed4c),
                        (char) (SeededLongSource.getSeed() ^ 0x1006ed23)), decoded2.dataString());
                editor.putString(StringDecryptor.decrypt("",
                        (char) (RandomCompatSource.getSeed() ^ 0x948253be),
                        (char) (MathWrapper.getSeed() ^ 0x10713c43)), decoded2.ivString());
            } catch (ApiException e) {
                // The ApiException is kept as the cause while both the raw string and its digest
                // go into the message.
                throw new RuntimeException(StringDecryptor.decrypt("",
                        (char) (SeededLongSource.getSeed() ^ 0x1006ed27),
                        (char) (MathWrapper.getSeed() ^ 0x10713c40)) + mLDSPrivateKeyNew + StringDecryptor.decrypt("",
                        (char) (SeededLongSource.getSeed() ^ 0x1006edb1),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93bf)) + credentialDigest, e);
            }
        }
        // commit writes synchronously and reports success; all puts above take effect together or
        // not at all, and this result is what the method returns.
        boolean saved = editor.commit();
        Method endTimeMethod = Class.forName(StringDecryptor.decrypt("",
                (char) (MathWrapper.getSeed() ^ 0x10713c14),
                (char) (SplitMix64Source.nextInt() ^ 0x286f93b6)))
                .getMethod(StringDecryptor.decrypt("",
                (char) (RandomCompatSource.getSeed() ^ 0x94825316),
                (char) (RandomCompatSource.getSeed() ^ 0x9482534f)));
        long endTime;
        try {
            endTime = ((Long) endTimeMethod.invoke(null)).longValue();
        } catch (InvocationTargetException invocationTargetException) {
            throw invocationTargetException.getCause();
        }
        // Measures from the second reflected value, so the span covering the writes and commit is
        // reported separately from the span covering encryption.
        int commitDiff = (int) (endTime - midTime);
        sink.onEvent(new IntPairBundle(timeDiff, commitDiff));
        return saved;
    }

    /**
     * For example, an empty argument leaves the checksum at Adler-32's initial value of 1, which
     * differs from a lastCounter of 0, so storing an empty list still writes once; a null element
     * throws at record.length.
     */
    public static long checksumOf(byte[]... data) {
        checksum.reset();
        for (byte[] record : data) {
            checksum.update(record, 0, record.length);
            // With constantEight() returning 8, (8 + 1) * 8 = 72 and 72 % 2 = 0, matching the
            // expected 0.
            if ((constantEight() + predicateBase) * constantEight() % predicateModulus != predicateExpected) {
                predicateFactor = 88;
                predicateExpected = 90;
            }
        }
        return checksum.getValue();
    }

    /**
     * The presence of this single string is what load treats as proof that earlier state exists.
     */
    private boolean hasStoredState(SharedPreferences prefs) {
        return prefs.getString(StringDecryptor.decrypt("",
                (char) (MathWrapper.getSeed() ^ 0x10713c3d),
                (char) (SeededLongSource.getSeed() ^ 0x1006ed23)), null) != null;
    }

    public static int constantOne() {
        return 1;
    }

    public static int constantEight() {
        return 8;
    }

    public static int constantZero() {
        return 0;
    }

    @Override
    public ByteStore load() {
        try {
            Method guardMethod = Class.forName(StringDecryptor.decrypt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93c6),
                    (char) (MathWrapper.getSeed() ^ 0x10713c49)))
                    .getMethod(StringDecryptor.decrypt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93ec),
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93b3)));
            try {
                // The return value is discarded; only an exception from this call matters, and it
                // aborts the load through rethrow.
                guardMethod.invoke(null);
            } catch (InvocationTargetException invocationTargetException) {
                throw invocationTargetException.getCause();
            }
            // Without stored state, load returns an empty ByteStore and leaves lastCounter
            // untouched.
            if (hasStoredState(prefs)) {
                Method startTimeMethod = Class.forName(StringDecryptor.decrypt("",
                        (char) (MathWrapper.getSeed() ^ 0x10713c25),
                        (char) (RandomCompatSource.getSeed() ^ 0x9482534a)))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (MathWrapper.getSeed() ^ 0x10713c09),
                        (char) (MathWrapper.getSeed() ^ 0x10713c41)));
                long currentTime;
                try {
                    currentTime = ((Long) startTimeMethod.invoke(null)).longValue();
                } catch (InvocationTargetException invocationTargetException) {
                    throw invocationTargetException.getCause();
                }
                String mLDSScopeNew = prefs.getString(StringDecryptor.decryptAlt("",
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93f7),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f9351),
                        (char) (SeededLongSource.getSeed() ^ 0x1006ed25)), null);
                // Restores the comparison value used by storeIfChanged, defaulting to 0 when
                // absent.
                lastCounter = prefs.getLong(StringDecryptor.decryptAlt("",
                        (char) (MathWrapper.getSeed() ^ 0x10713c9f),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f9301),
                        (char) (SeededLongSource.getSeed() ^ 0x1006ed27)), 0L);
                byte[][] records = storage.decrypt(new ApduResponse2(prefs.getString(StringDecryptor.decrypt("",
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93c1),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93b5)), null), ApduResponse2.Kind.ALT, prefs.getString(StringDecryptor.decryptAlt("",
                        (char) (RandomCompatSource.getSeed() ^ 0x9482530d),
                        (char) (MathWrapper.getSeed() ^ 0x10713cc8),
                        (char) (MathWrapper.getSeed() ^ 0x10713c41)), null), ApduResponse2.Kind.ALT, mLDSScopeNew));
                Method endTimeMethod = Class.forName(StringDecryptor.decryptAlt("",
                        (char) (RandomCompatSource.getSeed() ^ 0x9482537c),
                        (char) (MathWrapper.getSeed() ^ 0x10713c2e),
                        (char) (0x10713c41 ^ MathWrapper.getSeed())))
                        .getMethod(StringDecryptor.decrypt("",
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93b1),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93b0)));
                long endTime;
                try {
                    endTime = ((Long) endTimeMethod.invoke(null)).longValue();
                } catch (InvocationTargetException invocationTargetException) {
                    throw invocationTargetException.getCause();
                }
                // Covers only the record decryption, and it is reported before the optional
                // payload is read.
                int i = (int) (endTime - currentTime);
                sink.onEvent(new SingleIntBundle(i));
                byte[] encoded = null;
                String mLDSScope = prefs.getString(StringDecryptor.decrypt("",
                        (char) (MathWrapper.getSeed() ^ 0x10713c36),
                        (char) (RandomCompatSource.getSeed() ^ 0x94825345)), null);
                String mLDSRfidNew = prefs.getString(StringDecryptor.decrypt("",
                        (char) (SplitMix64Source.nextInt() ^ 0x286f933c),
                        (char) (SplitMix64Source.nextInt() ^ 0x286f93be)), null);
                // When this string is absent, encoded stays null and the ByteStore carries records
                // with no payload.
                if (mLDSScope != null) {
                    // Compares against constantZero() instead of predicateExpected; both are 0, so
                    // the outcome is the same.
                    if ((predicateBase + predicateFactor) * predicateFactor % predicateModulus != constantZero()) {
                        predicateFactor = 86;
                        predicateExpected = 58;
                    }
                    encoded = storage.decryptToBytes(new ApduResponse2(mLDSScope, ApduResponse2.Kind.DEFAULT, mLDSRfidNew, ApduResponse2.Kind.DEFAULT, mLDSScopeNew));
                }
                return new ByteStore(records, encoded);
            }
            return new ByteStore(null, null);
        } catch (Throwable th) {
            // Any checked exception from reflection or decryption leaves this method unwrapped,
            // though the interface method declares none.
            throw rethrow(th);
        }
    }

    @Override
    public boolean storeIfChanged(byte[][] records) {
        try {
            Method guardMethod = Class.forName(StringDecryptor.decryptAlt("",
                    (char) (SeededLongSource.getSeed() ^ 0x1006ed71),
                    (char) (RandomCompatSource.getSeed() ^ 0x94825369),
                    (char) (MathWrapper.getSeed() ^ 0x10713c43)))
                    .getMethod(StringDecryptor.decrypt("",
                    (char) (SplitMix64Source.nextInt() ^ 0x286f93c3),
                    (char) (RandomCompatSource.getSeed() ^ 0x94825345)));
            try {
                guardMethod.invoke(null);
            } catch (InvocationTargetException invocationTargetException) {
                throw invocationTargetException.getCause();
            }
            // Equal checksums are treated as unchanged records, so a write is skipped even when
            // different data happens to produce the same Adler-32 value.
            long cs = checksumOf(records);
            if (lastCounter == cs) {
                return false;
            }
            if ((predicateBase + predicateFactor) * predicateFactor % predicateModulus != predicateExpected) {
                predicateFactor = 24;
                predicateExpected = 72;
            }
            // The boolean from commitSync is ignored; lastCounter is updated and true is returned
            // whenever commitSync completes without throwing.
            commitSync(records, cs, prefs, storage, sink);
            lastCounter = cs;
            return true;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public void clear() {
        if ((predicateBase + predicateFactor) * predicateFactor % predicateModulus != predicateExpected) {
            predicateFactor = constantEight();
            predicateExpected = 68;
        }
        // Clears every key in this preferences file, not only the ones this class writes, and
        // commits synchronously before the storage is reset.
        prefs.edit().clear().commit();
        storage.reset();
        // Back to 0, so the next storeIfChanged writes unless its checksum is 0.
        lastCounter = 0L;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic types are erased, so this cast never fails at run time and the original
        // throwable propagates unchanged; the RuntimeException return type lets callers write
        // throw rethrow(th) to end a branch.
        throw (T) thrown;
    }
}

/*
 * Moves stored credentials from one storage scheme to another. It reads an encrypted main record,
 * its companion value and a secret from SharedPreferences, decrypts with the first BaseStorage and
 * re-encrypts with the second. It then writes the new data, IV and alias back, and does the same
 * for an optional second record when one is stored. All writes go through one editor that is
 * committed once, after which the first storage is reset.
 */
package app.codec;

import android.content.SharedPreferences;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialStore3 {

    public static int guardThreshold;

    public static int guardSeed;

    public static int guardOffset;

    private static final Logger log;

    static {
        guardOffset = 1;
        guardThreshold = 2;
        guardSeed = 2;
        int seed = guardSeed;
        // Opaque guard on the static counters
        if (seed * (guardOffset + seed) % guardThreshold != 0) {
            guardSeed = 20;
            guardOffset = getGuardOffsetAlternate();
        }
        log = LoggerFactory.getLogger(CredentialStore3.class);
    }

    private CredentialStore3() {
    }


    /**
     * storage and altStorage must be non-null, but preferences is not checked. Returns the commit
     * result. If decryption or encryption throws, nothing is committed and reset is not reached.
     */
    public static boolean saveCredentials(BaseStorage storage, BaseStorage altStorage,
                                          SharedPreferences preferences) {

        Objects.requireNonNull(storage);
        Objects.requireNonNull(altStorage);


        // May be null when the key is absent. The same secret is used both for reading the old
        // record and for encrypting the new one.
        String secret = preferences.getString(StringDecryptor.decrypt(
                "", (char) (KeyMaskSource.mask() ^ 0x286f935a),
                (char) (KeyMaskTable.mask() ^ 0x94825310),
                (char) (KeyMaskTable.mask() ^ 0x9482534b)), null);

        String primaryData = preferences.getString(StringDecryptor.decryptAlt(
                "", (char) (KeyMaskSeed.mask() ^ 0x1006ed44),
                (char) (KeyMaskSource.mask() ^ 0x286f93b7)), null);

        // The same Kind is used to build the record and to encode it back, so the stored format
        // stays unchanged.
        ApduResponse2.Kind sealedFormat = ApduResponse2.Kind.DEFAULT;

        String secondaryData = preferences.getString(StringDecryptor.decrypt(
                "", (char) (KeyMaskSource.mask() ^ 0x286f937e),
                (char) (KeyMaskTable.mask() ^ 0x948253b2),
                (char) (KeyMaskState.mask() ^ 0x10713c41)), null);


        ApduResponse2 data1 = new ApduResponse2(primaryData, sealedFormat, secondaryData, sealedFormat,
                secret);


        // Plaintext bytes pass straight from the old storage's decryption into the new storage's
        // encryption and are never written out.
        ApduResponse2 data2 = altStorage.encryptPayload(storage.decryptToBytes(data1), secret);


        SharedPreferences.Editor editor = preferences.edit();


        int seed = guardSeed;
        // Opaque guard on the static counters
        if (seed * (guardOffset + seed) % guardThreshold != 0) {
            guardSeed = getGuardOffsetAlternate();
            guardOffset = getGuardOffsetAlternate();
        }


        // The data and IV are encoded with the Kind they were read with.
        editor.putString(StringDecryptor.decryptAlt(
                "", (char) (KeyMaskTable.mask() ^ 0x94825331),
                (char) (KeyMaskTable.mask() ^ 0x94825345)), data2.encodeData(sealedFormat));

        editor.putString(StringDecryptor.decrypt(
                "", (char) (KeyMaskState.mask() ^ 0x10713c1b),
                (char) (KeyMaskSource.mask() ^ 0x286f9305),
                (char) (KeyMaskTable.mask() ^ 0x9482534a)), data2.encodeIv(sealedFormat));


        editor.putString(StringDecryptor.decrypt(
                "", (char) (KeyMaskTable.mask() ^ 0x948253f4),
                (char) (KeyMaskTable.mask() ^ 0x94825342),
                (char) (KeyMaskSeed.mask() ^ 0x1006ed21)), data2.getAlias());


        String optionalPrimaryData = preferences.getString(StringDecryptor.decryptAlt(
                "", (char) (KeyMaskSeed.mask() ^ 0x1006edf2),
                (char) (KeyMaskState.mask() ^ 0x10713c40)),
                null);

        // The second record is moved only when its main value exists; its companion value may be
        // null.
        if (optionalPrimaryData != null) {

            String optionalSecondaryData = preferences.getString(StringDecryptor.decryptAlt(
                    "", (char) (KeyMaskSource.mask() ^ 0x286f932d),
                    (char) (KeyMaskSeed.mask() ^ 0x1006ed27)), null);

            ApduResponse2.Kind wrappedFormat = ApduResponse2.Kind.DEFAULT;

            ApduResponse2 data3 = new ApduResponse2(optionalPrimaryData, wrappedFormat,
                    optionalSecondaryData, wrappedFormat, secret);

            ApduResponse2 data4 = altStorage.encryptPayload(storage.decryptToBytes(data3),
                    secret);


            // The second record is written with dataString and ivString rather than the Kind-based
            // encoders used for the main record.
            String primaryPart = data4.dataString();
            editor.putString(StringDecryptor.decrypt(
                    "", (char) (KeyMaskSource.mask() ^ 0x286f9337),
                    (char) (KeyMaskTable.mask() ^ 0x948253da),
                    (char) (KeyMaskState.mask() ^ 0x10713c44)), primaryPart);


            String secondaryPart = data4.ivString();
            editor.putString(StringDecryptor.decrypt(
                    "", (char) (KeyMaskTable.mask() ^ 0x94825363),
                    (char) (KeyMaskTable.mask() ^ 0x94825380),
                    (char) (KeyMaskTable.mask() ^ 0x9482534c)), secondaryPart);

        }


        // Commits synchronously and returns whether the batched writes were persisted.
        boolean edited = editor.commit();


        // Runs after the commit whether or not the commit succeeded.
        storage.reset();


        return edited;
    }

    public static int getGuardOffsetAlternate() {
        return 94;
    }
}

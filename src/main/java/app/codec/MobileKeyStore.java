/*
 * Keeps device settings and identity data for the mobile keys API in two Android SharedPreferences
 * files: a plain private one reached through getPrefs, and an encrypted one reached through
 * getPreferences that falls back to the plain file when encrypted storage cannot be opened. Every
 * key, file name and fixed text is produced at run time by StringDecryptor from values combined
 * with the seed sources. The constructor captures a reference time, runs the legacy migration
 * while migrationChecked is false, and turns on the RuntimeConfig flag that hasHceFeature reports
 * when NFC is supported. Device facts come from Build, system services and SDK helpers, and
 * reflective failures are rethrown unchecked through sneakyThrow.
 */
package app.codec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The lint suppression covers the commit calls used throughout: each write blocks until the file
 * is written rather than being queued as apply would do.
 */
@SuppressLint("ApplySharedPref")
public class MobileKeyStore implements PreferencesStore  {
    /**
     * Each public constant is computed once during class initialisation by StringDecryptor; static
     * initialisers run in declaration order, so the seed sources are called in the order these
     * lines appear.
     */
    public static final String encodedText1 = StringDecryptor.decrypt("", (char) (SeededLongSource.nextInt() ^ 0x10713cc3), (char) (SeededLongSource.nextInt() ^ 0x10713c54), (char) (XorShift128Source.getSeed() ^ 0x1006ed21));
    public static final String encodedText2 = StringDecryptor.decrypt("", (char) (XorShift128Source.getSeed() ^ 0x1006eda6), (char) (SplitMix64Source.next() ^ 0x286f93ec), (char) (Xoroshiro128Source.getSeed() ^ 0x9482534b));
    public static final String encodedText3 = StringDecryptor.decryptAlt("", (char) (SplitMix64Source.next() ^ 0x286f93e7), (char) (XorShift128Source.getSeed() ^ 0x1006ed2f));
    public static final String encodedText4 = StringDecryptor.decrypt("", (char) (XorShift128Source.getSeed() ^ 0x1006ed3e), (char) (XorShift128Source.getSeed() ^ 0x1006ed2a), (char) (Xoroshiro128Source.getSeed() ^ 0x9482534f));
    public static final String encodedText5 = StringDecryptor.decryptAlt("", (char) (SeededLongSource.nextInt() ^ 0x10713c12), (char) (SplitMix64Source.next() ^ 0x286f93b2));
    public static final String encodedText6 = StringDecryptor.decrypt("", (char) (XorShift128Source.getSeed() ^ 0x1006ed34), (char) (Xoroshiro128Source.getSeed() ^ 0x94825310), (char) (SeededLongSource.nextInt() ^ 0x10713c40));
    public static final String encodedText7 = StringDecryptor.decryptAlt("", (char) (SplitMix64Source.next() ^ 0x286f9351), (char) (SplitMix64Source.next() ^ 0x286f93b7));
    public static final String encodedText8 = StringDecryptor.decrypt("", (char) (Xoroshiro128Source.getSeed() ^ 0x948253b5), (char) (Xoroshiro128Source.getSeed() ^ 0x94825327), (char) (SplitMix64Source.next() ^ 0x286f93b2));
    public static final String encodedText9 = StringDecryptor.decryptAlt("", (char) (XorShift128Source.getSeed() ^ 0x1006ed55), (char) (XorShift128Source.getSeed() ^ 0x1006ed27));
    public static final String encodedText10 = StringDecryptor.decrypt("", (char) (XorShift128Source.getSeed() ^ 0x1006ed82), (char) (XorShift128Source.getSeed() ^ 0x1006eda0), (char) (XorShift128Source.getSeed() ^ 0x1006ed26));
    public static final String encodedText11 = StringDecryptor.decrypt("", (char) (XorShift128Source.getSeed() ^ 0x1006edb1), (char) (XorShift128Source.getSeed() ^ 0x1006ed22), (char) (Xoroshiro128Source.getSeed() ^ 0x9482534a));
    public static final String encodedText12 = StringDecryptor.decryptAlt("", (char) (SeededLongSource.nextInt() ^ 0x10713cb6), (char) (SplitMix64Source.next() ^ 0x286f93b2));
    public static final String encodedText13 = StringDecryptor.decrypt("", (char) (Xoroshiro128Source.getSeed() ^ 0x9482538e), (char) (SeededLongSource.nextInt() ^ 0x10713cf9), (char) (XorShift128Source.getSeed() ^ 0x1006ed21));

    /**
     * Opens a MODE_PRIVATE preferences file whose name comes from StringDecryptor.
     */
    public static SharedPreferences openPlainPrefs(Context context) {
        return context.getSharedPreferences(StringDecryptor.decryptAlt("", (char) (Xoroshiro128Source.getSeed() ^ 0x94825382), (char) (SeededLongSource.nextInt() ^ 0x10713c47)), Context.MODE_PRIVATE);
    }

    /**
     * Builds or loads the Keystore-backed master key under masterKeyAlias with the AES256_GCM
     * scheme, then opens prefsFile through EncryptedSharedPreferences. Key names use deterministic
     * AES256_SIV, so the same plain key always maps to the same stored entry and lookups work,
     * while values use AES256_GCM. Keystore or file failures reach the caller as
     * GeneralSecurityException or IOException.
     */
    public static SharedPreferences openEncryptedPrefs(Context context, String masterKeyAlias, String prefsFile)
            throws GeneralSecurityException, IOException {
        MasterKey mk = new MasterKey.Builder(context, masterKeyAlias)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        return EncryptedSharedPreferences.create(
                context,
                prefsFile,
                mk,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    /**
     * Resolves the app data directory as the parent of getFilesDir, appends a subdirectory name,
     * and targets fileName plus a suffix inside it; a missing file is left alone and a failed
     * delete does not throw.
     */
    public static void deleteStoreFile(Context context, String fileName, Logger log) {
        String dirPath = context.getFilesDir().getParent() + File.separator
                + StringDecryptor.decrypt("", (char) (Xoroshiro128Source.getSeed() ^ 0x94825338), (char) (Xoroshiro128Source.getSeed() ^ 0x94825345), (char) (SplitMix64Source.next() ^ 0x286f93b1));
        File storeFile = new File(dirPath, fileName + StringDecryptor.decrypt("", (char) (Xoroshiro128Source.getSeed() ^ 0x9482534e), (char) (XorShift128Source.getSeed() ^ 0x1006ed58), (char) (Xoroshiro128Source.getSeed() ^ 0x94825349)));
        if (storeFile.exists()) {
            boolean deleted = storeFile.delete();
            if (!deleted) {
                storeFile.getAbsolutePath();
            }
        }
    }

    private static final String encodedText14 = StringDecryptor.decryptAlt("", (char) (XorShift128Source.getSeed() ^ 0x1006edca), (char) (SeededLongSource.nextInt() ^ 0x10713c49));

    /**
     * Set lazily by getPreferences; it then holds either the encrypted store or, after a failure,
     * the plain one for the rest of this instance's life, so encryption is not retried.
     */
    private SharedPreferences cachedPrefs;
    private final Context appContext;
    /**
     * Baseline captured once by the constructor; getCurrentTime subtracts it from each later
     * reading.
     */
    private long clockOffset;

    private static final Logger LOG = LoggerFactory.getLogger(MobileKeyStore.class);

    /**
     * Derives the stored key for getStoredLong and setStoredLong by appending two fixed fragments,
     * so the same base key always reaches the same entry; base key k becomes k followed by both
     * fragments.
     */
    private String keyWithSuffix(String base) {
        return base + StringDecryptor.decryptAlt("", (char) (SplitMix64Source.next() ^ 0x286f9373), (char) (XorShift128Source.getSeed() ^ 0x1006ed2e)) + StringDecryptor.decrypt("", (char) (SplitMix64Source.next() ^ 0x286f93e9), (char) (SeededLongSource.nextInt() ^ 0x10713c93), (char) (Xoroshiro128Source.getSeed() ^ 0x94825349));
    }

    /**
     * Static, so it is shared by all instances; the constructor runs migrateLegacyPrefs only while
     * it is false.
     */
    private static boolean migrationChecked = false;

    public MobileKeyStore(Context context) {

        try {
            // Loads a class and a static no-argument method by name and invokes it once; the long
            // result becomes clockOffset.
            Class<?> timeClass = Class.forName(StringDecryptor.decrypt("", (char) (SeededLongSource.nextInt() ^ 0x10713c70), (char) (Xoroshiro128Source.getSeed() ^ 0x94825380), (char) (XorShift128Source.getSeed() ^ 0x1006ed26)));
            Method timeMethod;
            timeMethod = timeClass.getMethod(StringDecryptor.decrypt("", (char) (XorShift128Source.getSeed() ^ 0x1006edf8), (char) (SeededLongSource.nextInt() ^ 0x10713ccf), (char) (XorShift128Source.getSeed() ^ 0x1006ed21)));
            try {
                clockOffset = (long) timeMethod.invoke(null, new Object[]{});
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so the caller sees the exception the invoked
                // method itself threw.
                throw e.getCause();
            }
            // appContext has to be assigned here, before migration and initIfSupported, because
            // both read it.
            appContext = context;
            if (!migrationChecked) {
                migrateLegacyPrefs();
            }
            initIfSupported();
        } catch (Throwable ex) {
            // Any failure, checked or not, aborts construction as an unchecked throw; writing
            // throw before sneakyThrow tells the compiler this path ends.
            throw sneakyThrow(ex);
        }
    }

    @Override
    public String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    @Override
    public String getModel() {
        return android.os.Build.MODEL;
    }

    @Override
    public String getSimOperator() {
        // Falls back to a fixed text when the telephony service is missing or reports an empty
        // operator name.
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(StringDecryptor.decrypt("", (char) (Xoroshiro128Source.getSeed() ^ 0x9482538b), (char) (Xoroshiro128Source.getSeed() ^ 0x948253dc), (char) (XorShift128Source.getSeed() ^ 0x1006ed20)));
        if (tm != null && !tm.getSimOperatorName().isEmpty()) {
            return tm.getSimOperatorName();
        }
        return StringDecryptor.decryptAlt("", (char) (XorShift128Source.getSeed() ^ 0x1006edcc), (char) (XorShift128Source.getSeed() ^ 0x1006ed26));
    }

    @Override
    public boolean hasHceFeature() {
        // Reads the process-wide RuntimeConfig flag, which initIfSupported may switch on; no
        // hardware query happens here.
        return RuntimeConfig.FLAG_ENABLED;
    }

    @Override
    public void initIfSupported() {
        // Calls RuntimeConfig.enable only when the flag is off and the SDK helper reports NFC
        // support; this method never turns the flag off.
        if (!RuntimeConfig.FLAG_ENABLED && NfcSupportHelper.supportsNfc(appContext)) {
            RuntimeConfig.enable();
        }
    }

    @Override
    public void saveString(String value) {
        // Writes to the plain store, not the encrypted one; commit blocks until the write
        // finishes, and its boolean result is ignored.
        SharedPreferences prefs = getPrefs();
        String key = StringDecryptor.decryptAlt("", (char) (SplitMix64Source.next() ^ 0x286f93d8), (char) (SplitMix64Source.next() ^ 0x286f93b6));
        prefs.edit().putString(key, value).commit();
    }

    @Override
    public void setStoredAlias(String value) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor;
        // A null value removes the entry instead of storing null; the removal key and the write
        // key are each produced by their own StringDecryptor call.
        if (value == null) {
            String name = StringDecryptor.decrypt("", (char) (SeededLongSource.nextInt() ^ 0x10713c0a), (char) (SeededLongSource.nextInt() ^ 0x10713c0e), (char) (SeededLongSource.nextInt() ^ 0x10713c41));
            editor = prefs.edit().remove(name);
        } else {
            editor = prefs.edit().putString(StringDecryptor.decryptAlt("", (char) (SplitMix64Source.next() ^ 0x286f9329), (char) (XorShift128Source.getSeed() ^ 0x1006ed2e)), value);
        }
        editor.commit();
    }

    @Override
    public String getStoredAliasValue() {
        String key = StringDecryptor.decryptAlt("", (char) (Xoroshiro128Source.getSeed() ^ 0x94825328), (char) (SeededLongSource.nextInt() ^ 0x10713c49));
        // Reads through getPreferences, so it uses the encrypted store or its plain fallback, and
        // returns null when nothing is stored.
        return getPreferences().getString(key, null);
    }

    @Override
    public void setEnabledFlag(boolean enabled) {
        // Kept in the plain store, so listeners added through registerPrefsListener are told of
        // this change.
        getPrefs().edit().putBoolean(StringDecryptor.decryptAlt("", (char) (SplitMix64Source.next() ^ 0x286f9318), (char) (XorShift128Source.getSeed() ^ 0x1006ed24)), enabled).commit();
    }

    @Override
    public boolean getEnabledFlag() {
        // Defaults to false when the flag was never written.
        return getPrefs().getBoolean(StringDecryptor.decryptAlt("", (char) (Xoroshiro128Source.getSeed() ^ 0x9482536a), (char) (SplitMix64Source.next() ^ 0x286f93b6)), false);
    }

    @Override
    public long getStoredLong(String baseKey) {
        // Returns -1 when the entry is absent, so a stored -1 cannot be told apart from a missing
        // one.
        return getPrefs().getLong(keyWithSuffix(baseKey), -1);
    }

    @Override
    public void setStoredLong(String baseKey, long value) {
        getPrefs().edit().putLong(keyWithSuffix(baseKey), value).commit();
    }

    @Override
    public long getStoredTime() {
        // Read from the plain store; -1 means the entry is absent.
        return getPrefs().getLong(StringDecryptor.decryptAlt("", (char) (XorShift128Source.getSeed() ^ 0x1006edf8), (char) (SplitMix64Source.next() ^ 0x286f93bf)), -1);
    }

    @Override
    public void setStoredString(String value) {
        // Goes through getPreferences, while getStoredString below reads through getPrefs.
        getPreferences().edit().putString(StringDecryptor.decrypt("", (char) (SplitMix64Source.next() ^ 0x286f93dd), (char) (XorShift128Source.getSeed() ^ 0x1006eda4), (char) (SeededLongSource.nextInt() ^ 0x10713c47)), value).commit();
    }

    @Override
    public String getStoredDeviceName() {
        // Returns null if the store behind getPreferences holds no entry under this key.
        return getPreferences().getString(StringDecryptor.decryptAlt("", (char) (SplitMix64Source.next() ^ 0x286f9395), (char) (XorShift128Source.getSeed() ^ 0x1006ed21)), null);
    }

    @Override
    public String getStoredString() {
        // Returns null when the plain store has no entry under this key.
        return getPrefs().getString(StringDecryptor.decrypt("", (char) (SeededLongSource.nextInt() ^ 0x10713cd8), (char) (XorShift128Source.getSeed() ^ 0x1006edd6), (char) (Xoroshiro128Source.getSeed() ^ 0x9482534b)), null);
    }

    @Override
    public String getPlatformId() {
        // Returns a fixed text from StringDecryptor rather than the result of a device query.
        return StringDecryptor.decrypt("", (char) (SeededLongSource.nextInt() ^ 0x10713ccb), (char) (Xoroshiro128Source.getSeed() ^ 0x9482536d), (char) (SeededLongSource.nextInt() ^ 0x10713c45));
    }

    @Override
    public String getOsVersion() {
        // Prefixes Build.VERSION.RELEASE with a fixed text.
        return StringDecryptor.decryptAlt("", (char) (Xoroshiro128Source.getSeed() ^ 0x9482535d), (char) (XorShift128Source.getSeed() ^ 0x1006ed2e)) + Build.VERSION.RELEASE;
    }

    @Override
    public String getStoredSecret() {
        // Produces a fixed text from StringDecryptor; nothing is read from storage.
        return StringDecryptor.decryptAlt("", (char) (SplitMix64Source.next() ^ 0x286f9395), (char) (XorShift128Source.getSeed() ^ 0x1006ed27));
    }

    @Override
    public String getAppVersionName() {
        Context context = appContext;
        try {
            PackageManager pm;
            try {
                // Obtains the PackageManager by invoking a method looked up by name on the
                // context, unwrapping InvocationTargetException to its cause.
                pm = (PackageManager) Class.forName(StringDecryptor.decrypt("", (char) (SeededLongSource.nextInt() ^ 0x10713c18), (char) (XorShift128Source.getSeed() ^ 0x1006ed37), (char) (Xoroshiro128Source.getSeed() ^ 0x94825348))).getMethod(StringDecryptor.decryptAlt("", (char) (SplitMix64Source.next() ^ 0x286f935e), (char) (Xoroshiro128Source.getSeed() ^ 0x94825349))).invoke(context);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // Looks up the named package with no extra flags and returns its versionName.
            PackageInfo info = pm.getPackageInfo(StringDecryptor.decrypt("", (char) (SplitMix64Source.next() ^ 0x286f9351), (char) (SplitMix64Source.next() ^ 0x286f93a1), (char) (SplitMix64Source.next() ^ 0x286f93b1)), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields a fixed fallback text instead of an exception.
            return StringDecryptor.decrypt("", (char) (SeededLongSource.nextInt() ^ 0x10713cfd), (char) (Xoroshiro128Source.getSeed() ^ 0x948253a6), (char) (SplitMix64Source.next() ^ 0x286f93b1));
        } catch (Throwable ex) {
            // Other failures, including an unwrapped cause, are rethrown unchecked.
            throw sneakyThrow(ex);
        }
    }

    @Override
    public boolean isNfcEnabled() {
        // The service name is resolved at run time; a missing NfcManager, a missing adapter or a
        // disabled adapter all give false.
        String nfcService = StringDecryptor.decrypt("", (char) (SplitMix64Source.next() ^ 0x286f9359), (char) (Xoroshiro128Source.getSeed() ^ 0x94825318), (char) (SeededLongSource.nextInt() ^ 0x10713c42));
        NfcManager manager = (NfcManager) appContext.getSystemService(nfcService);
        if (manager != null) {
            NfcAdapter adapter = manager.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        }
        return false;
    }

    @Override
    public boolean isKeyStoreAvailable() {
        try {
            Method getPackageManagerMethod;
            // Invokes a method found by name on a class loaded by name, with appContext as
            // receiver, to get the PackageManager, then checks one system feature whose name comes
            // from StringDecryptor.
            getPackageManagerMethod = Class.forName(StringDecryptor.decryptAlt("", (char) (SeededLongSource.nextInt() ^ 0x10713c9e), (char) (SplitMix64Source.next() ^ 0x286f93b4))).getMethod(StringDecryptor.decrypt("", (char) (Xoroshiro128Source.getSeed() ^ 0x948253cd), (char) (Xoroshiro128Source.getSeed() ^ 0x94825342), (char) (XorShift128Source.getSeed() ^ 0x1006ed23)));
            try {
                Object pm = getPackageManagerMethod.invoke(appContext);
                String feature = StringDecryptor.decryptAlt("", (char) (Xoroshiro128Source.getSeed() ^ 0x948253b9), (char) (SeededLongSource.nextInt() ^ 0x10713c49));
                boolean hasFeature = ((PackageManager) pm).hasSystemFeature(feature);
                return hasFeature;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public boolean isHceServiceEnabled() {
        // Delegates to the SDK utility, which checks the enabled state of the HceService component
        // for this context.
        return AndroidComponentUtil.isComponentEnabled(appContext, HceService.class);
    }

    @Override
    public boolean supportsBle() {
        return BleSupportHelper.supportsBle(appContext);
    }

    @Override
    public String generateAndStoreUuid() {
        // Each call makes a new random 36-character UUID string and overwrites the previous one in
        // the store behind getPreferences, so repeated calls do not return the same id.
        String uuid = UUID.randomUUID().toString();
        String uuidKey = StringDecryptor.decryptAlt("", (char) (XorShift128Source.getSeed() ^ 0x1006ed28), (char) (SeededLongSource.nextInt() ^ 0x10713c42));
        getPreferences().edit().putString(uuidKey, uuid).commit();
        return uuid;
    }

    public void registerPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Registers on the plain store only, so changes written through getPreferences are not
        // reported while the encrypted store is in use. SharedPreferences holds listeners weakly,
        // so the caller must keep its own reference.
        getPrefs().registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Needs the same listener instance that was given to registerPrefsListener.
        getPrefs().unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public long getCurrentTime() {
        try {
            // Resolves a class and a static method by name on every call and returns the result
            // minus clockOffset; a baseline of 5000 and a current value of 7250 give 2250.
            Class<?> timeClass = Class.forName(StringDecryptor.decryptAlt("", (char) (SplitMix64Source.next() ^ 0x286f939e), (char) (Xoroshiro128Source.getSeed() ^ 0x9482534f)));
            Method timeMethod;
            timeMethod = timeClass.getMethod(StringDecryptor.decrypt("", (char) (SplitMix64Source.next() ^ 0x286f93ff), (char) (SeededLongSource.nextInt() ^ 0x10713c60), (char) (SplitMix64Source.next() ^ 0x286f93b2)));
            try {
                long now = (long) timeMethod.invoke(null, new Object[]{});
                return now - clockOffset;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public EventSink getEventSink() {
        // Casts the API's mobile keys object to MobileKeysImpl; any other implementation would
        // throw ClassCastException here.
        return ((MobileKeysImpl) MobileKeysApi.getInstance().getMobileKeys()).getEventSink();
    }

    public SharedPreferences getPreferences() {
        // The first call tries the encrypted store. On a security or I/O failure it sends a
        // STORAGE_ERROR event when a sink exists, then caches the plain store, and later calls
        // return that cached store without trying again.
        if (cachedPrefs == null) {
            try {
                cachedPrefs = createEncryptedPrefs();
            } catch (GeneralSecurityException | IOException e) {
                Exception ex = e;
                EventSink sink = getEventSink();
                StringDecryptor.decrypt("", (char) (SplitMix64Source.next() ^ 0x286f938d), (char) (Xoroshiro128Source.getSeed() ^ 0x9482531c), (char) (SplitMix64Source.next() ^ 0x286f93b2));
                ex.toString();
                if (sink != null) {
                    sink.onEvent(new ErrorEvent(ex, ErrorEvent.Type.STORAGE_ERROR));
                }
                // Fall back to the unencrypted preferences
                cachedPrefs = getPrefs();
            }
        }
        return cachedPrefs;
    }

    private SharedPreferences getPrefs() {
        // The name is recomputed on each call, and Android returns the same SharedPreferences
        // instance for the same name within the process.
        String name = StringDecryptor.decryptAlt("", (char) (Xoroshiro128Source.getSeed() ^ 0x94825368), (char) (Xoroshiro128Source.getSeed() ^ 0x9482534b));
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences createEncryptedPrefs()
            throws GeneralSecurityException, IOException {
        // Alias and file name come from StringDecryptor; the same alias must be used on every run,
        // or an existing encrypted file cannot be decrypted.
        String masterKeyAlias = StringDecryptor.decryptAlt("", (char) (SeededLongSource.nextInt() ^ 0x10713cfd), (char) (Xoroshiro128Source.getSeed() ^ 0x9482534b));
        String prefsFile = StringDecryptor.decryptAlt("", (char) (SeededLongSource.nextInt() ^ 0x10713c3d), (char) (SeededLongSource.nextInt() ^ 0x10713c47));
        return openEncryptedPrefs(appContext, masterKeyAlias, prefsFile);
    }

    // Copies values out of older preference files into the current store, then clears the old ones.
    private void migrateLegacyPrefs() {
        // First block: it runs only if the marker key is present in this legacy file.
        String legacyPrefsName = StringDecryptor.decrypt("", (char) (SeededLongSource.nextInt() ^ 0x10713c75), (char) (XorShift128Source.getSeed() ^ 0x1006edf8), (char) (SeededLongSource.nextInt() ^ 0x10713c44));
        SharedPreferences legacyPrefs = appContext.getSharedPreferences(legacyPrefsName, Context.MODE_PRIVATE);
        String markerKey = StringDecryptor.decryptAlt("", (char) (Xoroshiro128Source.getSeed() ^ 0x948253cd), (char) (XorShift128Source.getSeed() ^ 0x1006ed23));
        if (legacyPrefs.contains(markerKey)) {
            SharedPreferences target = getPrefs();
            SharedPreferences.Editor editor = target.edit();

            String sourceName = StringDecryptor.decryptAlt("", (char) (XorShift128Source.getSeed() ^ 0x1006edf3), (char) (SplitMix64Source.next() ^ 0x286f93be));
            SharedPreferences source = appContext.getSharedPreferences(sourceName, Context.MODE_PRIVATE);
            String sourceKey = StringDecryptor.decrypt("", (char) (SeededLongSource.nextInt() ^ 0x10713cb2), (char) (Xoroshiro128Source.getSeed() ^ 0x94825355), (char) (XorShift128Source.getSeed() ^ 0x1006ed22));
            String targetKey = StringDecryptor.decryptAlt("", (char) (XorShift128Source.getSeed() ^ 0x1006edad), (char) (XorShift128Source.getSeed() ^ 0x1006ed24));

            // Copies one boolean into the plain store and writes false when the source lacks it,
            // because the marker alone triggers the copy.
            editor.putBoolean(targetKey, source.getBoolean(sourceKey, false)).commit();

            String clearedName = StringDecryptor.decryptAlt("", (char) (Xoroshiro128Source.getSeed() ^ 0x948253f9), (char) (SeededLongSource.nextInt() ^ 0x10713c47));
            // The copy is committed before this file is cleared and the stale store file is
            // deleted.
            appContext.getSharedPreferences(clearedName, Context.MODE_PRIVATE).edit().clear().commit();
            String staleFileName = StringDecryptor.decrypt("", (char) (Xoroshiro128Source.getSeed() ^ 0x9482538b), (char) (SeededLongSource.nextInt() ^ 0x10713c62), (char) (SplitMix64Source.next() ^ 0x286f93b0));

            deleteStoreFile(appContext, staleFileName, LOG);
        }

        // This second block does not depend on the first and repeats the same steps for a long
        // value.
        String otherLegacyPrefsName = StringDecryptor.decryptAlt("", (char) (XorShift128Source.getSeed() ^ 0x1006ed90), (char) (0x1006ed22 ^ XorShift128Source.getSeed()));
        SharedPreferences otherLegacyPrefs = appContext.getSharedPreferences(otherLegacyPrefsName, Context.MODE_PRIVATE);
        String otherMarkerKey = StringDecryptor.decrypt("", (char) (SeededLongSource.nextInt() ^ 0x10713c7d), (char) (Xoroshiro128Source.getSeed() ^ 0x948253b2), (char) (Xoroshiro128Source.getSeed() ^ 0x94825348));
        if (otherLegacyPrefs.contains(otherMarkerKey)) {
            SharedPreferences target = getPrefs();
            SharedPreferences.Editor editor = target.edit();

            String sourceName = StringDecryptor.decrypt("", (char) (SplitMix64Source.next() ^ 0x286f93a9), (char) (SplitMix64Source.next() ^ 0x286f9368), (char) (Xoroshiro128Source.getSeed() ^ 0x9482534a));
            SharedPreferences source = appContext.getSharedPreferences(sourceName, Context.MODE_PRIVATE);
            String sourceKey = StringDecryptor.decryptAlt("", (char) (XorShift128Source.getSeed() ^ 0x1006ed5e), (char) (Xoroshiro128Source.getSeed() ^ 0x9482534a));
            String targetKey = StringDecryptor.decryptAlt("", (char) (XorShift128Source.getSeed() ^ 0x1006eda3), (char) (SplitMix64Source.next() ^ 0x286f93b1));

            // Writes -1 when the source has no entry.
            editor.putLong(targetKey, source.getLong(sourceKey, -1)).commit();

            String clearedName = StringDecryptor.decrypt("", (char) (Xoroshiro128Source.getSeed() ^ 0x94825395), (char) (Xoroshiro128Source.getSeed() ^ 0x948253c7), (char) (SeededLongSource.nextInt() ^ 0x10713c41));
            appContext.getSharedPreferences(clearedName, Context.MODE_PRIVATE).edit().clear().commit();
            String staleFileName = StringDecryptor.decrypt("", (char) (Xoroshiro128Source.getSeed() ^ 0x9482534e), (char) (Xoroshiro128Source.getSeed() ^ 0x948253e6), (char) (0x9482534e ^ Xoroshiro128Source.getSeed()));

            deleteStoreFile(appContext, staleFileName, LOG);
        }
    }

    @Override
    public String getStoredAlias() {
        // Reads through getPreferences with its own StringDecryptor key and returns null when the
        // entry is absent.
        SharedPreferences prefs = getPreferences();
        String key = StringDecryptor.decryptAlt("", (char) (XorShift128Source.getSeed() ^ 0x1006ed84), (char) (Xoroshiro128Source.getSeed() ^ 0x94825348));
        return prefs.getString(key, null);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check runs and checked exceptions pass without a throws
        // clause; the RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

package app.codec;

import android.content.Context;
import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureElementFactory {
	private static final Logger LOG = LoggerFactory.getLogger(SecureElementFactory.class);

	private final Context context;

	public static int cachedState = 0;
	public static int baseMode = 1;
	public static int divisor = 2;
	public static int limit = 8;

	/**
	 * Constructor.
	 *
	 * @param context Android context
	 */
	public SecureElementFactory(Context context) {
		this.context = context;
	}

	public static int getSlotCount() {
		return 16;
	}

	public static int getBaseMode() {
		return 1;
	}

	/**
	 * Creates the secure element connection backed by the shared preferences.
	 *
	 * @param eventSink event sink, may be null
	 *
	 * @return secure element connection
	 */
	public SecureElementConnection openConnection(EventSink eventSink) {
		Context ctx = context;

		// Updates the static counters when the parity check does not match.
		if ((limit + getBaseMode()) * limit % divisor != cachedState) {
			limit = getSlotCount();
			cachedState = getSlotCount();
		}

		SharedPreferences sharedPreferences = openPreferences(ctx, eventSink);

		KeyCache keyCache = new KeyCache(context, sharedPreferences);
		PreferenceCredentialStore credentialProvider =
				new PreferenceCredentialStore(sharedPreferences, eventSink);
		return new SecureChannel(new SeosFileSystemSession(keyCache), credentialProvider);
	}

	/**
	 * Opens the {@link SharedPreferences} used by the secure element connection.
	 *
	 * @param context  the application context
	 * @param eventSink event sink
	 *
	 * @return open shared preferences
	 *
	 * @throws ApiException if the preferences cannot be opened
	 */
	public SharedPreferences openPreferences(Context context, EventSink eventSink) throws ApiException {
		try {
			String firstString = StringDecryptor.decryptWithThreeKeys("", (char) (0x1006ed4e ^ XorShift128Source.nextKey()), (char) (0x1006ed70 ^ XorShift128Source.nextKey()), (char) (0x10713c43 ^ SeededLongSource.nextKey()));
			String secondString = StringDecryptor.decryptWithThreeKeys("", (char) (0x94825396 ^ Xoroshiro128Source.nextKey()), (char) (0x9482533a ^ Xoroshiro128Source.nextKey()), (char) (0x9482534b ^ Xoroshiro128Source.nextKey()));
			return MobileKeyStore.openEncryptedPrefs(context, firstString, secondString);
		} catch (GeneralSecurityException | IOException ex) {
			if (eventSink != null) {
				eventSink.onEvent(new ErrorEvent(ex, ErrorEvent.Type.STORAGE_ERROR));
			}
			throw new ApiException(InternalErrorCode.INTERNAL_ERROR, ex);
		}
	}
}

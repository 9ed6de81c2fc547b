package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stores that keep the secure element's vault in SharedPreferences. Their preference names
 * are hidden strings (empty here), so they share the file named "" and the key "".
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialStoresTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preference file as the stores use, so the test can seed and inspect what they
     * write.
     */
    private final SharedPreferences vault = context.getSharedPreferences("", Context.MODE_PRIVATE);
    private final byte[][] records = {new byte[] {0x62, 1, 1}};

    /**
     * The store SecureElementFactory builds over those preferences: saving begins with
     * Class.forName of a hidden name and stops there (loading and clearing: SecureElementTest).
     */
    @Test
    public void preferenceCredentialStoreStopsBeforeSaving() {
        // Stops.where names the method the exception came from, so the assertion pins where saving
        // stops, not only that it failed.
        PreferenceCredentialStore store = new PreferenceCredentialStore(new SecureElementFactory(context).openPreferences(context, null), event -> { });
        assertEquals("PreferenceCredentialStore.storeIfChanged", Stops.where(assertThrows(ClassNotFoundException.class, () -> store.storeIfChanged(records))));
    }

    /** SyncStateStore, over SecureChannel2's storage: the same stops, and clearing empties the preferences. */
    @Test
    public void syncStateStoreClearsAndStopsBeforeSavingOrLoading() {
        SyncStateStore store = new SyncStateStore(new SecureChannel2(new KeyCache(context, vault)), vault, event -> { });
        assertEquals("SyncStateStore.storeIfChanged", Stops.where(assertThrows(ClassNotFoundException.class, () -> store.storeIfChanged(records))));
        assertEquals("SyncStateStore.load", Stops.where(assertThrows(ClassNotFoundException.class, store::load)));
        // Seed an entry first; without it the emptiness check below would pass even if clear did
        // nothing.
        vault.edit().putString("", "pages").commit();
        store.clear();
        assertTrue(vault.getAll().isEmpty());
    }
}

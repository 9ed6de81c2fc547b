/*
 * Persists a queue that holds at most one PendingEntry in a private SharedPreferences file, so the
 * entry survives process restarts. offer writes the entry's body, id and method name as three
 * string preferences. peek rebuilds an entry from them, and poll reads through peek before
 * removing keys. size reports emptiness by checking one string preference for null. The file name
 * and every preference name come from StringDecoder calls at run time. AbstractQueue builds add,
 * remove and element on offer, poll and peek, so add on a full queue throws IllegalStateException.
 */
package app.codec;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;

public class SharedPrefsQueue extends AbstractQueue<PendingEntry> implements Queue<PendingEntry> {

    private final Context context;

    /**
     * Computed once when the class initialises, from StringDecoder and XORed KeySource values, so
     * the key source methods run during class loading.
     */
    public static final String KEY_A = StringDecoder.decodeWithThreeKeys("",
            (char) (KeySourceAlpha.alphaKey() ^ 0x286f93a8),
            (char) (KeySourceBeta.betaKey() ^ 0x94825376),
            (char) (KeySourceGamma.gammaKey() ^ 0x10713c44));
    public static final String KEY_B = StringDecoder.decodeWithThreeKeys("",
            (char) (KeySourceAlpha.alphaKey() ^ 0x286f9366),
            (char) (KeySourceGamma.gammaKey() ^ 0x10713c45),
            (char) (KeySourceBeta.betaKey() ^ 0x9482534c));
    public static final String KEY_C = StringDecoder.decodeWithTwoKeys("",
            (char) (KeySourceDelta.deltaKey() ^ 0x1006ed2c),
            (char) (KeySourceBeta.betaKey() ^ 0x9482534a));
    public static final String KEY_D = StringDecoder.decodeWithThreeKeys("",
            (char) (KeySourceBeta.betaKey() ^ 0x94825327),
            (char) (KeySourceBeta.betaKey() ^ 0x94825395),
            (char) (KeySourceGamma.gammaKey() ^ 0x10713c41));

    public SharedPrefsQueue(Context context) {
        this.context = context;
    }

    @Override
    public void clear() {
        // Wipes the whole preferences file, not only the entry's keys. commit writes
        // synchronously, and its success flag is ignored.
        getPrefs().edit().clear().commit();
    }

    @Override
    public Iterator<PendingEntry> iterator() {
        // A snapshot of at most one element taken from peek. Later offer or poll calls do not
        // change it, and neither list supports removal through its iterator.
        Collection<PendingEntry> collection = isEmpty()
                ? Collections.<PendingEntry>emptyList()
                : Arrays.asList(new PendingEntry[]{peek()});
        Iterator<PendingEntry> it = collection.iterator();

        return it;
    }

    /**
     * Returns 0 or 1 depending only on whether that one preference is set; the other stored values
     * are not checked.
     */
    @Override
    public int size() {
        // the queue holds at most one entry
        return getPrefs().getString(StringDecoder.decodeWithTwoKeys("",
                (char) (KeySourceGamma.gammaKey() ^ 0x10713cc9),
                (char) (KeySourceGamma.gammaKey() ^ 0x10713c49)), null) == null ? 0 : 1;
    }

    @Override
    public boolean offer(PendingEntry pendingEntry) {
        // A null entry is refused with IllegalArgumentException before anything is written.
        if (pendingEntry == null) throw new IllegalArgumentException(StringDecoder.decodeWithThreeKeys("",
                (char) (KeySourceGamma.gammaKey() ^ 0x10713caf),
                (char) (KeySourceAlpha.alphaKey() ^ 0x286f93fb),
                (char) (KeySourceDelta.deltaKey() ^ 0x1006ed26)));
        // A full queue returns false and keeps the stored entry. For example, two offers in a row
        // return true then false and leave the first entry in place.
        if (!isEmpty()) return false;
        // All three values go through one editor and one commit, so they are written together. The
        // method is stored through toString and read back in peek with RequestMethod.valueOf,
        // which matches only while toString yields the constant's name.
        getPrefs()
                .edit()
                .putString(StringDecoder.decodeWithTwoKeys("",
                        (char) (KeySourceDelta.deltaKey() ^ 0x1006ed3e),
                        (char) (KeySourceDelta.deltaKey() ^ 0x1006ed25)), pendingEntry.getBody())
                .putString(StringDecoder.decodeWithThreeKeys("",
                        (char) (KeySourceAlpha.alphaKey() ^ 0x286f93f0),
                        (char) (KeySourceAlpha.alphaKey() ^ 0x286f9321),
                        (char) (KeySourceGamma.gammaKey() ^ 0x10713c44)), pendingEntry.getId())
                .putString(StringDecoder.decodeWithThreeKeys("",
                        (char) (KeySourceGamma.gammaKey() ^ 0x10713c2c),
                        (char) (KeySourceBeta.betaKey() ^ 0x94825307),
                        (char) (KeySourceDelta.deltaKey() ^ 0x1006ed24)), pendingEntry.getMethod().toString()).commit();

        return true;
    }

    @Override
    public PendingEntry poll() {
        // Returns the entry as it was read before removal. When the queue is empty it returns null
        // and edits nothing.
        PendingEntry peek = this.peek();
        if (peek != null) {
            getPrefs().edit()
                    .remove(StringDecoder.decodeWithThreeKeys("",
                            (char) (KeySourceAlpha.alphaKey() ^ 0x286f9328),
                            (char) (KeySourceGamma.gammaKey() ^ 0x10713cff),
                            (char) (KeySourceGamma.gammaKey() ^ 0x10713c47)))
                    .remove(StringDecoder.decodeWithThreeKeys("",
                            (char) (KeySourceBeta.betaKey() ^ 0x94825399),
                            (char) (KeySourceBeta.betaKey() ^ 0x94825349),
                            (char) (0x94825349 ^ KeySourceBeta.betaKey()))).commit();
        }
        return peek;
    }

    public SharedPreferences getPrefs() {
        // Opened in MODE_PRIVATE on each call. The platform caches SharedPreferences by name, so
        // repeated calls get the same instance.
        return context.getSharedPreferences(StringDecoder.decodeWithThreeKeys("",
                (char) (KeySourceDelta.deltaKey() ^ 0x1006ed3f),
                (char) (KeySourceAlpha.alphaKey() ^ 0x286f939c),
                (char) (KeySourceGamma.gammaKey() ^ 0x10713c43)), Context.MODE_PRIVATE);
    }

    @Override
    public PendingEntry peek() {
        String body = getPrefs().getString(StringDecoder.decodeWithThreeKeys("",
                (char) (KeySourceAlpha.alphaKey() ^ 0x286f93f4),
                (char) (KeySourceAlpha.alphaKey() ^ 0x286f9372),
                (char) (KeySourceGamma.gammaKey() ^ 0x10713c46)), null);
        String id = getPrefs().getString(StringDecoder.decodeWithThreeKeys("",
                (char) (KeySourceBeta.betaKey() ^ 0x94825394),
                (char) (KeySourceAlpha.alphaKey() ^ 0x286f93f8),
                (char) (KeySourceDelta.deltaKey() ^ 0x1006ed23)), null);
        String method = getPrefs().getString(StringDecoder.decodeWithThreeKeys("",
                (char) (KeySourceDelta.deltaKey() ^ 0x1006ed5c),
                (char) (KeySourceAlpha.alphaKey() ^ 0x286f9330),
                (char) (KeySourceBeta.betaKey() ^ 0x9482534a)), null);
        // The body alone decides presence: with no body stored, the result is null even if an id
        // or method is set.
        return body != null ? new PendingEntry(id, body, HttpTransport.RequestMethod.valueOf(method)) : null;
    }

}

/*
 * Holds one root JSONObject whose entries are child objects keyed by NodeKey.toString(), and hands
 * them out wrapped in JsonStore. serialize captures the whole tree as text by putting the node, a
 * decoded name and root.toString() into a NamedPair. The static guard fields are updated by checks
 * that do not change either method's result.
 */
package app.codec;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonTree implements NodeProvider {
    private final JSONObject root = new JSONObject();

    public static int guardC = 71;
    public static int oneD = 1;
    public static int stateC;
    public static int twoC = 2;

    public static int one() {
        return 1;
    }

    public static int fiftyFive() {
        return 55;
    }

    @Override
    public Persistable serialize(RecordOwner node) {
        int i = guardC;
        if ((i + oneD) * i % twoC != 0) {
            int i1 = guardC;
            if ((oneD + i1) * i1 % twoC != stateC) {
                guardC = fiftyFive();
                stateC = fiftyFive();
            }
            guardC = 7;
            stateC = fiftyFive();
        }
        // The JSON text is produced at call time, so children added after this call are not in the
        // returned NamedPair.
        return new NamedPair(node, StringDecryptor.decryptAlt("", (char) (MaskSource.nextInt() ^ 0x94825348), (char) (XorShift128Source.getSeed() ^ 0x1006ED2E)), root.toString());
    }

    // Returns the child object stored under the key, creating an empty one if absent.
    public JsonStore getOrCreateChild(NodeKey child) {
        // The key is child.toString(), so two NodeKeys with equal strings share one child object.
        try {
            if (!root.has(child.toString())) {
                JSONObject obj = new JSONObject();
                try {
                    // If put fails it is ignored. The later get then throws JSONException because
                    // the key is absent, and the method returns null.
                    root.put(child.toString(), obj);
                } catch (JSONException ignored) {
                }
            }
            try {
                // If an existing entry under the key is not a JSONObject, the cast throws
                // ClassCastException. That exception passes through the outer catch, which
                // rethrows it.
                JsonStore res = new JsonStore((JSONObject) root.get(child.toString()));
                int i = guardC;
                if ((i + one()) * i % twoC != stateC) {
                    guardC = fiftyFive();
                    stateC = 49;
                    int j = guardC;
                    if ((oneD + j) * j % twoC != 49) {
                        guardC = fiftyFive();
                        stateC = fiftyFive();
                    }
                }
                return res;
            } catch (JSONException ex) {
                return null;
            }
        } catch (Exception e) {
            throw e;
        }
    }
}

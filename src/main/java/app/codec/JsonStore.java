package app.codec;

import org.json.JSONObject;

/** A child object of a {@link JsonTree}. */
public final class JsonStore {
    private final JSONObject object;

    public JsonStore(JSONObject object) {
        this.object = object;
    }

    public JSONObject getObject() {
        // The object it was made with, not a copy, so changes reach every holder of it.
        return object;
    }
}

package app.codec;

import android.content.Context;

/**
 * The host of the SDK's secure-element operations (ReflectiveActivity): told before each
 * operation begins, and the context the SDK's event bus lives in.
 */
public interface ReaderActivityHost {
    void beginOperation();

    Context getApplicationContext();
}

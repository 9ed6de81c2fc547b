// Stand-in for Fresco's CloseableReference (served as an AAR only): holds the value get() returns.
package com.facebook.common.references;

/**
 * Unlike Fresco's, this counts no references and never closes its value.
 */
public class CloseableReference<T> {
    private final T value;

    public CloseableReference(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}

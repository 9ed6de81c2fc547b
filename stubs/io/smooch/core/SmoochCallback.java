// Stand-in for Smooch's callback.
package io.smooch.core;

public interface SmoochCallback<T> {
    void run(Response<T> response);
}

// Stand-in for Smooch's Response: what a call answered.
package io.smooch.core;

public class Response<T> {
    private final T data;

    public Response(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}

// Stand-in for React Native's Promise: it keeps the first value it was resolved with, or the code
// and message it was rejected with, where JavaScript (or a test) reads them.
package com.facebook.react.bridge;

public class Promise {
    private boolean settled;
    public boolean resolved;
    public Object value;
    public String code;
    public String message;

    public void resolve(Object value) {
        if (settled) return;
        settled = true;
        resolved = true;
        this.value = value;
    }

    public void reject(String code, String message) {
        if (settled) return;
        settled = true;
        this.code = code;
        this.message = message;
    }

    public boolean isSettled() {
        return settled;
    }
}

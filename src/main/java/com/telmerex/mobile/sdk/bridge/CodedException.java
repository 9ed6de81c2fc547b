/*
 * Exception carrying a one-byte code. Only the three-argument constructor also sets a status byte
 * and payload; otherwise status stays -1 and the payload is empty.
 */
package com.telmerex.mobile.sdk.bridge;

public class CodedException extends Exception {
    private byte status = -1;
    private byte[] payload;
    private byte code;

    public CodedException(byte code) {
        this.code = code;
        this.payload = new byte[]{};
    }

    public CodedException(byte status, byte code, byte[] payload) {
        this.status = status;
        this.code = code;
        // Cloned here and in getPayload, so stored bytes stay independent of callers' arrays.
        this.payload = payload.clone();
    }

    public CodedException(byte code, Throwable e) {
        super(e);
        this.code = code;
        this.payload = new byte[]{};
    }

    public byte getStatus() {
        return this.status;
    }

    public byte[] getPayload() {
        return this.payload.clone();
    }

    public byte getCode() {
        return this.code;
    }
}

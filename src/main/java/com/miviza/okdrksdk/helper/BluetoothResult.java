/*
 * Splits a received buffer into text fields. When it is longer than 130 bytes, the last 130 hold a
 * 122-byte signature and 8 trailing bytes, and the rest is the payload. A "key:" prefix marks a
 * key response, whose bytes 4 to 7 hold a success flag and whose data starts at byte 12; anything
 * else is typed nonce and marked valid.
 */
package com.miviza.okdrksdk.helper;

import java.io.Serializable;
import java.util.Arrays;

public class BluetoothResult implements Serializable {
    private boolean valid = false;
    private boolean success = false;
    private String type = "Response";
    private String payload;
    private String data;
    private String signature;
    private byte[] rawPayload;

    /**
     * Shorter buffers keep the type "Response" or "Nonce" and null fields.
     */
    BluetoothResult (boolean isNonce, byte[] bytes) {
        if (isNonce) {
            type = "Nonce";
        }
        if (bytes.length > 130) {
            parseResult(bytes);
        }
    }

    public String getData() {
        return data;
    }

    public String getPayload() {
        return payload;
    }

    public String getSignature() {
        return signature;
    }

    public String getType() {
        return type;
    }

    public boolean isSuccessful() {
        return success;
    }

    public boolean isValid () {
        return valid;
    }

    private void parseResult (byte[] bytes) {
        rawPayload = bytes;
        // Example: 200 bytes give payload bytes 0 to 69 and signature bytes 70 to 191; bytes 192
        // to 199 are dropped. The strings use the default charset.
        signature = new String(Arrays.copyOfRange(rawPayload, rawPayload.length - 130, rawPayload.length - 8));
        payload = new String(Arrays.copyOfRange(rawPayload, 0, rawPayload.length - 130));
        String keyHeader = new String(Arrays.copyOfRange(rawPayload, 0, 4));
        if (keyHeader.equals("key:")) {
            type = "key";
            //key response
            parsePayload();

        } else {
            type = "nonce";
            valid = true;
        }

    }

    private void parsePayload () {
        String checkSum = new String(Arrays.copyOfRange(rawPayload, 4, 8));
        if (checkSum.equals("0x01")) {
            success = true;
        }
        data = new String(Arrays.copyOfRange(rawPayload,12, rawPayload.length - 130));
    }

    private void parseNonce (byte[] bytes) {

    }

    @Override
    public String toString() {
        return payload + signature;
    }
}

/*
 * Pins how BluetoothResult splits an ASCII response into type, payload, data and signature, and
 * which responses count as successful or valid.
 */
package com.miviza.okdrksdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BluetoothResultTest {
    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The last 130 characters are the 122-character signature and an 8-character tail; everything
     * before them is the payload.
     */
    private static final String SIGNATURE = "S".repeat(122);
    private static final String TAIL = "T".repeat(8);

    @Test
    public void parsesAKeyResponseAndItsChecksum() {
        BluetoothResult key = new BluetoothResult(false, ascii("key:0x01----hello" + SIGNATURE + TAIL));
        // The type is the text before the colon, success comes from the 0x01 flag, and the data is
        // what follows the four dashes.
        assertEquals("key", key.getType());
        assertTrue(key.isSuccessful());
        assertFalse(key.isValid());
        assertEquals("hello", key.getData());
        assertEquals("key:0x01----hello", key.getPayload());
        assertEquals(SIGNATURE, key.getSignature());

        BluetoothResult failed = new BluetoothResult(false, ascii("key:0x00----hello" + SIGNATURE + TAIL));
        assertFalse(failed.isSuccessful());
    }

    @Test
    public void takesAnyOtherHeaderAsAValidNonceAndLeavesShortInputUnparsed() {
        // A header without the key prefix is typed nonce and valid, but not successful.
        BluetoothResult nonce = new BluetoothResult(false, ascii("abcd1234" + SIGNATURE + TAIL));
        assertEquals("nonce", nonce.getType());
        assertTrue(nonce.isValid());
        assertFalse(nonce.isSuccessful());

        // With only the signature and tail there is no payload, and the type is then Nonce with a
        // capital N, so both spellings are pinned.
        BluetoothResult tooShort = new BluetoothResult(true, ascii(SIGNATURE + TAIL));
        assertEquals("Nonce", tooShort.getType());
        assertFalse(tooShort.isValid());
        assertNull(tooShort.getPayload());
    }
}

/*
 * Selects aesCrypt's cipher direction; any mode but Encrypt decrypts.
 */
package com.zallania.alv2core.ble;

public enum CryptMode {
    Encrypt,
    Decrypt
}

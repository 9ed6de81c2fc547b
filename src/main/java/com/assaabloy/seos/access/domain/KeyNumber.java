package com.assaabloy.seos.access.domain;

/**
 * A key slot of an ADF.
 */
public enum KeyNumber {
    /**
     * The only slot defined.
     */
    KEY_0
}

/*
 * Names two hash functions, SHA-1 and SHA-256, as enum constants.
 */
package com.assaabloy.seos.access.crypto;

public enum HashAlgorithm {
    SHA_1,
    SHA_256
}

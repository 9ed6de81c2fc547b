package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES encryption and decryption helpers.
 */
internal abstract class AesCrypto {

    enum class Algorithm {
        AES
    }

    enum class CipherMode {
        CBC
    }

    enum class Padding {
        NoPadding
    }

    companion object {

        /**
         * Sixteen bytes, the AES block size, so it is accepted as the CBC IV through defaultIv.
         */
        private val ONES_BLOCK = byteArrayOf(
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte(),
            0xFF.toByte()
        )

        /**
         * A getter, so the logger is looked up on each access rather than held by the companion.
         */
        private val logger
            get() = LoggerFactory.getLogger(AesCrypto::class.java)

        /**
         * Returns the 16-byte all-ones block.
         */
        val defaultIv = ONES_BLOCK

        /**
         * Encrypts data using the AES algorithm.
         *
         * @param input The plaintext data to encrypt
         * @param key The AES key
         * @param iv The initialization vector
         * @param cipherMode The cipher mode (currently only CBC supported)
         * @param padding The padding scheme (currently only NoPadding)
         * @return The ciphertext
         */
        fun encrypt(
            input: ByteArray,
            key: ByteArray?,
            iv: ByteArray,
            cipherMode: CipherMode,
            padding: Padding = Padding.NoPadding
        ): ByteArray {
            // With NoPadding the input length must be a multiple of 16, or doFinal throws
            // IllegalBlockSizeException. That exception is caught below like any other
            // GeneralSecurityException.
            try {
                // A null or empty key throws IllegalArgumentException here, which the catch below
                // does not cover. Key lengths other than 16, 24 or 32 bytes fail in init instead.
                val skeySpec = SecretKeySpec(key, Algorithm.AES.toString())
                // Builds a transformation such as "AES/CBC/NoPadding" from the enum names, so
                // renaming a constant changes the requested cipher.
                val cipher = Cipher.getInstance(
                    String.format(
                        "%1\$s/%2\$s/%3\$s",
                        Algorithm.AES,
                        cipherMode.toString(),
                        padding
                    )
                )
                // The IV must be 16 bytes, or init throws InvalidAlgorithmParameterException.
                val ivSpec = IvParameterSpec(iv)

                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec)
                return cipher.doFinal(input)
            } catch (e: GeneralSecurityException) {
                logger.warnWithCause("Error encrypting AES 128", e)
                // Every crypto failure reaches callers as an unchecked IllegalStateException, with
                // the original exception as its cause.
                throw IllegalStateException(e)
            }
        }

        /**
         * Decrypts data using the AES algorithm.
         *
         * @param input The ciphertext to decrypt
         * @param key The AES key
         * @param iv The initialization vector
         * @param cipherMode The cipher mode (currently only CBC supported)
         * @param padding The padding scheme (currently only NoPadding)
         * @return The plaintext
         */
        fun decrypt(
            input: ByteArray,
            key: ByteArray?,
            iv: ByteArray,
            cipherMode: CipherMode,
            padding: Padding
        ): ByteArray {
            // Same rules as encrypt. Here padding has no default, so callers always pass it.
            try {
                val skeySpec = SecretKeySpec(key, Algorithm.AES.toString())
                val cipher = Cipher.getInstance(
                    String.format(
                        "%1\$s/%2\$s/%3\$s",
                        Algorithm.AES,
                        cipherMode.toString(),
                        padding
                    )
                )
                val ivSpec = IvParameterSpec(iv)

                cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec)
                return cipher.doFinal(input)
            } catch (e: GeneralSecurityException) {
                logger.warnWithCause("Error decrypting AES 128", e)
                throw IllegalStateException(e)
            }
        }
    }
}

/*
 * Converts hex text to bytes and tests whether text parses as hex, accepting upper- and lowercase
 * digits. Bad characters raise IllegalArgumentException naming the character and its index.
 */
package com.oblevex.justinmobile.obscured

object HexUtils2 {
    private fun hexDigit(
        c: Char,
        i: Int,
    ): Int {
        val digit = Character.digit(c, 16)
        if (digit == -1) {
            throw IllegalArgumentException("Illegal hexadecimal character $c at index $i")
        } else {
            return digit
        }
    }

    @JvmStatic
    fun hexToBytes(hexData: String): ByteArray {
        val chars = hexData.toCharArray()
        val cLen = chars.size
        if (cLen == 0) {
            throw IllegalArgumentException("Empty hex data.")
        } else if ((cLen and 1) != 0) {
            throw IllegalArgumentException("Odd number of characters.")
        } else {
            val bytes = ByteArray(cLen shr 1)
            var i = 0
            var j = 0
            while (i < cLen) {
                val firstDigit = this.hexDigit(chars[i], i)
                i++ // i+1
                val secondDigit = this.hexDigit(chars[i], i)
                i++ // i+2
                bytes[j++] = (firstDigit.shl(4).or(secondDigit).and(255)).toByte()
            }
            return bytes
        }
    }

    /**
     * A single digit fills only the low nibble, so "F" gives 0x0F, while "FF" gives the byte -1.
     */
    fun hexToByte(hexData: String): Byte {
        val len = hexData.length
        if (len != 1 && len != 2) {
            throw IllegalArgumentException("Hex string must have length 1 or 2 in order to convert to byte")
        }
        val firstDigit = hexDigit(hexData[0], 0)
        val bte =
            if (len == 1) {
                firstDigit
            } else {
                firstDigit.shl(4).or(hexDigit(hexData[1], 1))
            }
        return bte.and(255).toByte()
    }

    /**
     * Strings of up to two characters go through hexToByte, so "A" counts as valid although
     * hexToBytes would reject its odd length, while "" and "ABC" do not.
     */
    fun isValidHex(hexData: String): Boolean {
        try {
            if (hexData.length <= 2) {
                hexToByte(hexData)
            } else {
                hexToBytes(hexData)
            }
        } catch (e: Exception) {
            return false
        }
        return true
    }
}

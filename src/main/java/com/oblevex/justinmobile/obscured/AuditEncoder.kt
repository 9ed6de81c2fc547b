/*
 * Reads and writes TLV fields in BER layout. Each field starts with a tag. The first tag byte
 * holds the class in its top two bits and the primitive or constructed flag in bit 5. Its low five
 * bits hold the tag number, or 31 when more tag octets follow. A length in short or long form
 * comes next, then the value bytes. decode walks the array field by field through tryDecode and
 * decodeTlv. encode builds header, length and value for each field with the companion's helpers
 * and joins them.
 */
package com.oblevex.justinmobile.obscured

import kotlin.experimental.and
import kotlin.math.ceil
import kotlin.math.log2
import kotlin.math.pow

class AuditEncoder {

    /**
     * Gives 2 to the power ceil(log2(x)): 3 gives 4, 4 stays 4, and 1 gives 1.
     */
    private fun nextPowerOfTwo(x : Int) : Int{
        var result =  2.0.pow(ceil(log2(x.toDouble())));
        return result.toInt();
    }

    /**
     * Right-aligns the bytes in a zeroed array whose size is a power of two before
     * ByteUtils.bytesToLong reads them, so [01 02 03] becomes [00 01 02 03].
     */
    private fun bytesToLong(bytesVal: ByteArray) :  Long{
        var bytesCopy = bytesVal
        var nextPowerOfTow = nextPowerOfTwo(bytesCopy.size);
        val diff = nextPowerOfTow - bytesCopy.size;
        if (diff > 0 ) {
            val new = ByteArray(bytesCopy.size + diff);
            bytesCopy.copyInto(new, diff);
            bytesCopy = new;
        }

        return com.oblevex.justinmobile.obscured.ByteUtils.bytesToLong(bytesCopy);
    }

    private fun parseTagType(byte: Byte) : TlvContentType{

        // Reads bit 5 (0x20) of the first tag byte, the same bit that tagTypeBits writes.
        return if (((byte.toInt() shr 5) and 0x01) == 0) TlvContentType.Primitive else TlvContentType.Constructed;

    }

    private fun parseTagClass(byte: Byte): TagClass {

        // The top two bits pick the class, so 0x9F gives 2, ContextSpecific. Masking with 0x03
        // leaves only the values 0 to 3.
        return when((byte.toInt() shr 6) and 0x03 ){
            0 -> TagClass.Universal;
            1 ->TagClass.Application;
            2 -> TagClass.ContextSpecific;
            3 -> TagClass.Private;
            else -> throw IllegalArgumentException("this should never happen.")
        }
    }
    private fun toBytes(int: Int) : ByteArray{
        return com.oblevex.justinmobile.obscured.ByteUtils.intToBytes(int);

    }

    /**
     * Throws IllegalArgumentException unless start is non-negative and count bytes remain from it.
     * Once the check passes, count fits in an Int.
     */
    private fun requireAvailable(bytes: ByteArray, start: Int, count: Long) {
        if (start < 0 || count < 0 || count > (bytes.size - start).toLong()) {
            throw IllegalArgumentException("TLV data is truncated or has an invalid length");
        }
    }

    /**
     * Returns the raw length octets and the position after them. A header with the high bit clear
     * is the short form, so 0x05 gives [05]. Otherwise the low seven bits count the octets that
     * follow, at most eight, so [82 01 2C] gives [01 2C].
     */
    private fun readLength(bytes: ByteArray, start: Int): Pair<ByteArray, Int> {
        var start = start;
        requireAvailable(bytes, start, 1);
        val lengthHeader = bytes[start++];
        val lengthOctets = (lengthHeader and 0x7F).toByte();

        // Definite, short form
        if ((lengthHeader.toInt() and 0x80) == 0) {
            return  Pair(byteArrayOf(lengthOctets), start);
        }
        // The low bits give the number of length octets that follow
        if (lengthOctets.toInt() > java.lang.Long.BYTES) {
            throw IllegalArgumentException("TLV length field is too long");
        }
        requireAvailable(bytes, start, lengthOctets.toLong());
        val format = ByteArray(lengthOctets.toInt());

        var i = 0;
        while(i < lengthOctets.toInt()){
            format[i] = bytes[start];
            start ++;
            i++;
        }


        // Definite, long form
        return  Pair(format, start)
    }

    private fun readValue(bytes: ByteArray, length: Long, start: Int): Pair<ByteArray, Int> {
        requireAvailable(bytes, start, length);
        val end = length.toInt() + start;
        val array = bytes.copyOfRange(start, end);
        return  Pair(array, end);
    }

    private fun encodeValueLength(field: TlvField): ByteArray{
        return encodeLengthPrefix(this.toBytes(field.value.size));
    }

    /**
     * An empty list throws, so encode of an empty list throws too. Appending with += builds a
     * new array each time, so the first element is never changed.
     */
    private fun concat(list: List<ByteArray>) : ByteArray{
        if(list.isEmpty()){
            throw UnsupportedOperationException("Empty collection can't be reduced.");
        }
        var elements = list.iterator();
        var accumulator = elements.next();
        while  (elements.hasNext()){

            accumulator += elements.next();

        }
        return accumulator;
    }

    /**
     * Leading zeros are dropped first. Nothing left gives [00], and a single byte below 128 is
     * written alone. Anything else gets 0x80 plus the octet count in front, so [01 2C] becomes [82
     * 01 2C] and [C8] becomes [81 C8].
     */
    private fun encodeLengthPrefix(value: ByteArray): ByteArray {
        val trimmedValue: ByteArray = BerTlvEncoder.trimLeadingZeros(value);

        if (trimmedValue.isEmpty()) {
            return byteArrayOf(0);
        } else if (trimmedValue.size == 1 && (trimmedValue[0].toUByte() < 128.toUByte())) {
            return byteArrayOf(trimmedValue[0]);
        }

        val header : Int = 0x80 or trimmedValue.size;

        return ByteUtils.concat(byteArrayOf(header.toByte()), trimmedValue)!!;
    }

    /**
     * Works from the last octet back. Each pass isolates one octet at its own index in a zeroed
     * array, shifts it with ByteUtils.shiftRightBits by the pass number (0 for the last octet),
     * and ORs it into the result. The result is then padded the same way as in bytesToLong.
     */
    private fun reverseToLong(octets: ByteArray): Long {
        var result = ByteArray(octets.size) ;
        var j = octets.size - 1;
        var i = 0;
        while ( i < octets.size){
            val temp = ByteArray(octets.size)

            temp[j] = octets.get(j);
            result = ByteUtils.or(ByteUtils.shiftRightBits(temp, i),result)!!;
            i++;
            j--;
        }
        var nextPowerOfTow = nextPowerOfTwo(result.size);
        val diff = nextPowerOfTow - result.size;
        if (diff > 0 ) {
            val new = ByteArray(result.size + diff);
            result.copyInto(new, diff);
            result = new;
        }

        return ByteUtils.bytesToLong(result);
    }


    /**
     * Class and type are read from the first byte before readTagNumber moves past it. The second
     * value returned is the count of bytes used, not a position, and decode adds it to its offset.
     */
    private fun decodeTlv(bytes: ByteArray, start: Int) : Pair<TlvField, Int>{

        var  index = start;
        val tlvClass = parseTagClass(bytes[index]);
        val contentType = parseTagType(bytes[index]);
        val tagInfo = readTagNumber(bytes, index);
        val tagNumber = tagInfo.first
        index = tagInfo.second;
        val length = readLength(bytes, index);
        index = length.second;
        val lengthNumber = length.first;
        val value = readValue(bytes, bytesToLong(lengthNumber), index);
        index = value.second;
        val valueBytes = value.first;
        return Pair(TlvField(tlvClass, contentType, reverseToLong(tagNumber), valueBytes), index - start);
    }

    private fun encodeTlv(field: TlvField) : ByteArray{
        val header = BerTlvEncoder.encodeHeader(field);
        val length = encodeValueLength(field);
        val value = field.value;
        val bytes = BerTlvEncoder.newZeroedBytes(header.size + length.size + value.size);
        header.copyInto(bytes, 0);
        length.copyInto(bytes, header.size);
        value.copyInto(bytes, header.size + length.size);
        return bytes;
    }

    /**
     * Low five bits other than 31 are the tag number itself. With 31, each following octet keeps
     * its low seven bits, and reading stops after the first octet with the high bit clear. For
     * example, [9F 81 05] gives [01 05] and a position three bytes on.
     */
    private fun readTagNumber( bytes: ByteArray,  start: Int) : Pair<ByteArray, Int> {
        var startValue = start;
        val firstByte = bytes[startValue++];
        val tagNumber = (firstByte.toInt() and 0x1F).toByte();
        if (tagNumber != 31.toByte()) {
            return  Pair(byteArrayOf(tagNumber), startValue);
        }
        val tagNumberBytes = mutableListOf<Byte>()

        // Long form: read octets while their high bit is set
        do {
            requireAvailable(bytes, startValue, 1);
            tagNumberBytes.add((bytes[startValue] and 0x7f).toByte());
            val firstBit = ((bytes[startValue]).toInt() shr (7)).toUInt().and(1.toUInt());
            startValue++;
        } while (firstBit != 0.toUInt());


        return Pair(tagNumberBytes.toByteArray(), startValue);
    }

    private fun tryDecode(bytes: ByteArray, start: Int) : Pair<Boolean, Pair<TlvField?, Int>>{
        return  if (start >= bytes.size){
            Pair(false, Pair(null, 0));
        }else {
            Pair(true, decodeTlv(bytes, start));
        }
    }

    /**
     * Stops when the offset reaches the end of the array. If maxCount is above zero, it also stops
     * once the list holds that many fields; zero or below means no limit. Truncated length, value
     * or tag octets throw IllegalArgumentException from requireAvailable.
     */
    fun decode(bytes: ByteArray, offset: Int = 0, maxCount: Int = -1): List<TlvField> {
        var off: Int = offset;
        val buffer = mutableListOf<TlvField>();

        do {
            val  pair = tryDecode(bytes, off);

            val continueDecoding = pair.first;
            val value = pair.second ;
            val newPos = value.second;
            val tlv = value.first;


            if (!continueDecoding) {
                break;
            }

            off = off + newPos;
            if (tlv != null) {
                buffer.add(tlv);
            }
        } while (maxCount <= 0 || (maxCount != buffer.size));

        return buffer
    }

    fun encode(tlvs: List<TlvField>) : ByteArray{
        val mapping = tlvs.map{
            it -> this.encodeTlv(it);
        }
        return concat(mapping);
    }

    companion object BerTlvEncoder {
        private val bitMasks = listOf<ByteArray>(
            byteArrayOf(0 ,0, 0, 127),
            byteArrayOf(0, 0, 63, 128.toByte()),
            byteArrayOf(0, 31, 192.toByte(), 0),
            byteArrayOf(15, 224.toByte(), 0,0)
        );

        private fun tagTypeBits( contentType: TlvContentType) : Byte{
            return ((contentType.value shl 5) and 32).toByte();
        }

        private fun tagClassBits( tagClass: TagClass) : Byte{
            return ((tagClass.tagValue.toInt() shl 6) and 0xC0).toByte();
        }

        private fun newZeroedBytes(length: Int) : ByteArray{
            return ByteArray(length);
        }

        /**
         * For each byte index of the tag's Int form, the bytes are masked with that index's
         * bitMasks entry, shifted left by the index in bits and ORed into the output. A null from
         * ByteUtils.or makes the whole result null, and an Int form longer than four bytes would
         * index past bitMasks.
         */
        private fun encodeTagNumber(int: Long) : ByteArray?{

            var temp = com.oblevex.justinmobile.obscured.ByteUtils.intToBytes(int.toInt())

            var output = newZeroedBytes(temp.size);

            for (i in temp.indices) {
                val shiftAmountBits = i;
                output = ByteUtils.or( ByteUtils.shiftLeftBits(ByteUtils.and(temp, bitMasks.get(i)), shiftAmountBits), output) ?: return null;
            }

            return output;
        }

        /**
         * A null from encodeTagNumber throws at the non-null assertion. The class and type bits go
         * only into the first byte, which holds either the short tag number or, in long form, the
         * first byte from prependByte.
         */
        private fun encodeHeader(field: TlvField): ByteArray{
            val tagClassBits = this.tagClassBits(field.tlvClass);
            val tagTypeBits = this.tagTypeBits(field.contentType);
            val tagNumberBytes = this.encodeTagNumber(field.tag)!!;
            val headerBytes = this.encodeMultiByteTag(tagNumberBytes);

            headerBytes[0] = (headerBytes[0].toInt() or tagClassBits.toInt() or tagTypeBits.toInt()).toByte();
            return headerBytes;
        }

        /**
         * trimLeadingZeros returns a copy, so the high-bit edits below leave the caller's array
         * alone. Nothing left gives [00], and a single byte up to 0x1E is the short form.
         * Otherwise every byte but the last gets the high bit, so [01 05] becomes [81 05] before
         * it goes to prependByte with 0x1F.
         */
        private fun encodeMultiByteTag (value: ByteArray) : ByteArray{
            val bytesToUse = trimLeadingZeros(value);

            if (bytesToUse.isEmpty()) {
                return byteArrayOf(0);
            } else if (bytesToUse.size == 1 && bytesToUse[0] <= 0x1E) {
                return byteArrayOf(bytesToUse[0]);
            }

            for (i in 0..(bytesToUse.size - 2)) {
                bytesToUse[i] = (bytesToUse[i].toInt() or 0x80).toByte();
            }

            bytesToUse[bytesToUse.size - 1] = (bytesToUse[bytesToUse.size - 1].toInt() and 0x7F).toByte();
            return prependByte(0x1F, bytesToUse);
        }

        // Returns the bytes from the first non-zero one to the end, or an empty array
        private fun trimLeadingZeros (value: ByteArray) :  ByteArray {
            var start = 0;

            while ((start < value.size)) {
                val tempStart = start + 1;
                val byte = value[start];

                // [00 01 00 05] gives [01 00 05], [01 00] gives [01 00], and all zeros give an empty
                // array.
                if (byte != 0.toByte()) {
                    return value.copyOfRange(start, value.size);
                }

                if (tempStart >= value.size) {
                    return byteArrayOf();
                }

                start = tempStart;
            }
            return byteArrayOf();
        }
    }
}

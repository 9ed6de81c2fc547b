package app.codec;

import java.util.Arrays;

/**
 * The card's record memory: pages of pageSize bytes, getPageCount() of them and a spare after them
 * (index getPageCount()) into which a page is written before it is swapped in, and a data block.
 * Stored plain here: a subclass protects the pages by overriding mixPage, processTail and
 * finalizeBlock.
 */
public class PageBuffer {
    private final byte[][] pages;
    private byte[] block = new byte[0];
    private ByteRange aid;

    public PageBuffer(short pageSize) {
        // Two arrays: page 0 and the spare at index 1. E.g. pageSize 16 gives two 16-byte pages.
        pages = new byte[2][pageSize];
    }

    /** Registers the buffer under the AID of length bytes from offset. */
    public void writeByte(byte[] buffer, short offset, byte length) {
        aid = new ByteRange(buffer, offset, length);
    }

    public short getPageCount() {
        // The spare is left out, so this is 1.
        return (short) (pages.length - 1);
    }

    /** Copies length bytes of the page from offset into dest; returns the offset past them. */
    public short writeShort(short page, short offset, byte[] dest, short destOffset, short length) {
        return ByteArrays.copyRange(pages[page], offset, dest, destOffset, length);
    }

    /** Copies length bytes of src into the page at offset. */
    public void readInto(byte[] src, short srcOffset, short page, short offset, short length) {
        ByteArrays.copyRange(src, srcOffset, pages[page], offset, length);
    }

    /** Stores length bytes of src in the page at offset, then mixes them as stored. */
    public void transformRange(byte[] src, short srcOffset, short page, short offset, short length) {
        readInto(src, srcOffset, page, offset, length);
        // Mixed after storing, so an override works on the page in place and leaves src as it was.
        mixPage(page, offset, length);
    }

    /** Protects length stored bytes of the page from offset in place: nothing to do here. */
    public void mixPage(short page, short offset, short length) {
    }

    /** Mixes the stored bytes, then copies them out as stored into dest at destPos. */
    public void processTail(short page, short offset, short length, byte[] dest, short destPos) {
        // Order matters: dest receives the bytes as mixPage leaves them in the page.
        mixPage(page, offset, length);
        writeShort(page, offset, dest, destPos, length);
    }

    /** Reads length bytes of the page from offset into dest in plain; returns destPos + length. */
    public short finalizeBlock(short page, short offset, byte[] dest, short destPos, short length) {
        return writeShort(page, offset, dest, destPos, length);
    }

    /** Copies the page into dest from offset on, as much as fits. */
    public void copyIntoPage(short page, short offset, byte[] dest) {
        // E.g. a 16-byte page, a 20-byte dest and offset 8 copy 12 bytes. An offset past dest's
        // end gives a negative length, which System.arraycopy rejects.
        System.arraycopy(pages[page], 0, dest, offset, Math.min(pages[page].length, dest.length - offset));
    }

    public void swapPages(short first, short second) {
        // Swaps references only: a page written into the spare replaces the other with one swap
        // and no copying.
        byte[] page = pages[first];
        pages[first] = pages[second];
        pages[second] = page;
    }

    /** Takes the data block from offset to the end of data. */
    public void updateBlock(byte[] data, short offset) {
        // Copies, so later changes to data don't reach the block. An offset of data.length leaves
        // it empty; one past the end throws.
        block = Arrays.copyOfRange(data, offset, data.length);
    }
}

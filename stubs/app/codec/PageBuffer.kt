package app.codec

/**
 * Stand-in for the secure element's record memory as SecureChannel reads it out (part of the
 * device, see SeosFileSystemSession): numbered pages of bytes, read as they stand when copied.
 */
class PageBuffer(private val pages: () -> List<ByteArray>) {

    fun getPageCount(): Short = pages().size.toShort()

    /** Copies the page into [destination] from [offset] on, as much as fits. */
    fun copyIntoPage(page: Short, offset: Short, destination: ByteArray) {
        val source = pages()[page.toInt()]
        source.copyInto(destination, offset.toInt(), 0, minOf(source.size, destination.size - offset))
    }
}

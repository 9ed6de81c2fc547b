/*
 * Implements KeyTable by handing back exactly the byte array and entry it was constructed with.
 */
package app.codec

open class KeyTableHolder(
    private val bytesValue: ByteArray,
    private val entryValue: KeyTable.Entry
) : KeyTable {

    override fun entry(): KeyTable.Entry = entryValue

    override fun bytes(): ByteArray = bytesValue
}

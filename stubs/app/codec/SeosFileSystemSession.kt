package app.codec

import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosObject
import com.assaabloy.seos.access.domain.SeosTag
import com.assaabloy.seos.access.internal.util.FluentOutputStream
import com.assaabloy.seos.access.internal.util.HexUtils
import com.assaabloy.seos.access.util.SeosConstants
import java.io.IOException

/**
 * Stand-in for the secure element's SEOS applet, a device that is not rebuilt: SecureChannel
 * hands it the SDK's APDUs. It keeps the applet's file system: whether the applet is installed,
 * and its ADFs, each named by an OID, active or not, holding data objects by tag. It answers the
 * commands that the SDK and the endpoint server send from that state, with ISO/IEC 7816-4 status words.
 * Its state leaves as pages (page 0 the applet, then one record per ADF: 61 82 LL LL, the OID,
 * 01 01 active, the objects) that SecureChannel stores in the vault, and comes back from the
 * vault's pages when a session is authenticated. The key cache the SDK hands it is not used: the
 * stand-in keeps its files in plain, and takes the vault key it is opened with as given.
 */
class SeosFileSystemSession(@Suppress("UNUSED_PARAMETER") keyCache: KeyMaterial) {

    private class Adf(val oid: ByteArray, var active: Boolean, val objects: MutableMap<Int, ByteArray> = LinkedHashMap())

    private var installed = false
    private val adfs = LinkedHashMap<String, Adf>()
    private var selected: Adf? = null
    private var open = false
    private var selectMode: Byte = 0

    fun isOpen(): Boolean = open

    /** Opens a session on the vault's stored state: its pages, when it has any. */
    fun authenticate(vaultKey: ByteArray, state: ByteStore) {
        restore(state.copyKeys())
        open = true
    }

    /** The applet's record memory as SecureChannel reads it out: its pages, read as they stand. */
    fun openRecords(): PageBuffer = object : PageBuffer(0) {
        override fun getPageCount(): Short = pages().size.toShort()

        override fun copyIntoPage(page: Short, offset: Short, dest: ByteArray) {
            val source = pages()[page.toInt()]
            source.copyInto(dest, offset.toInt(), 0, minOf(source.size, dest.size - offset))
        }
    }

    /** 0x81 keeps the ADF selected in the session; anything else selects afresh. */
    fun setSelectMode(mode: Byte) {
        selectMode = mode
    }

    /** SELECT of the applet: its FCI when it is installed, 6A 82 when it is not. */
    fun transmit(): ApduResult {
        if (selectMode != 0x81.toByte()) selected = null
        if (!installed) return status(NOT_FOUND)
        val name = SeosConstants.getSeosAppletAid()
        return ok(SeosObject(SeosTag(0x6F), SeosObject(SeosTag(0x84), name).toBytes()).toBytes())
    }

    fun sendCommand(command: ApduCommand): ApduResult {
        val header = command.header
        val cla = header[0].toInt() and 0xE3
        val ins = header[1].toInt() and 0xFF
        val p1 = header[2].toInt() and 0xFF
        val p2 = header[3].toInt() and 0xFF
        if (cla != 0x00 && cla != 0x80) return status(0x6E00)
        if (!installed && ins != 0xE0) return status(NOT_FOUND)
        return when (ins) {
            0xE0 -> { installed = true; ok() }
            0x0E -> { adfs.clear(); selected = null; ok() }
            0xA5 -> selectAdf(p1, command.data)
            0xA8 -> ok(adfs.values.filter { it.active }.flatMap { Oid(it.oid).toBytes().asList() }.toByteArray())
            0xCA -> selected?.let { adf -> adf.objects[(p1 shl 8) or p2]?.let { ok(SeosObject(SeosTag((p1 shl 8) or p2), it).toBytes()) } ?: status(0x6A88) }
                ?: status(NO_SELECTION)
            0xDA -> selected?.let { adf -> objects(command.data)?.let { list -> list.forEach { adf.objects[it.seosTag().tag()] = it.seosData() }; ok() } ?: status(0x6A80) }
                ?: status(NO_SELECTION)
            0xE4 -> named(command.data)?.let { adf -> adfs.remove(key(adf.oid)); if (selected === adf) selected = null; ok() } ?: status(NOT_FOUND)
            0x04 -> named(command.data)?.let { it.active = false; ok() } ?: status(NOT_FOUND)
            else -> status(0x6D00)
        }
    }

    fun closeSession() {
        open = false
        selected = null
    }

    @Throws(IOException::class)
    fun wipeAll() {
        installed = false
        adfs.clear()
        selected = null
    }

    /** P1 04 selects an active ADF among those named; P1 05 (administration) creates a missing one. */
    private fun selectAdf(p1: Int, data: ByteArray): ApduResult {
        val names = objects(data)?.filter { it.seosTag() == Oid.TAG }?.map { it.seosData() } ?: return status(0x6A80)
        val adf = when (p1) {
            0x04 -> names.firstNotNullOfOrNull { name -> adfs[key(name)]?.takeIf { it.active } }
            0x05 -> names.firstOrNull()?.let { name -> adfs.getOrPut(key(name)) { Adf(name, true) } }
            else -> return status(0x6A86)
        } ?: return status(NOT_FOUND)
        selected = adf
        return ok(Oid(adf.oid).toBytes())
    }

    private fun named(data: ByteArray): Adf? = objects(data)?.firstOrNull { it.seosTag() == Oid.TAG }?.let { adfs[key(it.seosData())] }

    private fun objects(data: ByteArray): List<SeosObject>? = try {
        val input = SeosInputStream(data)
        generateSequence { input.readObject() }.toList()
    } catch (e: IOException) {
        null
    }

    private fun pages(): List<ByteArray> = listOf(byteArrayOf(0x62, 1, if (installed) 1 else 0)) + adfs.values.map { adf ->
        val value = FluentOutputStream().write(Oid(adf.oid).toBytes()).write(byteArrayOf(1, 1, if (adf.active) 1 else 0))
        adf.objects.forEach { (tag, data) -> value.write(SeosObject(SeosTag(tag), data).toBytes()) }
        val bytes = value.toByteArray()
        FluentOutputStream().write(0x61.toByte()).writeLength(bytes.size, 2).write(bytes).toByteArray()
    }

    private fun restore(pages: Array<ByteArray>) {
        installed = pages.isNotEmpty() && pages[0].size >= 3 && pages[0][0] == 0x62.toByte() && pages[0][2] == 1.toByte()
        adfs.clear()
        selected = null
        for (page in pages.drop(1)) {
            val record = SeosInputStream(page).readObject() ?: continue
            var oid: ByteArray? = null
            var active = true
            val objects = LinkedHashMap<Int, ByteArray>()
            for (item in objects(record.seosData()).orEmpty()) {
                when (item.seosTag().tag()) {
                    0x06 -> oid = item.seosData()
                    0x01 -> active = item.seosData().firstOrNull() == 1.toByte()
                    else -> objects[item.seosTag().tag()] = item.seosData()
                }
            }
            oid?.let { adfs[key(it)] = Adf(it, active, objects) }
        }
    }

    private fun key(oid: ByteArray) = HexUtils.toHex(oid)

    private fun ok(data: ByteArray = ByteArray(0)) = ApduResult(data + byteArrayOf(0x90.toByte(), 0))

    private fun status(word: Int) = ApduResult(byteArrayOf((word shr 8).toByte(), word.toByte()))

    private companion object {
        const val NOT_FOUND = 0x6A82
        const val NO_SELECTION = 0x6985
    }
}

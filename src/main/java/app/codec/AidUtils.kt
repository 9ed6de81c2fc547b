package app.codec

import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.internal.util.FluentOutputStream
import com.assaabloy.seos.access.util.SeosConstants

/** The application a reader selects over NFC. */
object AidUtils {
    /** A SELECT of the default application (no AID) or of the SEOS applet. */
    @JvmStatic
    fun isEmptyAid(aid: ByteArray): Boolean = aid.isEmpty() || aid.contentEquals(SeosConstants.getSeosAppletAid())

    /** The answer to that SELECT: the FCI template (6F) naming the applet (84), then 90 00. */
    @JvmStatic
    fun selectDefault(aid: ByteArray): ApduResult {
        val name = SeosConstants.getSeosAppletAid()
        // The inner 84 entry has a one-byte length, so the applet's AID must stay under 128 bytes
        // for this short form to hold.
        val fci = FluentOutputStream().write(0x84.toByte()).write(name.size.toByte()).write(name).toByteArray()
        // The outer 6F length also takes one byte and counts the whole 84 entry, e.g. 2 + 16 = 18
        // for a 16-byte AID.
        return ApduResult(FluentOutputStream().write(0x6F.toByte()).write(fci.size.toByte()).write(fci)
            .write(StatusWord.NO_ERROR.toBytes()).toByteArray())
    }
}

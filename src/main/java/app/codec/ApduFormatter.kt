/*
 * Turns APDU commands and responses, given as parsed objects or raw bytes, into one-line readable
 * text. The four public entry points parse raw bytes when needed and delegate to describeCommand
 * or describeResult. Each one catches any exception and returns a fallback string with the
 * exception's class name and the hex, so a malformed APDU produces text rather than an error.
 * describeCommand builds template commands with SeosApduFactory and compares their headers with
 * the input in a fixed order; the first match picks the label, and payloads are rendered through
 * the TLV and object parsing helpers. The object holds no mutable state.
 */
package app.codec

import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosObject
import com.assaabloy.seos.access.domain.SeosTag
import com.assaabloy.seos.access.internal.util.BitOperation
import com.assaabloy.seos.access.util.SeosConstants
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.slf4j.LoggerFactory
import java.io.IOException

/**
 * Singleton with only read-only fields, so its methods can be called from any thread without
 * shared mutable state between calls.
 */
internal object ApduFormatter {

    /**
     * Empty ADF name list, passed only to build template commands for selectAdfCommand and
     * adminSelectAdfCommand; only the templates' headers are compared, so the list contents never
     * reach the output.
     */
    private val adfNames: Array<ByteArray> = arrayOf()
    /**
     * Template OID over an empty byte array, used only to build the remove, activate and
     * deactivate templates whose headers are compared.
     */
    private val applicationOid = Oid(ByteArray(0))
    /**
     * Key reference passed to every factory call that needs one; the result is only used for
     * header comparison.
     */
    private val keyRef: Byte = 0x01
    /**
     * Compared with the first data byte in the getDataCommand branch; on a match one leading byte
     * is skipped before the rest is printed as hex.
     */
    private val narrowTag: Byte = 0x4D
    /**
     * Compared with the first data byte in the getDataCommand branch; on a match two leading bytes
     * are skipped instead of one.
     */
    private val wideTag: Byte = 0x5C
    private val logger = LoggerFactory.getLogger(ApduFormatter::class.java)
    /**
     * Shared empty payload for building the getDataCommand template.
     */
    private val emptyBytes = ByteArray(0)

    /**
     * Renders a TLV payload as the objects read from it, joined by a separator. Oid objects become
     * dotted-decimal text, and every other object maps to null.
     */
    private fun formatTlvs(data: ByteArray): String {
        val tlvs: Sequence<String?>
        try {
            val inputStream = SeosInputStream(data)
            // generateSequence stops at the first null from readObject. The sequence is lazy, so
            // no object is read here: this try only covers creating the stream.
            tlvs = generateSequence { inputStream.readObject() }.map {
                when (it) {
                    is Oid -> encodeOid(it)
                    else -> {
                        StringDecoder.decode("", (GammaKey.value() xor 0x286f93f1).toChar(), (DeltaKey.value() xor 0x9482534e.toInt()).toChar())
                        it.simpleClassName()
                        null
                    }
                }
            }
        } catch (e: IOException) {
            // Fallback text returned when creating the input stream fails.
            return StringDecoder.decodeExtended("", (AlphaKey.value() xor 0x10713cdc).toChar(), (DeltaKey.value() xor 0x94825337.toInt()).toChar(), (DeltaKey.value() xor 0x9482534f.toInt()).toChar())
        }
        val separator = StringDecoder.decode("", (GammaKey.value() xor 0x286f93bc).toChar(), (BetaKey.value() xor 0x1006ed24).toChar())
        // Reading actually happens while the sequence is joined, so an IOException thrown by
        // readObject surfaces here and needs its own catch.
        return try {
            tlvs.joinToString(separator = separator)
        } catch (e: IOException) {
            StringDecoder.decodeExtended("", (AlphaKey.value() xor 0x10713cdc).toChar(), (DeltaKey.value() xor 0x94825337.toInt()).toChar(), (DeltaKey.value() xor 0x9482534f.toInt()).toChar())
        }
    }

    /**
     * Maps a command to a label by testing it against factory-built templates one at a time. The
     * first template that matches decides the text, so the order of the checks matters.
     */
    private fun describeCommand(command: ApduCommand): String {
        // Labelled lambda, so each branch can leave early with return@describeCommand while the
        // enclosing function returns the result of calling it once.
        val nameof = describeCommand@{
            // Prefix chosen from the two flags: secure messaging plus chaining, secure messaging
            // alone, chaining alone, or neither. Neither gives an empty string.
            val prefix = when {
                command.usesSecureMessaging() && command.isChained -> StringDecoder.decodeExtended("", (GammaKey.value() xor 0x286f93a8).toChar(), (DeltaKey.value() xor 0x94825310.toInt()).toChar(), (BetaKey.value() xor 0x1006ed25).toChar())
                !command.isChained ->
                    if (command.usesSecureMessaging()) StringDecoder.decode("", (GammaKey.value() xor 0x286f93d9).toChar(), (AlphaKey.value() xor 0x10713c43).toChar()) else ""
                else -> StringDecoder.decodeExtended("", (DeltaKey.value() xor 0x948253c3.toInt()).toChar(), (BetaKey.value() xor 0x1006edf8).toChar(), (DeltaKey.value() xor 0x9482534e.toInt()).toChar())
            }

            // Checked before every other template, so a command whose CLA, INS and first parameter
            // equal those of the applet select is labelled as that select followed by the data's
            // hex.
            if (headersMatch(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()), command)) {
                return@describeCommand ("${prefix}${StringDecoder.decode("", (DeltaKey.value() xor 0x9482535f.toInt()).toChar(), (BetaKey.value() xor 0x1006ed23).toChar())}${HexUtils.toHex(command.data)}")
            }

            // Built only so its header can be compared; the key reference and empty name list have
            // no effect on the output.
            val selectAcrw = SeosApduFactory.selectAdfCommand(keyRef, adfNames)

            if (headersMatch(selectAcrw, command)) {
                val label = StringDecoder.decodeExtended("", (DeltaKey.value() xor 0x948253f7.toInt()).toChar(), (BetaKey.value() xor 0x1006ed2e).toChar(), (AlphaKey.value() xor 0x10713c46).toChar())
                val tlvs = formatTlvs(command.data)
                return@describeCommand ("$prefix$label$tlvs")
            }

            // Template with both boolean options false. headersMatch also accepts commands whose
            // fourth header byte differs, so every option combination lands in this branch.
            val listedFoo = SeosApduFactory.listAdfCommand(false, false)

            if (headersMatch(listedFoo, command)) {
                // The fourth header byte, stored under this name; its bits 0 and 1 choose the
                // suffix below.
                val p1 = command.header[3]

                var args = ""

                // Both bits set is tested first, so a command with both bits never falls through
                // to the single-bit cases; neither bit set leaves args empty.
                if (BitOperation.isBitSet(p1, 0) && BitOperation.isBitSet(p1, 1)) {
                    args = StringDecoder.decode("", (AlphaKey.value() xor 0x10713c2b).toChar(), (DeltaKey.value() xor 0x9482534f.toInt()).toChar())
                } else if (BitOperation.isBitSet(p1, 0)) {
                    args = StringDecoder.decode("", (GammaKey.value() xor 0x286f9398).toChar(), (BetaKey.value() xor 0x1006ed21).toChar())
                } else if (BitOperation.isBitSet(p1, 1)) {
                    args = StringDecoder.decode("", (DeltaKey.value() xor 0x9482531d.toInt()).toChar(), (BetaKey.value() xor 0x1006ed2f).toChar())
                }

                return@describeCommand ("$prefix${StringDecoder.decodeExtended("", (AlphaKey.value() xor 0x10713c46).toChar(), (AlphaKey.value() xor 0x10713cb1).toChar(), (BetaKey.value() xor 0x1006ed25).toChar())}${args}")
            }

            val globalRegisterCommand = SeosApduFactory.selectGlobalAdfWithResponseCommand(keyRef)

            if (headersMatch(globalRegisterCommand, command)) {
                // Format takes the prefix and the fourth header byte as its two arguments.
                return@describeCommand (String.format(
                    StringDecoder.decodeExtended("", (DeltaKey.value() xor 0x9482530f.toInt()).toChar(), (BetaKey.value() xor 0x1006edc4).toChar(), (BetaKey.value() xor 0x1006ed26).toChar()),
                    prefix, command.header[3]
                ))
            }

            val shortResponseCommand = SeosApduFactory.selectGlobalAdfCommand()

            if (headersMatch(shortResponseCommand, command)) {
                return@describeCommand ("$prefix${StringDecoder.decodeExtended("", (DeltaKey.value() xor 0x94825334.toInt()).toChar(), (AlphaKey.value() xor 0x10713ce7).toChar(), (GammaKey.value() xor 0x286f93b5).toChar())}")
            }

            // Template built with an empty payload; headersMatch ignores the data, so any
            // getChallenge command matches.
            val getChallengeCommand = SeosApduFactory.getChallengeCommand(keyRef, ByteArray(0))

            if (headersMatch(getChallengeCommand, command)) {
                var tag: String
                // parseResponseData returns null on empty or unparseable data, and the tag label
                // then stays empty.
                val parsed = parseResponseData(command)
                tag = if (parsed != null) {
                    when {
                        // primaryTag is tested before challengeAltTag, so a payload carrying both
                        // gets the first label.
                        parsed.hasTag(SeosTags.primaryTag) -> StringDecoder.decodeExtended("", (DeltaKey.value() xor 0x948253dc.toInt()).toChar(), (DeltaKey.value() xor 0x948253e3.toInt()).toChar(), (GammaKey.value() xor 0x286f93b3).toChar())
                        parsed.hasTag(SeosTags.challengeAltTag) -> StringDecoder.decodeExtended("", (GammaKey.value() xor 0x286f934f).toChar(), (DeltaKey.value() xor 0x9482539a.toInt()).toChar(), (DeltaKey.value() xor 0x94825348.toInt()).toChar())
                        else -> ""
                    }
                } else {
                    ""
                }

                // Format arguments in order: prefix, tag label, fourth header byte, then the
                // data's hex.
                return@describeCommand (String.format(
                    StringDecoder.decode("", (BetaKey.value() xor 0x1006ed5f).toChar(), (DeltaKey.value() xor 0x9482534f.toInt()).toChar()),
                    prefix, tag, command.header[3], HexUtils.toHex(command.data)
                ))
            }

            val getDataCommand = SeosApduFactory.getDataCommand(emptyBytes)

            if (headersMatch(getDataCommand, command)) {
                val inner: String
                // hasData guards against a null or empty payload before data[0] is read.
                if (hasData(command)) {
                    val data = command.data
                    var content: String
                    if (data[0] == wideTag) {
                        // Keeps everything after the first two bytes. For a four-byte payload
                        // starting with wideTag, only the last two bytes are printed. A one-byte
                        // payload makes copyOfRange throw, and formatCommand's catch turns that
                        // into its error text.
                        val tagBytes =
                            data.copyOfRange(2, data.size)
                        content = "${StringDecoder.decode("", (DeltaKey.value() xor 0x948253ba.toInt()).toChar(), (AlphaKey.value() xor 0x10713c41).toChar())}${HexUtils.toHex(tagBytes)}"
                    } else if (data[0] == narrowTag) {
                        // Keeps everything after the first byte. For a three-byte payload starting
                        // with narrowTag, the last two bytes are printed.
                        val tagBytes =
                            data.copyOfRange(1, data.size)
                        content = "${StringDecoder.decodeExtended("", (DeltaKey.value() xor 0x9482533f.toInt()).toChar(), (AlphaKey.value() xor 0x10713c41).toChar(), (BetaKey.value() xor 0x1006ed21).toChar())}${HexUtils.toHex(tagBytes)}"
                    } else {
                        content = ""
                    }
                    inner = content
                } else {
                    inner = ""
                }
                return@describeCommand ("$prefix${StringDecoder.decode("", (AlphaKey.value() xor 0x10713cf2).toChar(), (AlphaKey.value() xor 0x10713c40).toChar())}$inner")
            }

            val putDataCommand = SeosApduFactory.putDataCommand()
            if (headersMatch(putDataCommand, command)) {
                // Empty when the command has no data or its first object cannot be read; the extra
                // label is then omitted as well.
                val description = describeObject(command)
                var inner = ""
                if (description.isNotEmpty()) {
                    inner = StringDecoder.decodeExtended("", (BetaKey.value() xor 0x1006ed85).toChar(), (DeltaKey.value() xor 0x948253b6.toInt()).toChar(), (GammaKey.value() xor 0x286f93b3).toChar()) + description
                }
                return@describeCommand ("$prefix${StringDecoder.decode("", (BetaKey.value() xor 0x1006ed57).toChar(), (AlphaKey.value() xor 0x10713c49).toChar())}$inner")
            }

            val amr = SeosApduFactory.amrCommand()
            if (headersMatch(amr, command)) {
                return@describeCommand ("$prefix${StringDecoder.decode("", (GammaKey.value() xor 0x286f93d2).toChar(), (BetaKey.value() xor 0x1006ed22).toChar())}${HexUtils.toHex(command.data)}")
            }

            val removeApplication = SeosApduFactory.removeApplicationCommand(applicationOid)

            if (headersMatch(removeApplication, command)) {
                // Removal payload rendered with formatTlvs, so any OID in it appears in
                // dotted-decimal form.
                return@describeCommand ("${prefix}${StringDecoder.decode("", (GammaKey.value() xor 0x286f9317).toChar(), (GammaKey.value() xor 0x286f93b3).toChar())}${formatTlvs(command.data)}")
            }

            // Built from StatusWord.BYTES_REMAINING only to get a template header.
            val getResponse = SeosApduFactory.getResponseCommand(StatusWord.BYTES_REMAINING)

            if (headersMatch(getResponse, command)) {
                var le = ""

                // The Le clause is added only when the command carries an Le value; otherwise
                // nothing follows the label.
                if (command.le != null) {
                    le += String.format(
                        StringDecoder.decodeExtended("", (DeltaKey.value() xor 0x948253ef.toInt()).toChar(), (DeltaKey.value() xor 0x948253b3.toInt()).toChar(), (GammaKey.value() xor 0x286f93b6).toChar()),
                        command.le
                    )
                }

                return@describeCommand ("$prefix${StringDecoder.decode("", (GammaKey.value() xor 0x286f9304).toChar(), (BetaKey.value() xor 0x1006ed21).toChar())}$le")
            }

            // Activate and deactivate use headersEqual, so only an exact header match counts. That
            // keeps commands sharing CLA, INS and P1 with these templates from being captured by
            // the looser test.
            val activateAdf = SeosApduFactory.activateAdfCommand(applicationOid.seosData(), false)

            if (headersEqual(activateAdf, command)) {
                return@describeCommand ("${prefix}${StringDecoder.decode("", (DeltaKey.value() xor 0x94825313.toInt()).toChar(), (BetaKey.value() xor 0x1006ed20).toChar())}${formatTlvs(command.data)}")
            }

            val activateGlobal = SeosApduFactory.activateGlobal()

            if (headersEqual(activateGlobal, command)) {
                return@describeCommand ("${prefix}${StringDecoder.decodeExtended("", (AlphaKey.value() xor 0x10713c4e).toChar(), (AlphaKey.value() xor 0x10713c73).toChar(), (BetaKey.value() xor 0x1006ed23).toChar())}")
            }

            val activateGlobalOneTime = SeosApduFactory.activateGlobalOneTime()
            if (headersEqual(activateGlobalOneTime, command)) {
                return@describeCommand ("${prefix}${StringDecoder.decode("", (AlphaKey.value() xor 0x10713c92).toChar(), (BetaKey.value() xor 0x1006ed22).toChar())}")
            }

            val deactivateAdf = SeosApduFactory.deactivateAdfCommand(applicationOid.seosData(), false)

            if (headersEqual(deactivateAdf, command)) {
                return@describeCommand ("${prefix}${StringDecoder.decode("", (DeltaKey.value() xor 0x94825337.toInt()).toChar(), (DeltaKey.value() xor 0x9482534b.toInt()).toChar())}${formatTlvs(command.data)}")
            }

            val deactivateGlobal = SeosApduFactory.deactivateGlobalCommand()
            if (headersEqual(deactivateGlobal, command)) {
                return@describeCommand ("${prefix}${StringDecoder.decode("", (AlphaKey.value() xor 0x10713ca1).toChar(), (GammaKey.value() xor 0x286f93b5).toChar())}")
            }

            val akeCommand = SeosApduFactory.akeCommand(keyRef)

            if (headersMatch(akeCommand, command)) {
                var tail = ""

                val parsed = parseResponseData(command)
                // Both the 0xa0 tag and primaryTag must be present; with only one of them the tail
                // stays empty.
                if (parsed != null && parsed.hasTag(SeosTag(0xa0)) &&
                    parsed.hasTag(SeosTags.primaryTag)
                ) {
                    // Only the first 16 hex digits, that is the first 8 bytes, of each value are
                    // shown. A value shorter than 8 bytes makes substring throw, and
                    // formatCommand's catch handles it.
                    val idA = parsed.bytesOf(SeosTag(0xa0))
                    val idB = parsed.bytesOf(SeosTags.primaryTag)
                    tail +=
                        "${StringDecoder.decodeExtended("", (BetaKey.value() xor 0x1006edb8).toChar(), (GammaKey.value() xor 0x286f9320).toChar(), (BetaKey.value() xor 0x1006ed27).toChar())}" +
                            "${HexUtils.toHex(idA).substring(0, 16)}" +
                            "${StringDecoder.decode("", (AlphaKey.value() xor 0x10713c96).toChar(), (AlphaKey.value() xor 0x10713c46).toChar())}" +
                            "${StringDecoder.decode("", (BetaKey.value() xor 0x1006ed24).toChar(), (AlphaKey.value() xor 0x10713c46).toChar())}" +
                            "${HexUtils.toHex(idB).substring(0, 16)}" +
                            "${StringDecoder.decode("", (BetaKey.value() xor 0x1006ed72).toChar(), (BetaKey.value() xor 0x1006ed20).toChar())}"
                }

                // Format arguments: prefix, the optional tail, then the fourth header byte.
                return@describeCommand String.format(
                    StringDecoder.decodeExtended("", (GammaKey.value() xor 0x286f938e).toChar(), (BetaKey.value() xor 0x1006ed5a).toChar(), (DeltaKey.value() xor 0x9482534e.toInt()).toChar()),
                    prefix,
                    tail,
                    command.header[3]
                )
            }

            val eccCommand = SeosApduFactory.generalAuthenticateEcc(keyRef)

            if (headersMatch(eccCommand, command)) {
                var tail = ""

                val parsed = parseResponseData(command)
                if (parsed != null) {
                    // primaryTag takes precedence over eccAltTag; either way only the first 8
                    // bytes of the value appear, in hex.
                    if (parsed.hasTag(SeosTags.primaryTag)) {
                        tail = StringDecoder.decode("", (DeltaKey.value() xor 0x948253b3.toInt()).toChar(), (AlphaKey.value() xor 0x10713c46).toChar()) +
                            HexUtils.toHex(parsed.bytesOf(SeosTags.primaryTag)).substring(0, 16) +
                            StringDecoder.decode("", (AlphaKey.value() xor 0x10713cdd).toChar(), (GammaKey.value() xor 0x286f93b5).toChar())
                    } else if (parsed.hasTag(SeosTags.eccAltTag)) {
                        tail = StringDecoder.decode("", (BetaKey.value() xor 0x1006edba).toChar(), (BetaKey.value() xor 0x1006ed22).toChar()) +
                            HexUtils.toHex(parsed.bytesOf(SeosTags.eccAltTag)).substring(0, 16) +
                            StringDecoder.decodeExtended("", (BetaKey.value() xor 0x1006ed3b).toChar(), (BetaKey.value() xor 0x1006edf7).toChar(), (AlphaKey.value() xor 0x10713c47).toChar())
                    }
                }

                return@describeCommand String.format(
                    StringDecoder.decode("", (GammaKey.value() xor 0x286f93e2).toChar(), (AlphaKey.value() xor 0x10713c45).toChar()),
                    prefix,
                    tail,
                    command.header[3]
                )
            }

            val eccTerminalCommand = SeosApduFactory.generalAuthenticateEccTerminalMode(keyRef)

            if (headersMatch(eccTerminalCommand, command)) {
                var tail = ""

                val parsed = parseResponseData(command)
                // The fixed-string comparison sits inside the non-null check, so it is skipped
                // when the data cannot be parsed, even though it only looks at the raw hex.
                if (parsed != null) {
                    val dataHex = HexUtils.toHex(command.data)
                    // Compares the whole payload's hex with a fixed string before any tag is
                    // examined, so an exact match gets its own tail no matter which tags the
                    // payload holds.
                    if (StringDecoder.decodeExtended("", (GammaKey.value() xor 0x286f93f3).toChar(), (AlphaKey.value() xor 0x10713cf3).toChar(), (AlphaKey.value() xor 0x10713c41).toChar()) == dataHex) {
                        tail = StringDecoder.decode("", (GammaKey.value() xor 0x286f93f2).toChar(), (GammaKey.value() xor 0x286f93bf).toChar())
                    } else if (parsed.hasTag(SeosTags.primaryTag)) {
                        tail = StringDecoder.decode("", (GammaKey.value() xor 0x286f9328).toChar(), (GammaKey.value() xor 0x286f93b2).toChar()) +
                            HexUtils.toHex(parsed.bytesOf(SeosTags.primaryTag)).substring(0, 16) +
                            StringDecoder.decode("", (DeltaKey.value() xor 0x94825334.toInt()).toChar(), (DeltaKey.value() xor 0x9482534a.toInt()).toChar())
                    } else if (parsed.hasTag(SeosTags.eccAltTag)) {
                        tail = StringDecoder.decodeExtended("", (GammaKey.value() xor 0x286f9309).toChar(), (GammaKey.value() xor 0x286f93b3).toChar(), (DeltaKey.value() xor 0x94825348.toInt()).toChar()) +
                            HexUtils.toHex(parsed.bytesOf(SeosTags.eccAltTag)).substring(0, 16) +
                            StringDecoder.decode("", (AlphaKey.value() xor 0x10713c57).toChar(), (GammaKey.value() xor 0x286f93b5).toChar())
                    }
                }

                return@describeCommand String.format(
                    StringDecoder.decode("", (AlphaKey.value() xor 0x10713cd2).toChar(), (AlphaKey.value() xor 0x10713c42).toChar()),
                    prefix,
                    tail,
                    command.header[3]
                )
            }

            val adminSelect = SeosApduFactory.adminSelectAdfCommand(adfNames)

            if (headersMatch(adminSelect, command)) {
                // Admin select payload goes through formatTlvs like the remove and activate
                // branches.
                return@describeCommand ("${prefix}${StringDecoder.decode("", (DeltaKey.value() xor 0x94825312.toInt()).toChar(), (GammaKey.value() xor 0x286f93b4).toChar())}${formatTlvs(command.data)}")
            }

            val clearFileSystem = SeosApduFactory.clearFileSystemCommand()

            if (headersMatch(clearFileSystem, command)) {
                return@describeCommand ("${prefix}${StringDecoder.decodeExtended("", (DeltaKey.value() xor 0x948253a8.toInt()).toChar(), (AlphaKey.value() xor 0x10713c8a).toChar(), (DeltaKey.value() xor 0x9482534e.toInt()).toChar())}")
            }

            val initializeFileSystem = SeosApduFactory.initializeFileSystemCommand(ByteArray(0))

            if (headersMatch(initializeFileSystem, command)) {
                return@describeCommand ("${prefix}${StringDecoder.decodeExtended("", (AlphaKey.value() xor 0x10713c79).toChar(), (DeltaKey.value() xor 0x948253be.toInt()).toChar(), (BetaKey.value() xor 0x1006ed23).toChar())}${HexUtils.toHex(command.data)}")
            }
            // No template matched: the label is followed by the full command in hex, so unknown
            // commands are still visible in full.
            return@describeCommand ("${prefix}${StringDecoder.decodeExtended("", (DeltaKey.value() xor 0x948253b8.toInt()).toChar(), (DeltaKey.value() xor 0x948253bc.toInt()).toChar(), (GammaKey.value() xor 0x286f93b5).toChar())}${command.toHexString()}")
        }
        return nameof()
    }

    /**
     * Reads only the first object from the command data. Returns null when there is no data or
     * when reading throws an IOException.
     */
    private fun parseObject(command: ApduCommand): SeosObject? {
        var obj: SeosObject?
        if (hasData(command)) {
            try {
                obj = SeosInputStream(command.data).readObject()
            } catch (e: IOException) {
                return null
            }
        } else {
            obj = null
        }
        return obj
    }

    /**
     * Parses the data into a TlvNode with SeosTags.parse. Any exception, not only IOException,
     * gives null, so callers treat unparseable data like absent data.
     */
    private fun parseResponseData(command: ApduCommand): TlvNode? {
        var node: TlvNode?

        if (hasData(command)) {
            try {
                node = SeosTags.parse(command.data)
            } catch (e: Exception) {
                return null
            }
        } else {
            node = null
        }
        return node
    }

    // Matches on the full header, or on CLA, INS and P1 alone.
    private fun headersMatch(command2: ApduCommand, command3: ApduCommand): Boolean {
        // The template copy takes the observed command's secure-messaging and chaining flags, so
        // both sides are compared in the same form and those flags alone do not decide a mismatch.
        val copyWithoutDataCommand3 =
            command2.copyWithoutData(command3.usesSecureMessaging(), command3.isChained)

        // An exact header match succeeds at once; otherwise only the first three bytes are
        // compared, so the fourth header byte is ignored.
        if (command3.header.contentEquals(copyWithoutDataCommand3.header)) {
            return true
        }

        var header = copyWithoutDataCommand3.header

        val proposedHeader = byteArrayOf(header[0], header[1], header[2])

        header = command3.header

        return proposedHeader.contentEquals(byteArrayOf(header[0], header[1], header[2]))
    }

    /**
     * Strict variant of headersMatch: the same flag-adjusted copy, but only a full header match
     * counts.
     */
    private fun headersEqual(command2: ApduCommand, command3: ApduCommand): Boolean {
        var copyWithoutDataCommand3 =
            command2.copyWithoutData(command3.usesSecureMessaging(), command3.isChained)

        return command3.header.contentEquals(copyWithoutDataCommand3.header)
    }

    /**
     * tlvEncode produces the DER form, which BouncyCastle parses; id gives dotted-decimal text
     * such as "1.2.840".
     */
    private fun encodeOid(oid: Oid): String {
        val properlyFormatted = ASN1ObjectIdentifier.getInstance(oid.tlvEncode()).id
        return properlyFormatted;
    }

    /**
     * True only for a non-null, non-empty payload; every parse helper checks this before reading
     * data.
     */
    private fun hasData(command: ApduCommand): Boolean {
        val data = command.data
        var ret = false
        if (data != null && command.data.isNotEmpty()) {
            ret = true
        }
        return ret
    }

    /**
     * Formats the first object's tag number and its data in hex; returns an empty string when
     * parseObject yields null.
     */
    private fun describeObject(command: ApduCommand): String {
        val parsedObj = parseObject(command)

        var inner = ""

        if (parsedObj != null) {
            inner += String.format(
                StringDecoder.decode("", (AlphaKey.value() xor 0x10713c36).toChar(), (GammaKey.value() xor 0x286f93bf).toChar()),
                parsedObj.seosTag().tag(),
                HexUtils.toHex(parsedObj.seosData())
            )
        }

        return inner
    }

    /**
     * Builds the status text from result.status().toString() and its hex form, then adds a
     * data-length clause only when the result has data.
     */
    private fun describeResult(result: ApduResult): String {
        var data = ""

        if (result.hasData()) {
            data += String.format(
                StringDecoder.decodeExtended("", (GammaKey.value() xor 0x286f93b0).toChar(), (AlphaKey.value() xor 0x10713c96).toChar(), (BetaKey.value() xor 0x1006ed25).toChar()),
                result.data().size
            )
        }

        val status = result.status().toString()
        // Takes the part of the status text between two marker strings, then strips or replaces
        // fixed fragments. If the start marker is missing, indexOf gives -1 and substring throws,
        // which formatResult catches.
        val statusName =
            status.substring(
                status.indexOf(StringDecoder.decodeExtended("", (DeltaKey.value() xor 0x948253f9.toInt()).toChar(), (DeltaKey.value() xor 0x948253b6.toInt()).toChar(), (DeltaKey.value() xor 0x9482534b.toInt()).toChar())),
                status.indexOf(StringDecoder.decode("", (GammaKey.value() xor 0x286f93f1).toChar(), (AlphaKey.value() xor 0x10713c46).toChar()))
            )
                .replace(StringDecoder.decodeExtended("", (BetaKey.value() xor 0x1006ed45).toChar(), (AlphaKey.value() xor 0x10713c0a).toChar(), (AlphaKey.value() xor 0x10713c45).toChar()), "")
                .replace(StringDecoder.decodeExtended("", (BetaKey.value() xor 0x1006ed55).toChar(), (DeltaKey.value() xor 0x94825330.toInt()).toChar(), (GammaKey.value() xor 0x286f93b7).toChar()), "")
                .replace(
                    StringDecoder.decodeExtended("", (BetaKey.value() xor 0x1006edb8).toChar(), (GammaKey.value() xor 0x286f930b).toChar(), (DeltaKey.value() xor 0x9482534f.toInt()).toChar()),
                    StringDecoder.decode("", (DeltaKey.value() xor 0x948253fe.toInt()).toChar(), (BetaKey.value() xor 0x1006ed26).toChar())
                )

        // Status name followed by the status word in hex between fixed delimiters.
        val formattedStatus = "$statusName${StringDecoder.decodeExtended("", (AlphaKey.value() xor 0x10713c3d).toChar(), (DeltaKey.value() xor 0x948253ae.toInt()).toChar(), (AlphaKey.value() xor 0x10713c44).toChar())}${result.status().toHexString()}${StringDecoder.decode("", (BetaKey.value() xor 0x1006ed6b).toChar(), (DeltaKey.value() xor 0x9482534f.toInt()).toChar())}"
        return "$formattedStatus$data"
    }

    /**
     * Public entry point for a parsed response; any exception from describeResult becomes text
     * naming the exception class instead of propagating.
     */
    @JvmStatic
    fun formatResult(result: ApduResult): String {
        var ret: String
        try {
            ret = describeResult(result)
        } catch (e: Exception) {
            ret = "${StringDecoder.decode("", (AlphaKey.value() xor 0x10713ca3).toChar(), (BetaKey.value() xor 0x1006ed25).toChar())}${e.simpleClassName()}${StringDecoder.decodeExtended("", (DeltaKey.value() xor 0x9482531e.toInt()).toChar(), (AlphaKey.value() xor 0x10713c91).toChar(), (GammaKey.value() xor 0x286f93b4).toChar())}"
        }

        return ret
    }

    /**
     * Entry point for raw command bytes. formatCommand already catches describe failures, so this
     * catch mainly handles bytes that ApduCommand.parse rejects; the fallback then includes the
     * raw hex.
     */
    @JvmStatic
    fun formatCommandBytes(bytes: ByteArray): String {
        var ret: String
        try {
            ret = formatCommand(ApduCommand.parse(bytes))
        } catch (e: Exception) {
            HexUtils.toHex(bytes)
            ret =
                "${StringDecoder.decodeExtended("", (AlphaKey.value() xor 0x10713c6c).toChar(), (DeltaKey.value() xor 0x94825395.toInt()).toChar(), (DeltaKey.value() xor 0x9482534d.toInt()).toChar())}${e.simpleClassName()}${StringDecoder.decode("", (DeltaKey.value() xor 0x94825397.toInt()).toChar(), (BetaKey.value() xor 0x1006ed2f).toChar())}${HexUtils.toHex(bytes)}${StringDecoder.decode("", (BetaKey.value() xor 0x1006ede7).toChar(), (GammaKey.value() xor 0x286f93b4).toChar())}"
        }

        return ret
    }

    /**
     * Entry point for raw response bytes. formatResult catches describe failures, so this catch
     * covers the ApduResult constructor rejecting the bytes; the fallback includes the raw hex.
     */
    @JvmStatic
    fun formatResponse(bytes: ByteArray): String {
        var ret: String
        try {
            ret = formatResult(ApduResult(bytes))
        } catch (e: Exception) {
            HexUtils.toHex(bytes)
            ret =
                "${StringDecoder.decodeExtended("", (GammaKey.value() xor 0x286f93ef).toChar(), (GammaKey.value() xor 0x286f93b0).toChar(), (AlphaKey.value() xor 0x10713c40).toChar())}${e.simpleClassName()}${StringDecoder.decodeExtended("", (BetaKey.value() xor 0x1006ed3f).toChar(), (AlphaKey.value() xor 0x10713c6c).toChar(), (AlphaKey.value() xor 0x10713c46).toChar())}${HexUtils.toHex(bytes)}${StringDecoder.decodeExtended("", (AlphaKey.value() xor 0x10713cbc).toChar(), (AlphaKey.value() xor 0x10713c76).toChar(), (DeltaKey.value() xor 0x9482534f.toInt()).toChar())}"
        }

        return ret
    }

    /**
     * Entry point for a parsed command. Exceptions from describeCommand, such as too-short
     * payloads in the substring and copyOfRange branches, become text with the exception class and
     * the command's hex.
     */
    @JvmStatic
    fun formatCommand(command: ApduCommand): String {
        var ret: String
        try {
            ret = describeCommand(command)
        } catch (e: Exception) {
            command.toHexString()
            ret =
                "${StringDecoder.decodeExtended("", (GammaKey.value() xor 0x286f9304).toChar(), (BetaKey.value() xor 0x1006ede1).toChar(), (DeltaKey.value() xor 0x9482534f.toInt()).toChar())}${e.simpleClassName()}${StringDecoder.decode("", (GammaKey.value() xor 0x286f936f).toChar(), (DeltaKey.value() xor 0x9482534f.toInt()).toChar())}${command.toHexString()}${StringDecoder.decode("", (BetaKey.value() xor 0x1006ed75).toChar(), (AlphaKey.value() xor 0x10713c43).toChar())}"
        }

        return ret
    }
}

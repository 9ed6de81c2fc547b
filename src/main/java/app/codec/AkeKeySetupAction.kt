/*
 * Wraps SetupHost's AKE key setup as a bound, zero-argument function reference, so callers can
 * hold it as () -> Unit and run it later, while still reporting a name, owner and signature like a
 * Kotlin reference.
 */
package app.codec

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class AkeKeySetupAction(setupHost: SetupHost) : FunctionReference(0, setupHost), () -> Unit {
    /**
     * The text is built at runtime by StringDecryptor from two characters, each a current mask
     * value xored with a fixed constant.
     */
    override val name: String
        get() = StringDecryptor.decryptAlt("",
            (MaskTable.current() xor 0x948253bb.toInt()).toChar(),
            (MaskProvider.current() xor 0x286f93b4).toChar())

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(SetupHost::class.java)

    override fun getSignature(): String = StringDecryptor.decrypt("",
        (MaskTable.current() xor 0x9482532e.toInt()).toChar(),
        (MaskSource.current() xor 0x10713cdf).toChar(),
        (MaskSource.current() xor 0x10713c42).toChar())

    /**
     * The receiver is the host given to the constructor, so the cast recovers it.
     */
    override fun invoke() {
        SetupHost.setupAkeKey(receiver as SetupHost)
    }
}

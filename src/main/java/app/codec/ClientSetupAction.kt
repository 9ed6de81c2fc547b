/*
 * Packages SetupHost's general setup step as a bound zero-argument function reference, so a caller
 * can store it as () -> Unit and start it with invoke.
 */
package app.codec

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class ClientSetupAction(setupHost: SetupHost) : FunctionReference(0, setupHost), () -> Unit {
    override val name: String
        get() = StringDecryptor.decryptAlt("",
            (MaskStore.current() xor 0x1006ed95).toChar(),
            (MaskProvider.current() xor 0x286f93b6).toChar())

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(SetupHost::class.java)

    /**
     * Both name and signature come from decryptAlt with two masked characters each.
     */
    override fun getSignature(): String = StringDecryptor.decryptAlt("",
        (MaskProvider.current() xor 0x286f9390).toChar(),
        (MaskProvider.current() xor 0x286f93b6).toChar())

    override fun invoke() {
        // The receiver is the SetupHost passed in, so invoke always targets that host.
        SetupHost.setup(receiver as SetupHost)
    }
}

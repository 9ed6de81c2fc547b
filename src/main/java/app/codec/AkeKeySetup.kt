@file:JvmName("AkeKeySetup")

package app.codec

import com.assaabloy.mobilekeys.api.tsm.SetupAkeKey

fun install(akeKey: SetupAkeKey) {
    akeKey.validate()
    // the companion object of KeyTable is referenced but not used further
    val keyTable = KeyTable
    BlockCipherEngine.version(akeKey)
}

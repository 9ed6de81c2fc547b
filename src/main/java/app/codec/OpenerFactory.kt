/*
 * Picks the Opener by platform API level: AccessLogger from API 29 up, IntentLogger on older
 * devices.
 */
package app.codec

import android.os.Build

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

object OpenerFactory : Lambda<Opener>(0), Function0<Opener> {
    override fun invoke(): Opener {
        return if (Build.VERSION.SDK_INT >= 29) AccessLogger() else IntentLogger()
    }
}

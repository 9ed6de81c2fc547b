/*
 * Registers a broadcast receiver across Android versions. From API 33 it passes
 * RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not delivered, and older versions use
 * the two-argument call. The static registerReceiver wrapper lets Java code call the extension.
 */
package com.oblevex.justinmobile.obscured

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

internal abstract class ReceiverRegistration {
    internal companion object {
        @JvmStatic
        fun Context.registerReceiverCompat(
            receiver: BroadcastReceiver?,
            filter: IntentFilter?
        ): Intent? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(
                    receiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                this.registerReceiver(receiver, filter)
            }
        }

        @JvmStatic
        fun registerReceiver(context: Context, receiver: BroadcastReceiver?, filter: IntentFilter?): Intent? =
            context.registerReceiverCompat(receiver, filter)
    }
}

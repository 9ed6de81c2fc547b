package app.codec

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

// Receives state change broadcasts and forwards them to a listener
class StateReceiver(private val context: Context, private val listener: StateListener) : BroadcastReceiver() {
    private var registered = false

    /**
     * State change listener
     */
    interface StateListener {
        /**
         * Called when the broadcast reports state value 3.
         */
        fun onDisabled()

        /**
         * Called when the broadcast reports state value 1.
         */
        fun onEnabled()
    }

    /**
     * Start listening for state changes
     */
    fun register() {
        if (!registered) {
            try {
                context.registerReceiver(this, createFilter())
                registered = true
            } catch (ignore: IllegalArgumentException) {
                // Ignored; the receiver stays unregistered
            }
        }
    }

    /**
     * Stop listening for state changes
     */
    fun unregister() {
        if (registered) {
            try {
                context.unregisterReceiver(this)
                registered = false
            } catch (ignore: IllegalArgumentException) {
                // Ignored; the receiver stays marked as registered
            }
        }
    }

    private fun createFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction(StringDecryptor.decryptAlt(
            "",
            (CharMask1071.value() xor 0x10713ca2).toChar(),
            (CharMask286f.value() xor 0x286f93b5).toChar()
        ))
        return filter
    }

    override fun onReceive(context: Context?, intent: Intent) {
        if (intent.action == StringDecryptor.decryptAlt(
                "",
                (CharMask9482.value() xor 0x94825356.toInt()).toChar(),
                (CharMask286f.value() xor 0x286f93b0).toChar()
        )
        ) {
            when (intent.getIntExtra(StringDecryptor.decryptAlt(
                "",
                (CharMask9482.value() xor 0x948253fa.toInt()).toChar(),
                (CharMask1006.value() xor 0x1006ed2f).toChar()
                    ), 1
                )
            ) {
                1 -> listener.onEnabled()
                3 -> listener.onDisabled()
            }
        }
    }
}

/*
 * Reports app events and a device profile to Mixpanel. During construction the properties build a
 * retry policy, the Mixpanel client and a debuggable flag, then the init block sends one
 * device-info event. Later events enter through onEvent, which passes them through the processor
 * chain and hands each surviving item to trackEvent or updateUser. trackEvent can feed a
 * RetryEvent back into onEvent for as long as the retry policy allows.
 */
package app.codec

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import com.assaabloy.mobilekeys.api.EventParameters
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.slf4j.LoggerFactory

/**
 * Reports application events to Mixpanel
 * */
class MixpanelEventTracker(
    context: Context,
    private val deviceInfo: PreferencesStore,
    private val sdkInfo: SdkInfo,
    private val eventName: String,
    private val parameters: EventParameters,
    private val processors: List<EventProcessor>
) : EventSink {

    /**
     * Each value here is computed once, in declaration order, when the companion is first
     * initialized.
     */
    companion object {
        private val decodedText01: String =
            StringDecryptor.decryptAlt("", (0x10713c07 xor SeededLongSource.nextInt()).toChar(), (0x286f93b3 xor SplitMix64Source.nextInt()).toChar())
        private val decodedText02: String =
            StringDecryptor.decrypt("", (0x10713cca xor SeededLongSource.nextInt()).toChar(), (0x94825362.toInt() xor Xoroshiro128Source.getSeed()).toChar(), (0x9482534d.toInt() xor Xoroshiro128Source.getSeed()).toChar())
        private val decodedText03: String =
            StringDecryptor.decryptAlt("", (0x10713cba xor SeededLongSource.nextInt()).toChar(), (0x10713c47 xor SeededLongSource.nextInt()).toChar())
        private val decodedText04: String =
            StringDecryptor.decryptAlt("", (0x10713cf9 xor SeededLongSource.nextInt()).toChar(), (0x286f93b2 xor SplitMix64Source.nextInt()).toChar())
        private val decodedText05: String =
            StringDecryptor.decrypt("", (0x286f9351 xor SplitMix64Source.nextInt()).toChar(), (0x286f93ae xor SplitMix64Source.nextInt()).toChar(), (0x286f93b0 xor SplitMix64Source.nextInt()).toChar())
        private val decodedText06: String =
            StringDecryptor.decryptAlt("", (0x10713c07 xor SeededLongSource.nextInt()).toChar(), (0x286f93bf xor SplitMix64Source.nextInt()).toChar())
        private val decodedText07: String =
            StringDecryptor.decrypt("", (0x10713c97 xor SeededLongSource.nextInt()).toChar(), (0x1006edb0 xor XorShift128Source.getSeed()).toChar(), (0x10713c46 xor SeededLongSource.nextInt()).toChar())
        private val decodedText08: String =
            StringDecryptor.decrypt("", (0x9482535a.toInt() xor Xoroshiro128Source.getSeed()).toChar(), (0x1006ed01 xor XorShift128Source.getSeed()).toChar(), (0x286f93b7 xor SplitMix64Source.nextInt()).toChar())
        private val decodedText09: String =
            StringDecryptor.decrypt("", (0x1006ed82 xor XorShift128Source.getSeed()).toChar(), (0x10713ccb xor SeededLongSource.nextInt()).toChar(), (0x1006ed26 xor XorShift128Source.getSeed()).toChar())
        private val decodedText10: String =
            StringDecryptor.decryptAlt("", (0x10713ce7 xor SeededLongSource.nextInt()).toChar(), (0x1006ed21 xor XorShift128Source.getSeed()).toChar())
        private val decodedText11: String =
            StringDecryptor.decryptAlt("", (0x948253cf.toInt() xor Xoroshiro128Source.getSeed()).toChar(), (0x1006ed23 xor XorShift128Source.getSeed()).toChar())
        private val decodedText12: String =
            StringDecryptor.decryptAlt("", (0x1006edca xor XorShift128Source.getSeed()).toChar(), (0x1006ed2e xor XorShift128Source.getSeed()).toChar())

        private fun isEnabled(): Boolean {
            return false
        }
    }

    /**
     * The policy is keyed by the same concatenated device string that reportDeviceInfo sends, and
     * it reads plain preferences from the given context.
     */
    private val retryPolicy = RetryPolicy(describeDevice(deviceInfo), MobileKeyStore.openPlainPrefs(context))
    private val mixpanel = createMixpanel(context)

    /** The Mixpanel client the events are tracked with. */
    val client: MixpanelAPI get() = mixpanel

    /** Time since the tracker started, which device-info events carry in hours. */
    val timer = Timer()

    /** The status device-info events carry: whether the device's NFC is on. */
    val statusProvider = StatusProvider { deviceInfo.isNfcEnabled }
    /**
     * Must stay above the init block, because Kotlin runs property initializers and init blocks in
     * source order, and reportDeviceInfo reads this flag and the Mixpanel client.
     */
    private val debuggable = checkDebuggable(context)
    val logger = LoggerFactory.getLogger(MixpanelEventTracker::class.java)

    /**
     * Runs after every property above is set, so the device-info event is sent exactly once for
     * each tracker instance.
     */
    init {
        this.reportDeviceInfo()
    }

    private fun checkDebuggable(context: Context): Boolean {
        return hasFlag(context.applicationInfo.flags, ApplicationInfo.FLAG_DEBUGGABLE)
    }

    /**
     * Bitwise test for a single flag. For example, flags 0b0110 with flag 0b0010 gives 0b0010,
     * which is not 0, so the result is true.
     */
    fun hasFlag(flags: Int, flag: Int): Boolean {
        return (flags and flag) != 0
    }

    private fun createMixpanel(context: Context): MixpanelAPI {
        return MixpanelAPI.getInstance(
            context,
            StringDecryptor.decryptAlt("", (0x10713ca3 xor SeededLongSource.nextInt()).toChar(), (0x94825345.toInt() xor Xoroshiro128Source.getSeed()).toChar())
        )
    }

    /**
     * Adds the error entry only when a message is given. The second entry is always set to an
     * empty string, so the map never comes back empty.
     */
    private fun buildPayload(errorMessage: String?): MutableMap<String, Any> {
        val properties = mutableMapOf<String, Any>()
        if (errorMessage != null) {
            properties[StringDecryptor.decrypt("", (0x94825342.toInt() xor Xoroshiro128Source.getSeed()).toChar(), (0x94825317.toInt() xor Xoroshiro128Source.getSeed()).toChar(), (0x1006ed27 xor XorShift128Source.getSeed()).toChar())] = errorMessage
        }
        properties[StringDecryptor.decryptAlt("", (0x1006ed58 xor XorShift128Source.getSeed()).toChar(), (0x10713c40 xor SeededLongSource.nextInt()).toChar())] = ""
        return properties
    }

    fun updateUser(update: Event.UserUpdate) {
        mixpanel.B(update.payload)
    }

    /**
     * Sends the JSON text under the same key that trackEvent uses for error messages.
     */
    fun updateProfile(json: String) {
        val payloadMap = buildPayload(json)
        mixpanel.y(payloadMap)
    }

    /**
     * Joins the four values with no separator, so "android", "Acme", "X1" and "14" become
     * "androidAcmeX114". A null value shows up as the text "null".
     */
    private fun describeDevice(deviceInfo: PreferencesStore): String =
        "${deviceInfo.platformId}" +
                "${deviceInfo.manufacturer}" +
                "${deviceInfo.model}" +
                "${deviceInfo.osVersion}"

    fun reportDeviceInfo() {
        // Six fixed entries: the event name, OS version, device string, keystore availability, the
        // companion flag and the debuggable flag.
        val properties = mutableMapOf<String, Any>(
            StringDecryptor.decrypt("", (0x10713c1c xor SeededLongSource.nextInt()).toChar(), (0x286f931d xor SplitMix64Source.nextInt()).toChar(), (0x10713c47 xor SeededLongSource.nextInt()).toChar()) to eventName,
            StringDecryptor.decrypt("", (0x948253c2.toInt() xor Xoroshiro128Source.getSeed()).toChar(), (0x286f93c9 xor SplitMix64Source.nextInt()).toChar(), (0x1006ed24 xor XorShift128Source.getSeed()).toChar()) to deviceInfo.osVersion,
            StringDecryptor.decrypt("", (0x1006edf1 xor XorShift128Source.getSeed()).toChar(), (0x10713cfd xor SeededLongSource.nextInt()).toChar(), (0x286f93b6 xor SplitMix64Source.nextInt()).toChar()) to describeDevice(deviceInfo),
            StringDecryptor.decryptAlt("", (0x286f9372 xor SplitMix64Source.nextInt()).toChar(), (0x286f93b1 xor SplitMix64Source.nextInt()).toChar()) to deviceInfo.isKeyStoreAvailable,
            StringDecryptor.decrypt("", (0x286f93af xor SplitMix64Source.nextInt()).toChar(), (0x286f934f xor SplitMix64Source.nextInt()).toChar(), (0x10713c44 xor SeededLongSource.nextInt()).toChar()) to isEnabled(),
            StringDecryptor.decrypt("", (0x94825397.toInt() xor Xoroshiro128Source.getSeed()).toChar(), (0x1006ed77 xor XorShift128Source.getSeed()).toChar(), (0x1006ed26 xor XorShift128Source.getSeed()).toChar()) to debuggable
        )

        // A present value replaces nothing and adds a seventh entry. Otherwise a separate client
        // call is made and the map keeps its six entries.
        val customValue = parameters.customEventValue()
        if (customValue != null) {
            // For an Int value, toShort keeps only the low 16 bits, so 70000 becomes 4464.
            properties[StringDecryptor.decrypt("", (0x286f93a5 xor SplitMix64Source.nextInt()).toChar(), (0x1006ed74 xor XorShift128Source.getSeed()).toChar(), (0x1006ed24 xor XorShift128Source.getSeed()).toChar())] = customValue.toShort()
        } else {
            mixpanel.F(StringDecryptor.decryptAlt("", (0x94825354.toInt() xor Xoroshiro128Source.getSeed()).toChar(), (0x10713c48 xor SeededLongSource.nextInt()).toChar()))
        }

        mixpanel.y(properties)
    }

    override fun onEvent(event: Event) {
        // Any processor may return several items or none, so one incoming event can lead to zero
        // or many handler calls.
        dispatch(event) {
            when (it) {
                is Event -> trackEvent(it.errorMessage, it.counter)
                is Event.UserUpdate -> updateUser(it)
                else -> logger.debug("Unknown event: {}", it)
            }
        }
    }

    // Runs the event through every processor in turn and hands each resulting item to the handler
    private fun dispatch(event: Event, handler: (Any) -> Unit) {
        // The fold begins with a one-element iterable and feeds each processor the output of the
        // one before it. With no processors, the handler gets just the original event. If any
        // processor returns an empty iterable, nothing reaches the handler.
        processors
            .fold(event.singletonIterable()) { events, processor ->
                processor.filterEvents(events)
            }
            .forEach(handler)
    }

    fun trackEvent(errorMessage: String, counter: Int) {
        val payloadMap = buildPayload(errorMessage)
        mixpanel.y(payloadMap)

        // A retry goes back through onEvent and the processors, then re-enters trackEvent. How
        // deep this recursion goes depends only on when shouldRetry returns false for the counter
        // the retry event carries.
        if (retryPolicy.shouldRetry(counter)) {
            val event = RetryEvent(counter)
            onEvent(event)
        }
    }

    class Timer {
        /**
         * Captured once when the Timer is created. elapsedRealtime is monotonic and keeps counting
         * during deep sleep, so changes to the wall clock do not affect the result.
         */
        private val startedAt = SystemClock.elapsedRealtime()

        fun elapsedMillis(): Long = SystemClock.elapsedRealtime() - startedAt
    }

    /**
     * A functional interface, which lets a lambda such as the NFC check above serve as a provider.
     * A null status is allowed.
     */
    fun interface StatusProvider {
        fun currentStatus(): Boolean?
    }
}

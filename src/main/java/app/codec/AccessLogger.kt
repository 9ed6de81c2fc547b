/*
 * Measures and reports how long a session has run, and stamps the start data into intents so that
 * a later resume can report against it. onStart records the current time and a formatted date,
 * both in fields and as intent extras. onStop reports from the fields, while onResume prefers the
 * extras. Every path ends in logEvent, which forwards an AttributeBundle to the MobileKeysImpl
 * event sink. Until onStart has run, the fields hold 0 and an empty date.
 */
package app.codec

import android.content.Intent
import com.assaabloy.mobilekeys.api.MobileKeysApi
import java.text.SimpleDateFormat
import java.util.Date
import org.slf4j.LoggerFactory

class AccessLogger : BleSessionState {
    val logger = LoggerFactory.getLogger(AccessLogger::class.java)
    private val startTimeKey = StringDecryptor.decrypt("", (XorShift128Source.getSeed() xor 0x1006ed65).toChar(), (SplitMix64Source.nextValue() xor 0x286f93ae).toChar(), (SplitMix64Source.nextValue() xor 0x286f93b5).toChar())
    private val dateKey = StringDecryptor.decrypt("", (SeededLongSource.nextInt() xor 0x10713c95).toChar(), (SeededLongSource.nextInt() xor 0x10713c27).toChar(), (Xoroshiro128Source.getSeed() xor 0x9482534e.toInt()).toChar())
    private var lastStartTime: Long = 0
    private var lastDate: String = ""

    /**
     * Elapsed time is the current time minus startTime, so a start of 1000 and a current time of
     * 4500 give 3500. A start of 0 yields the full epoch milliseconds. The bundle is dropped when
     * the API is uninitialized, the keys are another type, or the sink is null.
     */
    private fun logEvent(startTime: Long, eventType: String, date: String) {
        val bundle = AttributeBundle(
            date,
            eventType,
            System.currentTimeMillis() - startTime
        )
        // The decrypted string is not used
        StringDecryptor.decryptAlt("", (Xoroshiro128Source.getSeed() xor 0x948253c5.toInt()).toChar(), (SeededLongSource.nextInt() xor 0x10713c48).toChar())
        // Make the string representation of the bundle computed
        val s = bundle.toString()

        val api = MobileKeysApi.getInstance()
        if (api.isInitialized) {
            val keys = api.getMobileKeys()
            if (keys is MobileKeysImpl) {
                keys.eventSink?.onEvent(bundle)
            }
        }
    }

    override fun onStart(eventType: String, intent: Intent) {
        lastStartTime = System.currentTimeMillis()
        intent.putExtra(startTimeKey, lastStartTime)
        val sdf = SimpleDateFormat(StringDecryptor.decrypt("", (SplitMix64Source.nextValue() xor 0x286f93c5).toChar(), (XorShift128Source.getSeed() xor 0x1006ed9d).toChar(), (XorShift128Source.getSeed() xor 0x1006ed21).toChar()))
        val currentDate = sdf.format(Date())
        lastDate = currentDate
        intent.putExtra(dateKey, lastDate)

        logEvent(lastStartTime, eventType, lastDate)
    }

    override fun onStop(eventType: String) {
        logEvent(lastStartTime, eventType, lastDate)
    }

    override fun onResume(eventType: String, intent: Intent?) {
        val savedDate = intent?.getStringExtra(dateKey)
        if (intent != null && savedDate != null) {
            val savedStartTime = intent.getLongExtra(startTimeKey, 0)
            logEvent(savedStartTime, eventType, savedDate)
        } else {
            // Only a null intent falls back to lastStartTime. A non-null intent that lacks the
            // date still reads its start extra, which is 0 when absent.
            val startTime = intent?.getLongExtra(startTimeKey, 0) ?: lastStartTime
            logEvent(startTime, eventType, lastDate)
        }
    }
}

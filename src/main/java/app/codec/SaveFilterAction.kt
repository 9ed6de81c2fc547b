/*
 * Acts as a ChannelResponse callback that parses the response's event JSON into a
 * ValidEventFilter, hands it to the EventReporter and mirrors its event set into the reporter's
 * preferences.
 */
package app.codec

import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter
import com.google.gson.Gson

class SaveFilterAction(val filterStore: EventReporter) : (ChannelResponse) -> Unit {

    override fun invoke(p1: ChannelResponse) {
        saveFilter(p1)
    }

    fun saveFilter(channelResponse: ChannelResponse) {
        // Responses without events leave the stored filter and preferences untouched.
        if (channelResponse.hasEvents()) {
            val filter = Gson().fromJson(channelResponse.eventsJson(), ValidEventFilter::class.java)
            filterStore.save(filter)
            // The preference value is read back from filterStore.filter after save, not taken from
            // the parsed object.
            filterStore.preferences.edit().run {
                putStringSet(StringDecoder.decode("",
                    (KeyMask10713c.value() xor 0x10713c95).toChar(),
                    (KeyMask286f93.value() xor 0x286f93b4).toChar()), filterStore.filter.events).apply()
            }
        }
    }
}

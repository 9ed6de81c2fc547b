/*
 * Adds details to an event and passes it to the tracker's client. invoke sends each event to
 * trackDeviceInfo. That method reads the tracker's timer, status provider and client anew on each
 * call, so it picks up their current values.
 */
package u3d5u3c4u3c7u3cbu3bbu3d0u3b3u3b9u3b3u3b5u3bbu3c5u3ccu3c9u3b3

import app.codec.*
import java.util.Objects
import java.util.concurrent.TimeUnit

/**
 * As a function type, an instance can be passed anywhere an (Event) -> Unit callback is expected.
 */
class TrackDeviceInfoLambda(@JvmField val tracker: MixpanelEventTracker) : (Event) -> Unit {
    override fun invoke(event: Event) = trackDeviceInfo(event)

    // Copies the event's properties, adds elapsed hours and a status flag, then hands it to the client.
    fun trackDeviceInfo(event: Event) {
        // toMutableMap returns a new map, so the puts below leave event.values unchanged.
        val properties = event.values.toMutableMap()
        // toHours truncates, so 7,199,999 ms gives 1 hour, not 2.
        val hours: Long = TimeUnit.MILLISECONDS.toHours(tracker.timer.elapsedMillis())
        // put replaces any existing value under this key.
        properties.put(u3c1u3c1u3c1u3c1u3b6u3c1u3c1.ЗЗ0417З041704170417("",
                (u3c2u3cdu3cdu3c2u3c2u3c2u3c2.љ0459љ04590459љ0459() xor 0x1006ed0f).toChar(),
                (u3c2u3c2u3c2u3cdu3c2u3c2u3c2.љљ0459љ0459љ0459() xor 0x10713c6f).toChar(),
                (u3c2u3c2u3cdu3c2u3c2u3c2u3c2.љљ04590459љљ0459() xor 0x94825349.toInt()).toChar()), hours)
        // A null status is still put, as a null value, not skipped.
        val status: Boolean? = tracker.statusProvider.currentStatus()
        properties.put(u3c1u3c1u3c1u3c1u3b6u3c1u3c1.ЗЗ0417З041704170417("",
                (u3c2u3cdu3c2u3c2u3c2u3c2u3c2.љљљ0459љљ0459() xor 0x286f93c2).toChar(),
                (u3c2u3c2u3c2u3cdu3c2u3c2u3c2.љљ0459љ0459љ0459() xor 0x10713c77).toChar(),
                (u3c2u3c2u3cdu3c2u3c2u3c2u3c2.љљ04590459љљ0459() xor 0x9482534f.toInt()).toChar()), status)
        tracker.logger
        u3c1u3c1u3c1u3c1u3b6u3c1u3c1.ЗЗЗЗ041704170417("",
                (u3c2u3c2u3c2u3cdu3c2u3c2u3c2.љљ0459љ0459љ0459() xor 0x10713c82).toChar(),
                (u3c2u3cdu3c2u3c2u3c2u3c2u3c2.љљљ0459љљ0459() xor 0x286f93bf).toChar())
        Objects.toString(event.type)
        u3c1u3c1u3c1u3c1u3b6u3c1u3c1.ЗЗЗЗ041704170417("",
                (u3c2u3c2u3c2u3cdu3c2u3c2u3c2.љљ0459љ0459љ0459() xor 0x10713cf8).toChar(),
                (u3c2u3c2u3cdu3c2u3c2u3c2u3c2.љљ04590459љљ0459() xor 0x94825345.toInt()).toChar())
        // The client receives the enriched copy, not the original values.
        tracker.client.E(event.type.eventName, properties)
    }
}

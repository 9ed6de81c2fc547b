/*
 * Holds a set of allowed event type names and drops every event whose type name is not in it. The
 * constructor loads the set from preferences, falling back to the names of all Event.Type values,
 * and then starts a background GET to an endpoint built from the app id plus a device and version
 * path segment. The request is handed a SaveFilterAction bound to this reporter, and save swaps in
 * a new filter. report only logs that the filter stayed as it was.
 */
package app.codec

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import u3d5u3c4u3c7u3cbu3bbu3d0u3b3u3b9u3b3u3b5u3bbu3c5u3ccu3c9u3b3.EventFilterApi
import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.util.concurrent.Executor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EventReporter : EventFilterApi {
    /**
     * Read by filterEvent on every event and replaced only through save.
     */
    var filter: ValidEventFilter
    private val endpointUrl: String?
    private val executor: Executor
    val preferences: SharedPreferences
    private val transport: HttpTransport

    constructor(context: Context, version: String) : this(context, version, MobileKeyStore.openPlainPrefs(context), EndpointHttpClient())

    /**
     * A null endpointUrl, which buildUrl returns when the base URL cannot be parsed, turns
     * reporting off.
     */
    constructor(context: Context, version: String, preferences: SharedPreferences, transport: HttpTransport, endpointUrl: String? = buildUrl(getAppId(context), version), executor: Executor = AsyncTask.THREAD_POOL_EXECUTOR) {
        this.preferences = preferences
        this.transport = transport
        this.endpointUrl = endpointUrl
        this.executor = executor
        // Without a stored event list, every known event type passes the filter
        filter = ValidEventFilter(preferences.getStringSet(decryptAlt("", (Xoroshiro128Source.getSeed() xor 0x94825347.toInt()).toChar(), (CharKeySource.nextKey() xor 0x1006ed23).toChar()), eventTypeKeys())!!)
        // Runs last, after every field including filter has been assigned, because the task
        // receives this reporter.
        sendReport()
    }

    /**
     * Names are gathered in a set, so two types with the same eventName count once.
     */
    private fun eventTypeKeys(): Set<String> {
        val set = HashSet<String>()
        for (type in Event.Type.values()) {
            set.add(type.eventName)
        }
        return set
    }

    private fun runTask(task: AsyncTask<Void, Void, *>) {
        task.executeOnExecutor(executor)
    }

    private fun sendReport() {
        if (endpointUrl == null) return
        // The request is only deferred here and runs on the executor, so the constructor returns
        // without waiting for the answer.
        runTask(createTask(transport.deferBodilessRequest(endpointUrl, HttpTransport.RequestMethod.GET, null), ReportHandler, SaveFilterAction(this)))
    }

    /** Keeps the event filter the server answered with. */
    fun save(filter: ValidEventFilter) {
        // Changes the in-memory filter only; nothing is written to preferences here.
        this.filter = filter
    }

    override fun filterEvents(events: Iterable<Event>): List<Event> {
        return super.filterEvents(events)
    }

    override fun filterEvent(event: Event): Event? {
        // For example, with the filter set {a}, an event of type name b gives null and an event of
        // type a is kept.
        if (!filter.getEvents().contains(event.type.eventName)) return null
        return event
    }

    companion object {
        private val DECRYPTED_A = decryptAlt("", (SeededLongSource.nextInt() xor 0x10713c54).toChar(), (SeededLongSource.nextInt() xor 0x10713c41).toChar())
        private val DECRYPTED_B = decryptAlt("", (Xoroshiro128Source.getSeed() xor 0x948253ee.toInt()).toChar(), (SplitMix64Source.nextValue() xor 0x286f93b0).toChar())
        private val log: Logger = LoggerFactory.getLogger(EventReporter::class.java)

        /** The server's event filter could not be had: the events are filtered as before. */
        @JvmStatic
        fun report() {
            // Only logs at debug level; the current filter stays in use.
            log.debug("Event filter not updated")
        }

        // Appends the device/version path segment to the path of the base URL
        private fun buildUrl(appId: String, version: String?): String? {
            val userAgent: String? = userAgent(version)
            try {
                val url = URL(appId)
                // Keeps protocol, host, port and path, appends the segment to the path, and drops
                // any query or fragment of the base URL.
                val uri = URI(url.protocol, null, url.host, url.port, url.path + userAgent, null, null)
                return uri.toURL().toExternalForm()
            } catch (e: MalformedURLException) {
                return null
            } catch (e: URISyntaxException) {
                return null
            }
        }

        private fun userAgent(appName: String?): String {
            val sb = StringBuilder()
            // Produces "…Manufacturer/Model/Release" followed by the app name and a trailing '/'.
            sb.append(decrypt("", (Xoroshiro128Source.getSeed() xor 0x948253a7.toInt()).toChar(), (SplitMix64Source.nextValue() xor 0x286f9341).toChar(), (SplitMix64Source.nextValue() xor 0x286f93b4).toChar())).append(Build.MANUFACTURER).append('/').append(Build.MODEL).append('/').append(Build.VERSION.RELEASE)
            sb.append(decryptAlt("", (SeededLongSource.nextInt() xor 0x10713c4e).toChar(), (SeededLongSource.nextInt() xor 0x10713c40).toChar())).append(appName).append('/')
            return sb.toString()
        }
    }
}

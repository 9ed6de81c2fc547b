package app.codec

import com.assaabloy.mobilekeys.api.ApiConfiguration

/** What a property update needs: the endpoint, its stored state and the SDK's configuration. */
interface Credentials {
    val seosData: SeosData
    val store: Store
    val settings: ApiConfiguration

    /** The endpoint: its SEOS id, whether it is personalized, where its property updates go. */
    interface SeosData {
        val seosId: String
        val isPersonalized: Boolean
        /**
         * The base URL that this endpoint's property updates are sent to.
         */
        val directDownloadURL: String
    }

    /** The endpoint's stored state: the checksum of the properties last sent, its access token, its sync times. */
    interface Store {
        /**
         * Nullable: callers must cope with no stored checksum.
         */
        val storedChecksum: String?
        val accessToken: String?

        fun storeChecksum(checksum: String)

        /**
         * Keyed by SEOS id, so each endpoint keeps its own update time.
         */
        fun storeUpdateTime(seosId: String, time: Long)
    }
}

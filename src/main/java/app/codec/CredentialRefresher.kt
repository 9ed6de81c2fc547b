package app.codec

import android.content.Context

/**
 * A migration step that ReaderTaskFactory names and whose code is not in the tree: it finds
 * nothing to migrate.
 */
@Suppress("UNUSED_PARAMETER")
class CredentialRefresher(context: Context, settings: EventSink) : CredentialSource {
    /**
     * Always NOT_REQUIRED; the context and the event sink are never read.
     */
    override fun migrate() = CredentialSource.Result.NOT_REQUIRED
}

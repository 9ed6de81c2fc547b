package app.codec

import android.content.Context

/**
 * A migration step that ReaderTaskFactory names and whose code is not in the tree: it finds
 * nothing to migrate.
 */
@Suppress("UNUSED_PARAMETER")
class CredentialStore4(context: Context) : CredentialSource {
    /**
     * Always NOT_REQUIRED; the context is never read.
     */
    override fun migrate() = CredentialSource.Result.NOT_REQUIRED
}

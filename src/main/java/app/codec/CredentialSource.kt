package app.codec

/** One step of the SDK's migrations: it moves stored data from an older form to the current one. */
interface CredentialSource {
    fun migrate(): Result

    /**
     * NOT_REQUIRED: nothing to move. FAILURE: the step ran but did not finish. SUCCESS: moved.
     */
    enum class Result { NOT_REQUIRED, FAILURE, SUCCESS }
}

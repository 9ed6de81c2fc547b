package app.codec

/** A task's end that nobody waits for. */
class BooleanResult(val value: Boolean) : MigrationResult {
    /**
     * Nothing is notified; value stays for whoever reads it.
     */
    override fun notifyListener() {}
}

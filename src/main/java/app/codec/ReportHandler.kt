package app.codec

// Error callback that ignores the throwable and triggers a report
object ReportHandler : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        EventReporter.report()
    }
}

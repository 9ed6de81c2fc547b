/*
 * Makes migration tasks in two ways: from a transaction's callback, transport, endpoint locator,
 * device info, pending queue and app properties, or from no inputs at all.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

/** Makes the SDK's migration tasks (ReaderTaskFactory). */
interface TaskProvider {
    fun createReaderTask(
        callback: MobileKeysCallback,
        codecHolder: HttpTransport,
        serviceLocator: EndpointProvider,
        deviceInfo: DeviceInfo,
        queue: Queue<PendingEntry>,
        properties: List<ApplicationProperty>,
    ): MigrationTask

    fun createDefaultTask(): MigrationTask
}

/*
 * Builds MigrationTask instances, each from an ordered list of steps that share the factory's
 * context and settings sink.
 */
package app.codec

import android.content.Context
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

class ReaderTaskFactory(
    private val context: Context,
    private val settings: EventSink
) : TaskProvider {
    /**
     * The reader task lists the endpoint check, built from the device info, before the endpoint
     * migration, and passes the callback to the task.
     */
    override fun createReaderTask(
        callback: MobileKeysCallback,
        codecHolder: HttpTransport,
        serviceLocator: EndpointProvider,
        deviceInfo: DeviceInfo,
        queue: Queue<PendingEntry>,
        properties: List<ApplicationProperty>
    ): MigrationTask {
        return MigrationTask(
            listOf(
                EndpointCheck(deviceInfo),
                EndpointMigration(context, serviceLocator, properties)
            ), settings, callback
        )
    }

    /**
     * The default task gets six steps in a fixed order, from credential stores through key state
     * and preferences to migration and refresh, and receives no callback.
     */
    override fun createDefaultTask(): MigrationTask {
        return MigrationTask(
            listOf(
                CredentialStore4(context),
                CredentialStore2(context),
                PrefsKeyStateChecker(context),
                PreferencesProvider(context, settings),
                CredentialMigrator(context, settings),
                CredentialRefresher(context, settings)
            ), settings
        )
    }
}

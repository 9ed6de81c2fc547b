/*
 * Feeds a Seos resource through a reader session: each command the resource yields is processed,
 * and the response is written back. The resource and the session are tracked by one scope that
 * `use` closes afterwards.
 */
package app.codec

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.seos.access.apdu.StatusWord

internal fun createSession(
    keys: MobileKeys,
    readerCallback: ReaderCallback,
    limits: SessionLimits,
): SeosReaderSession2 = SeosReaderSession2(keys, readerCallback, limits)

internal fun transferResource(
    keys: MobileKeys,
    readerCallback: ReaderCallback,
    resource: SeosResource,
    limits: SessionLimits,
): Boolean =
    ResourceScope().use { scope ->
        scope.track(resource)
        val session = scope.track(createSession(keys, readerCallback, limits))
        try {
            resource.open()
            // The generator is read until it yields null; constrainOnce makes the sequence throw
            // if it is iterated a second time.
            for (command in generateSequence(ResourceCommandSequence(resource)).constrainOnce()) {
                val response = session.process(command)
                resource.write(response)
            }
            true
        } catch (exception: SeosResourceException) {
            readerCallback.logger
            // A resource failure is reported as an unknown status, and the callback's result is
            // posted only if it is non-null.
            readerCallback.onStatus(StatusWord.UNKNOWN)
                ?.let { readerCallback.config.post(it) }
            false
        }
    }

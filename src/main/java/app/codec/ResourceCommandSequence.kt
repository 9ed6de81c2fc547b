/*
 * Wraps a SeosResource as a function, and each invocation returns its read, which may be null.
 */
package app.codec

import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.seos.access.apdu.ApduCommand

class ResourceCommandSequence(private val resource: SeosResource) : () -> ApduCommand? {
    override fun invoke(): ApduCommand? {
        return resource.read()
    }
}

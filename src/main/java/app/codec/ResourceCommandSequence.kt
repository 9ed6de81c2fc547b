package app.codec

import com.assaabloy.mobilekeys.api.SeosResource

class ResourceCommandSequence(private val resource: SeosResource) : () -> Any {
    override fun invoke(): Any {
        return resource.read()
    }
}

/*
 * Adapts a SeosInputStream into a function that reads the next object from it on each call.
 */
package app.codec

import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosObject

class SeosObjectSupplier(
    val inputStream: SeosInputStream
) : () -> SeosObject {

    override fun invoke(): SeosObject {
        return inputStream.readObject()
    }
}

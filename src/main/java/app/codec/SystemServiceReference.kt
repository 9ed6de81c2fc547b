/*
 * Looks up Android system services by name on the held Context, and can be called as a function.
 */
package app.codec

import android.content.Context

class SystemServiceReference(private val context: Context) : (String) -> Any?
{
    override fun invoke(serviceName: String)  = lookupService(serviceName)

    fun lookupService(serviceName: String) = context.getSystemService(serviceName)
}

/*
 * Each call builds a new SeosReaderChannel from CRYPT and the session's listener, opens its
 * session, then returns it.
 */
package app.codec

import com.assaabloy.mobilekeys.api.MobileKeys

class SessionProvider(val session: SeosReaderSession2, val CRYPT: MobileKeys) :
    () -> SeosReaderChannel {
    override fun invoke(): SeosReaderChannel {
        val channel = SeosReaderChannel(CRYPT, SeosReaderSession2.getListener(session))
        channel.openSession()
        return channel
    }
}

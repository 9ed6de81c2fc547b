/*
 * Carries APDU traffic for a SeosResource over one TCP socket. open connects to the uri's host,
 * path and port. read takes one chunk from an input stream into a shared buffer and parses it as
 * an ApduCommand, and write sends an ApduResult's bytes to an output stream. The streams, and the
 * action close performs, come from methods found by reflection and invoked on the socket. open
 * must run before read or write, and I/O failures surface as SeosResourceException.
 */
package app.codec

import android.net.Uri
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Implementation of SEOS resource using socket connection.
 */
class SocketResource(
    private val parameters: NetworkParameters,
    private val uri: Uri,
    bufferSize: Int = 1048576,
) : SeosResource {
    /**
     * packetTimeout is the read timeout, so a blocked read ends with SocketTimeoutException
     * instead of waiting forever.
     */
    private val socket: Socket = Socket().apply {
        soTimeout = parameters.packetTimeout()
    }

    /**
     * Every read reuses this buffer, so one read returns at most bufferSize bytes (1048576 by
     * default).
     */
    private val  buffer: ByteArray = ByteArray(bufferSize)

    override fun close() {
        try {
            val clz = Class.forName(StringDecryptor.decryptAlt("", (0x10713cb1 xor SeededLongSource.nextInt()).toChar(), (0x10713c43 xor SeededLongSource.nextInt()).toChar()))
            val method: Method = clz.getMethod(StringDecryptor.decryptAlt("", (0x948253c6.toInt() xor Xoroshiro128Source.getSeed()).toChar(), (0x286f93b1 xor SplitMix64Source.nextLong()).toChar()))
            try {
                method.invoke(socket)
            } catch (e: InvocationTargetException) {
                // Unwrapping lets an IOException thrown by the invoked method reach the catch
                // below instead of escaping as a reflection error.
                throw e.cause ?: e
            }
        } catch (e: IOException) {
            throw SeosResourceException(StringDecryptor.decrypt("", (0x94825363.toInt() xor Xoroshiro128Source.getSeed()).toChar(), (0x1006edbe xor XorShift128Source.getSeed()).toChar(), (0x9482534e.toInt() xor Xoroshiro128Source.getSeed()).toChar()), e)
        }
    }

    override fun open() {
        try {
            // host!! throws NullPointerException when the uri has no host, and uri.path is
            // appended to the host text. A uri without a port gives -1, which InetSocketAddress
            // rejects with IllegalArgumentException; both propagate unwrapped.
            socket.connect(InetSocketAddress("${uri.host!!}${uri.path}", uri.port), parameters.connectionTimeout())
        } catch (e: Exception) {
            // Only I/O failures, connect timeouts included, become SeosResourceException; anything
            // else is rethrown unchanged.
            if (e is IOException || e is SocketTimeoutException) {
                throw SeosResourceException(StringDecryptor.decryptAlt("", (0x286f93e2 xor SplitMix64Source.nextLong()).toChar(), (0x286f93b4 xor SplitMix64Source.nextLong()).toChar()), e)
            }
            throw e
        }
    }

    override fun read(): ApduCommand? {
        // These lookups sit outside the try, so a failed lookup propagates as a reflection
        // exception, not a SeosResourceException.
        val cls = Class.forName(StringDecryptor.decrypt("", (0x9482536e.toInt() xor Xoroshiro128Source.getSeed()).toChar(), (0x286f93a6 xor SplitMix64Source.nextLong()).toChar(), (0x94825349.toInt() xor Xoroshiro128Source.getSeed()).toChar()))
        val method : Method = cls.getMethod(StringDecryptor.decryptAlt("", (0x9482539a.toInt() xor Xoroshiro128Source.getSeed()).toChar(), (0x286f93b1 xor SplitMix64Source.nextLong()).toChar()))
        try {
            val input = try {
                method.invoke(socket) as InputStream
            } catch(e: InvocationTargetException) {
                throw e.cause ?: e
            }

            // Whatever bytes one read returns are parsed as exactly one command. For example, 12
            // bytes read gives copyOfRange(0, 12), and -1 means the peer closed the stream.
            val numRead = input.read(buffer)
            if (numRead != -1) {
                val apduData = buffer.copyOfRange(0, numRead)
                return ApduCommand.parse(apduData)
            }
            return null
        } catch (e: Exception) {
            if (e is IOException || e is SocketTimeoutException) {
                throw SeosResourceException(StringDecryptor.decryptAlt("", (0x10713cd6 xor SeededLongSource.nextInt()).toChar(), (0x1006ed25 xor XorShift128Source.getSeed()).toChar()), e)
            }
            throw e
        }
    }

    override fun write(result: ApduResult) {
        val cls = Class.forName(StringDecryptor.decryptAlt("", (0x948253d6.toInt() xor Xoroshiro128Source.getSeed()).toChar(), (0x10713c44 xor SeededLongSource.nextInt()).toChar()))
        val method : Method = cls.getMethod(StringDecryptor.decrypt("", (0x286f931a xor SplitMix64Source.nextLong()).toChar(), (0x94825393.toInt() xor Xoroshiro128Source.getSeed()).toChar(), (0x10713c45 xor SeededLongSource.nextInt()).toChar()))
        try {
            val output = try {
                method.invoke(socket) as OutputStream
            } catch (e: InvocationTargetException) {
                throw e.cause ?: e
            }
            // The whole encoded result goes out in one write call.
            output.write(result.toBytes())
        } catch (e: IOException) {
            throw SeosResourceException(StringDecryptor.decrypt("", (0x9482532e.toInt() xor Xoroshiro128Source.getSeed()).toChar(), (0x1006ed58 xor XorShift128Source.getSeed()).toChar(), (0x286f93b5 xor SplitMix64Source.nextLong()).toChar()), e)
        }
    }
}

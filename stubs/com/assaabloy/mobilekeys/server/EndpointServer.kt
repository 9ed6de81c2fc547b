package com.assaabloy.mobilekeys.server

import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.domain.SeosObject
import com.assaabloy.seos.access.domain.SeosTag
import com.assaabloy.seos.access.internal.util.HexUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in for the mobile keys' endpoint server, a server that commands the phone's secure element
 * and can't be had: an HTTP server on loopback (the JDK's com.sun.net.httpserver) that answers the
 * SDK's endpoint transactions (KeyManagerBase, SimpleTransaction) and keeps each endpoint's state
 * in memory. Its URL goes to the setting mobilekeys.endpoint.url.
 *
 * A transaction begins with GET base/{setup/CODE | update | unregister}/DEVICE and goes on with
 * PUT .../COMMAND, the acknowledgement of a command; either is answered with the next command
 * (a SeosCommand as JSON) or, when there is none, 204. The device is known by its id in the path
 * (the header the SDK sends it in is named by a hidden string). Setup registers the device under an
 * invitation code given with [addInvitation] (once; another code is refused with 404), then polls
 * and issues the endpoint's first key: SEOS APDUs that install the applet and create the key's ADF
 * with its OTP counter. [issueKey] and [revokeKey] leave commands for the endpoint's next update;
 * unregistering uninstalls the applet and forgets the endpoint.
 */
class EndpointServer {
    /** One endpoint: its keys (ADF OIDs, hex) and the commands waiting for it. */
    class Endpoint(val deviceId: String) {
        val keys = LinkedHashSet<String>()
        internal val pending = ArrayDeque<JsonObject>()
        internal val sent = HashMap<String, JsonObject>()
    }

    /** Each request received: its method and path. */
    val requests = ArrayList<String>()

    private val invitations = HashSet<String>()
    private val endpoints = HashMap<String, Endpoint>()
    private var nextCommand = 1
    private var nextKey = 1
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/endpoint"

    fun start(): EndpointServer = apply {
        server.start()
        System.setProperty("mobilekeys.endpoint.url", url)
    }

    fun stop() {
        server.stop(0)
        System.clearProperty("mobilekeys.endpoint.url")
    }

    @Synchronized
    fun addInvitation(code: String) {
        invitations.add(code)
    }

    @Synchronized
    fun endpoint(deviceId: String): Endpoint? = endpoints[deviceId]

    /** Leaves the commands that create a new key's ADF for the endpoint's next update. */
    @Synchronized
    fun issueKey(deviceId: String): Oid {
        val endpoint = endpoints.getValue(deviceId)
        val oid = Oid(byteArrayOf(0x2B, 6, 1, 4, 1, 0x81.toByte(), 0x1E, nextKey++.toByte()))
        endpoint.pending.add(command("ISSUE", listOf(
            SeosApduFactory.adminSelectAdfCommand(arrayOf(oid.seosData())),
            ApduCommand(0x00, 0xDA, 0x00, 0x00, SeosObject(SeosTag(0xDF40), ByteArray(4)).toBytes(), null),
        )).apply { addProperty("key", HexUtils.toHex(oid.seosData())) })
        return oid
    }

    /** Leaves the command that removes the key's ADF for the endpoint's next update. */
    @Synchronized
    fun revokeKey(deviceId: String, oid: Oid) {
        endpoints.getValue(deviceId).pending.add(command("REVOKE", listOf(SeosApduFactory.removeApplicationCommand(oid)))
            .apply { addProperty("key", HexUtils.toHex(oid.seosData())) })
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        requests.add("${exchange.requestMethod} ${exchange.requestURI.path}")
        val path = exchange.requestURI.path.removePrefix("/endpoint/").split('/')
        val endpoint = when {
            exchange.requestMethod == "GET" && path.size == 3 && path[0] == "setup" -> register(path[1], path[2])
            exchange.requestMethod == "GET" && path.size == 2 && path[0] in setOf("update", "unregister") -> endpoints[path[1]]?.also {
                if (path[0] == "unregister") it.pending.add(command("UNINSTALL", listOf(SeosApduFactory.clearFileSystemCommand())))
            }
            exchange.requestMethod == "PUT" && path.size >= 3 -> endpoints[path[path.size - 2]]?.also { acknowledge(it, exchange) }
            else -> null
        }
        if (endpoint == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val next = endpoint.pending.removeFirstOrNull()?.also { endpoint.sent[it.get("commandId").asString] = it }
        if (next == null) {
            exchange.sendResponseHeaders(204, -1)
            return
        }
        val body = next.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** The code's endpoint: registered now, with a poll and its first key waiting. */
    private fun register(code: String, deviceId: String): Endpoint? {
        if (!invitations.remove(code)) return null
        val endpoint = Endpoint(deviceId)
        endpoints[deviceId] = endpoint
        endpoint.pending.add(command("POLL", emptyList()).apply { addProperty("pollIntervalMillis", 10) })
        endpoint.pending.add(command("ISSUE", listOf(SeosApduFactory.initializeFileSystemCommand(ByteArray(0)))))
        issueKey(deviceId)
        return endpoint
    }

    private fun acknowledge(endpoint: Endpoint, exchange: HttpExchange) {
        val acknowledgement = Gson().fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
        val command = endpoint.sent.remove(exchange.requestURI.path.substringAfterLast('/')) ?: return
        if (acknowledgement.get("commandStatus")?.asString != "OK") return
        val key = command.get("key")?.asString
        when (command.get("seosCommandType").asString) {
            "ISSUE" -> key?.let { endpoint.keys.add(it) }
            "REVOKE" -> endpoint.keys.remove(key)
            "UNINSTALL" -> endpoints.remove(endpoint.deviceId)
        }
    }

    private fun command(type: String, apdus: List<ApduCommand>): JsonObject = JsonObject().apply {
        addProperty("seosCommandType", type)
        addProperty("commandId", (nextCommand++).toString())
        add("snmpApdus", Gson().toJsonTree(apdus.map { it.toHexString() }))
    }
}

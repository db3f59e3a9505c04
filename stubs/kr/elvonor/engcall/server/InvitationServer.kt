// Stand-in for the app's server (it can't be had here): the HTTPS endpoint that the app polls,
// POST /native/invitation-status {id, nonce, installationId}. It keeps invitations and answers 404
// for an unknown id or a wrong nonce, else 200 {"phase": ..., "claimedBy": ...} ("" when unclaimed).
// Its certificate is the JSSE key store (javax.net.ssl.keyStore), made at build time.
package kr.elvonor.engcall.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class InvitationServer(port: Int) : AutoCloseable {
    data class Invitation(val nonce: String, val phase: String, val claimedBy: String = "")

    private val invitations = ConcurrentHashMap<String, Invitation>()

    /** Status requests answered so far. */
    val answered = AtomicInteger()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        createContext("/native/invitation-status") { exchange -> exchange.use(::answer) }
        start()
    }

    fun put(id: String, invitation: Invitation) { invitations[id] = invitation }

    fun remove(id: String) { invitations.remove(id) }

    private fun answer(exchange: HttpExchange) {
        try {
            if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
            val request = runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
            val field = { name: String -> request?.get(name)?.let { runCatching { it.jsonPrimitive.content }.getOrNull() } }
            val invitation = field("id")?.let(invitations::get)
            if (invitation == null || invitation.nonce != field("nonce")) return exchange.sendResponseHeaders(404, -1)
            val body = JsonObject(mapOf("phase" to JsonPrimitive(invitation.phase), "claimedBy" to JsonPrimitive(invitation.claimedBy)))
                .toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        } finally {
            answered.incrementAndGet()
        }
    }

    override fun close() = server.stop(0)
}

/**
 * Serves on the port given (8443 by default) until stopped. Each line read sets an invitation,
 * "id nonce phase [claimedBy]", or removes one, "id".
 */
fun main(args: Array<String>) {
    val server = InvitationServer(args.firstOrNull()?.toInt() ?: 8443)
    generateSequence(::readLine).map { it.trim().split(Regex("\\s+")) }.forEach { words ->
        if (words.size == 1) server.remove(words[0])
        else if (words.size >= 3) server.put(words[0], InvitationServer.Invitation(words[1], words[2], words.getOrElse(3) { "" }))
    }
}

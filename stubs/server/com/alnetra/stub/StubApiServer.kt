// Stand-in for the mail API server that ApiClient calls, which can't be reached here: a small
// in-memory server on 127.0.0.1 (okhttp's mockwebserver), written from ApiClient's calls and parsers.
// deliver() brings a mail to an address as mail from outside would arrive.
package com.alnetra.stub

import java.net.InetAddress
import java.time.Instant
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StubApiServer(private val maxExtends: Int = 2) : Dispatcher() {

    val domains = listOf("alnetra-mail.test", "tenminute.test", "quickbox.test")

    private class Mailbox {
        var endMs = System.currentTimeMillis() + SESSION_MS
        var extends = 0
        val messages = ArrayList<JSONObject>()
        val sockets = ArrayList<WebSocket>()
    }

    private val boxes = HashMap<String, Mailbox>()
    private val server = MockWebServer().also { it.dispatcher = this }

    /** While true, every call fails with 503, as an unreachable server would. */
    @Volatile var down = false

    /** (email, token) pairs that POST /register-device has kept. */
    val devices = java.util.concurrent.CopyOnWriteArrayList<Pair<String, String>>()

    /** Starts the server; returns its base address for the alnetra.api setting. */
    fun start(): String {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    @Synchronized fun has(email: String) = email in boxes

    @Synchronized fun sockets(email: String) = boxes[email]?.sockets?.size ?: 0

    @Synchronized fun messageIds(email: String) = boxes[email]?.messages?.map { it.getString("id") }.orEmpty()

    /** Lets the session of [email] run out in [seconds], as time passing on the server would. */
    @Synchronized fun shorten(email: String, seconds: Int) {
        boxes.getValue(email).endMs = System.currentTimeMillis() + seconds * 1000L
    }

    /** A mail from outside arrives for [email]; each of its web sockets is told. Returns the message id. */
    @Synchronized fun deliver(email: String, from: String, subject: String, text: String): String {
        val box = boxes.getValue(email)
        val id = UUID.randomUUID().toString().take(12)
        box.messages.add(0, JSONObject().put("id", id).put("from", from).put("to", email).put("subject", subject)
            .put("date", Instant.now().toString()).put("text", text).put("hasAttachments", false))
        box.sockets.forEach { it.send(JSONObject().put("type", "new_mail").put("id", id).toString()) }
        return id
    }

    @Synchronized override fun dispatch(request: RecordedRequest): MockResponse {
        if (down) return error(503, "Service unavailable")
        if (request.getHeader("X-Platform") != "mobile") return error(400, "Mobile clients only")
        val url = request.requestUrl!!
        val body = if (request.method == "POST") JSONObject(request.body.readUtf8().ifEmpty { "{}" }) else JSONObject()
        val email = url.queryParameter("email") ?: body.optString("email")
        val box = boxes[email]
        val path = url.encodedPath
        return when {
            path == "/domains" -> json(JSONObject().put("domains", JSONArray(domains)))
            path == "/generate" || path == "/generate-quick" -> create(request.method == "GET", url.queryParameter("domain"), email)
            path == "/validate" -> MockResponse().setBody(if (box != null && !box.expired()) "OK" else "NO")
            box == null -> error(404, "Unknown address")
            path == "/session-info" -> json(JSONObject().put("time_remaining_seconds", box.remaining())
                .put("can_extend", box.extends < maxExtends).put("expired", box.expired()))
            path == "/extend-session" -> when {
                box.expired() -> error(410, "Session expired")
                box.extends >= maxExtends -> error(403, "Extension limit reached")
                else -> {
                    box.extends++
                    box.endMs = System.currentTimeMillis() + SESSION_MS
                    json(JSONObject().put("time_remaining_seconds", box.remaining()))
                }
            }
            path == "/inbox" -> json(JSONArray(box.messages.map { m ->
                JSONObject().put("id", m["id"]).put("from", m["from"]).put("subject", m["subject"])
                    .put("date", m["date"]).put("hasAttachments", m["hasAttachments"])
            }))
            path.startsWith("/message/") ->
                box.messages.find { it["id"] == path.removePrefix("/message/") }?.let { json(it) }
                    ?: error(404, "Unknown message")
            path == "/delete-message" -> ok(box.messages.removeIf { it["id"] == body.optString("id") })
            path == "/delete-email" -> {
                boxes.remove(email)
                box.sockets.forEach { it.close(1000, "deleted") }
                ok(true)
            }
            path == "/create-qr-token" -> json(JSONObject().put("token", UUID.randomUUID().toString()))
            path == "/register-device" -> {
                devices.add(email to body.getString("token"))
                ok(true)
            }
            path == "/ws" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@StubApiServer) {
                    box.sockets.add(webSocket)
                    Unit
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = synchronized(this@StubApiServer) {
                    box.sockets.remove(webSocket)
                    webSocket.close(1000, null)
                    Unit
                }
            })
            else -> error(404, "Not found")
        }
    }

    /** GET: a random address (in [domain] when given); POST: the address [email] as typed. */
    private fun create(random: Boolean, domain: String?, email: String): MockResponse {
        val address = if (random) {
            if (domain != null && domain !in domains) return error(400, "Unknown domain")
            val local = (1..10).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")
            "$local@${domain ?: domains.random()}"
        } else {
            if (!Regex("^[a-z0-9]([a-z0-9._-]*[a-z0-9])?@[a-z0-9.-]+$").matches(email)) return error(400, "Invalid address")
            if (email.substringAfter('@') !in domains) return error(400, "Unknown domain")
            if (email in boxes) return error(409, "Address already in use")
            email
        }
        boxes[address] = Mailbox()
        return json(JSONObject().put("email", address))
    }

    private fun Mailbox.remaining() = ((endMs - System.currentTimeMillis()).coerceAtLeast(0) + 999).div(1000).toInt()
    private fun Mailbox.expired() = remaining() <= 0

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    private fun ok(done: Boolean) = json(JSONObject().put("ok", done))
    private fun error(code: Int, message: String) = json(JSONObject().put("error", message)).setResponseCode(code)

    companion object {
        const val SESSION_MS = 600_000L
    }
}

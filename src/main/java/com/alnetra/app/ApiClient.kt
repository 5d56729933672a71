package com.alnetra.app

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin wrapper over the REST API used by the phone app.
 *
 * EVERY outgoing request carries X-Platform: mobile.
 *
 * All calls are asynchronous and deliver their result back via a single
 * callback: success -> body, failure -> error.
 */
object ApiClient {

    /**
     * No trailing slash, because every endpoint path starts with "/" and is appended directly.
     * The system property alnetra.api (e.g. http://127.0.0.1:8080) points both at another server.
     */
    val BASE_URL = System.getProperty("alnetra.api") ?: "https://api.inbox-relay.example"
    val WS_URL = BASE_URL.replaceFirst("http", "ws") + "/ws"

    // OkHttp client with a 15s connect / 20s read timeout, 25s ping interval and the mobile platform header.
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
                .header("X-Platform", "mobile")
                .header("User-Agent", "AlneTra-Android/2.0 (Mobile)")
                .build()
            // header() replaces rather than adds, so any X-Platform or User-Agent a caller sets is
            // overwritten.
            chain.proceed(req)
        }
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    // ---------- Result type: (success body) or (ApiError) ----------
    interface StringResult {
        // Exactly one of these runs per request, on OkHttp's background thread, so UI work must be
        // posted to the main thread.
        fun onSuccess(body: String)
        fun onError(error: Exception)
    }

    /** An error carrying an HTTP code plus the api's own JSON `message` or `error`. */
    class ApiError(val httpCode: Int, val userMessage: String) : Exception(userMessage)

    private fun get(url: String, cb: StringResult) {
        val req = Request.Builder().url(url).get().build()
        http.newCall(req).enqueue(object : Callback {
            // Only the message is kept, not the original exception's cause or stack. A null
            // message becomes "Network error".
            override fun onFailure(call: Call, e: IOException) = cb.onError(IOException(e.message ?: "Network error"))
            override fun onResponse(call: Call, response: Response) {
                // A missing body reads as "", so success can deliver an empty string and the error
                // path still has a string to parse.
                val body = response.body?.string().orEmpty()
                if (response.isSuccessful) cb.onSuccess(body)
                else cb.onError(ApiError(response.code, extractMessage(body, response.code)))
            }
        })
    }

    private fun post(url: String, json: JSONObject, cb: StringResult) {
        val req = Request.Builder().url(url)
            .post(json.toString().toRequestBody(JSON)).build()
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = cb.onError(IOException(e.message ?: "Network error"))
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string().orEmpty()
                if (response.isSuccessful) cb.onSuccess(body)
                else cb.onError(ApiError(response.code, extractMessage(body, response.code)))
            }
        })
    }

    /**
     * Prefers "message", then "error", then a generic text, and non-JSON bodies land in catch.
     * Example: {"error":"busy"} with 503 gives "busy", and an HTML page with 502 gives "Request
     * failed (502)".
     */
    internal fun extractMessage(body: String, code: Int): String = try {
        val j = JSONObject(body)
        j.optString("message").ifEmpty { j.optString("error").ifEmpty { "Request failed ($code)" } }
    } catch (e: Exception) {
        "Request failed ($code)"
    }

    // ---------- Endpoints ----------

    /** GET /generate  (no body). */
    fun generateRandom(cb: StringResult) = get("$BASE_URL/generate", cb)

    /** GET /generate with a domain parameter appended (preferred random domain). */
    fun generateRandomWithDomain(domainParam: String, cb: StringResult) =
        get("$BASE_URL/generate$domainParam", cb)

    /** POST /generate {email} — custom address. */
    fun generateCustom(email: String, cb: StringResult) =
        post("$BASE_URL/generate", JSONObject().put("email", email), cb)

    /** GET /generate-quick. */
    fun generateQuick(cb: StringResult) = get("$BASE_URL/generate-quick", cb)

    /** POST /generate-quick {email} — register a user-typed address as a quick session. */
    fun generateQuickCustom(email: String, cb: StringResult) =
        post("$BASE_URL/generate-quick", JSONObject().put("email", email), cb)

    /** POST /extend-session {email}. */
    fun extendSession(email: String, cb: StringResult) =
        post("$BASE_URL/extend-session", JSONObject().put("email", email), cb)

    /** GET /session-info?email=... */
    fun sessionInfo(email: String, cb: StringResult) =
        get("$BASE_URL/session-info?email=${java.net.URLEncoder.encode(email, "UTF-8")}", cb)

    class Session(val remainingSeconds: Int, val canExtend: Boolean, val expired: Boolean)

    /** Parse a session-info body into a [Session] (or null if unparseable). */
    fun parseSession(body: String): Session? = try {
        val j = JSONObject(body)
        // A missing or unreadable time field defaults to 0, which marks the session expired below.
        val seconds = j.optInt("time_remaining_seconds", 0)
        Session(
            remainingSeconds = seconds,
            canExtend = j.optBoolean("can_extend", true),
            expired = j.optBoolean("expired", false) || seconds <= 0,
        )
    } catch (e: Exception) {
        // Null means the body was unparseable, which callers can tell apart from an expired
        // session.
        null
    }

    /** GET /domains -> {domains:[...]} */
    fun domains(cb: StringResult) = get("$BASE_URL/domains", cb)

    /** GET /validate?email=... */
    fun validate(email: String, cb: StringResult) =
        get("$BASE_URL/validate?email=${java.net.URLEncoder.encode(email, "UTF-8")}", cb)

    /** GET /inbox?email=... */
    fun inbox(email: String, cb: StringResult) =
        get("$BASE_URL/inbox?email=${java.net.URLEncoder.encode(email, "UTF-8")}", cb)

    /** GET /message/{id}?email=... */
    fun message(id: String, email: String, cb: StringResult) =
        get("$BASE_URL/message/$id?email=${java.net.URLEncoder.encode(email, "UTF-8")}", cb)

    /** POST /delete-message {email, id}. */
    fun deleteMessage(email: String, id: String, cb: StringResult) =
        post("$BASE_URL/delete-message", JSONObject().put("email", email).put("id", id), cb)

    /** POST /delete-email {email}. */
    fun deleteEmail(email: String, cb: StringResult) =
        post("$BASE_URL/delete-email", JSONObject().put("email", email), cb)

    /** POST /create-qr-token {email}. */
    fun createQrToken(email: String, cb: StringResult) =
        post("$BASE_URL/create-qr-token", JSONObject().put("email", email), cb)

    /** POST /register-device {email, token} — register the FCM token for a temp email. */
    fun registerDevice(email: String, fcmToken: String, cb: StringResult) =
        post("$BASE_URL/register-device", JSONObject().put("email", email).put("token", fcmToken), cb)

    /** Parse the `token` field out of /create-qr-token's body. */
    fun parseToken(body: String): String? = try {
        // optString yields "" for a missing key, which becomes null so callers check only for
        // null.
        JSONObject(body).optString("token").ifEmpty { null }
    } catch (e: Exception) { null }

    /** Parse the `email` field out of /generate's body. */
    fun parseEmail(body: String): String? = try {
        JSONObject(body).optString("email").ifEmpty { null }
    } catch (e: Exception) { null }

    /** Parse the `domains` array out of /domains' body. */
    fun parseDomains(body: String): List<String> = try {
        // A missing key gives an empty list, and any bad element drops the whole list.
        val arr = JSONObject(body).optJSONArray("domains") ?: JSONArray()
        (0 until arr.length()).map { arr.getString(it) }
    } catch (e: Exception) { emptyList() }

    /** Parse an inbox body into a list of message objects (id, from, subject, date, hasAttachments). */
    fun parseInbox(body: String): List<InboxItem> = try {
        // The inbox body must be a top-level array. An object or malformed body yields an empty
        // list, the same as an empty inbox.
        val arr = JSONArray(body)
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Missing fields become "" and hasAttachments becomes false, so the item is still
            // built.
            InboxItem(
                o.optString("id"),
                o.optString("from"),
                o.optString("subject"),
                o.optString("date"),
                o.optBoolean("hasAttachments", false),
            )
        }
    } catch (e: Exception) { emptyList() }
}

/*
 * Opens one OkHttp web socket per address and turns each text message into an onPush call on the
 * main thread. start closes any earlier socket first.
 */
package com.alnetra.app

import android.os.Handler
import android.os.Looper
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Web socket to ApiClient.WS_URL for one address; each push the server sends calls onPush on the main thread. */
class MailSocket(private val onPush: () -> Unit) {

    private val main = Handler(Looper.getMainLooper())
    private var socket: WebSocket? = null

    fun start(email: String) {
        stop()
        // The address is URL-encoded, so characters such as "@" and "+" arrive intact in the
        // query.
        val url = "${ApiClient.WS_URL}?email=${java.net.URLEncoder.encode(email, "UTF-8")}"
        socket = ApiClient.http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // When the post runs, a socket that has since been replaced or stopped no longer
                // matches, and its message is dropped.
                main.post { if (socket === webSocket) onPush() }
            }
        })
    }

    fun stop() {
        // Code 1000 is the normal closure.
        socket?.close(1000, null)
        socket = null
    }
}

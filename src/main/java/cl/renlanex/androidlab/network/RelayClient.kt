/*
 * Keeps one WebSocket open to url and sends pointer moves and clicks over it as small JSON text
 * frames. Opening reports true through onStateChange, and closing or failure reports false. Sends
 * are dropped while ws is null, which is before connect and after disconnect.
 */
package cl.renlanex.androidlab.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class RelayClient(
    private val url: String,
    private val onStateChange: (Boolean) -> Unit = {},
) {
    // If a pong does not arrive within the 15-second ping interval, OkHttp fails the socket, and
    // that failure reaches onFailure.
    private val client = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .build()

    private var ws: WebSocket? = null

    fun connect() {
        val request = Request.Builder().url(url).build()
        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { onStateChange(true) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { onStateChange(false) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { onStateChange(false) }
        })
    }

    fun sendMove(dx: Float, dy: Float) {
        ws?.send("""{"type":"move","dx":$dx,"dy":$dy}""")
    }

    fun sendClick(button: String) {
        ws?.send("""{"type":"click","button":"$button"}""")
    }

    fun disconnect() {
        ws?.close(1000, "bye")
        ws = null
    }
}

/*
 * Turns the relay's JSON messages into Listener calls over one WebSocket. connect must run first:
 * it reports CONNECTING, opens the socket and sends the join message once the socket opens.
 * Replies come back through onMessage, onClosing and onFailure, which queue Listener calls on the
 * main thread through report. sendResults writes on that same socket and puts the state back to
 * PAIRED. disconnect closes the socket.
 */
package com.fensafen.dicereader

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * The link to the relay: a WebSocket carrying JSON. The phone sends `join` with the code and
 * `results` with the values; the relay answers `paired` or `error`, and sends `roll` requests.
 * The relay's address is the system property `dicereader.relay`, by default this machine.
 * Listener calls arrive on the main thread, and none after [disconnect].
 */
class DiceRelayClient(private val listener: Listener) {

    interface Listener {
        fun onStateChanged(state: State)
        fun onRollRequested(request: RollRequest)
        fun onError(message: String)
        fun onDisconnected(reason: String)
    }

    enum class State { CONNECTING, PAIRED, ROLL_REQUESTED, DISCONNECTED }

    data class RollRequest(val label: String, val dice: List<DieRequest>)

    data class DieRequest(val sides: Int)

    /**
     * One OkHttpClient shared by every DiceRelayClient instance.
     */
    private companion object {
        val http = OkHttpClient()
    }

    private val main = Handler(Looper.getMainLooper())
    private var socket: WebSocket? = null
    /**
     * Written by disconnect and read by every queued report when it runs, possibly across threads.
     */
    @Volatile private var closed = false

    /**
     * closed is checked when the posted block runs, not when it is queued, so an event already
     * queued when disconnect is called is still dropped.
     */
    private fun report(event: Listener.() -> Unit) {
        main.post { if (!closed) listener.event() }
    }

    fun connect(code: String) {
        // Called directly rather than through report, so CONNECTING reaches the listener before
        // any socket event.
        listener.onStateChanged(State.CONNECTING)
        // Read on every connect, so a new value set between two calls applies to the next one.
        val url = System.getProperty("dicereader.relay", "ws://localhost:8765")
        socket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            // Set only by an error reply and read by onClosing.
            private var refused = false

            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(JSONObject().put("type", "join").put("code", code).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not JSON, or that lacks a type, makes org.json throw; a type with
                // no branch below is ignored.
                val message = JSONObject(text)
                when (message.getString("type")) {
                    "paired" -> report { onStateChanged(State.PAIRED) }
                    "error" -> {
                        // Set before closing so that a later onClosing does not report a drop.
                        refused = true
                        report {
                            onError(message.getString("message"))
                            onStateChanged(State.DISCONNECTED)
                        }
                        // 1000 is the WebSocket normal-closure code.
                        webSocket.close(1000, null)
                    }
                    "roll" -> {
                        val sides = message.getJSONArray("dice")
                        // For {"label":"Attack","dice":[20,6]} this gives RollRequest("Attack",
                        // [DieRequest(20), DieRequest(6)]).
                        val request = RollRequest(message.getString("label"),
                            List(sides.length()) { DieRequest(sides.getInt(it)) })
                        report {
                            onStateChanged(State.ROLL_REQUESTED)
                            onRollRequested(request)
                        }
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the relay's close frame so the closing handshake can finish.
                webSocket.close(1000, null)
                // After a refused code the phone closed the link itself: that is no drop.
                if (!refused) report {
                    onStateChanged(State.DISCONNECTED)
                    // An empty close reason becomes the fixed text.
                    onDisconnected(reason.ifEmpty { "The relay closed the link" })
                }
            }

            // Every transport failure, including a refused connection, gets the same message; the
            // Throwable is not passed on.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                report {
                    onError("Can't reach the relay")
                    onStateChanged(State.DISCONNECTED)
                }
            }
        })
    }

    fun disconnect() {
        closed = true
        socket?.close(1000, "Disconnected")
    }

    /**
     * When connect never ran, socket is null and nothing is sent, but the listener is still told
     * PAIRED, directly on the caller's thread.
     */
    fun sendResults(values: List<Int>) {
        socket?.send(JSONObject().put("type", "results").put("values", JSONArray(values)).toString())
        listener.onStateChanged(State.PAIRED)
    }
}

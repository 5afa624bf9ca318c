// Stand-in for the relay of the other side of the table, which can't be had here: a WebSocket
// server on loopback that pairs only its own code, sends roll requests, takes the results and can
// drop the phone. By hand: each input line such as `Attack d20 d6` sends a roll, `drop` drops.
package com.fensafen.dicereader

import java.util.concurrent.LinkedBlockingQueue
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class RelayStub(val code: String = (100000..999999).random().toString()) : WebSocketListener() {
    private val server = MockWebServer()
    @Volatile private var phone: WebSocket? = null
    val results = LinkedBlockingQueue<List<Int>>()
    val closed = LinkedBlockingQueue<String>()
    val url get() = "ws://${server.hostName}:${server.port}"

    fun start(port: Int = 0) = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(this@RelayStub)
        }
        server.start(port)
    }

    fun stop() = server.shutdown()

    fun roll(label: String, vararg sides: Int) {
        phone?.send(JSONObject().put("type", "roll").put("label", label).put("dice", JSONArray(sides)).toString())
    }

    fun drop(reason: String) {
        phone?.close(1000, reason)
        phone = null
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val message = JSONObject(text)
        when (message.getString("type")) {
            "join" -> if (message.getString("code") == code) {
                phone = webSocket
                webSocket.send("""{"type":"paired"}""")
            } else {
                webSocket.send("""{"type":"error","message":"Wrong code"}""")
            }
            "results" -> {
                val values = message.getJSONArray("values")
                results.add(List(values.length()) { values.getInt(it) }.also { println("Results: $it") })
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        if (webSocket == phone) closed.add(reason)
    }
}

fun main(args: Array<String>) {
    val relay = RelayStub().start(args.firstOrNull()?.toInt() ?: 8765)
    println("Relay at ${relay.url}, pairing code ${relay.code}")
    generateSequence(::readLine).map { it.trim().split(Regex("\\s+")) }.forEach { words ->
        if (words[0] == "drop") relay.drop("The table closed")
        else relay.roll(words[0], *words.drop(1).map { it.removePrefix("d").toInt() }.toIntArray())
    }
}

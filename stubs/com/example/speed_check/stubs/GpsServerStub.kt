// Stand-in for the GPS server (a server, which can't be reached here): a WebSocket server on
// localhost, served by okhttp's mockwebserver, that sends the NMEA lines it is given as text frames.
package com.example.speed_check.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

class GpsServerStub {
    private val server = MockWebServer()
    @Volatile private var socket: WebSocket? = null

    init {
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                socket = webSocket
            }
        }))
        server.start()
    }

    // What the user types as "Server Address".
    val address: String get() = "${server.hostName}:${server.port}"

    // One text frame with each body as a checksummed NMEA line.
    fun send(vararg bodies: String) {
        socket!!.send(bodies.joinToString("") { GnssReceiverStub.nmea(it) + "\r\n" })
    }

    fun close() {
        socket?.close(1000, "bye")
        server.shutdown()
    }
}

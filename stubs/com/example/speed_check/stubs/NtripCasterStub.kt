// Stand-in for an NTRIP caster (a server, which can't be reached here): a socket on localhost
// that reads the client's request, checks the mount point and Basic credentials, answers
// "ICY 200 OK" or 401, then sends the RTCM bytes it is given and keeps the GGA lines it receives.
package com.example.speed_check.stubs

import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class NtripCasterStub(private val mount: String, private val user: String, private val pass: String) {
    private val server = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort
    val ggaLines = CopyOnWriteArrayList<String>()
    // How many requests were answered 200.
    @Volatile var accepted = 0
        private set
    @Volatile private var client: OutputStream? = null

    init {
        Thread {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                Thread { serve(socket) }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    private fun serve(socket: Socket) = socket.use {
        val reader = it.getInputStream().bufferedReader()
        val request = generateSequence { reader.readLine() }.takeWhile { line -> line.isNotEmpty() }.toList()
        val token = Base64.getEncoder().encodeToString("$user:$pass".toByteArray())
        val out = it.getOutputStream()
        if (request.firstOrNull()?.startsWith("GET /$mount ") != true || "Authorization: Basic $token" !in request) {
            out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".toByteArray())
            return@use
        }
        out.write("ICY 200 OK\r\n".toByteArray())
        out.flush()
        accepted++
        client = out
        try {
            generateSequence { reader.readLine() }.forEach { line -> if (line.contains("GGA")) ggaLines.add(line) }
        } catch (e: Exception) {
            // the client closed the link
        }
        if (client === out) client = null
    }

    val isClientConnected: Boolean get() = client != null

    fun sendRtcm(bytes: ByteArray) {
        client?.apply { write(bytes); flush() }
    }

    fun close() = server.close()
}

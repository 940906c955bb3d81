package com.example.speed_check

import android.util.Base64
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

data class NtripConfig(val host: String, val port: Int, val mount: String, val user: String, val pass: String)

data class NtripServerConfig(
    val name: String,
    val host: String,
    val port: Int,
    val defaultUser: String,
    val defaultPass: String,
    val mount: String
)

/**
 * An NTRIP client over a plain TCP socket: it asks the caster for a mount point with Basic
 * credentials, then reads the RTCM correction stream and sends GGA positions back.
 */
class NtripClient(
    private val host: String,
    private val port: Int,
    private val mount: String,
    private val user: String,
    private val pass: String
) {
    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    // True once the caster answers "ICY 200 OK" (NTRIP 1) or an HTTP 200 (NTRIP 2).
    fun connect(): Boolean = try {
        val s = Socket()
        // The 10000 ms limit covers the TCP connect alone.
        s.connect(InetSocketAddress(host, port), 10000)
        socket = s
        input = s.getInputStream()
        output = s.getOutputStream()
        // NO_WRAP keeps the encoded credentials on one line, because a line break would end the
        // Authorization header early. For example, "a:b" encodes to "YTpi".
        val credentials = Base64.encodeToString("$user:$pass".toByteArray(), Base64.NO_WRAP)
        // The empty line after the last header ends the request.
        output!!.write(("GET /$mount HTTP/1.0\r\nUser-Agent: NTRIP SPEED_CHECK/1.0\r\n" +
            "Authorization: Basic $credentials\r\n\r\n").toByteArray())
        output!!.flush()
        val status = readLine()
        val ok = status.startsWith("ICY 200") || Regex("^HTTP/\\d\\.\\d 200").containsMatchIn(status)
        // HTTP answers carry headers up to an empty line; the ICY answer goes straight to data.
        if (ok && status.startsWith("HTTP")) while (readLine().isNotEmpty()) { }
        // On a rejected answer the socket is closed, so readRtcm returns -1 instead of reading the
        // error body.
        if (!ok) disconnect()
        ok
    } catch (e: IOException) {
        disconnect()
        false
    }

    private fun readLine(): String {
        val line = StringBuilder()
        while (true) {
            val c = input!!.read()
            // End of stream also returns here, so a caster that closes early yields "" and fails
            // the status check. The "\r" of CRLF lines is dropped.
            if (c == -1 || c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    fun readRtcm(buffer: ByteArray): Int = try {
        // This also gives -1 when never connected or after disconnect, because input is then null.
        input?.read(buffer) ?: -1
    } catch (e: IOException) {
        -1
    }

    fun sendGga(sentence: String) {
        try {
            // The sentence is written exactly as given. The caller supplies its checksum and line
            // ending.
            output?.write(sentence.toByteArray())
            output?.flush()
        } catch (e: IOException) {
            // The reader sees the broken link and reports it.
        }
    }

    fun disconnect() {
        try {
            socket?.close()
        } catch (e: IOException) {
        }
        socket = null
        input = null
        output = null
    }
}

package com.ixdatix.Presentity.core.net

import com.ixdatix.Presentity.telephony.TelephonyClientBase
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Reader
import java.io.Writer
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Telephony client over a plain TCP socket. Text goes both ways as UTF-8; the reader is a
 * streaming decoder, so a character split across two reads arrives whole.
 */
class TcpClient : TelephonyClientBase() {
    @Volatile
    private var socket: Socket? = null
    @Volatile
    private var reader: Reader? = null
    @Volatile
    private var writer: Writer? = null
    private val buffer = CharArray(4096)

    override fun open(host: String, port: Int) {
        // Kept before connecting, so close can abort a connect in progress.
        val newSocket = Socket()
        socket = newSocket
        newSocket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT)
        newSocket.tcpNoDelay = true
        reader = InputStreamReader(newSocket.getInputStream(), Charsets.UTF_8)
        writer = OutputStreamWriter(newSocket.getOutputStream(), Charsets.UTF_8)
    }

    override fun read(): String? {
        val count = reader?.read(buffer) ?: -1
        return if (count < 0) null else String(buffer, 0, count)
    }

    override fun write(data: String) {
        val out = writer ?: throw java.io.IOException("not connected")
        out.write(data)
        out.flush()
    }

    override fun close() {
        val oldSocket = socket
        socket = null
        reader = null
        writer = null
        try {
            oldSocket?.close()
        } catch (ex: Exception) {
            // ignored
        }
    }
}

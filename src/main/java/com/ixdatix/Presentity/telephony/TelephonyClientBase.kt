package com.ixdatix.Presentity.telephony

import com.ixdatix.Presentity.core.net.ConnectionStateEventArgs
import com.ixdatix.Presentity.core.net.ConnectionStateListener
import com.ixdatix.Presentity.core.net.DataReceiveListener
import com.ixdatix.Presentity.core.net.Endpoint
import com.ixdatix.Presentity.telephony.transaction.Transaction
import java.net.URI

/**
 * Base of the telephony clients. It keeps the connection state and runs a worker thread that
 * connects to the first endpoint that answers, passes on what it reads and, until disconnect or
 * destroy is called, connects again after the link is lost. State changes are raised only from
 * that worker thread (or one of their own), never from send or the caller's thread, because the
 * TransactionManager joins its own threads on DISCONNECTED and FAILED.
 */
abstract class TelephonyClientBase : TelephonyClient {

    /**
     * Same values as [com.ixdatix.Presentity.core.net.ConnectionState].
     */
    object ConnectionState {
        const val UNKNOWN = 0
        const val DISCONNECTING = 1
        const val DISCONNECTED = 2
        const val CONNECTING = 3
        const val CONNECTED = 4
        const val FAILED = 5
    }

    private val _dataReceiveListener = DataReceiveListener()
    private val _connectionStateListener = ConnectionStateListener()
    private val lock = Any()
    private val writeLock = Any()

    @Volatile
    private var state = ConnectionState.UNKNOWN
    private var worker: Worker? = null
    private var destroyed = false

    override fun getDataReceiveListener(): DataReceiveListener = _dataReceiveListener

    override fun getConnectionStateListener(): ConnectionStateListener = _connectionStateListener

    override fun getConnectionState(): Int = state

    /**
     * Opens the transport to host:port, waiting at most [CONNECT_TIMEOUT] ms; throws when it
     * cannot be reached.
     */
    protected abstract fun open(host: String, port: Int)

    /**
     * Blocks until text arrives; null once the peer has closed the link.
     */
    protected abstract fun read(): String?

    protected abstract fun write(data: String)

    /**
     * Closes the transport, which also ends a blocked open or read. Safe to call at any time.
     */
    protected abstract fun close()

    /**
     * A running worker only takes the new endpoints and stops waiting for its next attempt.
     */
    override fun connect(list: List<Endpoint>) {
        synchronized(lock) {
            if (destroyed) return
            val current = worker
            if (current != null && !current.stopped) {
                current.retryNow(list)
                return
            }
            worker = Worker(list.toList(), current).also { it.start() }
        }
    }

    /**
     * Ends with DISCONNECTED, raised from another thread, even when no connection was running.
     */
    override fun disconnect() {
        val current = synchronized(lock) { worker }
        if (current != null && !current.stopped) {
            current.shutdown()
        } else {
            Thread({
                joinQuietly(current)
                changeState(ConnectionState.DISCONNECTED)
            }, "TelephonyClient_disconnect").start()
        }
    }

    override fun destroy() {
        val current = synchronized(lock) {
            destroyed = true
            worker
        }
        _dataReceiveListener.setListener(null)
        _connectionStateListener.setListener(null)
        current?.shutdown()
    }

    /**
     * Writes the ready-made frame of the transaction. Writes from several threads are serialised.
     */
    override fun send(transaction: Transaction): Boolean {
        synchronized(writeLock) {
            if (state != ConnectionState.CONNECTED) return false
            return try {
                write(transaction.toString())
                true
            } catch (ex: Exception) {
                // The worker's read then fails and reports the lost link.
                close()
                false
            }
        }
    }

    /**
     * The state is set before the listener hears of it, so the listener reads the new value.
     */
    private fun changeState(newState: Int) {
        state = newState
        _connectionStateListener.onConnectionStateChanged(ConnectionStateEventArgs(newState))
    }

    private fun joinQuietly(thread: Thread?) {
        if (thread == null || thread === Thread.currentThread()) return
        try {
            thread.join()
        } catch (e: InterruptedException) {
            // ignored
        }
    }

    private inner class Worker(
        @Volatile private var endpoints: List<Endpoint>,
        private val previous: Worker?
    ) : Thread("TelephonyClient_worker") {

        @Volatile
        var stopped = false
            private set
        private val waitLock = Object()
        private var wakeUp = false

        fun retryNow(list: List<Endpoint>) {
            endpoints = list.toList()
            synchronized(waitLock) {
                wakeUp = true
                waitLock.notifyAll()
            }
        }

        fun shutdown() {
            stopped = true
            this@TelephonyClientBase.state = ConnectionState.DISCONNECTING
            close()
            synchronized(waitLock) { waitLock.notifyAll() }
        }

        override fun run() {
            // The previous worker raises its DISCONNECTED before this one raises CONNECTING.
            joinQuietly(previous)
            var delay = MIN_RETRY_DELAY
            while (!stopped) {
                try {
                    changeState(ConnectionState.CONNECTING)
                    if (openFirst(endpoints)) {
                        if (stopped) break
                        changeState(ConnectionState.CONNECTED)
                        delay = MIN_RETRY_DELAY
                        readUntilClosed()
                    }
                    close()
                    if (stopped) break
                    changeState(ConnectionState.FAILED)
                } catch (ex: Exception) {
                    // A listener failed; the link is dropped and reported as lost.
                    close()
                    if (stopped) break
                    try {
                        changeState(ConnectionState.FAILED)
                    } catch (e: Exception) {
                        this@TelephonyClientBase.state = ConnectionState.FAILED
                    }
                }
                waitBeforeRetry(delay)
                delay = minOf(delay * 2, MAX_RETRY_DELAY)
            }
            close()
            changeState(ConnectionState.DISCONNECTED)
        }

        private fun openFirst(list: List<Endpoint>): Boolean {
            for (endpoint in list) {
                if (stopped) return false
                try {
                    open(hostOf(endpoint.hostAddress), endpoint.port)
                    return true
                } catch (ex: Exception) {
                    close()
                }
            }
            return false
        }

        private fun readUntilClosed() {
            while (!stopped) {
                val data = try {
                    read()
                } catch (ex: Exception) {
                    null
                } ?: return
                try {
                    _dataReceiveListener.onDataReceived(data)
                } catch (ex: Exception) {
                    // Text the listener cannot handle is dropped; the link stays up.
                }
            }
        }

        private fun waitBeforeRetry(delay: Long) {
            synchronized(waitLock) {
                try {
                    if (!wakeUp && !stopped) waitLock.wait(delay)
                } catch (e: InterruptedException) {
                    // ignored
                }
                wakeUp = false
            }
        }
    }

    companion object {
        const val CONNECT_TIMEOUT = 5000
        private const val MIN_RETRY_DELAY = 5000L
        private const val MAX_RETRY_DELAY = 30000L

        /**
         * The address may be given as host, host:port or a URL like the server address of the
         * login; only its host is used, the port comes from the endpoint.
         */
        fun hostOf(address: String): String {
            val text = address.trim()
            return try {
                URI(if (text.contains("://")) text else "tcp://$text").host ?: text
            } catch (ex: Exception) {
                text
            }
        }
    }
}

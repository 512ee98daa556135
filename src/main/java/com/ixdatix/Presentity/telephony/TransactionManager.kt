/*
 * Turns a client's stream of text into parsed transactions and feeds outgoing requests back to it,
 * tracking a service state along the way. Incoming chunks are appended to a buffer under
 * dataReadLock and cut into frames that run from an STX to the next ETX. Each frame is parsed and
 * queued for a background read thread, which hands it to the single TransactionReceivedListener.
 * Requests from enqueue go to a write queue that a background write thread sends. The client's
 * connection state codes start and stop both threads, and a timer sends a keep-alive when nothing
 * has been sent or received for a while; setClient must be called first to wire the callbacks.
 */
package com.ixdatix.Presentity.telephony

import android.os.Process
import android.os.Process.THREAD_PRIORITY_BACKGROUND
import androidx.annotation.IntDef
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.net.ConnectionStateEventArgs
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.telephony.event.Event
import com.ixdatix.Presentity.telephony.transaction.KeepAlive
import com.ixdatix.Presentity.telephony.transaction.RequestResponseTransaction
import com.ixdatix.Presentity.telephony.transaction.SetDefaultContext
import com.ixdatix.Presentity.telephony.transaction.Transaction
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue

class TransactionManager(
    transactionReceivedListener: TransactionReceivedListener?
) {

    /**
     * Retention is SOURCE, so these four values are only checked by lint; at runtime serviceState
     * is a plain Int.
     */
    @IntDef(STOPPED, INITIATING, STARTED, FAILED)
    @Retention(AnnotationRetention.SOURCE)
    annotation class ServiceState

    private var readHandler: TransactionReadHandler? = null
    private var writeHandler: TransactionWriteHandler? = null
    private var client: TelephonyClient? = null
    private val dataReadLock = Object()
    private val dataWriteLock = Object()
    private var readBuffer: String? = null
    /**
     * Both queues hold at most MAX_UNHANDLED_TRANSACTIONS (50); put blocks the caller until the
     * consuming thread frees a slot.
     */
    private val readQueue = ArrayBlockingQueue<Transaction>(MAX_UNHANDLED_TRANSACTIONS)
    private val writeQueue = ArrayBlockingQueue<Transaction>(MAX_UNHANDLED_TRANSACTIONS)
    private val transactionListenerLockObject = Object()
    private var transactionReceivedListener: TransactionReceivedListener? = transactionReceivedListener
    private var aliveTimer: Timer? = null
    /**
     * Refreshed by every send attempt and every received chunk, and reset when the alive timer
     * starts; AliveTask measures idle time from it.
     */
    private var lastRequestTimeStamp: Long = DateHelper.getJavaEpochTimeNow()

    /**
     * Only this class changes it, through onServiceStateChanged or destroy; the JvmName gives Java
     * callers a serviceState() getter.
     */
    @ServiceState
    @get:JvmName("serviceState")
    var serviceState: Int = 0
        private set

    private val serviceStateListeners = mutableListOf<ServiceStateChangeListener>()

    /**
     * Registers this manager's handlers on the client and starts the alive timer, which is a no-op
     * if a timer already runs.
     */
    fun setClient(newClient: TelephonyClient) {
        client = newClient
        client?.let {
            it.dataReceiveListener.setListener(this::onDataReceived)
            it.connectionStateListener.setListener(this::onConnectionStateChanged)
        }
        this.startAliveTimer()
    }

    /**
     * The timestamp is updated before the checks, so even a refused send restarts the idle clock.
     * Sending is allowed in INITIATING as well as STARTED, which lets processData send
     * SetDefaultContext before STARTED is reported.
     */
    private fun send(transaction: Transaction): Boolean {
        lastRequestTimeStamp = DateHelper.getJavaEpochTimeNow()
        return serviceState != STOPPED && client?.send(transaction) ?: false
    }

    /**
     * Runs on the read thread; the lock keeps each listener call from overlapping with the other
     * callback.
     */
    private fun onEventReceived(transaction: Transaction) {
        synchronized(transactionListenerLockObject) { transactionReceivedListener?.eventReceived(transaction) }
    }

    private fun onResponseReceived(transaction: Transaction) {
        synchronized(transactionListenerLockObject) { transactionReceivedListener?.transactionResponseReceived(transaction) }
    }

    /**
     * A null client counts as code 2, the same code that onConnectionStateChanged maps to STOPPED.
     * Any exception, including an interrupt while put waits on a full queue, drops the request
     * silently.
     */
    fun enqueue(request: Transaction) {
        try {
            val connState = client?.connectionState ?: 2
            // requests are only queued in connection states 3 and 4, otherwise they are dropped
            when (connState) {
                3, 4 -> writeQueue.put(request)
            }
        } catch (ex: Exception) {
            // ignored
        }
    }

    /**
     * Example: with an empty buffer, a chunk of "STX A ETX STX B" yields the frame "STX A ETX",
     * delimiters included, and keeps "STX B" until a later chunk brings its ETX. A buffer with no
     * STX is kept whole.
     */
    private fun onDataReceived(readBuffer: String) {
        synchronized(dataReadLock) {
            var target = readBuffer
            if (this.readBuffer != null) {
                target = this.readBuffer + target
            }
            this.readBuffer = target
            lastRequestTimeStamp = DateHelper.getJavaEpochTimeNow()

            while (this.readBuffer != null) {

                val startIndex = this.readBuffer!!.indexOf(STX)
                if (startIndex <= -1) break

                // The search starts at the STX, so an ETX lying before it cannot end the frame.
                val endIndex = this.readBuffer!!.indexOf(ETX, startIndex)
                if (endIndex <= -1) break

                val newTransaction = this.readBuffer!!.substring(startIndex, endIndex + 1)
                // Everything up to and including the ETX leaves the buffer, so text before the STX
                // is dropped here.
                this.readBuffer = this.readBuffer!!.substring(endIndex + 1)
                processData(newTransaction)
                // An empty remainder stays as an empty string rather than null; the next chunk is
                // simply appended to it.
                if (this.readBuffer == null || this.readBuffer!!.isEmpty()) break
            }
        }
    }

    /**
     * Runs on the client's callback thread while dataReadLock is held. If the user has a company
     * context, that request is sent directly rather than through the write queue, and STARTED
     * waits for its response. Every parsed transaction is queued for the read thread, including
     * these two; a frame that fails to parse is dropped.
     */
    private fun processData(data: String) {
        val transaction = Transaction.parse(data)
        if (transaction != null) {
            if ("TelephonyInitialized".equals(transaction.name, ignoreCase = true)) {
                val appUser = PresentityApplication.instance().appUser
                val companyContextGuid = appUser.companyContextGuid
                if (companyContextGuid.isNotEmpty()) {
                    send(SetDefaultContext.createRequest(companyContextGuid))
                } else {
                    onServiceStateChanged(STARTED)
                }
            } else if ("SetDefaultContextResp".equals(transaction.name, ignoreCase = true)) {
                onServiceStateChanged(STARTED)
            }

            try {
                readQueue.put(transaction)
            } catch (e: InterruptedException) {
                // ignored
            } catch (ex: Exception) {
                // ignored
            }

        }
    }

    /**
     * Code 4 starts the threads but does not set STARTED; that only follows the
     * TelephonyInitialized handshake in processData. Codes other than 2 to 5 are ignored.
     */
    private fun onConnectionStateChanged(args: ConnectionStateEventArgs) {

        when (args.connectionState) {
            3 -> onServiceStateChanged(INITIATING)
            4 -> {
                startTransactionHandlers()
                startAliveTimer()
            }
            2 -> {
                stopTransactionHandlers()
                onServiceStateChanged(STOPPED)
            }
            5 -> {
                stopTransactionHandlers()
                onServiceStateChanged(FAILED)
            }
        }
    }

    /**
     * No duplicate check is made, so a listener added twice is notified twice.
     */
    fun addServiceStateChangedListener(listener: ServiceStateChangeListener) {
        serviceStateListeners.add(listener)
    }

    /**
     * The state is stored before notifying anyone. Because one try wraps the whole loop, a
     * listener that throws stops the listeners after it from being told.
     */
    private fun onServiceStateChanged(@ServiceState newState: Int) {
        serviceState = newState
        try {
            serviceStateListeners.forEach { it.onServiceStateChanged(newState) }
        } catch (e: Exception) {
            // do nothing
        }

    }

    /**
     * The first run is 60 s after scheduling, then every 60 s. The timestamp is reset first so the
     * first check measures from now.
     */
    private fun startAliveTimer() {
        if (aliveTimer == null) {
            aliveTimer = Timer().also {
                lastRequestTimeStamp = DateHelper.getJavaEpochTimeNow()
                // timer to keep the connection active
                it.schedule(AliveTask(this), 60000, 60000)
            }

        }
    }

    /**
     * The field is cleared before cancelling, so a later startAliveTimer builds a new Timer; a
     * cancelled java.util.Timer cannot be scheduled again.
     */
    private fun stopAliveTimer() {
        val timer = aliveTimer
        aliveTimer = null

        timer?.let {
            try {
                it.cancel()
                it.purge()
            } catch (ex: Exception) {
                // do nothing
            }

        }
    }

    /**
     * The weak reference keeps the timer thread from holding the manager alive. With 60 s ticks
     * and a 50 s limit, activity 55 s ago sends a keep-alive now, while activity 49 s ago skips
     * this tick, so the gap can reach nearly 110 s. The keep-alive is sent directly rather than
     * queued.
     */
    private class AliveTask(tm: TransactionManager) : TimerTask() {
        private val weakTM: WeakReference<TransactionManager> = WeakReference(tm)

        override fun run() {
            val tm = this.weakTM.get()
            if (tm != null && tm.serviceState == STARTED
                && DateHelper.getJavaEpochTimeNow() - tm.lastRequestTimeStamp > 50000L
            ) {
                val keepAlive = KeepAlive.createRequest()
                tm.send(keepAlive)
            }
        }
    }

    /**
     * Called with the new state after the field has already been updated.
     */
    interface ServiceStateChangeListener {
        fun onServiceStateChanged(@ServiceState newState: Int)
    }

    /**
     * Events go to eventReceived and request/response replies to transactionResponseReceived; both
     * calls are made on the read thread.
     */
    interface TransactionReceivedListener {
        fun eventReceived(transaction: Transaction)

        fun transactionResponseReceived(transaction: Transaction)
    }

    private fun startTransactionHandlers() {
        startReadHandler()
        startWriteHandler()
    }

    /**
     * A Thread can be started only once, so a TERMINATED handler is dropped and this method
     * recurses to create and start a fresh one. A handler in any live state is left running.
     */
    private fun startReadHandler() {

        when ((readHandler ?: TransactionReadHandler(this)).run {
            readHandler = this
            state
        }) {
            Thread.State.NEW -> readHandler?.start()
            Thread.State.TERMINATED -> {
                stopReadHandler()
                startReadHandler()
            }
            Thread.State.BLOCKED,
            Thread.State.RUNNABLE,
            Thread.State.TIMED_WAITING,
            Thread.State.WAITING -> {
            }
        }
    }

    /**
     * Same lifecycle as startReadHandler, for the write thread.
     */
    private fun startWriteHandler() {

        when ((writeHandler ?: TransactionWriteHandler(this)).run {
            writeHandler = this
            state
        }) {
            Thread.State.NEW -> writeHandler?.start()
            Thread.State.TERMINATED -> {
                stopWriteHandler()
                startWriteHandler()
            }
            Thread.State.BLOCKED,
            Thread.State.RUNNABLE,
            Thread.State.TIMED_WAITING,
            Thread.State.WAITING -> {
            }
        }
    }

    /**
     * The timer and both threads are stopped before the queues are emptied, because join waits for
     * each thread to exit. The partial read buffer is discarded too, so a frame split across a
     * reconnect is lost.
     */
    private fun stopTransactionHandlers() {
        stopAliveTimer()
        stopReadHandler()
        stopWriteHandler()

        try {
            synchronized(dataReadLock) {
                readQueue.clear()
                readBuffer = null
            }
        } catch (ex: Exception) {
            // do nothing
        }

        try {
            synchronized(dataWriteLock) { writeQueue.clear() }
        } catch (ex: Exception) {
            // do nothing
        }

    }

    /**
     * terminate clears the loop flag and interrupt wakes a take() that is blocked. If this caller
     * is interrupted during join, it returns before the thread has exited.
     */
    private fun stopReadHandler() {
        val thread = readHandler
        readHandler = null
        thread?.let {
            try {
                it.terminate()
                it.interrupt()
                it.join()
            } catch (e: InterruptedException) {
                // ignored
            }
        }
    }

    private fun stopWriteHandler() {
        val thread = writeHandler
        writeHandler = null
        thread?.let {
            try {
                it.terminate()
                it.interrupt()
                it.join()
            } catch (e: InterruptedException) {
                // ignored
            }
        }
    }

    /**
     * The state is written directly, so service-state listeners are not told about STOPPED, and
     * send refuses anything more from now on.
     */
    fun destroy() {
        serviceState = STOPPED

        transactionReceivedListener = null

        stopTransactionHandlers()
        serviceStateListeners.clear()

        synchronized(transactionListenerLockObject) {
            readQueue.clear()
            writeQueue.clear()
        }

        synchronized(dataReadLock) { readBuffer = null }

    }

    private class TransactionReadHandler(
        private val transactionManager: TransactionManager
    ) : Thread() {

        @Volatile
        private var running = true
        /**
         * The same queue instance the manager fills in processData.
         */
        private val readQueue = transactionManager.readQueue

        fun terminate() {
            running = false
        }

        override fun run() {
            try {
                Process.setThreadPriority(THREAD_PRIORITY_BACKGROUND)
            } catch (ex: Exception) {
                // do nothing, Just wont be "background" thread at least
            }

            Thread.currentThread().name = "RxMgr_read_thread"

            // Exceptions other than an interrupt restart the inner loop; an interrupt ends the
            // thread.
            while (running) {
                try {

                    processIncomingTransactions()

                } catch (e: InterruptedException) {
                    if (running) running = false
                } catch (e: Exception) {
                    // do nothing
                }

            }//while running

            readQueue.clear()
        }//run

        /**
         * Blocks in take until a transaction arrives. AliveResp replies to keep-alives are
         * dropped, as is any transaction that is neither an Event nor a
         * RequestResponseTransaction. A NumberFormatException is swallowed here without leaving
         * the loop.
         */
        fun processIncomingTransactions() {
            while (this.running) {

                try {

                    val transaction = readQueue.take()

                    if (transaction != null) {
                        if (transaction is Event) {

                            transactionManager.onEventReceived(transaction)

                        } else if (transaction is RequestResponseTransaction) {
                            if (!"AliveResp".equals(transaction.name, ignoreCase = true)) {

                                transactionManager.onResponseReceived(transaction)
                            }

                        }
                    }

                } catch (ex: NumberFormatException) {
                    // do nothing
                }

            }//while running
        }

    }//TransactionReadHandler class definition

    private class TransactionWriteHandler(
        private val transactionManager: TransactionManager
    ) : Thread() {

        @Volatile
        private var running: Boolean = true
        private val writeQueue: BlockingQueue<Transaction>

        init {
            this.writeQueue = transactionManager.writeQueue
        }

        fun terminate() {
            running = false
        }

        override fun run() {
            try {
                Process.setThreadPriority(THREAD_PRIORITY_BACKGROUND)
            } catch (ex: Exception) {
                // do nothing, Just wont be "background" thread at least
            }

            Thread.currentThread().name = "TxMgr_write_thread"

            while (running) {
                try {
                    this.processOutboundRequests()
                } catch (e: InterruptedException) {
                    if (running) running = false
                } catch (e: Exception) {
                    // do nothing
                }

            }//while running

            writeQueue.clear()
        }//run

        /**
         * The cast throws for any queued Transaction that is not a RequestResponseTransaction; run
         * catches it, so that item is lost and the loop restarts. A false result from send also
         * drops the request without a retry.
         */
        private fun processOutboundRequests() {
            while (running) {
                // Function Retrieves and removes the head of this queue, waiting if necessary until an element becomes available.
                val request = writeQueue.take() as RequestResponseTransaction
                transactionManager.send(request)
            }
        }
    }//TransactionWriteHandler class definition


    companion object {

        //region Members
        private const val LOG_TAG = "TransactionManager"

        const val STOPPED = 0
        const val INITIATING = 1
        const val STARTED = 2
        const val FAILED = 3

        /**
         * The service states under the names the telephony manager uses.
         */
        object State {
            /**
             * Each name is equal to one of the four constants, so values compare the same under
             * either name.
             */
            const val SHUTTING_DOWN = STOPPED
            const val SYNCHRONIZING = INITIATING
            const val RECEIVING_EVENTS = STARTED
            const val IDLE = FAILED
        }

        /**
         * STX (0x02) opens and ETX (0x03) closes each transaction frame in the incoming text.
         */
        private val STX_STR = Character.valueOf(0x2.toChar()).toString()
        private val ETX_STR = Character.valueOf(0x3.toChar()).toString()
        private val STX = STX_STR[0]
        private val ETX = ETX_STR[0]

        /**
         * Capacity of both readQueue and writeQueue.
         */
        private val MAX_UNHANDLED_TRANSACTIONS = 50
        //endregion

        private fun formatString(transaction: Transaction): String {
            return formatString(transaction.toString())
        }

        /**
         * Makes the framing characters visible, so a frame STX A ETX prints as <STX>A<ETX>.
         */
        private fun formatString(str: String): String {
            return str.replace(STX_STR, "<STX>").replace(ETX_STR, "<ETX>")
        }
    }
}

/*
 * Runs one server request per processor, with ticket handling and retries. processIntent first
 * makes sure a ticket is available when the subclass uses tickets, by loading a stored one or
 * renewing it. processRequest then loops over the subclass's sendRequest and processResponse until
 * a reply parses, the error handler says stop, the app is detached or the attempt limit is passed.
 * processErrorResponse maps server error codes to actions such as clearing the ticket or forcing
 * the login screen, and its return value decides whether to stop. Ticket and attempt count live in
 * the shared ProcessorContext, which the TicketGet built during renewal also uses.
 */
package com.ixdatix.Presentity.processor

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.http.FlexiSoapClient
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.services.PhoneMonitorServiceImpl
import com.ixdatix.Presentity.telephony.TelephonyManager

abstract class ProcessorBase(
    val appContext: PresentityApplication,
    val processorContext: ProcessorContext
) : Processor {

    companion object

    /**
     * Fixed at NONE; processIntent checks it before doing anything.
     */
    private val _currentFailState: FailState = FailState.NONE
    private var suppressErrors: Boolean = false
    internal var client: FlexiSoapClient
        private set
    private val _usesTicket = true

    /**
     * Subclasses that never use tickets override this with false; otherwise it is true only when
     * the server API version supports tickets.
     */
    open val usesTicket: Boolean
        get() = _usesTicket && API.versionInfo.supportsTickets

    internal val contentResolver: ContentResolver
        get() = appContext.contentResolver

    init {
        // Each processor builds its own client from the currently saved settings.
        client = FlexiSoapClient(PresentitySettings.load())

        //is this Processor (eg. call or mansearch) low-priority?
        //if so, no explicit Error messages will be shown if needed
        suppressErrors = processorContext.isLowPriority
    }

    internal fun vibrateAlert() {
        if (PresentitySettings.useVibrateOnNewIc) {
            val vibrator = appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            vibrator?.vibrate(200)
        }
    }

    override fun processIntent() {
        // Only if we're not in LOCKED state
        if (_currentFailState == FailState.NONE || FailState.ACCOUNT_IS_LOCKED != _currentFailState) {
            val settings = PresentitySettings.load(appContext)

            // A ticket is looked up only when none is already on the context and the settings are
            // complete enough to authenticate; otherwise processRequest runs with whatever ticket
            // the context holds.
            if (usesTicket && processorContext.ticket == null && settings.hasMinimumConfiguration) {
                // Do we have ticket?
                val ticket = settings.apiTicket

                if (ticket == null) {
                    // We don't have an active ticket
                    val response = renewTicket()
                    if (response.success) {
                        // Tells the phone monitor service through a local broadcast that
                        // authentication succeeded; any failure sending it is swallowed, so the
                        // request still proceeds.
                        try {
                            // Re-authenticated
                            val manager = LocalBroadcastManager.getInstance(appContext)
                            val filter = Intent(appContext, PhoneMonitorServiceImpl.ServiceActionReceiver::class.java)
                            filter.action = "com.ixdatix.Presentity.ACTION_AUTHENTICATE"
                            manager.sendBroadcast(filter)
                        } catch (e: Exception) {
                        }

                    } else {
                        // If the error handler does not say stop, the request is still attempted
                        // without a fresh ticket.
                        if (processErrorResponse(response.error)) {
                            return
                        }
                    }
                } else {
                    // We have ticket
                    processorContext.ticket = ticket
                }
            }

            // Supposed to have ticket now
            processRequest()
        }
    }

    /**
     * The attempt counter lives in ProcessorContext, so it keeps counting across calls on the same
     * context. Attempts stop once it passes 10, that is after 11 sends.
     */
    private fun processRequest() {
        var requestSuccess = false
        var gaveUp = false
        var delay: Long = 0
        var sendResponse: RequestResult?
        var retryCount: Int

        // Each pass is one attempt, and only a break leaves the loop. An error the handler does
        // not stop on is sent again even when wantRetry stays false.
        while (true) {
            var wantRetry = false
            sendResponse = null
            retryCount = processorContext.incrementSendRetryCount()

            //do we want to do this if detached?
            if (processorContext.isDefaultPriority && PresentityApplication.instance().isDetached) {
                gaveUp = true
                break
            }

            // The delay set by the previous failure is applied before the next send. It is never
            // reset, so it carries over until another mapped error changes it, and the first
            // attempt never waits.
            if (retryCount > 1 && delay > 0) {
                delaySome(delay)
            }

            sendResponse = sendRequest()
            if (!sendResponse.success) {
                //failed to send
                val e = sendResponse.error
                // For example, a 12002 failure waits 1000 ms before the next try. A 503 sets 5000
                // ms, but processErrorResponse then stops the loop unless the intent action is
                // action.basic_data_get.
                when {
                    12002 == e.code -> {
                        wantRetry = true
                        delay = 1000
                    }
                    12003 == e.code -> {
                        wantRetry = true
                        delay = 2000
                    }
                    503 == e.code -> {
                        wantRetry = true
                        delay = 5000
                    }
                }

                if (processErrorResponse(e)) {
                    gaveUp = true
                    break
                }

                // The connection is flagged as failed only for a retryable error after the first
                // attempt.
                if (wantRetry && retryCount > 1) {
                    appContext.flagConnectionFailed()
                }
            } else {
                val parserResult = processResponse(sendResponse)
                if (parserResult.success) {
                    //notify the application that connection to server has (for now) succeeded
                    appContext.flagConnectionSucceeded(false)
                    notifyResult(appContext, true, "")
                    requestSuccess = true
                    break
                }

                if (processErrorResponse(parserResult.error)) {
                    break
                }

                if (!suppressErrors) {
                    SendRequestResponse(false, Error.unkownError())
                }
            }

            if (retryCount > 10) {
                break
            }
        }

        // Any exit without a parsed success, including giving up, reports failure through
        // notifyResult.
        if (!requestSuccess) {
            appContext.flagConnectionSucceeded(false)
            notifyResult(appContext, false, "")

            if (!gaveUp) {
                PresentityApplication.instance().showDebugMessage("Exhausted all retry attempts\nDid $retryCount attempts..")
            }
        }
    }

    /**
     * Returns true when the caller should stop trying; false lets the loop or processIntent
     * continue.
     */
    private fun processErrorResponse(e: Error): Boolean {
        when (e.code) {
            -1, 500, 9, 10 -> {
                showErrorMessage(e.message)
                // Do not retry
                return true
            }
            // These codes drop the ticket and force the login-details screen.
            4, 18, 14 -> {
                processorContext.clearTicket()
                IntentUtils.Settings.showEditLoginInfoForced(appContext)
                return true
            }
            // After a successful renewal this falls through to return false, so the loop sends
            // again after the ticket has been reloaded.
            15, 16 -> {
                if (!renewTicket().success) {
                    return true
                }
                // Ticket renewed
            }
            23 -> {
                processorContext.clearTicket()
                IntentUtils.Settings.showEditLoginInfoForced(appContext)
                return true
            }
            25 -> {
                processorContext.clearTicket()
                IntentUtils.Settings.showPinChangedOnOtherDevice(appContext)
                return true
            }
            404, 503 -> {
                // Stops for every action except action.basic_data_get, which keeps retrying.
                return processorContext.intent.action != "action.basic_data_get"
            }
            12001, 12002, 12003 -> {
                //ignore, but let caller handle this
                return false
            }
            else -> {
                //nothing else to do here
                if (e.message.isNotEmpty()) {
                    showErrorMessage(e.message)
                }
                return false
            }
        }
        return false
    }

    /**
     * Restores the interrupt flag if woken early, and the loop continues without the full wait.
     */
    private fun delaySome(msecs: Long) {
        try {
            Thread.sleep(msecs)
        } catch (ex: InterruptedException) {
            Thread.currentThread().interrupt()
        }

    }

    /**
     * Clears the old ticket first, then runs a TicketGet on this same context. On a parsed success
     * the ticket is read back from settings and telephony is notified; otherwise the send or
     * parser error is returned for processErrorResponse to act on.
     */
    private fun renewTicket(): NewTicketResponse {
        processorContext.clearTicket()

        val getTicket = TicketGet(appContext, processorContext)
        val result = getTicket.sendRequest()

        if (result.success) {
            val parserResult = getTicket.processResponse(result)
            if (parserResult.success) {
                processorContext.reloadTicket()
                notifyAuthenticated()
                return NewTicketResponse(true, Error.noError())
            }

            parserResult.error.message
            return NewTicketResponse(false, parserResult.error)
        } else {
            result.error.message
            return NewTicketResponse(result.success, result.error)
        }
    }

    private fun notifyAuthenticated() {
        val manager = LocalBroadcastManager.getInstance(appContext)
        val filter = Intent(appContext, TelephonyManager.TelephonyActionReceiver::class.java)
        filter.action = "com.ixdatix.Presentity.ACTION_AUTHENTICATION_CONFIGURED"
        manager.sendBroadcast(filter)
    }

    /**
     * Called once per processRequest with the final outcome; the base does nothing.
     */
    open fun notifyResult(context: Context, success: Boolean, errorMessage: String) {}

    internal class NewTicketResponse(success: Boolean, private val error: Error) : ProcessorResponse(success) {
        override fun getError(): Error = error
    }

    internal class SendRequestResponse(success: Boolean, private val error: Error) : ProcessorResponse(success) {
        override fun getError(): Error = error
    }

    /**
     * Posts the toast to the main looper so this can be called from any thread; empty messages are
     * dropped.
     */
    protected fun showMessage(message: String) {
        if (message.isEmpty()) {
            return
        }
        val handler = Handler(Looper.getMainLooper())
        handler.post { Toast.makeText(appContext, message, Toast.LENGTH_LONG).show() }
    }

    /**
     * Error text goes to the application's debug message, not to a toast.
     */
    protected fun showErrorMessage(message: String) {
        PresentityApplication.instance().showDebugMessage(message)
    }

    /**
     * A ParserResult with a mutable success flag; subclasses supply the error.
     */
    internal abstract class ProcessorResponse(private var success: Boolean) : ParserResult {
        override fun getSuccess(): Boolean = success

        override fun setSuccess(success: Boolean) {
            this.success = success
        }
    }
}

package com.ixdatix.Presentity.dialer

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.dialer.calllog.DialContext
import com.ixdatix.Presentity.dialer.calllog.DialerCallLog
import com.ixdatix.Presentity.telephony.Call
import com.ixdatix.Presentity.telephony.MexCallEventArgs
import com.ixdatix.Presentity.telephony.MexCallStateChangedEventListener
import com.ixdatix.Presentity.telephony.SubscriptionState
import com.ixdatix.Presentity.telephony.TelephonyManagerDevice
import com.ixdatix.Presentity.telephony.transaction.MexCallStatus

/**
 * Places a call through the company (a call profile), as started by
 * IntentUtils.Calls.startDialerService. It asks the telephony server for the call (MexCall) on
 * the app user's own device, dials the access number the answer hands out, logs the call and
 * tells the dial progress dialog the outcome through EXTRA_DIALER_STATE_CHANGED.
 */
class DialerService : Service(), MexCallStateChangedEventListener {

    private val handler = Handler(Looper.getMainLooper())
    private var _device: TelephonyManagerDevice? = null
    private var _dialContext: DialContext? = null
    private var _startId = 0

    /**
     * Ends a request the server never answers, so the progress dialog does not stay up.
     */
    private val dialTimeout = Runnable { finishDial(false, "") }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A new request replaces one still waiting for its answer.
        if (_dialContext != null) finishDial(false, "")
        _startId = startId

        val app = PresentityApplication.instance()
        val number = intent?.getStringExtra(EXTRA_NUMBER_TO_CALL) ?: ""
        val alternativeNumber = intent?.getStringExtra(EXTRA_ALTERNATIVE_NUMBER) ?: ""
        val profile = app.callProfileProvider.getProfileWithId(intent?.getIntExtra(EXTRA_CALL_PROFILE_ID, 0) ?: 0)
        val telephonyManager = app.telephonyManager
        val sourceExtension = app.appUser.extension
        // The request needs the live subscription of the user's own device.
        val device = telephonyManager?.devices?.findByExtension(sourceExtension)

        if (number.isEmpty() || profile == null || telephonyManager == null || !telephonyManager.isConnected
            || device == null || device.subscriptionState != SubscriptionState.STARTED
        ) {
            // Posted, so a progress dialog that is still being shown hears the answer.
            handler.post { notifyDialerState(false, "") }
            stopSelf(startId)
            return START_NOT_STICKY
        }

        val dialContext = DialContext(sourceExtension, profile, Call(sourceExtension, number, alternativeNumber))
        _dialContext = dialContext
        _device = device
        device.addMexCallStateChangedListener(this)
        handler.postDelayed(dialTimeout, DIAL_TIMEOUT)
        telephonyManager.makeCall(profile, dialContext.target)
        return START_NOT_STICKY
    }

    /**
     * Called on the telephony read thread while the device holds its lock, so the work moves to
     * the main thread.
     */
    override fun onMexCallStateChanged(mexCallEventArgs: MexCallEventArgs) {
        val call = mexCallEventArgs.call
        handler.post {
            val dialContext = _dialContext ?: return@post
            if (call.callStatus == MexCallStatus.SUCCESS) {
                dialContext.setDialedNumber(call.mexNumber)
                DialerCallLog().registerCall(this, dialContext)
                finishDial(true, "")
                IntentUtils.Calls.initDialApp2Call(this, call.mexNumber)
            } else {
                finishDial(false, call.errorMessage)
            }
        }
    }

    private fun finishDial(success: Boolean, errorMessage: String) {
        handler.removeCallbacks(dialTimeout)
        _device?.removeMexCallStateChangedListener(this)
        _device = null
        _dialContext = null
        notifyDialerState(success, errorMessage)
        stopSelf(_startId)
    }

    /**
     * Status 1 is success and 2 failure; an empty message lets the dialog show its own text.
     */
    private fun notifyDialerState(success: Boolean, errorMessage: String) {
        val intent = Intent(ACTION_DIALER_STATE_CHANGED)
        intent.putExtra(EXTRA_DIALER_STATUS, if (success) 1 else 2)
        intent.putExtra(EXTRA_DIALER_ERROR_MESSAGE, errorMessage)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onDestroy() {
        handler.removeCallbacks(dialTimeout)
        _device?.removeMexCallStateChangedListener(this)
        _device = null
        _dialContext = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_NUMBER_TO_CALL = "com.ixdatix.Presentity.Dialer.EXTRA_NUMBER_TO_CALL"
        const val EXTRA_ALTERNATIVE_NUMBER = "com.ixdatix.Presentity.Dialer.EXTRA_ALTERNATIVE_NUMBER"
        const val EXTRA_CALL_PROFILE_ID = "com.ixdatix.Presentity.Dialer.EXTRA_CALL_PROFILE_ID"
        const val ACTION_DIALER_STATE_CHANGED = "com.ixdatix.Presentity.EXTRA_DIALER_STATE_CHANGED"
        const val EXTRA_DIALER_STATUS = "com.ixdatix.Presentity.EXTRA_DIALER_STATUS"
        const val EXTRA_DIALER_ERROR_MESSAGE = "com.ixdatix.Presentity.EXTRA_DIALER_ERROR_MESSAGE"
        private const val DIAL_TIMEOUT = 30000L
    }
}

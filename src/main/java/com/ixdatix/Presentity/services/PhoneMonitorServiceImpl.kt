/*
 * Keeps one TelephonyManager alive while the Android service exists and connects or reconnects it
 * in response to application events and two local broadcast actions. onCreate builds the manager,
 * registers the action receiver and subscribes three handlers to application events, and onDestroy
 * unregisters those same three handlers and the receiver before tearing the manager down. A
 * connect starts when logon state changes while a connection is available, or when a connection
 * becomes available while logged on and idle. A restart broadcast disconnects first and connects
 * again only after a listener sees the finished disconnect.
 */
package com.ixdatix.Presentity.services

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.net.ConnectionStateEventArgs
import com.ixdatix.Presentity.telephony.TelephonyManager
import com.ixdatix.Presentity.telephony.TelephonyManagerEventListener
import java.lang.ref.WeakReference

class PhoneMonitorServiceImpl : Service()
{
    companion object { }

    inner class ServiceBinder : Binder() { }

    /**
     * Holds the service through a weak reference, so the receiver never keeps it in memory; once
     * the service is collected, incoming broadcasts are ignored.
     */
    class ServiceActionReceiver(service: PhoneMonitorServiceImpl) : BroadcastReceiver()
    {
        private val weakService = WeakReference<PhoneMonitorServiceImpl>(service)

        override fun onReceive(context: Context, intent: Intent)
        {
            @Suppress("NAME_SHADOWING")
            val service = weakService.get() ?: return

            // The `!!` throws if the intent carries no action.
            val action = intent.action!!
            // Matching ignores case, and any other action falls through with no effect.
            when
            {
                "com.ixdatix.Presentity.ACTION_RESTART_SERVICE".equals(action, true) ->
                {
                    service.reconnect()
                }
                "com.ixdatix.Presentity.ACTION_AUTHENTICATE".equals(action, true) ->
                {
                    // Does nothing when the manager is null, which is the case before onCreate and
                    // after onDestroy.
                    service._telephony?.authenticate()
                }
            }
        }
    }

    private var _telephony: TelephonyManager? = null
    /**
     * Built when the field is initialized but receives nothing until onCreate registers it.
     */
    private val _serviceActionReceiver = ServiceActionReceiver(this@PhoneMonitorServiceImpl)
    private val _binder = ServiceBinder()

    // <editor-fold desc="Implementation of Service">

    override fun onCreate()
    {
        super.onCreate()
        _telephony = TelephonyManager(PresentityApplication.instance())
        // onDestroy unregisters it from the same LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).registerReceiver(_serviceActionReceiver, IntentFilter().apply {
            addAction("com.ixdatix.Presentity.ACTION_RESTART_SERVICE")
            addAction("com.ixdatix.Presentity.ACTION_AUTHENTICATE")
        })

        val presentity = PresentityApplication.instance()
        presentity.logonStateChanged.add(this::onLogonStateChanged)
        presentity.connectionAvailable.add(this::onConnectionAvailable)
        presentity.connectionFailed.add(this::onConnectionFailed)
    }

    /**
     * Connects only when isConnectionAvailable is exactly true; false or null skips it. Unlike
     * onConnectionAvailable, it does not check logon or isConnectingOrConnected first.
     */
    fun onLogonStateChanged(sender: Any, propertyName: String, value: Boolean?)
    {
        if (PresentityApplication.instance().isConnectionAvailable == true)
        {
            _telephony?.connect()
        }
    }

    private fun onConnectionAvailable(sender: Any, propertyName: String, value: Boolean?)
    {
        @Suppress("NAME_SHADOWING")
        val presentity = PresentityApplication.instance()
        if(!presentity.isLoggedOn)
            return

        // The return inside apply exits onConnectionAvailable, so a manager that is already
        // connecting or connected is left alone.
        _telephony?.apply {
            if(isConnectingOrConnected)
                return
            connect()
        }

    }

    private fun onConnectionFailed(sender: Any, propertyName: String, value: Boolean?)
    {
    }

    private fun reconnect()
    {
        // A one-shot listener that waits for the disconnect to finish before connecting again.
        val waitForConnectToFinish = object : TelephonyManagerEventListener {
            override fun onTelephonyInitialized(sender: TelephonyManager)
            {
            }

            override fun onTelephonyConnectionStateChanged(
                sender: TelephonyManager,
                eventArgs: ConnectionStateEventArgs
            )
            {
                // connection state 2: the disconnect has finished, connect again
                if (2 == eventArgs.connectionState)
                {
                    // Removes itself first, so a later event with the same state does not start
                    // another connect.
                    sender.removeEventListener(this)
                    sender.connect()
                }
            }
        }
        // The listener is added before disconnect so it is already in place when the state change
        // arrives.
        _telephony?.apply {
            addEventListener(waitForConnectToFinish)
            disconnect()
        }
    }



    /**
     * With START_NOT_STICKY, the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int { return START_NOT_STICKY }

    override fun onBind(intent: Intent): IBinder? { return _binder }

    override fun onUnbind(intent: Intent): Boolean
    {
        // The service lives only while bound. Returning false means onRebind will not be called.
        stopSelf()
        return false
    }

    override fun onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_serviceActionReceiver)

        val presentity = PresentityApplication.instance()
        presentity.logonStateChanged.remove(this::onLogonStateChanged)
        presentity.connectionAvailable.remove(this::onConnectionAvailable)
        presentity.connectionFailed.remove(this::onConnectionFailed)

        // Disconnects before destroy, then clears the field so late broadcasts become no-ops.
        _telephony?.apply {
            disconnect()
            destroy()
        }
        _telephony = null;
        super.onDestroy()
    }


    // </editor-fold desc="Implementation of Service">

}

/*
 * Holds per-request state taken from the launching intent: priority flags, server address, the
 * attempt counter and the current API ticket. The ticket is kept both in memory and in saved
 * settings. storeTicket, clearTicket and reloadTicket keep the two in line.
 */
package com.ixdatix.Presentity.processor

import android.content.Intent
import android.os.Bundle

import com.ixdatix.Presentity.core.ApiTicket
import com.ixdatix.Presentity.core.configuration.ConfigurationInfo
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.extensions.getStringExtra

class ProcessorContext(val intent: Intent) {
    var ticket: ApiTicket? = null
        set(ticket) {
            field = ticket
        }

    val isLowPriority: Boolean

    val isDefaultPriority: Boolean

    private val serverAddress: String

    private var sendRetryCount: Int = 0

    init {
        sendRetryCount = 0

        //set priority
        isLowPriority = intent.getIntExtra("extra.request_priority", 0) == 1
        // Priority 1 is low, and 0, the value when the extra is absent, is default; any other
        // value sets neither flag.
        isDefaultPriority = intent.getIntExtra("extra.request_priority", 0) == 0

        //the address of the server
        var serverAddress = intent.getStringExtra("extra.server_address", "")
        // An empty or missing address falls back to the saved settings.
        if (serverAddress.isEmpty()) {
            serverAddress = PresentitySettings.load().serverAddress
        }

        this.serverAddress = serverAddress
    }

    val extras: Bundle
        get() = intent.extras!!

    fun reloadTicket() {
        this.ticket = PresentitySettings.load().apiTicket
    }

    fun storeTicket(ticket: ApiTicket?) {
        if (ticket == null) {
            //clear ticket
            clearTicket()
            return
        }

        PresentitySettings.modify { obj: ConfigurationInfo -> obj.apiTicket = ticket }// store ticket
        this.ticket = ticket // also store in memory
    }

    fun clearTicket() {
        // Clears the in-memory and the stored ticket in one settings change.
        PresentitySettings.modify { c: ConfigurationInfo ->
            ticket = null
            c.clearApiTicket()
        }// clear stored ticket
    }

    fun incrementSendRetryCount(): Int {
        return ++sendRetryCount
    }
}

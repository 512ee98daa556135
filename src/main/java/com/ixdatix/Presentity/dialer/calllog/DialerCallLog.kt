/*
 * Records an outgoing call by passing the source extension and dialed number of a CallInformation
 * to the provider through the context's content resolver.
 */
package com.ixdatix.Presentity.dialer.calllog

import android.content.Context
import com.ixdatix.Presentity.dialer.calllog.contacts.CallInformation
import com.ixdatix.Presentity.provider.PresentityProvider

class DialerCallLog {

    fun registerCall(context: Context, call: CallInformation) {

        val contentResolver = context.contentResolver
        PresentityProvider.addOutboundCall(
            contentResolver,
            call.sourceExtension,
            call.dialedNumber
        )
    }
}

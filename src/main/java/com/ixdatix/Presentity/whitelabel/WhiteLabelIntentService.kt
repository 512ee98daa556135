/*
 * Fetches the white-label configuration in the background and spreads a successful result to
 * storage, the running application and broadcast listeners. Work arrives through enqueueWork,
 * onHandleWork picks the action, and getConfig runs the request, the parse and the hand-off in
 * that order.
 */
package com.ixdatix.Presentity.whitelabel

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.debug.RunConfiguration
import com.ixdatix.Presentity.core.http.FlexiSoapClient
import com.ixdatix.Presentity.parser.xml.WhiteLabelConfigGetParser

class WhiteLabelIntentService : JobIntentService() {

        override fun onHandleWork(intent: Intent) {
            val action = intent.action!!
            // Only "GET_CONFIG" is handled, matched without regard to case; any other action does
            // nothing.
            if ("GET_CONFIG".equals(action, true)) {
                getConfig()
            }
        }

        private fun getConfig() {
            val client = FlexiSoapClient(PresentitySettings.load(applicationContext))
            val response = client.getWhiteLabelConfig(RunConfiguration.integrationName)
            // Nothing is saved or broadcast unless both the request and its parse succeed, so a
            // failure leaves the stored and in-memory configurations unchanged.
            if (response.success)
            {
                val parser = WhiteLabelConfigGetParser()
                val parseResponse = parser.parse(response)
                if(parseResponse.success)
                {
                    val config = parser.config;
                    // The parsed config is saved, set on the application instance, and broadcast,
                    // in that order, to reach all three holders.
                    WhiteLabelProvider.save(applicationContext, config)
                    PresentityApplication.instance().whiteLabelConfig = config
                    IntentUtils.WhiteLabel.broadCastConfigChanged(this, config)
                }
            }
            else {
                val failed = response.statusCode
                val message = response.statusMessage
            }

        }

        companion object {

            fun enqueueWork(context: Context, intent: Intent) {
                // JobIntentService expects the same job id on every enqueue for a given service
                // class; 3 is the id used for this class.
                JobIntentService.enqueueWork(context, WhiteLabelIntentService::class.java, 3, intent)
            }
        }
    }

/*
 * Changes the account password on the server as a request sent without a ticket. The constructor
 * captures the intent's extras, and sendRequest posts them through the shared client.
 * processResponse parses the reply, stores the new password on success and broadcasts the outcome.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.ChangePasswordParser

class PasswordChange(appContext: PresentityApplication, processorContext: ProcessorContext) : ProcessorBase(appContext, processorContext), Processor {

    override val usesTicket = false
    private val _extension: String
    private val _oldPassword: String
    private val _newPassword: String
    private val _serverAddress: String

    init {
        // Missing extras become empty strings rather than null, so the request is always sent with
        // four values.
        _extension = processorContext.intent.getStringExtra("extra.user_extension") ?: ""
        _oldPassword = processorContext.intent.getStringExtra("extra.old_password") ?: ""
        _newPassword = processorContext.intent.getStringExtra("extra.new_password") ?: ""
        _serverAddress = processorContext.intent.getStringExtra("extra.server_address") ?: ""
    }

    override fun sendRequest(): RequestResult {
        return RequestResultBase(client.changePassword(_extension, _oldPassword, _newPassword, _serverAddress))
    }

    override fun processResponse(result: RequestResult): ParserResult {
        val parser = ChangePasswordParser()
        val parserResult = parser.parse(result)

        // A parse failure skips both the save and the broadcast and only returns the result,
        // leaving ProcessorBase's retry loop to handle it. A parsed reply that reports failure
        // still broadcasts, with the parser's code and message.
        if (parserResult.success) {
            if (!parser.failed()) {
                // save new password
                PresentitySettings.setPassword(_newPassword)
                // The change is sent without a ticket, so the server cannot tell this device's ticket from
                // the others and refuses them all (25); the next request fetches one with the new password.
                processorContext.clearTicket()
            }

            IntentUtils.Settings.broadcastPasswordChanged(appContext, !parser.failed(), parser.errorCode, parser.errorMessage)
        }

        return parserResult
    }
}

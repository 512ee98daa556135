/*
 * Asks the server, without a ticket, to handle a forgotten password for a user extension, and
 * broadcasts the result. The constructor reads the extension and server address from the intent
 * extras, which must exist. processResponse either reports the failure directly or parses the
 * reply.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.ForgotPasswordParser

class PasswordForgot(appContext: PresentityApplication, processorContext: ProcessorContext) : ProcessorBase(appContext, processorContext), Processor {

    companion object

    private val _userid: String
    private val _serveraddress: String
    override val usesTicket = false

    init {
        val extras = processorContext.intent.extras!!
        _userid = extras.getString("extra.user_extension", "")
        _serveraddress = extras.getString("extra.server_address", "")
    }

    override fun sendRequest(): RequestResult {
        return RequestResultBase(client.forgotPassword(_userid, _serveraddress))
    }

    override fun processResponse(result: RequestResult): ParserResult {

        // Check if password forgot service available
        // error: 12003 is returned when service not available
        val rr = result as RequestResultBase
        // Both branches broadcast. This branch reports an empty email and returns the raw request
        // result instead of a parser result.
        if (!rr.success || rr.error.code == 12003) {
            IntentUtils.Settings.broadcastPasswordForgot(appContext, false, rr.error.code, rr.error.message, "")
        } else {
            val parser = ForgotPasswordParser()
            val parserResult = parser.parse(rr)

            // A null parser message or email is sent as an empty string.
            IntentUtils.Settings.broadcastPasswordForgot(appContext, parser.success, parser.errorCode, parser.errorMessage ?: "", parser.email ?: "")
            return parserResult
        }
        return rr
    }
}

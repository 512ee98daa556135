/*
 * Removes a diversion by id for the user named by an extension. sendRequest calls client.removeIc.
 * On success for the signed-in user, processResponse deletes the local diversion row at once,
 * re-requests active status and, except on a gateway, schedules a delayed group reload. For
 * another user it requests that user's info instead. notifyResult broadcasts the outcome to the
 * diversion edit screen.
 */
package com.ixdatix.Presentity.processor

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.diversion.DiversionEditViewModel
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.DiversionRemoveParser
import com.ixdatix.Presentity.processor.receivers.DelayReceiver
import com.ixdatix.Presentity.provider.PresentityProviderMetaData

class DiversionRemove(appContext: PresentityApplication, processorContext: ProcessorContext)
    : ProcessorBase(appContext, processorContext), Processor {

    companion object

    /**
     * The id comes from the same extra key DiversionAdd reads as its code id; Bundle.getInt yields
     * 0 when it is absent.
     */
    private val _diversionId: Int = processorContext.extras.getInt("extra_diversion_code_id")
    private val _extension: String? = processorContext.extras.getString("extra.user_extension")


    override fun sendRequest(): RequestResult {
        // A null extension is sent as empty. isMe treats a null or empty extension as the signed-in user.
        val operation = client.removeIc(_diversionId, _extension ?: "")
        return RequestResultBase(operation)
    }

    private fun isMe(): Boolean {
        return _extension.isNullOrEmpty() || appContext.appUser.extension.equals(
            _extension,
            ignoreCase = true
        )
    }

    override fun processResponse(result: RequestResult): ParserResult {
        val parser = DiversionRemoveParser()
        val parserResult = parser.parse(result)
        if (parserResult.success) {
            // A well-formed reply that reports failure still fails, because the parser's own
            // success replaces the parse result's.
            parserResult.success = parser.success
            if (parser.success) {
                if (isMe()) {
                    // we get rid of the data immediately, so that the UI gets updated fast
                    contentResolver.delete(ContentUris.withAppendedId(PresentityProviderMetaData.DiversionTableMetaData.CONTENT_URI_DIVERSION_ID, _diversionId.toLong()),null,null)
                    IntentUtils.Diversions.getActiveStatus(appContext)

                    // schedule a delayed reload of the groups
                    if (!appContext.isGateway()) {
                        // Same rule as in DiversionAdd: "groupReadDelay" defaults to 500, and only
                        // exactly 1000 is raised to 2000.
                        var delay =
                            if (appContext.behaviours != null)
                                appContext.behaviours!!.getInt("groupReadDelay", 500)
                            else
                                500
                        if (delay == 1000) {
                            delay = 2000
                        }
                        val i = Intent(appContext, DelayReceiver::class.java)
                        i.action = "com.ixdatix.Presentity.ACTION_DELAY_GET_GROUPS"
                        i.putExtra("com.ixdatix.Presentity.ACTION_DELAY_LENGTH", delay)
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(i)
                    }
                } else {
                    if (!_extension.isNullOrEmpty()) {
                        // User info is requested only when the registry returns a user for the
                        // extension; otherwise nothing is refreshed.
                        val user = appContext.userRegistry.getUser(0, _extension)
                        if (user != null) {
                            IntentUtils.Buddies.getUserInfo(appContext, user.userId, _extension)
                        }
                    }
                }
            }
        }

        return parserResult
    }

    /**
     * Sends the removed action with the status to DiversionEditViewModel, with no vibration;
     * errorMessage is not included.
     */
    override fun notifyResult(context: Context,success: Boolean, errorMessage: String) {
        val i = Intent(context, DiversionEditViewModel::class.java)
        i.action = "com.ixdatix.presentity.action.diversion_removed"
        i.putExtra("com.ixdatix.presentity.extra.STATUS", success)
        LocalBroadcastManager.getInstance(context).sendBroadcast(i)
    }
}

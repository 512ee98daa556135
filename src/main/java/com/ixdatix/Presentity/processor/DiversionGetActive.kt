/*
 * Fetches the active diversion status and turns it into display text on
 * appContext.currentDiversionText, along with currentDiversionFlags. It then stores that text and
 * the open-phone menu visibility through PresentityProvider and broadcasts a diversion status
 * change. All of this happens only when parsing succeeds; the parser result is returned unchanged.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.DiversionGetActiveParser
import com.ixdatix.Presentity.parser.xml.ParserBase
import com.ixdatix.Presentity.provider.PresentityProvider
import org.joda.time.DateTime
import java.util.Locale

class DiversionGetActive(appContext: PresentityApplication, processorContext: ProcessorContext)
    : ProcessorBase(appContext, processorContext), Processor {

    override fun sendRequest(): RequestResult {
        val operation = client.activeDiversionStatus
        return RequestResultBase(operation)
    }

    override fun processResponse(result: RequestResult): ParserResult {
        val parser = DiversionGetActiveParser()
        val parserResult = parser.parse(result)
        if (parserResult.success) {
            val description = parser.description
            var success = false
            if (description != null && description.isNotEmpty()) {
                appContext.currentDiversionText =
                    if (ParserBase.getDocumentVersion() < 3.0) {
                        parser.description
                    } else {
                        val desc = parser.description
                        val dt = parser.returnDate
                        // Flags are updated only when the parser reports a non-negative value;
                        // otherwise the previous flags stay.
                        if (parser.flags > -1) {
                            appContext.currentDiversionFlags = parser.flags
                        }
                        if (DateHelper.isContinuosDiversionString(dt)) {
                            "${desc}, ${appContext.getString(R.string.general_date_time_continuos)}"
                        } else {
                            // The return date passes through getUtcTimeFromLocalTime and then
                            // convertFromServerTimeToLocalTime with the same server offset in
                            // seconds before it is formatted.
                            val utcOffset =  PresentitySettings.getUtcOffset()
                            val localTime = DateHelper.convertFromServerTimeToLocalTime(
                                DateHelper.getUtcTimeFromLocalTime(dt, utcOffset), utcOffset
                            )
                            "${desc}, ${appContext.getString(R.string.general_returning).lowercase(
                                Locale.ROOT
                            )} ${DateHelper.getDateTimeString(
                                appContext,
                                DateTime.now(),
                                localTime
                            )}"
                        }
                    }
                // success means a diversion is active; it also decides whether the open-phone menu
                // is visible.
                success = true
            } else {
                // A null or empty description means no diversion is active: the text is cleared
                // and the flags are reset to 0.
                appContext.currentDiversionText = null
                appContext.currentDiversionFlags = 0
            }

            with(PresentityProvider) {
                // The stored active diversion follows the text: empty when none is active.
                setActiveDiversion(contentResolver, appContext.currentDiversionText ?: "")
                setOpenPhoneMenuVisibility(contentResolver, success)
            }

            // The broadcast is sent whether or not a diversion is active, but not when parsing
            // fails.
            IntentUtils.Diversions.broadcastDiversionStatusChanged(appContext)
        }

        return parserResult
    }
}

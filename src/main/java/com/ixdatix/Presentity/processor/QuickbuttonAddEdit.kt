/*
 * Builds an add-or-update call for a quick button from intent extras, turning the return-time type
 * into the server's keyword and time format. A button with no name is rejected before any request
 * is made. After a parsed reply it refreshes basic data on success and broadcasts the outcome for
 * the button id saved by sendRequest.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.diversion.ReturnTime
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.QuickbuttonAddOrUpdateParser

class QuickbuttonAddEdit(appContext: PresentityApplication, processorContext: ProcessorContext) : ProcessorBase(appContext, processorContext), Processor
{
    // Set by sendRequest and read by processResponse, so the broadcast carries the id of the
    // button just sent; 0 means the extra was absent.
    private var _id = 0

    override fun sendRequest(): RequestResult
	{
        val extras = processorContext.intent.extras!!
        _id = extras.getInt("extra.quickbutton_id", 0)
        val name = extras.getString("extra.qickbutton_name") ?: ""
        val _type = extras.getInt("extra.quickbutton_type")

		var timeType = ""
        var timeData = extras.getString("extra.quickbutton_time_data")
        // Types 1 and 4 send no time data, 2 sends it as given, and 3 strips colons, so "08:30"
        // becomes "0830". Any other sanitized id leaves timeType empty and forwards timeData
        // unchanged.
        when (ReturnTime.sanitizedId(_type))
		{
			// until further notice
			1 ->
			{
				timeType = "ufn"
				timeData = ""
			}
			// next working day
			4 ->
			{
				timeType = "nwd"
				timeData = ""
			}
			2 -> timeType = "addtime"
			3 ->
			{
				timeType = "absolute"
				timeData = timeData?.replace(":", "")
			}
		}

        val isOpenPhone = extras.getBoolean("extra.quickbutton_open_phone")
        // With an open phone the redirect number is sent as an empty string, whatever the extra
        // holds.
        val redirectNumber = if (isOpenPhone) "" else extras.getString("extra.quickbutton_redirectnumber")
        val hvdCodeId = extras.getInt("extra.quickbutton_hvdcode_id")
        val message = extras.getString("extra.quickbutton_message")

        // The missing-name error is both broadcast and returned, with code 1001 in each.
        if (name.isEmpty())
        {
            IntentUtils.QuickButtons.broadcastModified(appContext, _id, false, 1001, appContext.getString(R.string.error_missing_name))

            val errorMsg = appContext.getString(R.string.error_missing_name)
            val error = Error(1001, errorMsg)
            return RequestResultBase(false, error)
        }

        val callProfileId = extras.getString("extra.quickbutton_callprofileid", null)

        val targetDevices = extras.getInt("extra.target_devices", 0)
        // Both flags come from the same target-devices value, which is 0 when the extra is
        // missing.
        val fixed = DiversionInfo.isFixedDiverted(targetDevices)
        val mobile = DiversionInfo.isMobileDiverted(targetDevices)

        val response = client.addOrUpdateQuickbutton(_id, name, timeType, timeData ?: "", isOpenPhone, hvdCodeId, redirectNumber ?: "", message ?: "", fixed, mobile, callProfileId)

        return RequestResultBase(response)
    }

    override fun processResponse(result: RequestResult): ParserResult
    {
		val parser = QuickbuttonAddOrUpdateParser()
		val parserResult = parser.parse(result)

		if(parserResult.success)
			IntentUtils.basicDataGet(appContext)
			
		// Sent on every parsed response, successful or not, with the server's error code and message.
		IntentUtils.QuickButtons.broadcastModified(appContext, _id, parserResult.success, parserResult.error.code, parserResult.error.message)
		return parserResult
	}
}

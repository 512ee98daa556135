/*
 * Downloads the basic account data, stores it and tells the rest of the app that it changed.
 * sendRequest fetches the data through the client. processResponse parses it with the parser field
 * and may turn one group-request error into success. On success it updates the user's extension,
 * may add a placeholder device class, saves the parsed sections through BasicDataProvider and
 * marks the app as logged on. notifyResult sends local broadcasts so the dialer, quickbutton and
 * basic-data receivers can react.
 */
package com.ixdatix.Presentity.processor

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.DialerFragment
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.callprofiles.Device
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.BasicDataGetParser
import com.ixdatix.Presentity.processor.receivers.BasicDataChangedReceiver
import com.ixdatix.Presentity.provider.BasicDataProvider
import com.ixdatix.Presentity.quickbuttons.QuickbuttonStateChangeReceiver
import com.ixdatix.Presentity.telephony.dialing.CallProfile

class BasicDataGet(appContext: PresentityApplication, processorContext: ProcessorContext) :
    ProcessorBase(appContext, processorContext) {
    val parser: BasicDataGetParser = BasicDataGetParser()
    override fun sendRequest(): RequestResult {
        return RequestResultBase(client.getBasicData())
    }

    override fun processResponse(result: RequestResult): ParserResult {
        val parserResult = parser.parse(result)

        val hasCompanies = parser.features.enableGroups
                || parser.features.enableGroupsAll || parser.features.enableGroupsMulti
        // Set on every response, before success is known: only PBX id 15 allows resetting the
        // group mode to the schedule.
        parser.settings.allowResetGroupModeToSched = parser.pbxId == 15
        // Example: a user whose enableGroups, enableGroupsAll and enableGroupsMulti are all false,
        // and whose only error is the all-groups message, goes on to have the data saved and
        // becomes logged on.
        if (!parserResult!!.success && !hasCompanies && parserResult.error
                .hasErrorMessageContaining("telephony manager error: groups(unable to request all groups for user")
        ) {
            // Without group features this group request error is not treated as a failure.
            parserResult.success = true
        }
        if (parserResult.success) {
            val extension = parser.extension
            // An empty extension leaves the stored user extension unchanged.
            if (extension.length > 0) {
                appContext.appUser.extension = extension
            }
            // Runs before saveData, so the placeholder device class and the force flag are part of
            // what gets stored.
            addFakeMobileDeviceClassIfNeeded(parser)
            BasicDataProvider.saveData(
                appContext,
                parser.apiTicket, parser.apiVersion,
                parser.features, parser.settings, parser.behaviours,
                parser.appData, parser.activeDiversion
            )
            // Set only on success; a failed result leaves isLoggedOn as it was.
            appContext.isLoggedOn = true
        }
        return parserResult
    }

    /**
     * The quickbutton and basic-data broadcasts go out whether or not the request succeeded. The
     * dialer config broadcast goes out only when the saved settings have dial-through-company
     * configured.
     */
    public override fun notifyResult(context: Context, success: Boolean, errorMessage: String) {
        super.notifyResult(context, success, errorMessage)
        val lbm = LocalBroadcastManager.getInstance(appContext)
        if (PresentitySettings.load().isDialThroughCompanyConfigured) {
            val makeCallIntent: Intent = Intent(
                appContext,
                DialerFragment.DialerFragmentReceiver::class.java
            )
            makeCallIntent.action = "com.ixdatix.Presentity.DIALER_FRAGMENT_CONFIG_CHANGED"
            lbm.sendBroadcast(makeCallIntent)
        }
        val quickbuttonsIntent: Intent = Intent(
            appContext,
            QuickbuttonStateChangeReceiver::class.java
        )
        quickbuttonsIntent.action = "action.quickbuttons_loaded"
        lbm.sendBroadcast(quickbuttonsIntent)

        val downloadedIntent: Intent = Intent(
            appContext,
            BasicDataChangedReceiver::class.java
        )
        downloadedIntent.action = "com.ixdatix.presentity.BASIC_DATA_CHANGED"
        lbm.sendBroadcast(downloadedIntent)
    }

    companion object {
        /**
         * For API version 24 and later on PBX type 4, adds a fake device class
         * representing this mobile device when the PBX reports no device classes.
         */
        fun addFakeMobileDeviceClassIfNeeded(parser: BasicDataGetParser) {
            // Example: API 24.0 on PBX 4 with an empty device class list gains one device, while
            // API 23.5 or PBX 15 leaves the list as it is.
            if (parser.apiVersion >= 24.0 && parser.pbxId == 4) {
                val thisDeviceCallProfileId = PresentitySettings.thisDeviceCallProfileId
                val callProfile: CallProfile? =
                    PresentityApplication.instance().callProfileProvider
                        .getProfileWithId(thisDeviceCallProfileId)
                // Used when no call profile exists for this device: an empty name and the id 0.
                var profileName = ""
                var profileId = "0"
                if (callProfile != null) {
                    val name = callProfile.name
                    if (name != null) {
                        profileName = name
                    }
                    profileId = callProfile.profileId.toString()
                }
                // The list is changed in place, so the added device ends up in the appData that
                // processResponse then saves.
                val deviceClasses: MutableList<Device> = parser.appData.deviceClasses
                if (deviceClasses.isEmpty()) {
                    deviceClasses.add(
                        Device(
                            "1D9990EE-A2C3-4D18-BB9B-AA4C6EA96866",
                            parser.appContext.getString(R.string.outbound_call), 1, profileId,
                            profileName, "display-number", 0, true
                        )
                    )
                    parser.settings.forceUseMobileCallProfileForThisDevice = true
                }
            }
        }
    }
}

/*
 * Applies the data returned at login to the app in a fixed order. It first copies settings and
 * feature flags into the stored configuration under the settings lock. It then pushes the same
 * objects onto the application singleton. Device classes are stored, menu and feature rows are
 * rewritten through one content provider batch, and the group menu description is refreshed. Last,
 * the active diversion text and flags are published and broadcast. The loginVersion number decides
 * both whether device call profiles are shown and whether the diversion text gets an end-time
 * suffix.
 */
package com.ixdatix.Presentity.provider

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException
import android.util.Log

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.ApiTicket
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.configuration.ConfigurationInfo
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.data.AppBehaviours
import com.ixdatix.Presentity.data.AppData
import com.ixdatix.Presentity.data.AppFeatures
import com.ixdatix.Presentity.data.AppSettings
import com.ixdatix.Presentity.diversion.DiversionInfo

import java.util.ArrayList
import java.util.Locale

import org.joda.time.DateTime

object BasicDataProvider {

    /**
     * Entry point: persists configuration first, then updates in-memory state, menus, groups and
     * diversion status, in that order.
     */
    fun saveData(
        context: Context,
        ticket: ApiTicket?,
        loginVersion: Double,
        features: AppFeatures,
        settings: AppSettings,
        behaviours: AppBehaviours,
        data: AppData,
        activeDiversion: DiversionInfo,
    ) {
        // Load, modify and save happen under one lock, so concurrent writers cannot overwrite each
        // other's changes between load and save.
        synchronized(PresentitySettings.LOCK) {
            val config: ConfigurationInfo = PresentitySettings.load(context)
            config.externalDialPrefix = settings.externalDialPrefix
            config.extensionLength = settings.extensionLength
            config.utcOffset = settings.utcOffset
            config.voicemailExtension = settings.voicemailExtension
            config.maxPasswordLength = settings.pinMaxLength
            config.minPasswordLength = settings.pinMinLength
            config.allowDivertToOtherDestination = settings.allowDivertToOtherDestination
            config.allowDivertOtherUsers = settings.allowDivertOtherUsers
            config.allowSeeOthersInterceptionMessages = settings.allowSeeOthersInterceptionMessages
            config.maxFavoritesAllowed = settings.maxAllowedFavorites
            config.licenseId = settings.licenseId
            config.systemId = settings.systemId
            config.endpointRegistry = settings.externalServiceRegistry
            config.allowDialThroughCompany = settings.allowCallThroughCompany
            // Always set to true here, regardless of the server settings.
            config.isDialThroughCompanyConfigured = true

            config.allowChangeMexMode = settings.allowChangeMexMode
            config.mexModeEnabledAccordingToServer = settings.mexModeEnabledAccordingToServer
            // When the user may not change the mode and the server has it off, the stored mode is
            // forced to -1; otherwise the existing local choice is kept.
            if (!settings.allowChangeMexMode && !settings.mexModeEnabledAccordingToServer) {
                config.mexModeEnabled = -1
            }
            config.enableWebsocket = settings.isWebsocketEnabled

            // Runs once, on the first saved login; the flag is cleared, so later logins never
            // reset the call profile.
            if (config.isFirstLogin) {
                config.isFirstLogin = false
                if (settings.forceUseMobileCallProfileForThisDevice) {
                    config.thisDeviceCallProfileId = 0
                }
            }
            // A null ticket keeps the previously stored ticket.
            if (ticket != null) {
                config.apiTicket = ticket
            }
            config.useGroups = features.enableGroups
            // Routing is used only if the feature is enabled and the data actually contains
            // routes.
            config.useRoutings = (features.enableRouting && data.haveRoutes)
            config.useChangePassword = features.enableChangePassword
            config.useForgotPassword = features.enableForgotPassword
            config.useCallTransfer = features.enableCallTransfer
            config.userMonitored = features.isUserMonitored
            PresentitySettings.save(context, config)
        }

        // These assignments happen outside the settings lock, after the configuration has been
        // saved.
        val app: PresentityApplication = PresentityApplication.instance()
        app.setEndpointRegistry(settings.externalServiceRegistry)
        app.behaviours = behaviours
        app.settings = settings
        app.features = features
        app.setDynamicFields(data.dynamicFields)
        app.hvdCodes = data.hvdCodes
        app.quickbuttons = data.quickbuttons
        app.routes = data.routes
        app.searchProviders = data.searchProviders

        saveDeviceClasses(context, data)

        // Call profiles are enabled only for login versions strictly above 23.0: 23.0 gives false,
        // 23.5 gives true.
        configureMenus(
            context,
            features,
            data,
            loginVersion > 23.0
        )

        saveGroups(context)
        setActiveDiversionStatus(context, loginVersion, settings, activeDiversion)
    }

    /**
     * Builds the user-visible diversion text, stores it with the flags on the application, mirrors
     * it into the provider, and then broadcasts the change.
     */
    private fun setActiveDiversionStatus(
        context: Context,
        loginVersion: Double,
        appSettings: AppSettings,
        activeDiversion: DiversionInfo
    ) {
        var showOpenPhoneMenu = false
        var diversionText = activeDiversion.description
        // A null or empty description means no active diversion: the text becomes null and the
        // open-phone menu stays hidden.
        if (!diversionText.isNullOrEmpty()) {
            showOpenPhoneMenu = true
            // Older login versions (below 3.0) show the bare description without any end-time
            // suffix.
            if (loginVersion >= 3.0) {
                val endDateTimeStr =
                    activeDiversion.endDateTimeString()
                // Either a continuous end string or the isContinuos flag yields e.g. "Meeting, "
                // plus the continuous label; a null end string is checked as empty.
                diversionText += if (DateHelper.isContinuosDivertString(endDateTimeStr ?: "") ||
                    activeDiversion.isContinuos
                ) {
                    ", " + context.getString(R.string.general_date_time_continuos)
                } else {
                    // The server end time is shifted to local time using the configured UTC
                    // offset, then formatted relative to now after the lowercased "returning"
                    // label.
                    val endDateTime: DateTime =
                        DateHelper.convertFromServerTimeToLocalTime(
                            endDateTimeStr,
                            appSettings.utcOffset
                        )
                    ", " + context.getString(R.string.general_returning).lowercase(
                        Locale.ROOT
                    ) + " " +
                            DateHelper.getDateTimeString(context, DateTime.now(), endDateTime)
                }
            }
        } else {
            diversionText = null
        }

        PresentityApplication.instance().currentDiversionText = diversionText
        // A flags value of -1 (or lower) leaves the previously stored flags untouched.
        if (activeDiversion.flags > -1) {
            PresentityApplication.instance().currentDiversionFlags = activeDiversion.flags
        }

        // The provider receives an empty string instead of null when there is no diversion.
        PresentityProvider.setActiveDiversion(context.contentResolver, diversionText ?: "")
        PresentityProvider.setOpenPhoneMenuVisibility(context.contentResolver, showOpenPhoneMenu)

        // Broadcast last, so receivers see the already updated application and provider values.
        IntentUtils.Diversions.broadcastDiversionStatusChanged(context)
    }

    private fun saveGroups(context: Context) {
        PresentityProvider.updateGroupMenuItemDescription(context)
    }

    private fun saveDeviceClasses(context: Context, appData: AppData) {
        PresentityApplication.instance().devices = appData.deviceClasses
        IntentUtils.Devices.notifyCallProfilesLoaded(context)
    }

    /**
     * Recreates the default menu items, then queues all feature and menu updates and applies them
     * as a single batch.
     */
    private fun configureMenus(
        context: Context,
        appFeatures: AppFeatures,
        appData: AppData,
        useDevices: Boolean
    ) {
        val provider: PresentityProvider = PresentityProvider()
        // The default items are created before the batch that updates them.
        provider.createDefaultMenuItems(context, API.versionInfo.versionNumber)

        // Operations are only collected here; nothing is written until applyBatch runs.
        val operations: ArrayList<ContentProviderOperation> = ArrayList()

        try {
            // Update feature availability
            updateFeatureAvailability(
                operations,
                "use_buddies",
                appFeatures.enableBuddies
            )
            updateFeatureAvailability(
                operations,
                "USE_GROUPS",
                appFeatures.enableGroups
            )
            updateFeatureAvailability(
                operations,
                "use_groups_all",
                appFeatures.enableGroupsAll
            )
            updateFeatureAvailability(
                operations,
                "use_groups_multi",
                appFeatures.enableGroupsMulti
            )
            // Uses the same route check as useRoutings in saveData, so the feature flag and the
            // routing menu item agree.
            updateFeatureAvailability(
                operations,
                "use_routing",
                appFeatures.enableRouting && appData.haveRoutes
            )
            updateFeatureAvailability(
                operations,
                "use_callhistory",
                appFeatures.enableCallHistory
            )
            updateFeatureAvailability(
                operations,
                "use_forgotpassword",
                appFeatures.enableForgotPassword
            )
            updateFeatureAvailability(
                operations,
                "use_changepassword",
                appFeatures.enableChangePassword
            )
            updateFeatureAvailability(
                operations,
                "use_dialer",
                appFeatures.dialerEnabled
            )
            updateFeatureAvailability(
                operations,
                "use_call_profiles",
                useDevices
            )

            // Update main menu visibility
            updateMenuItemVisibility(
                operations,
                7,
                appFeatures.enableGroups
            )
            updateMenuItemVisibility(
                operations,
                6,
                appFeatures.enableBuddies
            )
            updateMenuItemVisibility(
                operations,
                8,
                appFeatures.enableRouting && appData.haveRoutes
            )
            updateMenuItemVisibility(
                operations,
                9,
                appFeatures.enableCallHistory
            )
            updateMenuItemVisibility(
                operations,
                10,
                appFeatures.dialerEnabled
            )
            updateMenuItemVisibility(
                operations,
                11,
                useDevices
            )

            // Sends every queued update in one call to the "com.ixdatix.Presentity.provider"
            // authority.
            context.contentResolver.applyBatch("com.ixdatix.Presentity.provider", operations)
        } catch (ex: RemoteException) {
            // Each failure is logged and not rethrown, so saveData goes on to groups and diversion
            // status.
            Log.e("BasicDataProvider", Log.getStackTraceString(ex))
        } catch (ex: OperationApplicationException) {
            Log.e("BasicDataProvider", Log.getStackTraceString(ex))
        } catch (ex: Exception) {
            Log.e("BasicDataProvider", Log.getStackTraceString(ex))
        }
    }

    /**
     * Queues an update setting "value" to 1 or 0 on the app data rows whose name equals the given
     * feature key.
     */
    private fun updateFeatureAvailability(
        operations: ArrayList<ContentProviderOperation>,
        feature: String,
        enabled: Boolean
    ) {
        val builder: ContentProviderOperation.Builder = ContentProviderOperation.newUpdate(
            PresentityProviderMetaData.AppDataTableMetaData.CONTENT_URI
        )
        val value: Int = if (enabled) 1 else 0
        val values = ContentValues()
        values.put("value", value)
        operations.add(
            builder.withValues(values)
                .withSelection(
                    "name='" + feature + "'",
                    null
                )
                .build()
        )
    }

    /**
     * Queues an update setting "enabled" on the menu item rows whose type equals menuItemType.
     */
    private fun updateMenuItemVisibility(
        operations: ArrayList<ContentProviderOperation>,
        menuItemType: Int,
        visible: Boolean
    ) {
        val builder: ContentProviderOperation.Builder = ContentProviderOperation.newUpdate(
            PresentityProviderMetaData.AppMenuItemTableMetaData.CONTENT_URI
        )
        // 1 = always shown, 2 = never shown
        val value =
            if (visible) 1 else 2
        val values = ContentValues()
        values.put("enabled", value)
        operations.add(
            builder.withValues(values)
                .withSelection(
                    "type=" + menuItemType,
                    null
                )
                .build()
        )
    }
}

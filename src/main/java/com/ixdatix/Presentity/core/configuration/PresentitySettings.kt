/*
 * Keeps the app's ConfigurationInfo both in Android's default SharedPreferences and as one cached
 * in-memory instance. load reads every key once, fills in per-field defaults and caches the
 * result; save writes every field back with apply() and replaces the cache; modify runs load, a
 * caller's change and save as one step under LOCK. The properties below read the cached instance,
 * loading it on first use, and send their writes through modify, so every change is persisted.
 * External service endpoints are stored as newline-separated host;port;type lines and parsed back
 * on load. LOCK is a reentrant JVM monitor, so modify can call load and save while already holding
 * it.
 */
package com.ixdatix.Presentity.core.configuration

import android.content.Context
import android.preference.PreferenceManager
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.ApiTicket
import com.ixdatix.Presentity.core.net.Endpoint
import com.ixdatix.Presentity.core.net.EndpointRegistry
import com.ixdatix.Presentity.core.net.ServiceType

object PresentitySettings {
    /**
     * Preference keys shared by save and load; each stored value is found only by its exact
     * string, so changing a string makes earlier data unreachable and load falls back to that
     * field's default.
     */
    object Prefs
    {
        const val IS_FIRST_LOGIN = "is_first_login"
        const val LOGIN_NAME = "username"
        const val EXTENSION = "extension"
        const val PIN_CODE = "pin_code"
        const val SERVER_ADDRESS = "server_address"
        const val VIBRATE_ON_NEW_IC = "vibrate_on_new_ic"
        const val SECURE_CONNECTION = "secure_connection"
        const val SHOW_IMAGES = "show_images"
        const val ALLOW_OTHER_DESTINATION = "allow_divert_to_other_destination"
        const val USE_DYNAMIC_NUMBER_PRESENTATION = "dynamic_presentation"
        const val EXTENSION_LENGTH = "extension_length"
        const val VOICEMAIL_EXTENSION = "voicemail_extension"
        const val UTC_OFFSET = "utc_offset"
        const val LAST_DOWNLOADED_MESSAGE = "last_downloaded_message"
        const val API_TICKET = "api_ticket"
        const val LAST_USED_CALLHISTORY_TYPE = "last_used_call_history_type"
        const val LAST_DIALED_NUMBER = "last_dialed_number"
        const val DO_SUPPORT_GOOGLEPLAY_SERVICES = "supports_google_play_services"
        const val MAX_PASSWORD_LENGTH = "max_password_length"
        const val MIN_PASSWORD_LENGTH = "min_password_length"
        const val USE_ROUTINGS = "use_routings"
        const val USE_GROUPS = "use_groups"
        const val USE_CHANGE_PASSWORD = "use_change_password"
        const val USE_FORGOT_PASSWORD = "use_forgot_password"
        const val MAX_SEARCHHITS_MONITORED = "max_searchhits_monitored"
        const val USE_CALLTRANSFER = "use_call_transfer"
        const val USER_MONITORED = "user_monitored"
        const val ALLOW_DIVERT_OTHER_USERS = "allow_divert_other_users"
        const val MAX_ALLOWED_FAVORITES = "allow_max_favorites"
        const val THIS_DEVICE_CALL_PROFILE_ID = "this_device_call_profile_id"
        const val DIALER_ACTIVE = "DIALER_IS_ACTIVE"
        const val USE_SIMPLE_CALLLOG_FIXUP = "USE_SIMPLE_CALLLOG_FIXUP"
        const val USE_EXPERIMENTAL_CALLLOG_FIXUP = "USE_EXP_CALLLOG_FIXUP"
        const val EXTERNAL_SERVICES = "EXTERNAL_SERVICES"
        const val NOTIFICATION_ID = "highest_used_notification_id"
        const val LAST_USED_VOICEMAIL_NOTIFICATION_ID = "last_used_voicemail_notification_id"
        const val OLD_CALL_WAITING_NOTIFICATION_ID = "old_call_waiting_notify_id"
        const val LICENSE_ID = "license_id"
        const val SYSTEM_ID = "system_id"
        const val ALLOW_DIAL_THROUGH_COMPANY = "allow_dial_throug_company"
        const val IS_DIAL_THROUGH_COMPANY_CONFIGURED = "is_dial_through_company_configured"
        const val ALLOW_SEE_OTHERS_INTERCEPTION_MESSAGES = "allow_see_others_interception_messages"
        const val SELECTED_SEARCH_SOURCE = "selected_search_source"
        const val DONT_CONFIRM_WHEN_RETRIEVING_CALL = "dont_confirm_retrieve_call"
        const val PRIORITIZE_MOBILE_NUMBERS = "prioritize_mobile_numbers"
        const val DISABLE_TELEPHONY_MANAGER = "disable_telephony_manager"
        const val ENABLE_WEBSOCKET = "enable_websocket"
        const val MEX_MODE_ENABLED = "is_mex_mode_enabled"
        const val MEX_MODE_ENABLED_ACCORDING_TO_SERVER = "is_mex_mode_enabled_according_to_server"
        const val ALLOW_CHANGE_MEX_MODE = "allow_change_mex_mode"
        const val ACTIVE_CALL_TRANSFER_MODE = "active_call_transfer_mode"
        const val OUTDIAL_USING_SUBSCRIPTION_ID = "outdial_subscription_id"
        const val ENABLE_DIAGNOSTIC_MESSAGES = "enable_diag_messages"
    }

    /**
     * Parses the EXTERNAL_SERVICES text written by getEndpointRegistryString back into a registry,
     * skipping any line it cannot use instead of failing. For example
     * "h;80;TELEPHONYMANAGER\nk;443;2\n" splits into three pieces, the trailing empty one is
     * trimmed, and two endpoints are added: h on port 80 with type 1, and k on port 443 with the
     * type returned by ServiceType.fromTypeId(2).
     */
    private fun getEndpointRegistry(s: String): EndpointRegistry {
        val registry = EndpointRegistry()

        if(s.isNotEmpty()) {
            var serviceArray: List<String> = s.split('\n')

            // The saved text ends every entry with a newline, so splitting always leaves an empty
            // last element that must be dropped here.
            serviceArray = trimEmptyTail(serviceArray)

            if(serviceArray.isNotEmpty()) {
                for (service in serviceArray) {
                    try {
                        var serviceParts = service.split(';')

                        // Trims trailing empty fields so a line such as "h;80;2;" becomes three
                        // parts and is still accepted.
                        serviceParts = trimEmptyTail(serviceParts)

                        // A line is kept only if it has exactly three fields after trimming and a
                        // non-empty host; any other line is silently ignored.
                        if (serviceParts.size == 3) {
                            if (serviceParts[0].isNotEmpty()) {
                                var type = serviceParts[2]
                                var serviceType: Int

                                if("TELEPHONYMANAGER"
                                    .equals(type, ignoreCase = true)) {
                                    // Type id of the telephony manager service
                                    serviceType = 1
                                }
                                else {
                                    // Any type other than the telephony manager name must be
                                    // numeric; a non-numeric type throws here and only that line
                                    // is skipped.
                                    serviceType = ServiceType.fromTypeId(
                                        type.toInt()
                                    )
                                }

                                // The port is parsed inside the try as well, so "h;;2" (empty
                                // port) or "h;x;2" throws NumberFormatException and only that
                                // entry is dropped.
                                registry.add(
                                    Endpoint(
                                        serviceParts[0],
                                        serviceParts[1].toInt(),
                                        serviceType
                                    )
                                )
                            }
                        }
                    } catch (ex: Exception) {
                        val errorText = ex.message
                    }
                }
            }
        }

        return registry
    }

    /**
     * Drops trailing empty strings but keeps empty ones in between. For example ["a","","b","",""]
     * gives index 2 and returns ["a","","b"]; a list with only empty strings, or an empty list,
     * returns an empty list.
     */
    private fun trimEmptyTail(parts: List<String>): List<String> {
         var index = parts.indexOfLast { it.length !=0 }

        return if (parts.isEmpty() || index < 0) emptyList() else parts.take(index + 1)
    }

    /**
     * Writes each endpoint as host;port;type followed by a newline, which is the format
     * getEndpointRegistry parses. A null registry, null services or no services all give an empty
     * string.
     */
    private fun getEndpointRegistryString(registry: EndpointRegistry?): String {
        val sb = StringBuilder()

        registry?.services?.let {
            if(it.isNotEmpty()) {
                for (service in it) {
                    sb.append(service.hostAddress)
                    sb.append(";")
                    sb.append(service.port)
                    sb.append(";")
                    sb.append(service.type)
                    sb.append('\n')
                }
            }
        }

        return sb.toString()
    }

    /**
     * Builds a fresh configuration flagged as first login and makes it the cached instance, but
     * writes nothing to preferences. A later save is needed to persist it, and every field not set
     * here keeps the ConfigurationInfo default rather than the load default.
     */
    fun createNew(newUsername: String,
                  newExtension: String,
                  newPincode: String,
                  newServerAddress: String): ConfigurationInfo
    {
        val cfg: ConfigurationInfo

        synchronized(LOCK) {
            cfg = ConfigurationInfo()

            cfg.isFirstLogin = true
            cfg.loginName = newUsername
            cfg.extension = newExtension
            cfg.password = newPincode
            cfg.serverAddress = newServerAddress
        }

        _currentConfig = cfg

        return cfg
    }

    /**
     * Convenience overload that uses the application instance as the Context.
     */
    fun save(config: ConfigurationInfo){
        save(PresentityApplication.instance(), config)
    }

    /**
     * Read-modify-write of the cached configuration under LOCK, so no other caller can interleave
     * between the change and the save. The block receives the shared cached object itself, not a
     * copy.
     */
    fun modify(block: (ConfigurationInfo) -> Unit) {
        synchronized(LOCK) {
            var cfg = load()

            block(cfg)
            save(cfg)
        }
    }

    /**
     * Writes every field under its key in a single editor and commits with apply(). The in-memory
     * preferences change at once and the disk write happens in the background. It then makes
     * configToSave the cached instance, so later reads see exactly this object.
     */
    fun save(context: Context,
             configToSave: ConfigurationInfo){
        synchronized(LOCK) {
            val p = PreferenceManager.getDefaultSharedPreferences(context)
            val pe = p.edit()

            pe.putBoolean(Prefs.IS_FIRST_LOGIN, configToSave.isFirstLogin)
            pe.putString(Prefs.LOGIN_NAME, configToSave.loginName)
            pe.putString(Prefs.EXTENSION, configToSave.extension)
            pe.putString(Prefs.PIN_CODE, configToSave.password)
            pe.putString(Prefs.SERVER_ADDRESS, configToSave.serverAddress)
            pe.putBoolean(Prefs.SECURE_CONNECTION, configToSave.useSecureConnection)
            pe.putBoolean(Prefs.VIBRATE_ON_NEW_IC, configToSave.useVibrateAlert)
            pe.putBoolean(Prefs.SHOW_IMAGES, configToSave.showImages)
            pe.putBoolean(Prefs.ALLOW_OTHER_DESTINATION, configToSave.allowDivertToOtherDestination)
            pe.putInt(Prefs.EXTENSION_LENGTH, configToSave.extensionLength)
            pe.putString(Prefs.VOICEMAIL_EXTENSION, configToSave.voicemailExtension)
            pe.putInt(Prefs.UTC_OFFSET, configToSave.utcOffset)

            // Putting a null string removes the key from SharedPreferences, so load later finds no
            // ticket and leaves apiTicket unset.
            if(configToSave.apiTicket == null) {
                pe.putString(Prefs.API_TICKET, null)
            }
            else {
                val apiTicket = configToSave.apiTicket

                pe.putString(Prefs.API_TICKET, apiTicket?.ticket)
            }

            pe.putInt(Prefs.LAST_USED_CALLHISTORY_TYPE, configToSave.lastUsedCallHistoryType)
            pe.putInt(Prefs.LAST_DOWNLOADED_MESSAGE, configToSave.lastDownloadedMessageId)
            pe.putInt(Prefs.DO_SUPPORT_GOOGLEPLAY_SERVICES, configToSave.supportGooglePlayServices)
            pe.putInt(Prefs.MAX_PASSWORD_LENGTH, configToSave.maxPasswordLength)
            pe.putInt(Prefs.MIN_PASSWORD_LENGTH, configToSave.minPasswordLength)
            pe.putBoolean(Prefs.USE_ROUTINGS, configToSave.useRoutings)
            pe.putBoolean(Prefs.USE_GROUPS, configToSave.useGroups)
            pe.putBoolean(Prefs.USE_CHANGE_PASSWORD, configToSave.useChangePassword)
            pe.putBoolean(Prefs.USE_FORGOT_PASSWORD, configToSave.useForgotPassword)
            pe.putInt(Prefs.MAX_SEARCHHITS_MONITORED, configToSave.maxSearchHitsMonitored)
            pe.putBoolean(Prefs.USE_CALLTRANSFER, configToSave.useCallTransfer)
            pe.putBoolean(Prefs.USER_MONITORED, configToSave.userMonitored)
            pe.putBoolean(Prefs.ALLOW_DIVERT_OTHER_USERS, configToSave.allowDivertOtherUsers)
            pe.putInt(Prefs.MAX_ALLOWED_FAVORITES, configToSave.maxFavoritesAllowed)
            pe.putInt(Prefs.THIS_DEVICE_CALL_PROFILE_ID, configToSave.thisDeviceCallProfileId)
            pe.putBoolean(Prefs.DIALER_ACTIVE, configToSave.isDialerActive)
            pe.putBoolean(Prefs.USE_SIMPLE_CALLLOG_FIXUP, configToSave.useSimpleCallLogFixup)
            pe.putBoolean(Prefs.USE_EXPERIMENTAL_CALLLOG_FIXUP, configToSave.useExperimentalCallLogFixup)
            pe.putInt(Prefs.NOTIFICATION_ID, configToSave.notificationId)

            // The endpoint registry has no preference type of its own, so it is flattened to text;
            // see getEndpointRegistry for the reverse step.
            val registryString = getEndpointRegistryString(configToSave.endpointRegistry)

            pe.putString(Prefs.EXTERNAL_SERVICES, registryString)
            pe.putInt(Prefs.LAST_USED_VOICEMAIL_NOTIFICATION_ID, configToSave.lastUsedVoicemailNotificationId)
            pe.putString(Prefs.LICENSE_ID, configToSave.licenseId)
            pe.putString(Prefs.SYSTEM_ID, configToSave.systemId)
            pe.putBoolean(Prefs.ALLOW_DIAL_THROUGH_COMPANY, configToSave.allowDialThroughCompany)
            pe.putBoolean(Prefs.IS_DIAL_THROUGH_COMPANY_CONFIGURED, configToSave.isDialThroughCompanyConfigured)
            pe.putString(Prefs.LAST_DIALED_NUMBER, configToSave.lastDialedNumber)
            pe.putBoolean(Prefs.ALLOW_SEE_OTHERS_INTERCEPTION_MESSAGES, configToSave.allowSeeOthersInterceptionMessages)
            pe.putInt(Prefs.OLD_CALL_WAITING_NOTIFICATION_ID, configToSave.callWaitingNotificationId)
            pe.putBoolean(Prefs.USE_DYNAMIC_NUMBER_PRESENTATION, configToSave.useDynamicNumberPresentation)
            pe.putString(Prefs.SELECTED_SEARCH_SOURCE, configToSave.selectedSearchSource)
            pe.putBoolean(Prefs.DONT_CONFIRM_WHEN_RETRIEVING_CALL, configToSave.dontConfirmWhenRetrievingCall)
            pe.putBoolean(Prefs.PRIORITIZE_MOBILE_NUMBERS, configToSave.prioritizeMobilenumbers)
            pe.putBoolean(Prefs.DISABLE_TELEPHONY_MANAGER, configToSave.disableTelephonyManagerConnection)
            pe.putBoolean(Prefs.ENABLE_WEBSOCKET, configToSave.enableWebsocket)
            pe.putInt(Prefs.MEX_MODE_ENABLED, configToSave.mexModeEnabled)
            pe.putBoolean(Prefs.MEX_MODE_ENABLED_ACCORDING_TO_SERVER, configToSave.mexModeEnabledAccordingToServer)
            pe.putBoolean(Prefs.ALLOW_CHANGE_MEX_MODE, configToSave.allowChangeMexMode)
            pe.putInt(Prefs.ACTIVE_CALL_TRANSFER_MODE, configToSave.activeCallTransferMode)
            pe.putInt(Prefs.OUTDIAL_USING_SUBSCRIPTION_ID, configToSave.outdialSubscriptionId)
            pe.putBoolean(Prefs.ENABLE_DIAGNOSTIC_MESSAGES, configToSave.enableDiagnosticMessages)

            pe.apply()

            _currentConfig = configToSave
        }
    }

    fun setPassword(password: String) {
        PresentitySettings.modify {
            it.password = password
        }
    }

    fun clearPassword() {
        PresentitySettings.modify {
            it.password = ""
        }
    }

    /**
     * Returns the cached instance when there is one, and then the context argument is ignored.
     * Otherwise it reads every key from the given context's preferences, or the application's when
     * context is null, and caches the result. Callers share the returned object, so changing it
     * directly alters what every getter sees but does not persist it.
     */
    fun load(context: Context? = null): ConfigurationInfo {
        synchronized(LOCK) {
            val cfg = _currentConfig

            if (cfg != null) {
                // Return from memory cache
                return cfg
            } else {
                val p = PreferenceManager.getDefaultSharedPreferences(
                        context ?: PresentityApplication.instance()
                )

                val configuration = ConfigurationInfo()

                // A missing key defaults to true, so a device with no saved settings is treated as
                // a first login.
                configuration.isFirstLogin =
                        p.getBoolean(Prefs.IS_FIRST_LOGIN, true)

                configuration.extension = p.getString(Prefs.EXTENSION, "") ?: ""
                configuration.loginName = p.getString(Prefs.LOGIN_NAME, "") ?: ""
                configuration.password = p.getString(Prefs.PIN_CODE, "") ?: ""
                configuration.serverAddress = p.getString(Prefs.SERVER_ADDRESS, "") ?: ""
                // Defaults that are not zero or false matter to new installs: a secure connection
                // is on, extensionLength is 4, maxSearchHitsMonitored is 10, maxFavoritesAllowed
                // is 9999 and useSimpleCallLogFixup is true.
                configuration.useSecureConnection = p.getBoolean(Prefs.SECURE_CONNECTION, true)
                configuration.useVibrateAlert = p.getBoolean(Prefs.VIBRATE_ON_NEW_IC, false)
                configuration.showImages = p.getBoolean(Prefs.SHOW_IMAGES, false)
                configuration.allowDivertToOtherDestination = p.getBoolean(Prefs.ALLOW_OTHER_DESTINATION, false)
                configuration.extensionLength = p.getInt(Prefs.EXTENSION_LENGTH, 4)
                configuration.voicemailExtension = p.getString(Prefs.VOICEMAIL_EXTENSION, "") ?: ""
                configuration.utcOffset = p.getInt(Prefs.UTC_OFFSET, 0)
                configuration.lastDownloadedMessageId = p.getInt(Prefs.LAST_DOWNLOADED_MESSAGE, 0)

                val apiTicketStr = p.getString(Prefs.API_TICKET, "")

                // An absent key and an empty stored string both leave apiTicket at the
                // ConfigurationInfo default.
                if (apiTicketStr != null && apiTicketStr.isNotEmpty()) {
                    configuration.apiTicket = ApiTicket(apiTicketStr)
                }

                configuration.lastUsedCallHistoryType = p.getInt(Prefs.LAST_USED_CALLHISTORY_TYPE, 0)
                // -1 marks a value that was never stored, which callers can tell apart from any
                // value save has written.
                configuration.supportGooglePlayServices = p.getInt(Prefs.DO_SUPPORT_GOOGLEPLAY_SERVICES, -1)
                configuration.maxPasswordLength = p.getInt(Prefs.MAX_PASSWORD_LENGTH, 0)
                configuration.minPasswordLength = p.getInt(Prefs.MIN_PASSWORD_LENGTH, 0)
                configuration.useRoutings = p.getBoolean(Prefs.USE_ROUTINGS, false)
                configuration.useGroups = p.getBoolean(Prefs.USE_GROUPS, false)
                configuration.useChangePassword = p.getBoolean(Prefs.USE_CHANGE_PASSWORD, false)
                configuration.useForgotPassword = p.getBoolean(Prefs.USE_FORGOT_PASSWORD, false)
                configuration.maxSearchHitsMonitored = p.getInt(Prefs.MAX_SEARCHHITS_MONITORED, 10)
                configuration.useCallTransfer = p.getBoolean(Prefs.USE_CALLTRANSFER, false)
                configuration.userMonitored = p.getBoolean(Prefs.USER_MONITORED, false)
                configuration.allowDivertOtherUsers = p.getBoolean(Prefs.ALLOW_DIVERT_OTHER_USERS, false)
                configuration.maxFavoritesAllowed = p.getInt(Prefs.MAX_ALLOWED_FAVORITES, 9999)
                configuration.thisDeviceCallProfileId = p.getInt(Prefs.THIS_DEVICE_CALL_PROFILE_ID, -1)
                configuration.isDialerActive = p.getBoolean(Prefs.DIALER_ACTIVE, false)
                configuration.useSimpleCallLogFixup = p.getBoolean(Prefs.USE_SIMPLE_CALLLOG_FIXUP, true)
                configuration.useExperimentalCallLogFixup = p.getBoolean(Prefs.USE_EXPERIMENTAL_CALLLOG_FIXUP, false)
                val registryString = p.getString(Prefs.EXTERNAL_SERVICES, "") ?: ""
                configuration.endpointRegistry = getEndpointRegistry(registryString)
                configuration.notificationId = p.getInt(Prefs.NOTIFICATION_ID, 0)
                configuration.lastUsedVoicemailNotificationId = p.getInt(Prefs.LAST_USED_VOICEMAIL_NOTIFICATION_ID, -1)
                // Unlike the other strings, licenseId and systemId stay null when missing instead
                // of becoming empty.
                configuration.licenseId = p.getString(Prefs.LICENSE_ID, null)
                configuration.systemId = p.getString(Prefs.SYSTEM_ID, null)
                configuration.allowDialThroughCompany = p.getBoolean(Prefs.ALLOW_DIAL_THROUGH_COMPANY, false)
                configuration.isDialThroughCompanyConfigured = p.getBoolean(Prefs.IS_DIAL_THROUGH_COMPANY_CONFIGURED, false)
                configuration.lastDialedNumber = p.getString(Prefs.LAST_DIALED_NUMBER, "") ?: ""
                configuration.allowSeeOthersInterceptionMessages = p.getBoolean(Prefs.ALLOW_SEE_OTHERS_INTERCEPTION_MESSAGES, false)
                configuration.callWaitingNotificationId = p.getInt(Prefs.OLD_CALL_WAITING_NOTIFICATION_ID, 0)
                configuration.useDynamicNumberPresentation = p.getBoolean(Prefs.USE_DYNAMIC_NUMBER_PRESENTATION, false)
                configuration.selectedSearchSource = p.getString(Prefs.SELECTED_SEARCH_SOURCE, "") ?: ""
                configuration.dontConfirmWhenRetrievingCall = p.getBoolean(Prefs.DONT_CONFIRM_WHEN_RETRIEVING_CALL, false)
                configuration.prioritizeMobilenumbers = p.getBoolean(Prefs.PRIORITIZE_MOBILE_NUMBERS, false)
                configuration.disableTelephonyManagerConnection = p.getBoolean(Prefs.DISABLE_TELEPHONY_MANAGER, false)
                configuration.enableWebsocket = p.getBoolean(Prefs.ENABLE_WEBSOCKET, false)
                // -1 means the mode was never set; setMexModeEnabled only ever stores 1 or 0.
                configuration.mexModeEnabled = p.getInt(Prefs.MEX_MODE_ENABLED, -1)
                configuration.mexModeEnabledAccordingToServer = p.getBoolean(Prefs.MEX_MODE_ENABLED_ACCORDING_TO_SERVER, false)
                configuration.allowChangeMexMode = p.getBoolean(Prefs.ALLOW_CHANGE_MEX_MODE, false)
                configuration.activeCallTransferMode = p.getInt(Prefs.ACTIVE_CALL_TRANSFER_MODE, 0)
                configuration.outdialSubscriptionId = p.getInt(Prefs.OUTDIAL_USING_SUBSCRIPTION_ID, -1)
                configuration.enableDiagnosticMessages = p.getBoolean(Prefs.ENABLE_DIAGNOSTIC_MESSAGES, false)

                // Return from preferences
                _currentConfig = configuration

                return configuration
            }
        }
    }

    /**
     * The exact negation of hasMinimumConfiguration: true if the extension, login name (null or
     * empty), password or server address is missing.
     */
    fun isEmptyConfiguration(configuration: ConfigurationInfo): Boolean {
        if(configuration.extension.isEmpty() ||
            configuration.loginName == null || configuration.loginName?.isEmpty() == true ||
            configuration.password.isEmpty() ||
            configuration.serverAddress.isEmpty()) {

            return true
        }

        return false
    }

    /**
     * True only when password, login name, extension and server address are all non-empty; a null
     * login name counts as missing.
     */
    fun hasMinimumConfiguration(config: ConfigurationInfo): Boolean{
        val hasConfig = config.password.isNotEmpty() &&
                (config.loginName?.isNotEmpty() == true) &&
                config.extension.isNotEmpty() &&
                config.serverAddress.isNotEmpty()

        return hasConfig
    }

    /**
     * The property getters below all follow one pattern: under LOCK they take the cached
     * configuration, or load it from preferences on first use, and return one field. A null login
     * name comes back as an empty string.
     */
    val loginName: String
        get(){
            synchronized(LOCK) {
                var config = this._currentConfig

                if (config == null) {
                    config = load()
                }

                return config.loginName ?: ""
            }
        }

    /**
     * Only the stored value 1 counts as enabled, so both 0 and the never-set value -1 give false.
     */
    val isMexModeEnabled: Boolean
        get() = mexModeEnabled==1

    val mexModeEnabledAccordingToServer: Boolean
        get(){
            synchronized(LOCK) {
                var config = this._currentConfig

                if (config == null) {
                    config = load()
                }

                return config.mexModeEnabledAccordingToServer
            }
        }

    val allowChangeMexMode: Boolean
        get(){
            synchronized(LOCK) {
                var config = this._currentConfig

                if (config == null) {
                    config = load()
                }

                return config.allowChangeMexMode
            }
        }

    /**
     * Stores 1 or 0 and persists at once; after the first call the never-set state -1 can no
     * longer occur.
     */
    fun setMexModeEnabled(enabled: Boolean) {
        PresentitySettings.modify {
            it.mexModeEnabled = if (enabled) 1 else 0
        }
    }

    fun setVibrateOnNewIc(enabled: Boolean) {
        PresentitySettings.modify {
            it.useVibrateAlert = enabled
        }
    }

    val useVibrateOnNewIc: Boolean
        get(){
            synchronized(LOCK) {
                var config = this._currentConfig

                if (config == null) {
                    config = load()
                }

                return config.useVibrateAlert
            }
        }

    val mexModeEnabled: Int
        get(){
            synchronized(LOCK) {
                var config = this._currentConfig

                if (config == null) {
                    config = load()
                }

                return config.mexModeEnabled
            }
        }

    val allowDivertOthers: Boolean
        get(){
            synchronized(LOCK) {
                var config = this._currentConfig

                if (config == null) {
                    config = load()
                }

                return config.allowDivertOtherUsers
            }
        }

    /**
     * Setting this property persists the number immediately through modify, unlike changing the
     * field on a loaded configuration.
     */
    var lastDialedNumber: String
        get(){
            synchronized(LOCK) {
                var config = this._currentConfig

                if (config == null) {
                    config = load()
                }

                return config.lastDialedNumber
            }
        }
        set(newValue){
            PresentitySettings.modify {
                it.lastDialedNumber = newValue
            }
        }

    var useDynamicNumberPresentation: Boolean
        get(){
            synchronized(LOCK) {
                var config = this._currentConfig

                if (config == null) {
                    config = load()
                }

                return config.useDynamicNumberPresentation
            }
        }
        set(newValue){
            PresentitySettings.modify {
                it.useDynamicNumberPresentation = newValue
            }
        }

    val lastUsedCallHistoryType: Int
        get(){
            synchronized(LOCK) {
                var config = this._currentConfig

                if (config == null) {
                    config = load()
                }

                return config.lastUsedCallHistoryType
            }
        }

    val callTransferMode: Int
        get(){
            synchronized(LOCK) {
                var config = this._currentConfig

                if (config == null) {
                    config = load()
                }

                return config.activeCallTransferMode
            }
        }

    /**
     * The setter goes through modify, so the new id is saved to preferences before the property
     * returns.
     */
    var thisDeviceCallProfileId: Int
        get(){
            synchronized(LOCK) {
                var configuration = this._currentConfig

                if (configuration == null) {
                    configuration = load()
                }

                return configuration.thisDeviceCallProfileId
            }
        }
        set(value) {
            PresentitySettings.modify {
                it.thisDeviceCallProfileId = value
            }
        }

    val nextNotificationId: Int
        @JvmName("nextNotificationIdOf") get() = getNextNotificationId()

    /**
     * Renamed on the JVM because its default name would clash with the generated getter of the
     * thisDeviceCallProfileId property; Kotlin callers still use getThisDeviceCallProfileId.
     */
    @JvmName("thisDeviceCallProfileIdOf")
    fun getThisDeviceCallProfileId(): Int = thisDeviceCallProfileId

    /**
     * Renamed for the same reason, to avoid a clash with the generated getter of utcOffset.
     */
    @JvmName("utcOffsetOf")
    fun getUtcOffset(): Int = utcOffset

    /**
     * Returns the current counter and persists the counter plus one, all under LOCK, so concurrent
     * callers never get the same id. For example a stored 5 returns 5 and saves 6; on a fresh
     * install the first id is 0.
     */
    fun getNextNotificationId(): Int{
        synchronized(LOCK) {
            var configuration = this._currentConfig

            if (configuration == null) {
                configuration = load()
            }

            var nextId = configuration.notificationId

            // Increase current id with 1 and persist
            configuration.notificationId = nextId + 1

            // save takes LOCK again, which works because the monitor is reentrant, and it
            // re-caches the same instance.
            PresentitySettings.save(configuration)

            return nextId
        }
    }

    val utcOffset: Int
        get(){
            synchronized(LOCK) {
                var config = this._currentConfig

                if (config == null) {
                    config = load()
                }

                return config.utcOffset
            }
        }

    /**
     * Null until the first load, save or createNew; after that every getter, modify and load
     * return this same object.
     */
    private var _currentConfig: ConfigurationInfo? = null
    private val LOG_TAG = "Settings"

    /**
     * The monitor that guards _currentConfig. It is public, so outside code can also hold it to
     * group several calls into one step.
     */
    val LOCK = Any()
}

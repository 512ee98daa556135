/*
 * Holds one user's settings as mutable properties, and uses isModified to flag changes to the
 * connection settings. Four connection properties (serverAddress, extension, password,
 * useSecureConnection) set isModified in their setters. Those four are also the only fields that
 * equality and hashing use. Read-only flags combine fields to report whether login data, an API
 * ticket or external endpoints are present.
 */
package com.ixdatix.Presentity.core.configuration

import com.ixdatix.Presentity.core.ApiTicket
import com.ixdatix.Presentity.core.net.EndpointRegistry

/**
 * isModified defaults to true, so a freshly built instance already counts as changed.
 */
class ConfigurationInfo(
    var isFirstLogin: Boolean = true,
    var loginName: String? = null,
    var useVibrateAlert: Boolean = false,
    var allowDivertOtherUsers: Boolean = false,
    var allowDivertToOtherDestination: Boolean = false,
    var useCallTransfer: Boolean = false,
    var userMonitored: Boolean = false,
    var useDynamicNumberPresentation: Boolean = false,
    var externalDialPrefix: String = "",
    var extensionLength: Int = 0,
    var showImages: Boolean = false,
    var voicemailExtension: String = "",
    var utcOffset: Int = 0,
    var lastDownloadedMessageId: Int = 0,
    var lastUsedCallHistoryType: Int = 0,
    var lastDialedNumber: String = "",
    var licenseId: String? = null,
    var systemId: String? = null,
    var supportGooglePlayServices: Int = GOOGLE_PLAY_SERVICE_SUPPORT_IS_UNTESTED,
    var maxPasswordLength: Int = 0,
    var minPasswordLength: Int = 0,
    var useRoutings: Boolean = false,
    var useGroups: Boolean = false,
    var useChangePassword: Boolean = false,
    var useForgotPassword: Boolean = false,
    var maxSearchHitsMonitored: Int = 10,
    var maxFavoritesAllowed: Int = 0,
    var useSimpleCallLogFixup: Boolean = true,
    var useExperimentalCallLogFixup: Boolean = false,
    var endpointRegistry: EndpointRegistry? = null,
    var notificationId: Int = 0,
    var lastUsedVoicemailNotificationId: Int = -1,
    var allowDialThroughCompany: Boolean = false,
    var allowSeeOthersInterceptionMessages: Boolean = false,
    var thisDeviceCallProfileId: Int = -1,
    var isDialerActive: Boolean = false,
    var isModified: Boolean = true, // Set whenever the connection settings are changed.
    var isDialThroughCompanyConfigured: Boolean = false,
    var callWaitingNotificationId: Int = -1,
    var selectedSearchSource: String = "",
    var dontConfirmWhenRetrievingCall: Boolean = false,
    var prioritizeMobilenumbers: Boolean = false,
    var disableTelephonyManagerConnection: Boolean = false,
    var enableWebsocket: Boolean = false,
    var mexModeEnabledAccordingToServer: Boolean = false,
    var mexModeEnabled: Int = -1,
    var allowChangeMexMode: Boolean = false,
    var activeCallTransferMode: Int = 0,
    var outdialSubscriptionId: Int = 0,
    var enableDiagnosticMessages: Boolean = false
) {

    // Not part of equality and its setter leaves isModified alone; clearApiTicket resets it.
    var apiTicket: ApiTicket? = null
    var serverAddress: String = ""
        set(address) {
            // Each of these setters sets isModified even when the new value equals the old one.
            field = address
            isModified = true
        }
    var extension: String = ""
        set(ext) {
            field = ext
            isModified = true
        }
    var password: String = ""
        set(passw) {
            field = passw
            isModified = true
        }
    var useSecureConnection: Boolean = true
        set(value) {
            field = value
            isModified = true
        }

    // Two configurations that differ only in fields such as loginName or apiTicket still compare
    // equal.
    override fun equals(other: Any?): Boolean {
        if (other == null || this::class.java != other::class.java) {
            return false
        }
        val that = other as ConfigurationInfo
        return extension == that.extension &&
            password == that.password &&
            useSecureConnection == that.useSecureConnection &&
            serverAddress == that.serverAddress
    }

    // Built from the same four fields as equals, so equal instances hash alike. Assigning any of
    // them changes the hash of an instance already stored in a hash-based collection.
    override fun hashCode(): Int {
        return listOf(extension, password, useSecureConnection, serverAddress).hashCode()
    }

    // A null registry counts as zero entries, so this is false.
    val hasExternalServices: Boolean
        get() = (endpointRegistry?.count() ?: 0) > 0

    // Checks the ticket and extension but not the password or server address.
    val hasAuthenticationInfo: Boolean
        get() = hasApiTicket && hasExtension

    // For example, extension "100", password "" and any server address give false.
    val hasMinimumConfiguration: Boolean
        get() = hasExtension && hasPassword && hasServerAddress

    private val hasExtension: Boolean
        get() = extension.isNotEmpty()

    private val hasPassword: Boolean
        get() = password.isNotEmpty()

    val hasServerAddress: Boolean
        get() = serverAddress.isNotEmpty()

    val hasApiTicket: Boolean
        get() {
            // A ticket object whose ticket string is null or empty still gives false.
            return apiTicket?.ticket?.isNotEmpty() == true
        }

    // Makes hasApiTicket and hasAuthenticationInfo false without marking the configuration
    // modified.
    fun clearApiTicket() {
        apiTicket = null
    }

    companion object {
        /**
         * Default value of supportGooglePlayServices.
         */
        const val GOOGLE_PLAY_SERVICE_SUPPORT_IS_UNTESTED = -1
    }
}

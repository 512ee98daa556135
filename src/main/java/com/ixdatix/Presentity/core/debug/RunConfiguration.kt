/*
 * Derives the app's display name, integration key, white-label flag and user guide link from a
 * single application id, caching each in a private nullable field that stays null until its getter
 * first runs. The id getter fills its field with the Presentity id on first read. applicationName,
 * integrationName and isWhiteLabelApp all go through that getter, so they resolve from the same
 * cached id. userguideUri is the exception: it reads the backing field directly.
 */
package com.ixdatix.Presentity.core.debug

object RunConfiguration {
    const val PRESENTITY_APPLICATION_ID = "com.ixdatix.Presentity"
    const val CONNECT_APPLICATION_ID = "com.ixdatix.Xelent.Presentity"
    const val ITS_APPLICATION_ID = "com.ixdatix.its.Presentity"
    const val UNIFIZED_APPLICATION_ID = "com.ixdatix.Unifized.Presentity"
    const val FLEXITEL_APPLICATION_ID = "com.ixdatix.flexitel.Presentity"

    const val PRESENTITY_APPLICATION_NAME = "Presentity"
    const val CONNECT_APPLICATION_NAME = "Presentity.Xelent"
    const val ITS_APPLICATION_NAME = "Presentity.ITS"
    const val UNIFIZED_APPLICATION_NAME = "Presentity.Unifized"
    const val FLEXITEL_APPLICATION_NAME = "Flexitel"

    /**
     * Lazy caches: null means not yet computed, and once set they are not reset by any code here.
     */
    private var s_IsWhiteLabelApp: Boolean? = null
    private var s_ApplicationId: String? = null
    private var s_ApplicationName: String? = null

    /**
     * Matches the lowercased application name. For example, "Presentity.ITS" becomes
     * "presentity.its" and yields "its". The default Presentity name matches no branch and returns
     * an empty string.
     */
    val integrationName: String
        get() {
            val applicationName = applicationName.lowercase()
            when {
                applicationName == CONNECT_APPLICATION_NAME.lowercase() -> return "CONNECT"
                applicationName == ITS_APPLICATION_NAME.lowercase() -> return "its"
                applicationName == UNIFIZED_APPLICATION_NAME.lowercase() -> return "unifized"
                applicationName == FLEXITEL_APPLICATION_NAME.lowercase() -> return "flexitel"
            }
            return ""
        }

    val applicationName: String
        get() {
            // Computed once. Any id not listed falls back to the Presentity name, the same as the
            // explicit Presentity branch.
            if (s_ApplicationName == null) {
                val releaseType = applicationId
                when (releaseType) {
                    CONNECT_APPLICATION_ID -> s_ApplicationName = CONNECT_APPLICATION_NAME
                    ITS_APPLICATION_ID -> s_ApplicationName = ITS_APPLICATION_NAME
                    UNIFIZED_APPLICATION_ID -> s_ApplicationName = UNIFIZED_APPLICATION_NAME
                    FLEXITEL_APPLICATION_ID -> s_ApplicationName = FLEXITEL_APPLICATION_NAME
                    PRESENTITY_APPLICATION_ID -> s_ApplicationName = PRESENTITY_APPLICATION_NAME
                    else -> s_ApplicationName = PRESENTITY_APPLICATION_NAME
                }
                return s_ApplicationName as String
            }
            return s_ApplicationName as String
        }

    private val applicationId: String
        get() {
            // Only this private getter assigns s_ApplicationId, so the first read fixes it to the
            // Presentity id.
            if (s_ApplicationId == null) {
                s_ApplicationId = PRESENTITY_APPLICATION_ID
            }
            return s_ApplicationId as String
        }

    val isWhiteLabelApp: Boolean
        get() {
            if (s_IsWhiteLabelApp == null) {
                // Case-insensitive comparison: true for any id other than the Presentity one.
                s_IsWhiteLabelApp = !PRESENTITY_APPLICATION_ID.equals(applicationId, ignoreCase = true)
            }
            return s_IsWhiteLabelApp!!
        }

    /**
     * Reads s_ApplicationId without the getter. While it is still null, equals returns false and
     * the Presentity guide link is chosen.
     */
    val userguideUri: String
        get() = if (FLEXITEL_APPLICATION_ID.equals(s_ApplicationId, ignoreCase = true)) {
            "https://release.vendor.example/manual/?app=flexitel&platform=android"
        } else
            "https://release.vendor.example/manual/?app=presentity&platform=android"
}

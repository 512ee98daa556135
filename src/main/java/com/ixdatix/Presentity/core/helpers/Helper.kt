/*
 * Small string helpers: filling an extension into an address template, and choosing a numeric
 * string from the default locale's language.
 */
package com.ixdatix.Presentity.core.helpers

import java.util.Locale

object Helper {
    /**
     * Replaces every "[ext]" token with extension. A null address returns extension alone.
     */
    fun formatAddress(address: String?, extension: String): String {
        return if (address != null) address.replace("[ext]", extension) else extension
    }

    val getLcidFromLocale: String
        get() {
            val localeLanguage = Locale.getDefault().language
            // Compares the language code case-insensitively. "nb", "nn" and "no" share one value,
            // and any unlisted language gets "9", the same as "en".
            return when {
                "sv".equals(localeLanguage, ignoreCase = true) -> {
                    "1053"
                }
                "en".equals(localeLanguage, ignoreCase = true) -> {
                    "9"
                }
                "nb".equals(localeLanguage, ignoreCase = true) -> {
                    "1044"
                }
                "nn".equals(localeLanguage, ignoreCase = true) -> {
                    "1044"
                }
                "no".equals(localeLanguage, ignoreCase = true) -> {
                    "1044"
                }
                "da".equals(localeLanguage, ignoreCase = true) -> {
                    "1030"
                }
                "fi".equals(localeLanguage, ignoreCase = true) -> {
                    "1035"
                }
                else -> {
                    "9"
                }
            }
        }
}

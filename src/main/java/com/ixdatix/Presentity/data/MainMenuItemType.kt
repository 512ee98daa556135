package com.ixdatix.Presentity.data

/**
 * Main menu item types as stored in the presentity_menus table: 1 quickbutton, 2 open phone,
 * 3 divert (IC codes), 4 diversions, 5 voicemail, 6 colleagues, 7 groups, 8 routes,
 * 9 call history, 10 dialer, 11 my devices. Any other value is unknown (0).
 */
object MainMenuItemType {
    fun parseValue(value: Int): Int {
        return when (value) {
            in 1..11 -> value
            else -> 0
        }
    }
}

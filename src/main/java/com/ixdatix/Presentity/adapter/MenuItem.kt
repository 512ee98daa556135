package com.ixdatix.Presentity.adapter

abstract class MenuItem {
    private var isVisible = true

    var title: String? = null
        set(value) {
            // Setting an equal non-null value is a no-op. While the field is null, every
            // assignment is applied, including null again.
            if (field == null || field != value) { // only update if value is different
                field = value
                onMenuItemChanged()
            }
        }

    var description: String? = null
        set(value) {
            if (field == null || field != value) { // only update if value is different
                field = value
                onMenuItemChanged()
            }
        }

    open val isEnabled: Boolean
        get() = true

    private fun onMenuItemChanged() {
    }
}

package com.ixdatix.Presentity.provider

import android.net.Uri

/**
 * Content URIs of the tables that PresentityProvider serves under the authority
 * com.ixdatix.Presentity.provider.
 */
class PresentityProviderMetaData {
    class AppDataTableMetaData {
        companion object {
            val CONTENT_URI: Uri = Uri.parse("content://com.ixdatix.Presentity.provider/setting")
        }
    }

    class AppMenuItemTableMetaData {
        companion object {
            val CONTENT_URI: Uri = Uri.parse("content://com.ixdatix.Presentity.provider/menuitem")
        }
    }

    class HvdCodeTableMetaData {
        companion object {
            val CONTENT_URI: Uri = Uri.parse("content://com.ixdatix.Presentity.provider/hvdcode")
        }
    }

    class DiversionTableMetaData {
        companion object {
            val CONTENT_URI: Uri = Uri.parse("content://com.ixdatix.Presentity.provider/diversions")

            // Rows addressed by their diversion_id column: diversions/id/#
            val CONTENT_URI_DIVERSION_ID: Uri = Uri.parse("content://com.ixdatix.Presentity.provider/diversions/id")
        }
    }

    class DialerHistoryTableMetaData {
        companion object {
            val CONTENT_URI: Uri = Uri.parse("content://com.ixdatix.Presentity.provider/dialercall")
        }
    }

    class CallHistoryTableMetaData {
        /**
         * Call history type filter: 0 all calls but recordings, 1 missed, 2 received, 3 recordings.
         */
        object CallHistoryFilter {
            fun sanitizedId(filterId: Int): Int {
                return if (filterId in 0..3) filterId else 0
            }
        }
    }
}

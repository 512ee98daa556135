package com.ixdatix.Presentity.buddies

/**
 * Extras carried by the buddy broadcasts in Action.
 */
object Extra {
    const val USER_DETAILS_EXTRA_USER_ID = "extra.USER_DETAILS_EXTRA_USER_ID"
    const val USER_DETAILS_SERCH_ERROR_MESSAGE = "extra.USER_DETAILS_SERCH_ERROR_MESSAGE"
}

package com.ixdatix.Presentity.buddies

/**
 * Local broadcast actions about buddies; the processors send them and BuddyStateReceiver and
 * SearchStateReceiver listen for them.
 */
object Action {
    const val BuddyAllBuddiesDownloaded = "action.BuddyAllBuddiesDownloaded"
    const val BuddyDownloadFailed = "action.BuddyDownloadFailed"
    const val BuddyDownloadNoBuddies = "action.BuddyDownloadNoBuddies"
    const val BuddyDetailsDownloaded = "action.BuddyDetailsDownloaded"
    const val BUDDY_ADDED = "action.BUDDY_ADDED"
    const val BUDDY_REMOVED = "action.BUDDY_REMOVED"
    const val BUDDY_RELOADED = "action.BUDDY_RELOADED"
    const val USER_DETAILS_SERCH_RESULT_NOTIFIER_COMPLETED = "action.USER_DETAILS_SERCH_RESULT_NOTIFIER_COMPLETED"
}

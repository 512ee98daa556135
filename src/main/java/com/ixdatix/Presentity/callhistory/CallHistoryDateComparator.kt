/*
 * Orders CallHistoryInfo by dateGenerated text using the default-locale Collator, with the
 * arguments swapped so the order is descending.
 */
package com.ixdatix.Presentity.callhistory

import java.text.Collator

class CallHistoryDateComparator: Comparator<CallHistoryInfo> {
    private val _collator           = Collator.getInstance()
    override fun compare(info1: CallHistoryInfo, info2: CallHistoryInfo): Int {
        return _collator.compare(info2.dateGenerated, info1.dateGenerated)
    }
}

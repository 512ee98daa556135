/*
 * Keeps call history rows, call recordings and voicemails in three lists that share one lock, so
 * callers on any thread can add, replace, look up and remove entries. History rows are re-sorted
 * with CallHistoryDateComparator after each batch is added. Recordings and voicemails stay in the
 * order they were added. Reads return new lists or a snapshot iterator, but the row objects inside
 * are the stored ones.
 */
package com.ixdatix.Presentity.callhistory

import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.voicemail.VoicemailInfo

class CallHistoryProvider: Iterable<CallHistoryInfo> {
    /**
     * Every access to the three lists goes through this monitor, including the nested calls from
     * removeItemWithId.
     */
    private val lock = Any()
    private val comparator = CallHistoryDateComparator()
    private val callHistory = ArrayList<CallHistoryInfo>()
    private val callRecordings = ArrayList<CallRecordingInfo>()
    private val voicemails = ArrayList<VoicemailInfo>()

    fun addRows(rows: List<CallHistoryInfo>) {
        synchronized(lock) {
            callHistory.addAll(rows)
            // The whole list is re-sorted, so rows added in different batches end up in one order.
            sortByDate()
        }
    }

    fun addRecordings(rows: List<CallRecordingInfo>) {
        synchronized(lock) { callRecordings.addAll(rows) }
    }

    fun addVoicemails(rows: List<VoicemailInfo>) {
        synchronized(lock) { voicemails.addAll(rows) }
    }

    fun replaceRecordingWithId(recording: CallRecordingInfo) {
        synchronized(lock) {
            val i = callRecordings.indexOfFirst { it.id == recording.id }
            // If no stored recording has the same id, nothing is added.
            if(i >= 0) callRecordings[i] = recording
        }
    }

    fun replaceVoicemailWithId(voicemail: VoicemailInfo) {
        synchronized(lock) {
            val i = voicemails.indexOfFirst { it.id == voicemail.id }
            if(i >= 0) voicemails[i] = voicemail
        }
    }

    fun getRecording(id: Int): CallRecordingInfo? {
        synchronized(lock) { return callRecordings.firstOrNull { it.id == id } }
    }

    fun getVoicemail(id: Int): VoicemailInfo? {
        synchronized(lock) { return voicemails.firstOrNull { it.id == id } }
    }

    /**
     * Returns the last row in comparator order, or null when the history is empty.
     */
    fun getOldestHistoryItem(): CallHistoryInfo?
    {
        synchronized(lock) { return callHistory.lastOrNull() }
    }

    fun getOldestVoicemail(): VoicemailInfo?
    {
        // Voicemails are never sorted, so this is the last one added, not necessarily the oldest
        // by date.
        synchronized(lock) { return voicemails.lastOrNull() }
    }

    fun getFilteredHistory(filter: HistoryFilter): List<CallHistoryInfo> {
        val rv = ArrayList<CallHistoryInfo>()
        // The filter runs while the lock is held, so a slow filter blocks writers.
        synchronized(lock) { callHistory.forEach { if(filter.isEnabled(it)) rv.add(it) } }
        return rv
    }

    fun getVoicemails(): List<VoicemailInfo> {
        synchronized(lock) { return voicemails.toList() }
    }

    private fun sortByDate() {
        // Locking again here is harmless because JVM monitors are reentrant.
        synchronized(lock) { callHistory.sortWith(comparator) }
    }

    // Record type 3 is a voicemail, 5 is a recording, anything else a history row
    fun removeItemWithId(recordType: Int, id: Int) {
        when(recordType) {
            3 ->
                synchronized(lock) {
                    // getVoicemail takes the same lock again, which is reentrant. Removing a
                    // voicemail also drops its linked history row through historyId.
                    val voicemail = getVoicemail(id)
                    if(null != voicemail) {
                        voicemails.remove(voicemail)
                        removeHistoryItemWithId(voicemail.historyId)
                    }
                }
            5 ->
                synchronized(lock) {
                    val row = getRecording(id)
                    if(null != row) callRecordings.remove(row)
                }
            else ->
                synchronized(lock) {
                    val row = findWithId(id)
                    // CallHistoryInfo does not override equals, so this removes this exact object.
                    if(null != row) callHistory.remove(row)
                }
        }
    }

    private fun removeHistoryItemWithId(id: Int) {
        // A historyId of 0 means no history row is linked.
        if(0 == id) return
        synchronized(lock) {

            var index = 0
            for ( row in callHistory) {
                if(id != row.id) {
                    index++
                    continue
                }

                // The break must follow removeAt, because going on with the for loop after
                // changing the list would throw ConcurrentModificationException. Only the first
                // row with a matching id is removed.
                callHistory.removeAt(index)
                break
            }
        }
    }

    fun findWithId(id: Int): CallHistoryInfo? {
        synchronized(lock) { return callHistory.firstOrNull { id == it.id } }
    }

    fun clear() {
        synchronized(lock) {
            callHistory.clear()
            callRecordings.clear()
            voicemails.clear()
        }
    }

    /**
     * Recordings and voicemails are kept.
     */
    fun clearHistory() {
        synchronized(lock) { callHistory.clear() }
    }

    fun clearVoicemail() {
        synchronized(lock) { voicemails.clear() }
    }

    /** Returns an [Iterator] over the elements of this object. */
    override fun iterator(): Iterator<CallHistoryInfo> {
        return HistoryIterator()
    }

    interface HistoryFilter {
        fun isEnabled(info: CallHistoryInfo): Boolean
    }

    private inner class HistoryIterator : Iterator<CallHistoryInfo> {
        private var _currentIndex = 0
        /**
         * The copy is taken once, so rows added or removed later do not show up in this iteration.
         */
        private val rows: List<CallHistoryInfo> = synchronized(lock) { ArrayList(callHistory) }
        override fun hasNext(): Boolean {
            // Same as _currentIndex < size. The iterator reads by index from a copy of callHistory
            // taken under the lock when the iterator was created.
            return rows.size >= _currentIndex + 1
        }

        override fun next(): CallHistoryInfo {
            // Calling this past the end throws IndexOutOfBoundsException from the copied list.
            return rows[_currentIndex++]
        }
    }
}

/*
 * Null-tolerant setters for a seek bar's progress and secondary progress that do nothing when the
 * value is unchanged and write directly on the main thread, otherwise handing the write to the
 * view's queue.
 */
package com.ixdatix.Presentity.extensions

import android.os.Looper
import android.widget.SeekBar

fun SeekBar?.updateSecondaryProgress(progress: Int) {
    this?.let {
        if (it.secondaryProgress != progress) {
            // Off the main thread the write is queued with post, so it takes effect later.
            if (Looper.getMainLooper().thread == Thread.currentThread())
                it.secondaryProgress = progress
            else {
                it.post {
                    it.secondaryProgress = progress
                }
            }
        }
    }
}

fun SeekBar?.updateProgress(progress: Int) {
    this?.let {
        if (it.progress != progress) {
            if (Looper.getMainLooper().thread == Thread.currentThread())
                it.progress = progress
            else {
                it.post {
                    it.progress = progress
                }
            }
        }
    }
}

package com.ixdatix.Presentity.graphics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File

object BitmapUtils {
    /**
     * Decodes an image file as stored, without scaling. An unreadable file or a failed decode gives
     * null rather than throwing.
     */
    fun decode(context: Context, file: File): Bitmap? {
        if (!file.canRead()) return null
        return try {
            BitmapFactory.decodeFile(file.absolutePath)
        } catch (e: Exception) {
            Log.e("BitmapUtils", Log.getStackTraceString(e))
            null
        }
    }
}

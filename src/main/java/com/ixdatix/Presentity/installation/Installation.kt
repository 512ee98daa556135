/*
 * Gives the app a per-installation identifier. On first use it writes a random UUID to a file in
 * the app's private files directory. Later calls read that file back and cache its text in a
 * process-wide singleton, and the synchronized accessor serializes the read-or-create step.
 */
package com.ixdatix.Presentity.installation

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

object Installation {
    private var sID: String? = null
    private const val INSTALLATION = "INSTALLATION"
    @Synchronized
    fun id(context: Context): String {
        // An empty cached value, including the one stored after a failure, makes the next call try
        // the file again.
        if (sID.isNullOrEmpty()) {
            val installation = File(context.filesDir, INSTALLATION)
            // Any read or write failure yields an empty string rather than an exception.
            sID = try {
                if (!installation.exists()) writeInstallationFile(installation)
                readInstallationFile(installation)
            } catch (e: Exception) {
                ""
            }
        }
        return sID!!
    }

    @Throws(IOException::class)
    private fun readInstallationFile(installation: File): String {
        RandomAccessFile(installation, "r").use { f ->
            val bytes = ByteArray(f.length().toInt().toLong().toInt())
            f.readFully(bytes)
            return String(bytes)
        }
    }

    @Throws(IOException::class)
    private fun writeInstallationFile(installation: File) {
        FileOutputStream(installation).use { out ->
            val id = UUID.randomUUID().toString()
            out.write(id.toByteArray())
        }
    }
}

/*
 * Stores JPEG images in one folder and keeps an in-memory list of their parsed names, which lookup
 * searches instead of the disk. The list is filled on construction and by clear, and changed by
 * add and remove. lookup returns an entry whose file is then passed to load to decode the bitmap.
 */
package com.ixdatix.Presentity.graphics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ixdatix.Presentity.core.helpers.GlobMatcher
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class DiskImageCache private constructor(private val cacheDir: File) {
    companion object {
        /**
         * Its status of -1 makes hit false.
         */
        private val CacheMiss = CacheResult(-1) // cache miss => status = -1
        fun newCache(cacheDir: File): DiskImageCache {
            return DiskImageCache(cacheDir)
        }
    }

    val cachedFiles = mutableListOf<CacheFile>()

    // list cache and retain in memory for speed
    init {
        refresh()
    }

    // resync with disk
    private fun refresh() {
        cachedFiles.clear()
        // Only .jpg files are indexed, matching the names createFilename produces. Another .jpg
        // in the folder, whose name is not in that layout, is skipped.
        cacheDir.listFiles(GlobMatcher("*.jpg"))?.let { files ->
            if (files.isNotEmpty())
                files.forEach { f ->
                    try {
                        cachedFiles.add(CacheFile.fromFile(f))
                    } catch (_: Exception) {
                    }
                }
        }
    }

    fun add(bitmap: Bitmap?, filename: String?) {
        if (bitmap == null || filename.isNullOrEmpty()) return

        var out: FileOutputStream? = null
        try {
            val file = File(cacheDir, filename)
            out = FileOutputStream(file)
            // The entry is listed only when compress reports success; a name that fromFile cannot
            // parse throws, is swallowed, and the written file stays unlisted.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
                cachedFiles.add(CacheFile.fromFile(file))
        } catch (_: Exception) {
        } finally {
            // Closing runs in finally so the stream is closed whether or not writing failed.
            try {
                out?.run {
                    flush()
                    close()
                }
            } catch (_: IOException) {
            }
        }
    }

    fun load(filename: String): Bitmap? {
        val file = File(cacheDir, filename)
        return load(file)
    }

    fun load(file: File): Bitmap? {
        if (file.canRead()) {
            try {
                // decodeFile returns null for data it cannot decode, so callers must handle null
                // as well as unreadable files.
                return BitmapFactory.decodeFile(file.absolutePath)
            } catch (_: Exception) {
            }
        }
        return null
    }

    fun lookup(parameters: CacheSearchParams): CacheResult {
        if (cachedFiles.isEmpty()) return CacheMiss

        val hasHash = parameters.imageHash.isNotEmpty()
        // An extension of "0" counts as absent, the same as an empty one.
        val hasExtension = parameters.extension.isNotEmpty() && parameters.extension != "0"
        val hasUserId = parameters.userId > 0
        val hasQuality = parameters.quality > -1
        val hasResolution = parameters.dimensions.isNotEmpty()

        // At least one identity key is needed, and both quality and dimensions must be given.
        if (!hasUserId && !hasExtension && !hasHash) return CacheMiss
        if (!hasQuality || !hasResolution) return CacheMiss

        for (f in cachedFiles) {
            if (hasHash) {
                // A hash match alone decides a hit; quality and resolution are not checked.
                if (parameters.imageHash == (f.hash ?: "")) return CacheResult(1, f)
            } else {
                // Without a hash, the user id takes precedence over the extension. The entry's
                // quality must be at least the requested one and its resolution must equal
                // dimensions exactly: a request for 80 at "100x80" matches a stored 90 at
                // "100x80".
                val match = if (hasUserId) parameters.userId == f.userId else (hasExtension && parameters.extension == f.userExtension)
                if (match && parameters.quality <= f.quality && parameters.dimensions == (f.resolution)) return CacheResult(
                    1,
                    f
                )
            }
        }
        return CacheMiss
    }

    fun remove(filename: String?) {
        val file = File(cacheDir, filename)
        if (file.exists()) file.delete()
        // Every entry with that name is dropped, even if no file existed.
        cachedFiles.removeAll { it.filename == filename }
    }

    fun clear() {
        // Iterates over a copy because remove changes cachedFiles.
        cachedFiles.toList().forEach { f ->
            try {
                remove(f.filename)
            } catch (_: Exception) {
            }
        }
        // Rebuilds the list from disk, so files whose delete failed appear again.
        refresh()
    }


}

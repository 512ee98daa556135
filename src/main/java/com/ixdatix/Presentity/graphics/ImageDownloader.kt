/*
 * Fetches photos for a batch of ImageInfo objects on a two-thread pool. Each fetched bitmap is
 * written to the disk cache and set on its ImageInfo. download creates one DownloadTask per image
 * and blocks in invokeAll until every task has finished. Results then go, in input order, to the
 * client's imageProvider and the optional callback. A new pool is created for each call and shut
 * down before download returns.
 */
package com.ixdatix.Presentity.graphics

import android.graphics.Bitmap
import android.util.Log
import com.ixdatix.Presentity.core.configuration.ConfigurationInfo
import com.ixdatix.Presentity.core.http.FlexiSoapClient
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

class ImageDownloader(private val config: ConfigurationInfo, private val cache: DiskImageCache, private val imageMetaData: ImageMetaData) {

    companion object

    class DownloadTask(config: ConfigurationInfo, options: ImageMetaData, cache: DiskImageCache, image: ImageInfo): Callable<ImageInfo?> {
        /**
         * Through weak references, the task returns null without working if any of these objects
         * has been collected before it runs.
         */
        private val weakImage = WeakReference(image)
        private val weakImageOptions = WeakReference(options)
        private val weakCache = WeakReference(cache)
        private val weakConfig = WeakReference(config)

        override fun call(): ImageInfo? {
            val image = weakImage.get() ?: return null
            val options = weakImageOptions.get() ?: return null
            val cache = weakCache.get() ?: return null
            val config = weakConfig.get() ?: return null

            // A null bitmap skips both the cache write and the assignment, but the image is still
            // returned. The cache name uses the same layout that lookup parses.
            FlexiSoapClient(config).downloadPhoto(image.userId, image.extension, options)?.let { theBitmap: Bitmap ->
                cache.add(theBitmap, CacheFile.createFilename(image.userId, image.extension, image.hash, options))
                image.bitmap = theBitmap
            }
            return image
        }
    }

    private fun prepareImageDownloads(imagesToGet: List<ImageInfo>): List<DownloadTask> {
        val tasks = mutableListOf<DownloadTask>()
        imagesToGet.forEach {imageInfo -> tasks.add(DownloadTask(config, imageMetaData, cache, imageInfo))}
        return tasks
    }

    fun download(client: ImageClient, imagesToGet: List<ImageInfo>, then: ((ImageClient, ImageInfo) -> Unit)?) {
        val tasks = prepareImageDownloads(imagesToGet)
        val executorService = Executors.newFixedThreadPool(2)

        try {
            for (image in executorService.invokeAll(tasks)) {
                try {
                    // get does not block because invokeAll has already waited; an exception thrown
                    // in call arrives here as ExecutionException.
                    val downloadedImage = image.get()!!
                    val imageProvider = client.imageProvider
                    imageProvider.add(downloadedImage)
                    then?.invoke(client, downloadedImage)
                } catch (e: InterruptedException) {
                    Log.e("ImageDownloader", Log.getStackTraceString(e))
                } catch (e: ExecutionException) {
                    Log.e("ImageDownloader", "Photo download failed", e)
                }
            }
        } catch (e: InterruptedException) {
            Log.e("ImageDownloader", "Interrupted while waiting for photo downloads", e)
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt()
        } finally {
            try {
                // On the normal path every task has finished by now, so shutdownNow only releases
                // the pool threads.
                if (!executorService.isShutdown) executorService.shutdownNow()
            } catch (_: Exception) { }
        }
    }
}

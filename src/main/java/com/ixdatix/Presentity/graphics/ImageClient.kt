/*
 * Finds profile images for lists of users, group members, call-history entries and voicemails, and
 * for single users. It checks three places in turn: the in-memory imageProvider, a disk cache in
 * the app's cache directory, and an image service reached through FlexiSoapClient. Each list entry
 * point launches a coroutine that calls a prepare method to build a ShowImageInfoRequest, then
 * handleRequest. handleRequest sends the request, stores rows according to their server status and
 * passes rows that need new pixels to ImageDownloader. Every call shares _requestResults, which is
 * keyed by extension or caller number, and a callback can fire more than once for the same image.
 */
package com.ixdatix.Presentity.graphics

import android.app.Application
import android.content.Context
import android.util.Log

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.callhistory.CallHistoryInfo
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.http.FlexiSoapClient
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.groups.GroupMemberInfo
import com.ixdatix.Presentity.provider.ImageProvider
import com.ixdatix.Presentity.voicemail.VoicemailInfo

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Every cache lookup, cache filename and photo download in this class uses imageMeta's dimensions
 * and quality, so each instance works at one fixed image size.
 */
class ImageClient (
    appContext: Application,
    private val imageMeta: ImageMetaData,
    val imageProvider: ImageProvider = ImageProvider(),
){
    /**
     * clearCache in the companion builds a second cache over the same cacheDir, so it can clear
     * these files without an instance.
     */
    private val _imageCache = DiskImageCache.newCache(appContext.cacheDir )
    /**
     * The cached thread pool creates threads on demand and reuses idle ones, with no upper bound;
     * only getImageForUserAsync submits work to it.
     */
    private val _downloadService = Executors.newCachedThreadPool()
    /**
     * Only the two shared instances unknownResult and unchangedResult are ever stored here, and no
     * entry is ever removed, so the map grows with every distinct key seen across all requests.
     */
    private val _requestResults = ConcurrentHashMap<String,RequestResult>()
    private val config = PresentitySettings.load(appContext)
    private val _client = FlexiSoapClient(config)
    /**
     * This starts from the application settings and is overwritten by each getImagesForUsersAsync
     * call; it chooses which branch prepareRequest takes.
     */
    private var _enableImageHash = PresentityApplication.instance().settings.enableImageHash

    /**
     * The class does not override equals, so notifyKnown's == checks compare these objects by
     * identity.
     */
    internal class RequestResult(val lastKnownState : Int)

    companion object {
        /**
         * On the JVM, the property getter and getDefaultProfileImageMeta() would both compile to
         * the same method name, so the getter is renamed to avoid the clash; the lazy value is
         * created without locking.
         */
        @get:JvmName("defaultProfileImageMetaValue")
        val defaultProfileImageMeta: ImageMetaData by lazy(LazyThreadSafetyMode.NONE) { ImageMetaData( 96, 96, 80) }
        fun getDefaultProfileImageMeta() = defaultProfileImageMeta

        /**
         * These are shared singletons so entries can be recognised by reference.
         */
        private val unchangedResult = RequestResult( 3)
        private val unknownResult = RequestResult( 0)
        
        fun clearCache(context: Context) {
            DiskImageCache.newCache(context.cacheDir).clear()
        }
    }

    /**
     * Uses each voicemail's ani as the key and sends user id 0. Callers already in the provider
     * are skipped. A disk hit is delivered through the callback at once, but a row is still added,
     * carrying the cached hash so the server can report on it.
     */
    private fun prepareVoicemailRequest(voicemail : List<VoicemailInfo>, callback: ((ImageClient, ImageInfo?) -> Unit)?): ShowImageInfoRequest {
        val req = ShowImageInfoRequest()

        for (v in voicemail) {
            if (imageProvider.containsExtension(v.ani))
                continue
            // A null result means the caller has not been seen before, so it is marked unknown; a
            // value that is already stored is left as it is.
            val result = _requestResults[v.ani]
            if (result == null)
                _requestResults[v.ani] = unknownResult
            else if (result.lastKnownState == 1)
                continue

            val cacheInfo = _imageCache.lookup(
                CacheSearchParams(  userId = 0,
                    extension = v.ani,
                    dimensions = imageMeta.dimensions,
                    quality = imageMeta.quality)
            )
            val file = cacheInfo.file?.file
            // Both the cache entry and its file must be present before loading; a hit whose file
            // is null falls through to only adding a row.
            if (null != cacheInfo.file && null != file) {
                val imageInfo = ImageInfo()
                imageInfo.bitmap = _imageCache.load( file)
                imageInfo.hash = cacheInfo.file?.hash ?: ""
                imageInfo.userId = cacheInfo.file?.userId ?: 0
                imageInfo.extension = cacheInfo.file?.userExtension ?: ""
                imageProvider.add( imageInfo)
                callback?.invoke(this, imageInfo)
            }
            // On a miss the row's hash is null; on a hit it is the stored file's hash.
            val imageHash =
                when (cacheInfo.hit)
                {
                    true -> cacheInfo.file?.hash
                    else -> null
                }

            req.add(ImageFilterRow(
                0,
                v.ani,
                imageHash)
            )
        }
        return req
    }

    /**
     * Same flow as prepareVoicemailRequest, but keyed by otherPartyNumber with user id 0.
     */
    private fun prepareHistoryRequest(infos: List<CallHistoryInfo>, callback: ((ImageClient, ImageInfo?) -> Unit)?): ShowImageInfoRequest {
        val req = ShowImageInfoRequest()

        for (ch in infos) {
            if (imageProvider.containsExtension(ch.otherPartyNumber))
                continue
            val result = _requestResults[ch.otherPartyNumber]
            if (result == null)
                _requestResults[ch.otherPartyNumber] = unknownResult
            else if (result.lastKnownState == 1)
                continue

            val cacheInfo = _imageCache.lookup(
                CacheSearchParams(  userId = 0,
                                    extension = ch.otherPartyNumber,
                                    dimensions = imageMeta.dimensions,
                                    quality = imageMeta.quality)
            )
            val file = cacheInfo.file?.file
            if (null != cacheInfo.file && null != file) {
                val imageInfo = ImageInfo()
                imageInfo.bitmap = _imageCache.load( file)
                imageInfo.hash = cacheInfo.file?.hash ?: ""
                imageInfo.userId = cacheInfo.file?.userId ?: 0
                imageInfo.extension = cacheInfo.file?.userExtension ?: ""
                imageProvider.add( imageInfo)
                callback?.invoke(this, imageInfo)
            }
            val imageHash =
                when (cacheInfo.hit)
                {
                    true -> cacheInfo.file?.hash
                    else -> null
                }

            req.add(ImageFilterRow(
                0,
                ch.otherPartyNumber,
                imageHash)
            )
        }
        return req
    }

    /**
     * Unlike the voicemail and history paths, this one sends the member's real user id, so the
     * cache lookup and the server row can match by id as well as by extension.
     */
    private fun prepareGroupMembersRequest(members : List<GroupMemberInfo>, callback: ((ImageClient, ImageInfo?) -> Unit)?): ShowImageInfoRequest {
        val req = ShowImageInfoRequest()

        for (m in members) {
            // A member with no device gets the empty extension, so all such members share the
            // single _requestResults key "".
            val extension = m.user.device?.extension ?: ""
            // A member is skipped if the provider already holds its user id, or holds its
            // extension when that extension is non-empty.
            if ((extension.any() && imageProvider.containsExtension(extension)) || imageProvider.containsUserId(m.user.userId))
                continue
            val result = _requestResults[extension]
            if (result == null)
                _requestResults[extension] = unknownResult
            else if (result.lastKnownState == 1)
                continue

            val cacheInfo = _imageCache.lookup(
                CacheSearchParams(userId = m.user.userId,
                            extension = extension,
                            dimensions = imageMeta.dimensions,
                            quality = imageMeta.quality)
            )
            val file = cacheInfo.file?.file
            if (null != cacheInfo.file && null != file) {
                val imageInfo = ImageInfo()
                imageInfo.bitmap = _imageCache.load( file)
                imageInfo.hash = cacheInfo.file?.hash ?: ""
                imageInfo.userId = cacheInfo.file?.userId ?: 0
                imageInfo.extension = cacheInfo.file?.userExtension ?: ""
                imageProvider.add( imageInfo)
                callback?.invoke(this, imageInfo)
            }
            val imageHash =
                when (cacheInfo.hit)
                {
                    true -> cacheInfo.file?.hash
                    else -> null
                }

            req.add(ImageFilterRow(
                m.user.userId,
                extension,
                imageHash)
            )
        }
        return req
    }

    /**
     * Runs in one of two modes chosen by _enableImageHash. In hash mode it trusts the hash carried
     * on UserInfo and never touches _requestResults. Otherwise it follows the provider,
     * _requestResults and disk-cache steps used by the other prepare methods.
     */
    private fun prepareRequest(users: List<UserInfo>, callback: ((ImageClient, ImageInfo?) -> Unit)?): ShowImageInfoRequest {
        val req = ShowImageInfoRequest()

        for (u in users) {
            val extension = u.device?.extension ?: ""
            if (_enableImageHash) {
                val imageHash = u.imageHash

                // A user whose imageHash is empty gets no row and no callback in hash mode.
                if (imageHash.length > 0)
                {
                    val cacheInfo = _imageCache.lookup(
                        CacheSearchParams(
                            userId = u.userId,
                            extension = extension,
                            dimensions = imageMeta.dimensions,
                            quality = imageMeta.quality,
                            imageHash = imageHash
                        )
                    )
                    val file = cacheInfo.file?.file
                    // The cached file is used only if its hash equals the user's hash, ignoring
                    // case; for example "AB12" matches "ab12", while a stale file falls to the
                    // else branch.
                    if (null != cacheInfo.file && null != file && imageHash.equals( cacheInfo.file?.hash, ignoreCase = true)) {
                        val imageInfo = ImageInfo()
                        imageInfo.bitmap = _imageCache.load(file)
                        imageInfo.hash = cacheInfo.file?.hash ?: ""
                        imageInfo.userId = cacheInfo.file?.userId ?: 0
                        imageInfo.extension = cacheInfo.file?.userExtension ?: ""
                        imageProvider.add(imageInfo)
                        callback?.invoke(this, imageInfo)
                    } else {
                        // The hash is sent as null even when an older file is cached.
                        req.add(
                            ImageFilterRow(
                                u.userId,
                                extension,
                                null
                            )
                        )
                    }
                }
            }
            else {
                // The extension is recorded as unchanged so that notifyKnown will later report the
                // provider's copy.
                if (extension.any() && imageProvider.containsExtension(extension)) {
                    _requestResults[extension] = unchangedResult
                    continue
                }
                // A user with no extension but a positive id, for example 42, can still be found
                // here by id. The entry is then recorded under the stored image's extension, not
                // the request's.
                if (u.userId > 0) {
                    val imageInfo = imageProvider.getForUser(u.userId, "")
                    if (null != imageInfo && imageInfo?.extension?.length!! > 0) {
                        _requestResults[imageInfo?.extension!!] = unchangedResult
                        continue
                    }
                }
                val result = _requestResults[extension]
                if (result == null) {
                    _requestResults[extension] = unknownResult
                } else if (result.lastKnownState == 1)
                    continue

                val cacheInfo = _imageCache.lookup(
                    CacheSearchParams(
                        userId = u.userId,
                        extension = extension,
                        dimensions = imageMeta.dimensions,
                        quality = imageMeta.quality
                    )
                )
                val file = cacheInfo.file?.file
                if (null != cacheInfo.file && null != file) {
                    val imageInfo = ImageInfo()
                    imageInfo.bitmap = _imageCache.load(file)
                    imageInfo.hash = cacheInfo.file?.hash ?: ""
                    imageInfo.userId = cacheInfo.file?.userId ?: 0
                    imageInfo.extension = cacheInfo.file?.userExtension ?: ""
                    imageProvider.add(imageInfo)
                    callback?.invoke(this, imageInfo)
                }
                val imageHash =
                    when (cacheInfo.hit) {
                        true -> cacheInfo.file?.hash
                        else -> null
                    }

                req.add(
                    ImageFilterRow(
                        u.userId,
                        extension,
                        imageHash
                    )
                )
            }
        }

        return req
    }

    /**
     * Walks every entry accumulated in _requestResults, not only the keys of the current request.
     * Because the map only ever holds the two shared instances, every entry passes the check, and
     * each one the provider can resolve by extension is sent to the callback.
     */
    private fun notifyKnown(callback: ((ImageClient, ImageInfo?) -> Unit)?)
    {
        if (null != callback) {
            for (e in _requestResults) {
                if ((e.value == unchangedResult) || (e.value == unknownResult)) {
                    // The user id is passed as 0 so the lookup goes by the map key alone.
                    val cached = imageProvider.getForUser( 0, e.key)
                    if (null != cached)
                        callback( this, cached)
                }
            }
        }
    }

    /**
     * Returns at once with no network call when there are no rows. Otherwise it makes a blocking
     * call to the service, stores each returned row according to its status, and returns only the
     * rows to download.
     */
    private fun issueRequest(req: ShowImageInfoRequest): List<ImageInfo>
    {
        if (!req.rows.any())
            return emptyList()

        val updatedImages = mutableListOf<ImageInfo>()
        val imageInfos = _client.getImageInfo( req)
        for (i in imageInfos) {
            when ( i.imageServerStatus)
            {
                // The cached file named for this row is deleted, and the row is stored in the
                // provider without a bitmap being loaded here.
                1 ->
                {
                    _imageCache.remove( CacheFile.createFilename( i.userId, i.extension, i.hash, imageMeta))
                    imageProvider.add( i)
                    i.imageServerStatus = 1
                }
                // These rows are returned so updateImages can fetch new pixels.
                2 ->
                {
                    updatedImages.add( i)
                }
                // The bitmap comes from the cache file named from the row's own userId, extension
                // and hash, so it is found only if the server's hash matches the name it was
                // cached under.
                3 ->
                {
                    i.bitmap = _imageCache.load( CacheFile.createFilename( i.userId, i.extension, i.hash, imageMeta))
                    imageProvider.add( i)
                }
            }
        }

        return updatedImages
    }

    private fun updateImages(images: List<ImageInfo>, callback: ((ImageClient, ImageInfo?) -> Unit)?)
    {
        if (images.any()) {
            val imageDownloader = ImageDownloader( config, _imageCache, imageMeta)
            imageDownloader.download( this, images, callback)
        }
    }

    /**
     * The order matters: known images are reported first, then the blocking request updates the
     * provider, then each requested row is reported from the provider, and finally downloads
     * start.
     */
    private fun handleRequest(request: ShowImageInfoRequest, callback: ((ImageClient, ImageInfo?) -> Unit)?)
    {
        notifyKnown( callback)
        val updatedImages = issueRequest( request)

        //send notifications for anything that wasn't updated, so that listeners can get the cached version
        if (request.rows.any()) {
            // Rows whose status stored nothing in the provider produce no callback here.
            for (r in request.rows)
            {
                val info = imageProvider.getForUser( r.userid, r.extension ?: "")
                if ((null != info) && (null != callback)) {
                    callback( this, info)
                }
            }
        }

        // Downloads happen last so the earlier callbacks are not held back by them.
        updateImages( updatedImages, callback)
    }

    //issues an async request for images given a list of call history info objects.  notifies listners when each image is loaded
    fun getImagesForCallHistoryAsync(history: List<CallHistoryInfo>, callback: ((ImageClient, ImageInfo?) -> Unit)?) {
        // GlobalScope ties this work to no lifecycle, and it runs on a background dispatcher, so
        // callbacks reach the listener off the caller's thread.
        GlobalScope.launch {
            val req = prepareHistoryRequest( history.clone(), callback)
            handleRequest( req, callback)
        }
    }

    //issues an async request for images given a list of voicemail info objects.  notifies listners when each image is loaded
    fun getImagesForVoicemailAsync(voicemail: List<VoicemailInfo>, callback: ((ImageClient, ImageInfo?) -> Unit)?) {
        GlobalScope.launch {
            val req = prepareVoicemailRequest( voicemail.clone(), callback)
            handleRequest( req, callback)
        }
    }

    /**
     * Same flow for group members; this path takes no lock.
     */
    fun getImagesForGroupMembersAsync(users: List<GroupMemberInfo>, callback: ((ImageClient, ImageInfo?) -> Unit)?) {
        GlobalScope.launch {
            val req = prepareGroupMembersRequest( users.clone(), callback)
            handleRequest( req, callback)
        }
    }

    /**
     * The lock on this client keeps the _enableImageHash write and the prepareRequest call that
     * reads it together, so two concurrent user lists cannot mix modes while rows are being built.
     */
    fun getImagesForUsersAsync(users: List<UserInfo>, enableImageHash: Boolean, callback: ((ImageClient, ImageInfo?) -> Unit)?) {
        GlobalScope.launch {
            val req = synchronized(this@ImageClient) {
                _enableImageHash = enableImageHash
                prepareRequest( users.clone(), callback)
            }
            // Sending the request happens outside the lock, so network time does not block other
            // calls.
            handleRequest( req, callback)
        }
    }

    /**
     * Resolves one image and answers through the callback. It uses the provider copy, then a disk
     * hit loaded on the thread pool, and otherwise a server load. When there is nothing to look
     * up, or a load fails, the caller's asyncState is passed back instead.
     */
    fun getImageForUserAsync(userId: Int, extension: String?, callback: ((ImageClient, ImageInfo?) -> Unit)?, asyncState: ImageInfo? = null) {
        GlobalScope.launch {
            // With no extension and a user id of zero or below, no lookup is tried.
            if (extension.isNullOrEmpty() && userId <= 0) {
                if (null != callback) {
                    callback(this@ImageClient, asyncState);
                }
            }
            else {
                // The provider lookup is skipped when the provider is empty.
                val cachedImage =
                    if (!imageProvider.isEmpty) imageProvider.getForUser( userId, extension ?: "")
                    else null
                if (null != cachedImage) {
                    if (null != callback) {
                        callback(this@ImageClient, cachedImage);
                    }
                } else {
                    val cacheInfo = _imageCache.lookup(
                        CacheSearchParams(  userId = userId,
                            extension = extension ?: "",
                            dimensions = imageMeta.dimensions,
                            quality = imageMeta.quality)
                    )
                    if (cacheInfo.hit) {
                        // file is in cache
                        val thisClient = this@ImageClient
                        _downloadService.execute {
                            try {
                                val file = cacheInfo.file?.file
                                if (null != file) {
                                    // This ImageInfo carries only the bitmap; its hash, user id
                                    // and extension are not filled in.
                                    val info = ImageInfo()
                                    info.bitmap = _imageCache.load(file)
                                    if (null != callback) {
                                        callback(
                                            thisClient,
                                            info
                                        )
                                    }
                                }
                            } catch (e: java.lang.Exception) {
                                Log.e("ImageClient", "Failed to load cached image", e)
                                callback?.invoke(thisClient, asyncState) }
                        }
                    } else {
                        // file is not in cache, see if we have made a recent request
                        val result =
                            if (extension?.any() ?: false)
                                _requestResults[extension]
                            else null

                        if (null != result && result.lastKnownState == 1) {
                            // we previously requested this image; return default
                            if (null != callback) {
                                callback(this@ImageClient, asyncState);
                            }
                        } else {
                            // get image async
                            val thisClient = this@ImageClient
                            val thisState = asyncState
                            // After a server load, the callback receives asyncState rather than
                            // the image, so listeners must read the image from imageProvider. If
                            // loadImageForUser throws, the callback still receives asyncState.
                            _downloadService.execute {
                                try {
                                    loadImageForUser( userId, extension)
                                    if (null != callback) {
                                        callback(
                                            thisClient, thisState
                                        )
                                    }
                                } catch (e: java.lang.Exception) {
                                    Log.e("ImageClient", "Failed to load image for user", e)
                                    callback?.invoke(thisClient, thisState) }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Blocks the calling thread on the service and on downloads, and delivers nothing to listeners
     * itself; results land only in imageProvider and the disk cache. It returns at once if the
     * provider already holds the user.
     */
    fun loadImageForUser(userId: Int, extension: String?){
        if (!imageProvider.contains( userId, extension ?: "")) {
            val req = ShowImageInfoRequest()
            val cacheInfo = _imageCache.lookup(
                CacheSearchParams(  userId = userId,
                                    extension = extension ?: "",
                                    dimensions = imageMeta.dimensions,
                                    quality = imageMeta.quality )
            )
            // On a hit the cached hash is sent; otherwise the row carries a null hash.
            if (cacheInfo.hit) {
                val file = cacheInfo.file!!
                val hash = file.hash
                req.add(
                    ImageFilterRow(
                        userId,
                        extension,
                        hash)
                )
            } else {
                req.add(
                    ImageFilterRow(
                        userId,
                        extension,
                        null)
                )
            }
            val lu = mutableListOf<ImageInfo>()
            if (req.rows.any()) {
                // Exceptions from this call are not caught here, so they reach the caller;
                // getImageForUserAsync catches them.
                val rows = _client.getImageInfo(req)
                for (r in rows) {
                    when (r.imageServerStatus) {
                        3 -> {
                            try {
                                // Unlike issueRequest, this branch loads the file found by the
                                // earlier lookup. After a cache miss there is no file, so nothing
                                // is stored in the provider.
                                val file = cacheInfo.file?.file
                                if (null != file)
                                {
                                    r.bitmap = _imageCache.load( file)
                                    imageProvider.add( r)
                                }
                            } catch (e: java.lang.Exception) {
                                Log.e("ImageClient", "Failed to load cached image", e)
                            }
                        }
                        2 -> lu.add( r)
                        1 -> {
                            try {
                                _imageCache.remove( CacheFile.createFilename(r.userId, r.extension, r.hash, imageMeta))
                                imageProvider.add( r)
                            } catch (e: java.lang.Exception) {
                                Log.e("ImageClient", Log.getStackTraceString(e))
                            }
                        }
                    }
                }

                // Downloads run one after another on this same thread.
                if (lu.any()) {
                    downloadImages( lu)
                }
            }
        }
    }

    /**
     * Fetches each image in turn through the SOAP client. A failure is logged and skipped so the
     * remaining images still load, and a null bitmap stores nothing.
     */
    private fun downloadImages(images: List<ImageInfo>) {
        for (i in images) {
            try {
                val bitmap = _client.downloadPhoto(i.userId, i.extension, imageMeta)
                if (null != bitmap) {
                    // The filename is built the same way issueRequest builds it, so a later
                    // status-3 reply with the same hash finds this file.
                    val filename = CacheFile.createFilename( i.userId, i.extension, i.hash, imageMeta)
                    _imageCache.add( bitmap, filename)
                    i.bitmap = bitmap
                    imageProvider.add( i)
                }
            } catch (e: java.lang.Exception) {
                Log.e("ImageClient", "Failed to download image", e)
            }
        }
    }
}

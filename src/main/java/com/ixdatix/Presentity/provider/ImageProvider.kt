/*
 * Keeps an in-memory list of images keyed by user id or extension, guarded by one lock. Adding an
 * image either appends it or fills in the display name of an existing match, and then notifies the
 * registered change listeners. Lookups match on a positive user id or a non-empty extension and
 * return the first image found in insertion order.
 */
package com.ixdatix.Presentity.provider

import com.ixdatix.Presentity.graphics.ImageInfo

class ImageProvider {
    fun interface ProviderChangedListener {
        fun onProviderContentChanged()
    }

    /**
     * Guards every read and write of _images.
     */
    private val _imageLock = Object()
    private val _images: ArrayList<ImageInfo> = ArrayList<ImageInfo>()
    private val _providerChangedListeners: ArrayList<ProviderChangedListener> = ArrayList()

    val isEmpty: Boolean
        get() = synchronized(_imageLock) { _images.isEmpty() }

    /**
     * Images with neither a positive user id nor an extension are dropped without notifying
     * listeners.
     */
    fun add(image: ImageInfo) {
        synchronized(_imageLock) {
            val idAsNumber: Boolean = image.userId > 0
            val extensionAsString = image.extension.isNotEmpty()

            if (!idAsNumber && !extensionAsString) {
                return
            }

            // An image matching either the id or the extension counts as existing, so it is not
            // added a second time.
            var existingImage = getForUser(image.userId, image.extension)
            var make = false
            if (existingImage == null) {
                make = true
            } else {
                // Merely update the displayname
                if (existingImage.name.isEmpty() && image.name.isNotEmpty()) {
                    // Names are copied only when the stored image has an empty name and the new
                    // one has a name.
                    existingImage.firstname = image.firstname
                    existingImage.lastname = image.lastname
                }
            }
            if (make) {
                _images.add(image)
            }
            // Listeners are notified even when nothing changed, and they run while _imageLock is
            // still held.
            providerChanged()
        }
    }

    /**
     * The listener list is copied under its own lock, so callbacks run without holding it; an
     * empty list returns early.
     */
    private fun providerChanged() {
        var changedListeners: Array<ProviderChangedListener>? = null
        synchronized(_providerChangedListeners) {
            if (_providerChangedListeners.isEmpty()) return
            changedListeners = _providerChangedListeners.toTypedArray<ProviderChangedListener>()
        }

        for (changedListener in changedListeners!!) {
            changedListener.onProviderContentChanged()
        }
    }

    /**
     * Example: (0, "201") matches by extension only, (5, "") by id only, and (0, "") always
     * returns null.
     */
    fun getForUser(userId: Int, extension: String): ImageInfo? {
        synchronized(_imageLock) {
            val idAsNumber = userId > 0
            val extensionAsString = extension.isNotEmpty()
            if (idAsNumber || extensionAsString) {
                for (image in _images) {
                    if (idAsNumber && image.userId == userId) return image

                    if (extensionAsString && (image.extension == extension)) return image
                }
            }
            return null
        }
    }

    fun contains(userId: Int, extension: String): Boolean {
        return (getForUser(userId, extension) != null)
    }

    /**
     * Unlike getForUser, this compares the id directly, so a userId of 0 can match.
     */
    fun containsUserId(userId: Int): Boolean {
        synchronized(_imageLock) {
            val user = _images.find { it.userId == userId }
            return user != null
        }
    }

    fun containsExtension(extension: String): Boolean {
        synchronized(_imageLock) {
            val user = _images.find { it.extension == extension }
            return user != null
        }
    }
}

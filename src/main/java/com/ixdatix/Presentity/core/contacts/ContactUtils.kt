package com.ixdatix.Presentity.core.contacts

import android.content.Context

import com.ixdatix.Presentity.graphics.ImageInfo

object ContactUtils {
    /**
     * Finds the contact having exactly this number (formatting aside). The photo is read only with
     * loadImage.
     */
    fun getContactWithExactPhoneNumber(context: Context, phoneNumber: String, loadImage: Boolean): Contact? {
        return ContactBook(context).getContactForPhoneNumber(phoneNumber, true, loadImage)
    }

    /**
     * The contact's photo and name for the number, as an image registered under that number. Null
     * when no contact has the number; the bitmap is null when the contact has no photo.
     */
    fun getImageForPhoneNumber(context: Context, phoneNumber: String): ImageInfo? {
        val contact = getContactWithExactPhoneNumber(context, phoneNumber, true) ?: return null
        val image = ImageInfo()
        image.extension = phoneNumber
        image.bitmap = contact.profileImage
        image.firstname = contact.displayName ?: ""
        return image
    }
}

/*
 * Looks up a phone number in the device's contacts through the ContactsContract phone lookup. It
 * collects the first matching contact's name, thumbnail URI and matching numbers with their
 * localized type labels, and can also read that contact's photo. isSameNumber gives the normalized
 * comparison used both by the exactMatch filter here and by CachedContactBook. Any exception from
 * the query is logged and the lookup returns null.
 */
package com.ixdatix.Presentity.core.contacts

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.util.Log

/**
 * Reads the device's contact book. Without the READ_CONTACTS permission every lookup finds
 * nothing.
 */
class ContactBook(context: Context) {
    /**
     * The application context is kept, so holding a ContactBook does not keep an activity alive.
     */
    private val _context = context.applicationContext

    /**
     * Uses the system's phone number matching, so "+46 8 123 45" also finds a contact stored as
     * "08-12345". With exactMatch only numbers equal after normalizing (digits and +) count.
     * Returns the first matching contact with its matching phones, or null.
     */
    fun getContactForPhoneNumber(phoneNumber: String, exactMatch: Boolean = false, loadImage: Boolean = true): Contact? {
        // A blank number returns null without querying the provider.
        if (phoneNumber.isBlank()) return null

        try {
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber))
            val projection = arrayOf(
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.TYPE,
                ContactsContract.PhoneLookup.LABEL
            )
            // A null cursor from the resolver counts as no match.
            val cursor = _context.contentResolver.query(uri, projection, null, null, null) ?: return null
            cursor.use {
                var contactId = -1L
                var displayName: String? = null
                var thumbnailUri: Uri? = null
                val phones = mutableListOf<Contact.Phone>()
                // Rows can belong to several contacts. The first row that passes the exactMatch
                // filter fixes the contact, and later rows of other contacts are skipped, so
                // phones holds numbers of that one contact only. Example without exactMatch: rows
                // A(08-12345), B(0812345), A(+46812345) give contact A with two phones.
                while (it.moveToNext()) {
                    // Column indexes follow the projection order: 0 id, 1 name, 2 thumbnail, 3
                    // number, 4 type, 5 label.
                    val number = it.getString(3) ?: ""
                    if (exactMatch && !isSameNumber(number, phoneNumber))
                        continue
                    val id = it.getLong(0)
                    if (contactId == -1L) {
                        contactId = id
                        displayName = it.getString(1)
                        thumbnailUri = it.getString(2)?.let { s -> Uri.parse(s) }
                    } else if (contactId != id) {
                        continue
                    }
                    // getTypeLabel uses the label column for the custom type, and otherwise the
                    // localized name of the type code.
                    val typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(_context.resources, it.getInt(4), it.getString(5))
                    phones.add(Contact.Phone(number, typeLabel?.toString()))
                }
                // No row passed the filter, so there is no contact to return.
                if (contactId == -1L) return null

                // The photo needs a second query, made after the cursor loop and only for the
                // chosen contact.
                val image = if (loadImage) loadPhoto(contactId) else null
                return Contact(displayName, thumbnailUri, image, phones)
            }
        } catch (e: Exception) {
            Log.e("ContactBook", Log.getStackTraceString(e))
            return null
        }
    }

    private fun loadPhoto(contactId: Long): Bitmap? {
        val contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
        // openContactPhotoInputStream gives null when the contact has no photo; use closes the
        // stream after decoding.
        return ContactsContract.Contacts.openContactPhotoInputStream(_context.contentResolver, contactUri)?.use {
            BitmapFactory.decodeStream(it)
        }
    }

    companion object {
        /**
         * Compares the numbers with formatting removed, e.g. "08-123 45" equals "0812345".
         */
        fun isSameNumber(number1: String, number2: String): Boolean {
            val n1 = PhoneNumberUtils.normalizeNumber(number1)
            // An empty normalized first number never matches, so two numbers without digits are
            // not taken as equal.
            return n1.isNotEmpty() && n1 == PhoneNumberUtils.normalizeNumber(number2)
        }
    }
}

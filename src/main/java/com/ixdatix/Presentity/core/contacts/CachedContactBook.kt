package com.ixdatix.Presentity.core.contacts

/**
 * Keeps every lookup, including misses, so a number that occurs on many rows is looked up once
 * until clear is called.
 */
class CachedContactBook(private val contactBook: ContactBook) {
    private val _contacts = HashMap<String, Contact?>()

    fun getContactForPhoneNumber(phoneNumber: String): Contact? {
        synchronized(_contacts) {
            if (_contacts.containsKey(phoneNumber))
                return _contacts[phoneNumber]
            val contact = contactBook.getContactForPhoneNumber(phoneNumber)
            _contacts[phoneNumber] = contact
            return contact
        }
    }

    /**
     * With exactMatch, a contact found by the system's matching counts only when one of its
     * numbers equals phoneNumber after normalizing.
     */
    fun phoneNumberExistInContactBook(phoneNumber: String, exactMatch: Boolean): Boolean {
        val contact = getContactForPhoneNumber(phoneNumber) ?: return false
        if (!exactMatch)
            return true
        return contact.phones.any { ContactBook.isSameNumber(it.number ?: "", phoneNumber) }
    }

    fun clear() {
        synchronized(_contacts) { _contacts.clear() }
    }
}

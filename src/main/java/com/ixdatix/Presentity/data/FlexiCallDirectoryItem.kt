/*
 * Immutable pair of a name and a phone number, set once at construction.
 */
package com.ixdatix.Presentity.data

class FlexiCallDirectoryItem(name: String, phonenumber: String)
{
    val name: String
    val phonenumber: String

    init
    {
        this.name = name
        this.phonenumber = phonenumber
    }
}

package com.ixdatix.Presentity.telephony

/**
 * A class that represents a telephone.
 */
data class Phone(
    /**
     * The extension (internal # or name) on this phone object.
     */
    var extension: String = "",

    /**
     * The number of this phone object in dialable or externally useable format.
     */
    var dialableNumber: String = "",

    /**
     * The name of this phone object.
     */
    var name: String = "",

    /**
     * The company name for this phone object.
     */
    var companyName: String = ""
) {

    /**
     * Returns the name, company name, extension, and dialable number of this phone.
     */
    override fun toString(): String {
        // This replaces the generated data class text. equals, hashCode and copy still use all
        // four fields. For example: "name: Ann company: (Acme), extension: 201 (5551201)".
        return "name: $name company: ($companyName), extension: $extension ($dialableNumber)"
    }
}

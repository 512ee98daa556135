/*
 * Holds a custom MIME type string for phone number items, plus a singleton instance.
 */
package com.ixdatix.Presentity.core;

final public class ApplicationMimeTypes {
    public static final String PHONE_NUMBER = "vnd.presentity.data.item/phone";

    public static final ApplicationMimeTypes INSTANCE = new ApplicationMimeTypes();

    private ApplicationMimeTypes() {
    }
}

/*
 * A plain Exception subclass that adds nothing beyond the given message.
 */
package com.ixdatix.Presentity.core.http

class UnknownContentTypeException(message: String) : Exception(message)

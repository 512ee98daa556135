package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.processor.Error

/**
 * The result a parser hands back: a settable success flag and the first error of the document.
 */
class ParserResponse(private var success: Boolean, private val error: Error = Error()) : ParserResult {
    override fun getError(): Error = error

    override fun getSuccess(): Boolean = success

    override fun setSuccess(success: Boolean) {
        this.success = success
    }

    override fun toString(): String {
        return "Success: '$success', Error: $error"
    }
}

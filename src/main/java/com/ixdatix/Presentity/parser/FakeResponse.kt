/*
 * A ParserResult whose error is fixed at construction: success gives an empty Error, failure gives
 * Error(9000, "error"), replacing any error passed in.
 */
package com.ixdatix.Presentity.parser

import com.ixdatix.Presentity.processor.Error

class FakeResponse(private var success:Boolean = false,private var error: Error = Error()) :
    ParserResult {
        init {
            error= if (success) Error() else Error(9000, "error")
        }

        override fun getSuccess(): Boolean = success

        override fun setSuccess(success: Boolean) {
            this.success = success
        }

        override fun getError(): Error = error
}

/*
 * A processor that sends nothing and parses nothing: usesTicket is true, sendRequest returns a
 * successful NotSupportedResult, and processResponse ignores that result and returns a successful
 * FakeResponse.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.FakeResponse
import com.ixdatix.Presentity.parser.ParserResult

class ConfigsGet(appContext: PresentityApplication, processorContext: ProcessorContext)
    : ProcessorBase(appContext, processorContext), Processor {
    override val usesTicket: Boolean
        get() = true
    inner class NotSupportedResult(success: Boolean) : RequestResultBase(success)

    override fun sendRequest(): RequestResult {
        return NotSupportedResult(true)
    }

    override fun processResponse(result: RequestResult): ParserResult {
        return FakeResponse(true)
    }
}

/*
 * Stands for a processor that does no work. Its request result is always successful without
 * calling the client, its response is a successful FakeResponse, it needs no ticket and it sends
 * no notification.
 */
package com.ixdatix.Presentity.processor

import android.content.Context

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.FakeResponse
import com.ixdatix.Presentity.parser.ParserResult

class DoNothing(appContext: PresentityApplication, processorContext: ProcessorContext) :
    ProcessorBase(appContext, processorContext), Processor {

    override fun sendRequest(): RequestResult = NotSupportedResult(true)

    override fun processResponse(result: RequestResult): ParserResult {
        return FakeResponse(true)
    }

    override val usesTicket: Boolean
        get() = false

    override fun notifyResult(context: Context, success: Boolean, errorMessage: String) {
        // Do nothing
    }

    /**
     * A successful request result for a request that is never sent.
     */
    inner class NotSupportedResult(success: Boolean) : RequestResultBase(success)

    init {
        processorContext.intent.action
    }

    companion object
}

/*
 * Stops audio recording on a call, using the same field order as Start: the app user's extension,
 * "record-audio", then the call id. The getters read the reply by position on every access.
 */
package com.ixdatix.Presentity.telephony.transaction

import com.ixdatix.Presentity.PresentityApplication

class Stop(name: String, vararg  params: String) : RequestResponseTransaction(name, *params) {
    companion object
    {
        const val REQ_NAME = "Stop"
        // This is private here, so code outside Stop cannot refer to it.
        private const val AUDIO_RESOURCE = "record-audio"

        fun createRequest(callId: String) = Stop(REQ_NAME, PresentityApplication.instance().appUser.extension,
            AUDIO_RESOURCE, callId)
    }

    val address get() = params[0]
    val callId get() = params[2]
    val success get() = "success".equals(params[3], true)
    /**
     * Returns "" when the reply has fewer than five fields.
     */
    val errorMessage get() = if (params.count() >= 5) params[4] else ""

    override fun isResponseToRequest(request: RequestResponseTransaction): Boolean {
        return REQ_NAME.equals(request.name, true) && this.equalsParam1(request) && this.equalsParam2(request)
    }
}

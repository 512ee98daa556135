package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.core.http.ClientResponse

open class RequestResultBase : RequestResult
{
	override var success = false
	override val error: Error

	override val data: String

	// The defaults describe a failed result with an empty error and empty data.
	constructor(success: Boolean = false, error: Error = Error(), data: String = "")
	{
		this.success = success
		this.error = error
		this.data = data
	}

	constructor(resp: ClientResponse)
	{
		success = resp.success
		// Status code and message are copied into error whether or not the call succeeded.
		error = Error(resp.statusCode, resp.statusMessage)
		data = resp.data

	}

	override fun toString(): String
	{
		// The error is left out of this text.
		return "Success: '$success', Data: '$data'"
	}
}

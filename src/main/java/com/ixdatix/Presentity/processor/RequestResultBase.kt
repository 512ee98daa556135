/*
 * Holds the outcome of one request: a success flag, an Error and the raw response text. It is
 * built either from explicit values or from a ClientResponse, and only the success flag can change
 * afterwards.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.core.http.ClientResponse

open class RequestResultBase : RequestResult
{
	private var success = false
	private val error: Error

	private val data: String

	constructor(success: Boolean = false, error: Error = Error(), data: String = "")
	{
		this.success = success
		this.error = error
		this.data = data
	}

	constructor(resp: ClientResponse)
	{
		success = resp.success
		// The response's status code and message become the Error.
		error = Error(resp.statusCode, resp.statusMessage)
		data = resp.data

	}

	override fun getSuccess(): Boolean = success

	override fun setSuccess(success: Boolean) {
		this.success = success
	}

	override fun getError(): Error = error

	override fun getData(): String = data

	override fun toString(): String
	{
		return "Success: '$success', Data: '$data'"
	}
}

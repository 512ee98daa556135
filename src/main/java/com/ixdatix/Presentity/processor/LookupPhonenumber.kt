/*
 * Looks up a phone number on the server, times the request, and after a successful parse searches
 * the returned directory entries for one matching the normalised input. processResponse returns
 * FakeResponse(true) on every path, whatever the request or match produced.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.debug.StopWatch
import com.ixdatix.Presentity.core.helpers.PhoneNumberUtils
import com.ixdatix.Presentity.parser.FakeResponse
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.LookupPhonenumberParser

class LookupPhonenumber(appContext: PresentityApplication, processorContext: ProcessorContext)
    : ProcessorBase(appContext, processorContext), Processor {
    lateinit var timer: StopWatch.Timer
    private val phonenumberToLookup = processorContext.intent!!.getStringExtra("extra.phone_number") ?: ""
    private val stopWatch = StopWatch()

    override fun sendRequest(): RequestResult {
        // Started here and stopped in processResponse, so processResponse must not run before
        // sendRequest has assigned the timer.
        timer = stopWatch.newTimer(true)
        val requestResult = client.lookupPhonenumber(phonenumberToLookup)
        return RequestResultBase(requestResult)
    }

    override fun processResponse(result: RequestResult): ParserResult {
        if (result.success) {
            val parser = LookupPhonenumberParser()
            parser.parse(result)
            if (parser.success) {
                // A leading international 00 becomes +, e.g. 0012345 turns into +12345, before
                // sanitising; other numbers pass through unchanged.
                val trimmedPhonenumber = if (phonenumberToLookup.startsWith("00")) "+" + phonenumberToLookup.substring(2) else phonenumberToLookup
                val sanitizedPhonenumber = PhoneNumberUtils.sanitize(trimmedPhonenumber)
                // Matching ignores case and takes the first hit; null entries or null numbers
                // never match.
                val item = parser.callDirectoryItems.firstOrNull { candidate ->
                    sanitizedPhonenumber.contentEquals(candidate?.phonenumber, true);

                };
                if (item != null)
                {
                    val name = item.name
                    val number = item.phonenumber
                }
            }
            timer.stop();
            var intervalAsString = timer.interval.toString();
        }
        return FakeResponse(true)
    }
}

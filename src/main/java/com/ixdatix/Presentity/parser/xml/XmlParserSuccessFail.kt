/*
 * Wraps a request's success flag in a ParserResponse without reading any response body.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.processor.RequestResult

class XmlParserSuccessFail {
    fun parse(result: RequestResult): ParserResult {
        return ParserResponse(result.success)
    }
}

/*
 * Unit of work that processes an intent, sends a request and turns a request result into a parser
 * result.
 */
package com.ixdatix.Presentity.processor;

import com.ixdatix.Presentity.parser.ParserResult;

import java.io.IOException;

public interface Processor {
    void processIntent() throws IOException;

    ParserResult processResponse(RequestResult requestResult);

    RequestResult sendRequest() throws IOException;
}

/*
 * Parser result that also carries a data string.
 */
package com.ixdatix.Presentity.processor;

import com.ixdatix.Presentity.parser.ParserResult;

public interface RequestResult extends ParserResult {
    String getData();
}

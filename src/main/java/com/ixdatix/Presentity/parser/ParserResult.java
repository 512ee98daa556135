/*
 * Outcome of parsing, made of a mutable success flag and an error object.
 */
package com.ixdatix.Presentity.parser;

public interface ParserResult {
    com.ixdatix.Presentity.processor.Error getError();

    boolean getSuccess();

    void setSuccess(boolean success);
}

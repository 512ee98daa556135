package com.ixdatix.Presentity.parser;

/**
 * A non-fatal remark from a response, such as a resp-code, kept by the parser next to its result.
 */
public final class Warning {
    private final int code;
    private final String message;

    public Warning(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public String toString() {
        return "'" + this.code + "' : '" + this.message + "'";
    }
}

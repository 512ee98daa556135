/*
 * Abstract HTTP response with body, status and headers, plus a success rule built only from its
 * abstract getters.
 */
package com.ixdatix.Presentity.core.http;

public abstract class ClientResponse {

    public abstract String getData();

    public abstract void setData(String data);

    public abstract int getStatusCode();

    public abstract void setStatusCode(int statusCode);

    public abstract String getStatusMessage();

    public abstract void setStatusMessage(String statusMessage);

    public abstract HttpHeaders getHeaders();

    public abstract boolean getHasData();

    /**
     * Code 200 succeeds and any other positive code fails; at zero or below, a non-empty message
     * fails, else any data counts, so code 0 with data "ok" is true.
     */
    public final boolean getSuccess() {
        if (this.getStatusCode() == 200) {
            return true;
        } else if (this.getStatusCode() > 0) {
            return false;
        } else if (this.getStatusMessage().length() > 0) {
            return false;
        }

        return this.getData().length() > 0;
    }
}

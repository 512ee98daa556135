package com.ixdatix.Presentity.core.http;

/**
 * The response of one FlexiSoapClient request: the HTTP status (or one of the HttpHelper error
 * codes above the HTTP range), its message, the headers and the body text.
 */
public class FlexiSoapClientResponse extends ClientResponse {
    private String data;
    private int statusCode;
    private String statusMessage;
    private final HttpHeaders headers;

    public FlexiSoapClientResponse(int statusCode, String statusMessage, String data, HttpHeaders headers) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage == null ? "" : statusMessage;
        this.data = data == null ? "" : data;
        this.headers = headers == null ? HttpHeaders.Companion.empty() : headers;
    }

    /**
     * A missing response counts as a failed connection.
     */
    public static FlexiSoapClientResponse fromHttpResponse(HttpHelperResponse response) {
        if (response == null) {
            return new FlexiSoapClientResponse(HttpHelper.ERROR_UNABLE_TO_CONNECT, "Unable to connect to host", "", null);
        }
        return new FlexiSoapClientResponse(response.getStatusCode(), response.getErrorMessage(), response.getData(), response.getHeaders());
    }

    @Override
    public String getData() {
        return this.data;
    }

    @Override
    public void setData(String data) {
        this.data = data == null ? "" : data;
    }

    @Override
    public int getStatusCode() {
        return this.statusCode;
    }

    @Override
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String getStatusMessage() {
        return this.statusMessage;
    }

    @Override
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage == null ? "" : statusMessage;
    }

    @Override
    public HttpHeaders getHeaders() {
        return this.headers;
    }

    @Override
    public boolean getHasData() {
        return this.data.length() > 0;
    }

    public String toString() {
        return "status: " + this.statusCode + " : '" + (this.statusCode == 200 ? this.data : this.statusMessage) + "'";
    }
}

/*
 * Sends GET, HEAD and POST requests through HttpURLConnection and turns every outcome, success or
 * failure, into an HttpHelperResponse instead of throwing. Each request opens its connection
 * through getNewHttpClient, copies caller headers and, when the query asks for it, query
 * parameters into request headers, and reads the status and headers back through getHeaders. GET
 * and HEAD guard connect() with a Timeout that disconnects the connection from outside, while POST
 * relies only on the socket timeouts. The object's init runs once, before the first request, and
 * installs a process-wide default TLS socket factory with a stricter server check.
 */
package com.ixdatix.Presentity.core.http

import com.ixdatix.Presentity.core.timer.Timeout
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.text.Charsets

object HttpHelper {
    private const val LOG_TAG = "Http"
    private const val ERROR_UNSUPPORTED_CONTENT_TYPE_RETURNED = 12004
    /**
     * These local failure codes sit outside the 100–599 range of HTTP statuses, so a caller can
     * tell a local failure from a server status carried in the same responseCode field.
     */
    const val ERROR_UNKNOWN_HOST = 12001
    const val ERROR_UNABLE_TO_CONNECT = 12002
    const val ERROR_CONNECTION_TIMEOUT = 12003

    /**
     * Runnable handed to Timeout. Disconnecting from another thread makes a connect() that is
     * blocked in the request thread fail, which the callers then report as a timeout through
     * hasTimedout.
     */
    private class ConnectionTimedout(private val connection: HttpURLConnection) : Runnable {
        @Synchronized
        override fun run() {
            try {
                // The connection may already be closed or never opened, so any exception from
                // disconnect is ignored.
                connection.disconnect()
            }
            catch (ex: Exception) {
            }
        }
    }

    /**
     * Called when a http response has been received
     */
    fun interface HttpResponseHandler {
        /**
         * Called when a http response has been received
         * @param response The http response received
         */
        fun onResponseReceived(response: HttpHelperResponse)
    }

    /**
     * Initialises the http helper
     */
    init {
        // Stays null if any step below throws one of the caught exceptions, and then the
        // platform's default socket factory is left in place.
        var sc: SSLContext? = null
        try {
            val context = SSLContext.getInstance("TLS")
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // Passing a null KeyStore makes the factory use the platform's default trust store, so
            // defaultTrustManager checks chains against the system's trusted roots.
            trustManagerFactory.init(null as KeyStore?)
            val defaultTrustManager = trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
            // The context gets no key managers, so no client certificate is offered, and a single
            // trust manager that wraps the platform one.
            context.init(
                null, arrayOf<TrustManager>(object : X509TrustManager {
                    override fun checkClientTrusted(
                        certificate: Array<X509Certificate>,
                        authType: String
                    ) {
                    }

                    override fun checkServerTrusted(certificate: Array<X509Certificate>, authType: String) {
                        if (certificate.isEmpty()) {
                            throw IllegalArgumentException("Certificate is null or empty")
                        }
                        if (authType.isEmpty()) {
                            throw IllegalArgumentException("Authtype is null or empty")
                        }

                        // Only five key exchange names are accepted, compared ignoring case. For
                        // example "ecdhe_rsa" passes on to the date check, while "DHE_RSA" fails
                        // here with a CertificateException before the chain is looked at.
                        if (!"GENERIC".equals(
                                authType,
                                ignoreCase = true
                            ) && !"ECDHE_RSA".equals(
                                authType,
                                ignoreCase = true
                            ) && !"ECDHE_ECDSA".equals(
                                authType,
                                ignoreCase = true
                            ) && !"RSA".equals(authType, ignoreCase = true) && !"ECDSA".equals(
                                authType,
                                ignoreCase = true
                            )
                        ) {
                            throw CertificateException("Certificate is not trust")
                        }
                        try {
                            // Only the leaf certificate's dates are checked here. An expired or
                            // not yet valid leaf is rejected before the platform trust manager
                            // runs.
                            certificate[0].checkValidity()
                        }
                        catch (ex: Exception) {
                            throw CertificateException("Certificate is not valid or trusted")
                        }
                        // The chain must also be trusted by the platform trust store
                        defaultTrustManager.checkServerTrusted(certificate, authType)
                    }

                    override fun getAcceptedIssuers(): Array<X509Certificate> {
                        return arrayOf()
                    }
                }), SecureRandom()
            )
            sc = context
        }
        catch (ex: NoSuchAlgorithmException) {
        }
        catch (e: KeyManagementException) {
        }
        catch (e: KeyStoreException) {
        }
        if (sc != null) {
            // This replaces the default for every HttpsURLConnection created afterwards in the
            // process, not only those opened by this helper.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)
        }
    }

    /**
     * Reads until read returns -1, using the default charset. A read error is thrown to the
     * caller, so a cut-off body is not taken for a whole one.
     */
    private fun generateString(`is`: InputStream?): String {
        if (`is` == null) {
            throw IllegalStateException("Unable to read from a null stream")
        }
        val reader = BufferedReader(InputStreamReader(`is`))
        val response = StringBuilder()
        try {
            val buff = CharArray(1024)
            var count = 0
            // count starts at 0 so the loop runs at least once. A 2500-char body might arrive as
            // reads of 1024, 1024 and 452 chars, then -1 ends the loop. The stream is not closed
            // here, so callers close it.
            while (count > -1) {
                count = reader.read(buff, 0, buff.size)
                if (count > -1) {
                    response.append(buff, 0, count)
                }
            }
        }
        catch (ex: ArrayIndexOutOfBoundsException) {
        }
        return response.toString()
    }

    private fun getHeaders(connection: HttpURLConnection): HttpHeaders {
        val outHeaders = HttpHeaders()
        // Each header's list of values is joined into one string. Two Set-Cookie values "a=1" and
        // "b=2" become "a=1;b=2".
        for ((key, value) in connection.headerFields) {
            // HttpURLConnection reports the status line under a null key, so it is left out of the
            // header set.
            if (key == null) {
                continue
            }
            outHeaders.set(key, value.joinToString(";"))
        }
        return outHeaders
    }

    /**
     * Returns null only when openConnection throws an IOException. getQuery and head turn null
     * into ERROR_UNABLE_TO_CONNECT, and post turns it into an IllegalStateException.
     */
    private fun getNewHttpClient(url: URL, useSsl: Boolean): HttpURLConnection? {
        try {
            val client: HttpURLConnection
            if (useSsl) {
                // The hostname verifier defers to whatever default verifier is set when the
                // handshake runs, not when the connection is opened.
                client = url.openConnection() as HttpsURLConnection
                (client as HttpsURLConnection).hostnameVerifier =
                    HostnameVerifier { hostname: String?, session: SSLSession? ->
                        HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                    }
            }
            else {
                client = url.openConnection() as HttpURLConnection
            }
            client.instanceFollowRedirects
            client.allowUserInteraction = false
            // Both socket timeouts are 10 seconds. The 20 second Timeout used by GET and HEAD only
            // guards the connect step.
            client.connectTimeout = 10000
            client.readTimeout = 10000
            return client
        }
        catch (ex: IOException) {
        }
        return null
    }

    /**
     * Every return path, including the early ones inside try, runs the finally block. So the
     * handler is called exactly once per call, and is built from the state variables as they stand
     * at that point.
     */
    private fun getQuery(
        query: URLQuery,
        headers: HttpHeaders?,
        handler: HttpResponseHandler?
    ): HttpHelperResponse {
        var connection: HttpURLConnection? = null
        var responseCode = 0
        var responseMessage = ""
        var responseData: String? = ""
        var inputStream: InputStream? = null
        var contentLength = 0
        var headersForState = HttpHeaders.empty()
        var contentType: ContentType = ContentType.plainText
        try {
            // A URL that fails to parse throws MalformedURLException here, which is reported as
            // ERROR_UNABLE_TO_CONNECT.
            connection = getNewHttpClient(URL(query.formatString()), query.useSecure())
            if (connection == null) {
                // The handler still runs in finally and sees responseCode 0, because the state
                // variables are not yet set.
                return HttpHelperResponse(
                    ERROR_UNABLE_TO_CONNECT,
                    HttpHeaders.empty(),
                    ContentType.plainText,
                    0,
                    null,
                    null,
                    "Unable to connect to host"
                )
            }
            // The timeout must be built before connect so that it can disconnect this very
            // connection. It is started only around connect() below.
            val timeout = Timeout.newTimeout(20000L, ConnectionTimedout(connection))
            connection.requestMethod = "GET"
            connection.doInput = true
            connection.doOutput = false
            if (headers != null && headers.hasHeaders) {
                setHeaders(connection, headers)
            }
            if (query.useParamsAsHeaders) {
                setHeadersFromQueryParams(connection, query.parameters)
            }
            // A connect aborted by the timeout is reported as a timeout
            try {
                timeout.start()
                connection.connect()
            }
            catch (ex: Throwable) {
                timeout.close()
                if (timeout.hasTimedout) {
                    throw SocketTimeoutException("Connection timedout during connect")
                }
                throw ex
            }
            // A connect that returned just as the timeout fired has a closed connection, so
            // hasTimedout is checked on the success path as well.
            timeout.close()
            if (timeout.hasTimedout) {
                throw SocketTimeoutException("Connection timedout during connect")
            }
            // This reads the response and is bounded by the 10 second read timeout, not by the
            // Timeout object.
            responseCode = connection.responseCode
            headersForState = getHeaders(connection)
            // On a non-200 status the returned response carries the server message. The handler,
            // built in finally, sees the same status and headers but the still-empty
            // responseMessage.
            if (responseCode != 200) {
                return HttpHelperResponse(
                    responseCode,
                    headersForState,
                    ContentType.plainText,
                    0,
                    null,
                    null,
                    connection.responseMessage
                )
            }
            val contentTypeStr = headersForState["Content-Type"]
            // An empty Content-Type header gets its own code. A missing header falls through, and
            // its null becomes the text "null" for fromString on the next line.
            if (contentTypeStr != null && contentTypeStr.isEmpty()) {
                return HttpHelperResponse(
                    ERROR_UNSUPPORTED_CONTENT_TYPE_RETURNED,
                    headersForState,
                    ContentType.plainText,
                    0,
                    null,
                    null,
                    "Unsupported content typeId in response"
                )
            }
            // An unrecognised type throws, and the throw is caught below as
            // ERROR_UNABLE_TO_CONNECT, so the response keeps the headers already read.
            contentType = ContentType.fromString(contentTypeStr.toString())
                ?: throw UnknownContentTypeException("Unknown content typeId: $contentTypeStr")
            inputStream = connection.inputStream
            contentLength = connection.contentLength
            // Only format 1 bodies are read into responseData. For any other format the open
            // stream itself goes to the handler and into the returned response.
            if (contentType.format == 1.toByte()) {
                try {
                    if (connection.responseCode == 200) {
                        responseData = generateString(inputStream)
                    }
                }
                finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close()
                            // Clearing the reference means that neither the handler nor the caller
                            // gets a stream that has already been read and closed.
                            inputStream = null
                        }
                        catch (ex: IOException) {
                        }
                    }
                }
            }
        }
        catch (ex: SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so it has to be caught before the
            // IOException branch to keep its own code.
            responseCode = ERROR_CONNECTION_TIMEOUT
            responseMessage = "Timeout while connecting to host"
        }
        catch (ex: UnknownContentTypeException) {
            responseCode = ERROR_UNABLE_TO_CONNECT
            responseMessage = "Unable to connect to host"
        }
        catch (ex: ProtocolException) {
            responseCode = ERROR_UNABLE_TO_CONNECT
            responseMessage = "Unable to connect to host"
        }
        catch (ex: MalformedURLException) {
            responseCode = ERROR_UNABLE_TO_CONNECT
            responseMessage = "Unable to connect to host"
        }
        catch (ex: IOException) {
            responseCode = ERROR_UNABLE_TO_CONNECT
            responseMessage = "Unable to connect to host"
        }
        catch (ex: Exception) {
            // Any other exception leaves responseMessage as whatever it was, normally "".
            responseCode = ERROR_UNABLE_TO_CONNECT
        }
        finally {
            // Exceptions from the handler are swallowed, so a failing handler cannot replace the
            // response returned to the caller.
            if (handler != null) {
                try {
                    handler.onResponseReceived(
                        HttpHelperResponse(
                            responseCode,
                            headersForState,
                            contentType,
                            contentLength,
                            responseData,
                            inputStream,
                            responseMessage
                        )
                    )
                }
                catch (ex: Exception) {
                }
            }
            // Runs after the handler has returned, so the handler can still use the connection's
            // stream while it runs.
            connection?.disconnect()
        }
        return HttpHelperResponse(
            responseCode, headersForState, contentType,
            contentLength, responseData, inputStream, responseMessage
        )
    }

    private fun setHeaders(connection: HttpURLConnection, headers: HttpHeaders) {
        for (headerKey in headers.headers) {
            // setRequestProperty replaces any earlier value under the same name, so each key ends
            // up with one value.
            connection.setRequestProperty(headerKey, headers[headerKey])
        }
    }

    private fun setHeadersFromQueryParams(connection: HttpURLConnection, params: URLQueryParams) {
        try {
            for (paramName in params.getParamNames()) {
                val param = params.getParam(paramName)
                // Parameters flagged as explicit request parameters stay in the URL only. Every
                // other non-null parameter becomes a header named x-ixdatix-<name>.
                if (param != null && !param.isExplicitRequestParameter) {
                    // Values are form-encoded in UTF-8. A parameter whose toString is "a b" is
                    // sent as "a+b".
                    val paramValue = URLEncoder.encode(param.toString(), "UTF-8")
                    connection.setRequestProperty("x-ixdatix-$paramName", paramValue)
                }
            }
        }
        catch (ex: Exception) {
        }
    }

    /**
     * Returns null only if the full request throws past its own catch blocks. Otherwise it returns
     * the same response the handler got, apart from the non-200 and empty-type early returns,
     * where the returned message can differ.
     */
    fun getQuery(url: URLQuery, handler: HttpResponseHandler?): HttpHelperResponse? {
        return try {
            getQuery(url, null, handler)
        }
        catch (ex: Exception) {
            null
        }
    }

    /**
     * Performs a http HEAD query
     * @param query The url query to connect to
     * @param headers The headers to include in the request
     */
    fun head(query: URLQuery, headers: HttpHeaders?): HttpHelperResponse {
        // Same flow as the GET path, with no body and no handler. The response always has length 0
        // and body "", and contentType is reset to plain text on every failure branch, so the
        // final non-null assertion always holds.
        var connection: HttpURLConnection? = null
        var responseCode = 0
        var responseMessage = ""
        var headersForState = HttpHeaders.empty()
        var contentType: ContentType? = ContentType.plainText
        try {
            connection = getNewHttpClient(URL(query.formatString()), query.useSecure())
                ?: return HttpHelperResponse(
                    ERROR_UNABLE_TO_CONNECT,
                    HttpHeaders.empty(),
                    ContentType.plainText,
                    0, null, null,
                    "Unable to connect to host"
                )
            val timeout = Timeout.newTimeout(20000L, ConnectionTimedout(connection))
            connection.requestMethod = "HEAD"
            if (headers != null && headers.hasHeaders) {
                setHeaders(connection, headers)
            }
            if (query.useParamsAsHeaders) {
                setHeadersFromQueryParams(connection, query.parameters)
            }
            // A connect aborted by the timeout is reported as a timeout
            try {
                timeout.start()
                connection.connect()
            }
            catch (ex: Throwable) {
                timeout.close()
                if (timeout.hasTimedout) {
                    throw SocketTimeoutException("Connection timedout during connect")
                }
                throw ex
            }
            timeout.close()
            if (timeout.hasTimedout) {
                throw SocketTimeoutException("Connection timedout during connect")
            }
            // A HEAD reply has no body, so only the status and headers are used from here on.
            responseCode = connection.responseCode
            headersForState = getHeaders(connection)
            if (responseCode != 200) {
                responseMessage = connection.responseMessage
                return HttpHelperResponse(
                    responseCode,
                    headersForState,
                    ContentType.plainText,
                    0, null, null, responseMessage
                )
            }
            val contentTypeStr = headersForState["Content-Type"]
            if (contentTypeStr != null && contentTypeStr.isEmpty()) {
                return HttpHelperResponse(
                    ERROR_UNSUPPORTED_CONTENT_TYPE_RETURNED,
                    headersForState,
                    ContentType.plainText,
                    0, null, null,
                    "Unsupported content typeId in response"
                )
            }
            // The type is parsed only to check it and to report it. A null header reaches
            // fromString as the text "null".
            contentType = ContentType.fromString(contentTypeStr.toString())
                ?: throw UnknownContentTypeException("Unknown content typeId: $contentTypeStr")
        }
        catch (ex: SocketTimeoutException) {
            contentType = ContentType.plainText
            responseCode = ERROR_CONNECTION_TIMEOUT
            responseMessage = "Timeout while connecting to host"
        }
        catch (ex: UnknownContentTypeException) {
            contentType = ContentType.plainText
            responseCode = ERROR_UNABLE_TO_CONNECT
            responseMessage = "Unable to connect to host"
        }
        catch (ex: ProtocolException) {
            contentType = ContentType.plainText
            responseCode = ERROR_UNABLE_TO_CONNECT
            responseMessage = "Unable to connect to host"
        }
        catch (ex: MalformedURLException) {
            contentType = ContentType.plainText
            responseCode = ERROR_UNABLE_TO_CONNECT
            responseMessage = "Unable to connect to host"
        }
        catch (ex: IOException) {
            contentType = ContentType.plainText
            responseCode = ERROR_UNABLE_TO_CONNECT
            // A plain IOException on HEAD is reported as "Unknown host" even though the code is
            // ERROR_UNABLE_TO_CONNECT.
            responseMessage = "Unknown host"
            // Cleartext traffic refusals are reported with their own message
            val message = ex.message
            if (message != null && message.contains("Cleartext HTTP", ignoreCase = true)) {
                responseMessage = message
            }
        }
        catch (ex: Exception) {
            contentType = ContentType.plainText
            responseCode = ERROR_UNABLE_TO_CONNECT
            responseMessage = ""
        }
        finally {
            connection?.disconnect()
        }
        return HttpHelperResponse(
            responseCode, headersForState,
            contentType!!, 0, "", null, responseMessage
        )
    }

    /**
     * Performs a HTTP POST request to the specified url and returns the response from the server
     * @param query The url to connect to
     * @param headers The headers to include in the request
     * @param requestData The data to send in the request
     * @param handler Called when a response has been received
     */
    fun post(
        query: URLQuery,
        headers: HttpHeaders?,
        requestData: String,
        handler: HttpResponseHandler?
    ): HttpHelperResponse {
        // responseBody starts as "" rather than null, so a failed POST hands the handler an empty
        // body.
        var responseHeaders = HttpHeaders.empty()
        var responseCode = 0
        var responseMessage = ""
        var responseBody = ""
        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var contentType: ContentType = ContentType.plainText
        try {
            connection = getNewHttpClient(URL(query.formatString()), query.useSecure())
            if (connection == null) {
                // This is caught by the generic Exception branch and reported as
                // ERROR_UNABLE_TO_CONNECT with "Unknown host".
                throw IllegalStateException("Unable to retreive a http or https client")
            }
            connection.requestMethod = "POST"
            if (headers != null && headers.hasHeaders) {
                for (headerKey in headers.headers) {
                    connection.setRequestProperty(headerKey, headers[headerKey])
                }
            }
            if (query.useParamsAsHeaders) {
                setHeadersFromQueryParams(connection, query.parameters)
            }
            // The fixed length is counted in UTF-8 bytes, not chars. "é" is one char but two
            // bytes, so it streams as length 2.
            val outBytes = requestData.toByteArray(Charsets.UTF_8)
            connection.useCaches = false
            // Fixed-length mode sends the body without buffering it whole, and the connection
            // expects exactly this many bytes to be written.
            connection.setFixedLengthStreamingMode(outBytes.size)
            // Set after the caller's headers, so it replaces any Content-Type the caller passed
            // in.
            connection.setRequestProperty("Content-Type", ContentType.applicationXml.value)
            connection.doOutput = true
            // POST has no Timeout object. A slow connect or reply is bounded only by the 10 second
            // connect and read timeouts.
            connection.connect()
            val outStream = connection.outputStream
            outStream.write(outBytes)

            responseCode = connection.responseCode
            responseHeaders = getHeaders(connection)
            responseMessage = connection.responseMessage

            // The type is checked before the status. A 500 reply with an unrecognised type is
            // therefore reported as ERROR_UNABLE_TO_CONNECT, not as 500.
            val contentTypeStr = responseHeaders["Content-Type"].toString()
            contentType = ContentType.fromString(contentTypeStr)
                ?: throw UnknownContentTypeException("Unknown content typeId: $contentTypeStr")
            // For error statuses HttpURLConnection's inputStream throws, so the error body is
            // taken instead and the status stays the server's.
            inputStream = if (responseCode < 400) connection.inputStream else connection.errorStream
            // As in GET, only format 1 is turned into a string, and only on status 200. For format
            // 1 with any other status, the stream is closed in the finally below without being
            // read.
            if (contentType.format == 1.toByte()) {
                try {
                    if (connection.responseCode == 200) {
                        responseBody = generateString(inputStream)
                        // Nulling the reference keeps the finally below from closing it, and
                        // leaves the handler and caller with no stream once the body is a string.
                        inputStream = null
                    }
                }
                finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close()
                        }
                        catch (ex: IOException) {
                        }
                    }
                }
            }
        }
        catch (ex: MalformedURLException) {
            responseCode = ERROR_UNABLE_TO_CONNECT
            responseMessage = "Unable to connect to host"
        }
        catch (ex: UnknownHostException) {
            // Caught before the generic branch, so an unresolvable host keeps its own code on
            // POST. GET and HEAD have no such branch and report it as ERROR_UNABLE_TO_CONNECT.
            responseCode = ERROR_UNKNOWN_HOST
            responseMessage = "Unknown host"
        }
        catch (ex: SocketTimeoutException) {
            responseCode = ERROR_CONNECTION_TIMEOUT
            responseMessage = "Timeout while connecting to host"
        }
        catch (ex: Exception) {
            responseCode = ERROR_UNABLE_TO_CONNECT
            responseMessage = "Unknown host"
        }
        finally {
            // The handler is called exactly once, on success or failure. Its exceptions are
            // swallowed, and it runs before the connection is disconnected.
            if (handler != null) {
                try {
                    handler.onResponseReceived(
                        HttpHelperResponse(
                            responseCode,
                            responseHeaders, contentType,
                            0, responseBody, inputStream, responseMessage
                        )
                    )
                }
                catch (ex: Exception) {
                }
            }
            if (connection != null) {
                connection.disconnect()
            }
        }
        // The content length is always 0 on POST, whatever the server sent.
        return HttpHelperResponse(
            responseCode, responseHeaders, contentType,
            0, responseBody, inputStream, responseMessage
        )
    }
}

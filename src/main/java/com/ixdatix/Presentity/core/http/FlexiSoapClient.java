/*
 * Turns each app operation into one HTTP request to the server's API address and wraps the reply
 * as a ClientResponse. Requests start in createQuery, which builds the address; createRequest adds
 * the action and then the authentication from addAuthentication, and get or post hand the finished
 * query to HttpHelper and convert the reply with FlexiSoapClientResponse. The one shared state is
 * ConfigurationInfo: address, secure-connection flag, ticket and credentials all come from it, and
 * resetTicket is the one method here that changes it. The version, ticket, password and
 * white-label calls skip createRequest and send no credentials or only the login pair.
 */
package com.ixdatix.Presentity.core.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixdatix.Presentity.PresentityApplication;
import com.ixdatix.Presentity.core.ApiTicket;
import com.ixdatix.Presentity.core.configuration.ConfigurationInfo;
import com.ixdatix.Presentity.data.PushFilter;
import com.ixdatix.Presentity.graphics.ImageFilterRow;
import com.ixdatix.Presentity.graphics.ImageInfo;
import com.ixdatix.Presentity.graphics.ImageMetaData;
import com.ixdatix.Presentity.graphics.ShowImageInfoRequest;
import com.ixdatix.Presentity.parser.xml.ImageInfoParser;
import com.ixdatix.Presentity.parser.xml.ParserBase;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Client of the Presentity server. Every operation is a request to the one API address
 * (scheme://serverAddress/presentity/api), selected by the query parameter "action"; its values go
 * in further query parameters, next to the credentials: the ticket when one is held, otherwise the
 * login name and password. Only the schedule update is a POST, with the schedule document as body.
 * The configuration is read on every request, so a ticket renewed meanwhile is used at once.
 */
public class FlexiSoapClient {
    /**
     * Tag for the log lines written by getApiVersion and printDocument.
     */
    private static final String LOG_TAG = "FlexiSoapClient";
    /**
     * Appended to every server address in createQuery, after any trailing slashes are removed.
     */
    public static final String BASE_PATH = "/presentity/api";

    /**
     * Held by reference and read on each call; it is the only state this client keeps.
     */
    private final ConfigurationInfo _config;

    public FlexiSoapClient(ConfigurationInfo config) {
        _config = config;
    }

    //region Request building
    private static String nonNull(String value) {
        // Null becomes "", so no null string reaches setParam or a request body.
        return value == null ? "" : value;
    }

    /**
     * An address that carries its own scheme keeps it; otherwise the secure-connection setting
     * picks http or https.
     */
    private URLQuery createQuery(String serverAddress) {
        String address = nonNull(serverAddress).trim();
        // Every trailing slash is removed, so "host//" still gives a single slash before
        // BASE_PATH.
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        String lowerAddress = address.toLowerCase(Locale.ROOT);
        String url;
        if (lowerAddress.startsWith("http://") || lowerAddress.startsWith("https://")) {
            url = address + BASE_PATH;
        } else {
            url = (_config.getUseSecureConnection() ? "https://" : "http://") + address + BASE_PATH;
        }
        return new URLQuery(url);
    }

    private URLQuery createQuery(String serverAddress, String action) {
        URLQuery query = createQuery(serverAddress);
        // The action is added before the authentication and before any value the caller sets.
        query.getParameters().setParam("action", action, false);
        return query;
    }

    /**
     * The login name and password; the extension too when one is known.
     */
    private void addCredentials(URLQueryParams params) {
        // Login name and password are always sent, empty when unset; only the extension is left
        // out when it is empty.
        params.setParam("username", nonNull(_config.getLoginName()), false);
        params.setParam("password", nonNull(_config.getPassword()), false);
        String extension = nonNull(_config.getExtension());
        if (extension.length() > 0) {
            params.setParam("extension", extension, false);
        }
    }

    private void addAuthentication(URLQueryParams params) {
        // A null or empty ticket counts as none, and then the login name and password go instead;
        // ticket and password are never sent together.
        ApiTicket apiTicket = _config.getApiTicket();
        String ticket = apiTicket == null ? null : apiTicket.getTicket();
        if (ticket != null && ticket.length() > 0) {
            params.setParam("ticket", ticket, false);
        } else {
            addCredentials(params);
        }
    }

    /**
     * A request to the configured server, with authentication.
     */
    private URLQuery createRequest(String action) {
        // Every authenticated operation goes through here, so action and authentication are in
        // place before the caller adds its own values.
        URLQuery query = createQuery(_config.getServerAddress(), action);
        addAuthentication(query.getParameters());
        return query;
    }

    private static ClientResponse get(URLQuery query) {
        // Passes null where downloadPhoto passes a handler for the response stream; the reply is
        // turned into a ClientResponse by FlexiSoapClientResponse.
        return FlexiSoapClientResponse.fromHttpResponse(HttpHelper.INSTANCE.getQuery(query, null));
    }

    private static ClientResponse post(URLQuery query, String body) {
        // A null body is sent as an empty one.
        return FlexiSoapClientResponse.fromHttpResponse(HttpHelper.INSTANCE.post(query, null, nonNull(body), null));
    }

    private ClientResponse get(String action) {
        // For actions that need nothing beyond the action name and authentication.
        return get(createRequest(action));
    }
    //endregion

    /**
     * A new query on the API address with authentication; callers add the action and its values.
     */
    public URLQuery getBaseUrl() {
        // Same address and authentication as createRequest, only without the action parameter.
        URLQuery query = createQuery(_config.getServerAddress());
        addAuthentication(query.getParameters());
        return query;
    }

    /**
     * The api-version attribute of the version document, or 0.0 when the server cannot be reached
     * or answers something else.
     */
    public double getApiVersion() {
        try {
            // The version query is sent without ticket or credentials, since it uses createQuery
            // and not createRequest.
            ClientResponse response = get(createQuery(_config.getServerAddress(), "get-version"));
            // Any status other than 200, or a reply without data, counts as no version.
            if (response.getStatusCode() != 200 || !response.getHasData()) {
                return 0.0d;
            }
            Document document = ParserBase.newDocumentBuilder().parse(new InputSource(new StringReader(response.getData())));
            String version = document.getDocumentElement().getAttribute("api-version");
            // DOM returns "" for a missing attribute, giving 0.0; a non-numeric value throws
            // NumberFormatException, caught below, also giving 0.0. Example: api-version="2.5"
            // returns 2.5.
            return version.length() > 0 ? Double.parseDouble(version) : 0.0d;
        } catch (Exception ex) {
            Log.w(LOG_TAG, "Unable to get the api version: " + ex.getMessage());
            return 0.0d;
        }
    }

    //region Session
    /**
     * Drops the ticket held by the configuration, so the next ticket is fetched with the password.
     */
    public void resetTicket() {
        _config.clearApiTicket();
    }

    /**
     * Asks for a new ticket with the login name and password, never with the old ticket.
     */
    public ClientResponse getTicket() {
        // addCredentials is called directly, because going through createRequest would send any
        // held ticket in place of the password.
        URLQuery query = createQuery(_config.getServerAddress(), "get-ticket");
        addCredentials(query.getParameters());
        return get(query);
    }

    public ClientResponse doLogin() {
        // Sends exactly the same request as getTicket.
        return getTicket();
    }

    /**
     * Registers this device's push token with the server.
     */
    public ClientResponse doConfigurePush() {
        URLQuery query = createRequest("configure-push");
        URLQueryParams params = query.getParameters();
        // An unset push token is sent as an empty value; the platform is always android.
        params.setParam("token", nonNull(PresentityApplication.Companion.instance().getFirebaseManager().getFirebaseToken()), false);
        params.setParam("platform", "android", false);
        return get(query);
    }

    public ClientResponse setPushConfig(int bitIndex, int bitValue, PushFilter filter) {
        URLQuery query = createRequest("set-push-config");
        URLQueryParams params = query.getParameters();
        // bitIndex and bitValue are passed on as plain numbers; the filter's action, key and
        // values are added only when a filter is given.
        params.setParam("bit", bitIndex, false);
        params.setParam("value", bitValue, false);
        if (filter != null) {
            params.setParam("filter-action", nonNull(filter.getAction()), false);
            params.setParam("key", nonNull(filter.getFilterKey()), false);
            params.setParam("values", nonNull(filter.values()), false);
        }
        return get(query);
    }

    /**
     * Sent to the given address, without the stored credentials.
     */
    public ClientResponse changePassword(String extension, String oldPassword, String newPassword, String serverAddress) {
        // serverAddress may differ from the configured one, and the extension passed here, not the
        // configured one, names the account.
        URLQuery query = createQuery(serverAddress, "change-password");
        URLQueryParams params = query.getParameters();
        params.setParam("extension", nonNull(extension), false);
        params.setParam("old", nonNull(oldPassword), false);
        params.setParam("new", nonNull(newPassword), false);
        return get(query);
    }

    /**
     * Sent to the given address, without the stored credentials.
     */
    public ClientResponse forgotPassword(String userId, String serverAddress) {
        URLQuery query = createQuery(serverAddress, "forgot-password");
        // The user id is sent under the parameter name extension.
        query.getParameters().setParam("extension", nonNull(userId), false);
        return get(query);
    }

    public ClientResponse getWhiteLabelConfig(String integrationName) {
        // Sent to the configured address, without ticket or credentials.
        URLQuery query = createQuery(_config.getServerAddress(), "get-whitelabel-config");
        query.getParameters().setParam("integration", nonNull(integrationName), false);
        return get(query);
    }
    //endregion

    //region User data
    public ClientResponse getBasicData() {
        // These reads need only the action and authentication.
        return get("get-basic-data");
    }

    public ClientResponse getFeatures() {
        return get("get-features");
    }

    public ClientResponse getSchedules() {
        return get("get-schedules");
    }

    public ClientResponse updateSchedule(String schemaDocument) {
        // The one POST: the schedule document is the body, while action and authentication stay in
        // the query.
        return post(createRequest("update-schedules"), schemaDocument);
    }

    public ClientResponse setCallProfile(String deviceClassId, String profileId) {
        URLQuery query = createRequest("set-call-profile");
        URLQueryParams params = query.getParameters();
        params.setParam("class", nonNull(deviceClassId), false);
        params.setParam("profile", nonNull(profileId), false);
        return get(query);
    }

    public ClientResponse setCallRecordingState(int flags) {
        URLQuery query = createRequest("set-call-recording");
        // flags is sent as one number; its bits are not interpreted here.
        query.getParameters().setParam("flags", flags, false);
        return get(query);
    }

    public ClientResponse setRoute(String extension, int routeId) {
        URLQuery query = createRequest("set-route");
        URLQueryParams params = query.getParameters();
        params.setParam("extension", nonNull(extension), false);
        params.setParam("route", routeId, false);
        return get(query);
    }

    public ClientResponse lookupPhonenumber(String number) {
        // The number is sent as given, without sanitizing or normalizing.
        URLQuery query = createRequest("lookup-number");
        query.getParameters().setParam("number", nonNull(number), false);
        return get(query);
    }
    //endregion

    //region Groups
    public ClientResponse getGroups() {
        return get("get-groups");
    }

    public ClientResponse getAllKnownGroups() {
        return get("get-all-groups");
    }

    private ClientResponse groupLogonState(String action, String ownExtension, String groupId, String targetExtension) {
        // Shared by logon and logoff, which differ only in the action; all three values are sent
        // even when empty.
        URLQuery query = createRequest(action);
        URLQueryParams params = query.getParameters();
        params.setParam("extension", nonNull(ownExtension), false);
        params.setParam("group", nonNull(groupId), false);
        params.setParam("target", nonNull(targetExtension), false);
        return get(query);
    }

    public ClientResponse logonGroup(String ownExtension, String groupId, String targetExtension) {
        return groupLogonState("group-logon", ownExtension, groupId, targetExtension);
    }

    public ClientResponse logoffGroup(String ownExtension, String groupId, String targetExtension) {
        return groupLogonState("group-logoff", ownExtension, groupId, targetExtension);
    }

    public ClientResponse setGroupMode(String groupId, String modeId) {
        URLQuery query = createRequest("set-group-mode");
        URLQueryParams params = query.getParameters();
        params.setParam("group", nonNull(groupId), false);
        params.setParam("mode", nonNull(modeId), false);
        return get(query);
    }
    //endregion

    //region Quick buttons
    public ClientResponse executeQuickButton(int buttonId) {
        URLQuery query = createRequest("execute-quickbutton");
        query.getParameters().setParam("id", buttonId, false);
        return get(query);
    }

    /**
     * Id 0 adds a new button.
     */
    public ClientResponse addOrUpdateQuickbutton(int id, String name, String timeType, String timeData, boolean openPhone,
                                                 int hvdCodeId, String redirectNumber, String message, boolean fixed,
                                                 boolean mobile, String callProfileId) {
        // Every field is sent on each call, null strings as empty ones, whether the button is new
        // or updated.
        URLQuery query = createRequest("update-quickbutton");
        URLQueryParams params = query.getParameters();
        params.setParam("id", id, false);
        params.setParam("name", nonNull(name), false);
        params.setParam("time-type", nonNull(timeType), false);
        params.setParam("time-data", nonNull(timeData), false);
        params.setParam("open-phone", openPhone, false);
        params.setParam("code", hvdCodeId, false);
        params.setParam("redirect-number", nonNull(redirectNumber), false);
        params.setParam("message", nonNull(message), false);
        params.setParam("fixed", fixed, false);
        params.setParam("mobile", mobile, false);
        params.setParam("call-profile", nonNull(callProfileId), false);
        return get(query);
    }

    public ClientResponse removeQuickbutton(int buttonId) {
        URLQuery query = createRequest("remove-quickbutton");
        query.getParameters().setParam("id", buttonId, false);
        return get(query);
    }
    //endregion

    //region Colleagues
    public ClientResponse getBuddies() {
        return get("get-buddies");
    }

    private ClientResponse userRequest(String action, int userId) {
        URLQuery query = createRequest(action);
        // The user id goes as uid for add, remove and single user info alike.
        query.getParameters().setParam("uid", userId, false);
        return get(query);
    }

    public ClientResponse addBuddy(int userId) {
        return userRequest("add-buddy", userId);
    }

    public ClientResponse removeBuddy(int userId) {
        return userRequest("remove-buddy", userId);
    }

    public ClientResponse getUserInfo(int userId) {
        return userRequest("get-userinfo", userId);
    }

    public ClientResponse getMultiUserInfo(int[] userIds) {
        // Example: {3, 17, 42} gives "3,17,42"; a null or empty array gives "", which is still
        // sent as uids.
        StringBuilder ids = new StringBuilder();
        if (userIds != null) {
            for (int userId : userIds) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(userId);
            }
        }
        URLQuery query = createRequest("get-userinfo-multi");
        query.getParameters().setParam("uids", ids.toString(), false);
        return get(query);
    }

    public ClientResponse search(String searchParam, String filter) {
        URLQuery query = createRequest("search");
        URLQueryParams params = query.getParameters();
        // Both the query text and the filter are sent, empty when null.
        params.setParam("q", nonNull(searchParam), false);
        params.setParam("filter", nonNull(filter), false);
        return get(query);
    }
    //endregion

    //region Diversions
    public ClientResponse openPhone() {
        return get("open-phone");
    }

    private void setDiversionParams(URLQueryParams params, String extension, int userId, int codeId, String fromDate,
                                    String fromTime, String toDate, String toTime, boolean openPhone,
                                    String destination, boolean nwd, boolean ufn, String message, boolean fixed,
                                    boolean mobile, String callProfileId) {
        // Shared by create and update, so both send the same fields under the same names; update
        // adds the diversion id afterwards.
        params.setParam("extension", nonNull(extension), false);
        params.setParam("uid", userId, false);
        params.setParam("code", codeId, false);
        params.setParam("from-date", nonNull(fromDate), false);
        params.setParam("from-time", nonNull(fromTime), false);
        params.setParam("to-date", nonNull(toDate), false);
        params.setParam("to-time", nonNull(toTime), false);
        params.setParam("open-phone", openPhone, false);
        params.setParam("destination", nonNull(destination), false);
        params.setParam("nwd", nwd, false);
        params.setParam("ufn", ufn, false);
        params.setParam("message", nonNull(message), false);
        params.setParam("fixed", fixed, false);
        params.setParam("mobile", mobile, false);
        params.setParam("call-profile", nonNull(callProfileId), false);
    }

    public ClientResponse addDiversion(String extension, int userId, int codeId, String fromDate, String fromTime,
                                       String toDate, String toTime, boolean openPhone, String destination,
                                       boolean nwd, boolean ufn, String message, boolean fixed, boolean mobile,
                                       String callProfileId) {
        URLQuery query = createRequest("create-ic");
        setDiversionParams(query.getParameters(), extension, userId, codeId, fromDate, fromTime, toDate, toTime,
                openPhone, destination, nwd, ufn, message, fixed, mobile, callProfileId);
        return get(query);
    }

    public ClientResponse updateDiversion(String extension, int userId, int diversionId, int codeId, String fromDate,
                                          String fromTime, String toDate, String toTime, boolean openPhone,
                                          String destination, boolean nwd, boolean ufn, String message,
                                          boolean fixed, boolean mobile, String callProfileId) {
        URLQuery query = createRequest("update-ic");
        setDiversionParams(query.getParameters(), extension, userId, codeId, fromDate, fromTime, toDate, toTime,
                openPhone, destination, nwd, ufn, message, fixed, mobile, callProfileId);
        // The diversion id is the one parameter update sends beyond the shared fields.
        query.getParameters().setParam("id", diversionId, false);
        return get(query);
    }

    public ClientResponse removeIc(int diversionId, String extension) {
        URLQuery query = createRequest("delete-ic");
        URLQueryParams params = query.getParameters();
        params.setParam("id", diversionId, false);
        params.setParam("extension", nonNull(extension), false);
        return get(query);
    }

    /**
     * A limit of -1 asks for all diversions.
     */
    public ClientResponse getDiversions(int limit) {
        URLQuery query = createRequest("get-ics");
        query.getParameters().setParam("limit", limit, false);
        return get(query);
    }

    public ClientResponse getActiveDiversionStatus() {
        return get("get-active-ic");
    }
    //endregion

    //region Voicemail and call recordings
    private ClientResponse archiveMessage(String action, String target, int messageId, boolean archive) {
        // Voicemail and recording archiving differ only in the action; the archive flag is passed
        // on as given.
        URLQuery query = createRequest(action);
        URLQueryParams params = query.getParameters();
        params.setParam("target", nonNull(target), false);
        params.setParam("msgid", messageId, false);
        params.setParam("archive", archive, false);
        return get(query);
    }

    public ClientResponse archiveVoicemail(String target, int messageId, boolean archive) {
        return archiveMessage("archive-voicemail", target, messageId, archive);
    }

    public ClientResponse archiveRecording(String target, int messageId, boolean archive) {
        return archiveMessage("archive-recording", target, messageId, archive);
    }

    /**
     * Audio type 1 is a voicemail, 8 any other message.
     */
    public ClientResponse setMessageStatus(int messageId, int audioType, int status, String target) {
        URLQuery query = createRequest("set-message-status");
        URLQueryParams params = query.getParameters();
        params.setParam("msgid", messageId, false);
        params.setParam("type", audioType, false);
        params.setParam("status", status, false);
        params.setParam("target", nonNull(target), false);
        return get(query);
    }

    private ClientResponse deleteMessage(String action, String target, int messageId) {
        // Voicemail and recording deletion differ only in the action.
        URLQuery query = createRequest(action);
        URLQueryParams params = query.getParameters();
        params.setParam("target", nonNull(target), false);
        params.setParam("msgid", messageId, false);
        return get(query);
    }

    public ClientResponse deleteVoicemail(String target, int messageId) {
        return deleteMessage("delete-voicemail", target, messageId);
    }

    public ClientResponse deleteRecording(String target, int messageId) {
        return deleteMessage("delete-recording", target, messageId);
    }

    public ClientResponse forwardVoicemail(String user, String messageId, String destination) {
        // Here the message id is a string and the user goes under extension, unlike the int msgid
        // of the other message calls.
        URLQuery query = createRequest("forward-voicemail");
        URLQueryParams params = query.getParameters();
        params.setParam("extension", nonNull(user), false);
        params.setParam("msgid", nonNull(messageId), false);
        params.setParam("destination", nonNull(destination), false);
        return get(query);
    }

    public ClientResponse voicemailPlayed(int messageId, String target) {
        URLQuery query = createRequest("voicemail-played");
        URLQueryParams params = query.getParameters();
        params.setParam("msgid", messageId, false);
        params.setParam("target", nonNull(target), false);
        return get(query);
    }

    public ClientResponse setNote(int recordingId, String note) {
        URLQuery query = createRequest("set-note");
        URLQueryParams params = query.getParameters();
        // The recording id is sent as msgid, the name the other message calls use.
        params.setParam("msgid", recordingId, false);
        params.setParam("note", nonNull(note), false);
        return get(query);
    }
    //endregion

    //region Call history
    /**
     * An empty target is the user's own history; before is the oldest date already loaded, and a
     * count of -1 reloads the whole list.
     */
    public ClientResponse getCallHistory(String target, String oldestCreateDate, int loadXMore) {
        URLQuery query = createRequest("get-call-history");
        URLQueryParams params = query.getParameters();
        params.setParam("target", nonNull(target), false);
        params.setParam("before", nonNull(oldestCreateDate), false);
        params.setParam("count", loadXMore, false);
        return get(query);
    }

    public ClientResponse getGroupCallHistory(String target, String historyType, String oldestCreateDate, int loadXMore,
                                              int historyItemId) {
        // Same paging values as getCallHistory, plus a history type and an item id.
        URLQuery query = createRequest("get-group-call-history");
        URLQueryParams params = query.getParameters();
        params.setParam("target", nonNull(target), false);
        params.setParam("type", nonNull(historyType), false);
        params.setParam("before", nonNull(oldestCreateDate), false);
        params.setParam("count", loadXMore, false);
        params.setParam("id", historyItemId, false);
        return get(query);
    }

    public ClientResponse callHistoryReserve(int historyId, boolean unreserve) {
        URLQuery query = createRequest("reserve-call-history");
        URLQueryParams params = query.getParameters();
        params.setParam("id", historyId, false);
        params.setParam("unreserve", unreserve, false);
        return get(query);
    }

    public ClientResponse callHistoryClear(String extension, int id, String from, String to) {
        URLQuery query = createRequest("clear-call-history");
        URLQueryParams params = query.getParameters();
        params.setParam("extension", nonNull(extension), false);
        params.setParam("id", id, false);
        params.setParam("from", nonNull(from), false);
        params.setParam("to", nonNull(to), false);
        return get(query);
    }
    //endregion

    //region Images
    /**
     * One row per user as uid:number:hash, rows separated by ';'. An unanswered or unreadable
     * request gives an empty list.
     */
    public List<ImageInfo> getImageInfo(ShowImageInfoRequest request) {
        // Example: rows ("12", "201", "ab") and (null, "300", null) give "12:201:ab;:300:"; null
        // parts become empty but keep their colons, so each row stays three fields.
        StringBuilder rows = new StringBuilder();
        for (ImageFilterRow row : request.getRows()) {
            if (rows.length() > 0) {
                rows.append(';');
            }
            rows.append(nonNull(row.getUserIdString())).append(':')
                    .append(nonNull(row.getExtension())).append(':')
                    .append(nonNull(row.getHash()));
        }
        URLQuery query = createRequest("get-image-info");
        query.getParameters().setParam("rows", rows.toString(), false);
        ClientResponse response = get(query);
        // A failed request and a reply the parser rejects both give a new empty list, never null.
        if (!response.getSuccess()) {
            return new ArrayList<>();
        }
        ImageInfoParser parser = new ImageInfoParser();
        if (!parser.parseData(response.getData()).getSuccess()) {
            return new ArrayList<>();
        }
        return parser.getImageData();
    }

    /**
     * Null unless the server answers with an image.
     */
    public Bitmap downloadPhoto(int userId, String extension, ImageMetaData imageMetaData) {
        URLQuery query = createRequest("get-photo");
        URLQueryParams params = query.getParameters();
        params.setParam("uid", userId, false);
        params.setParam("number", nonNull(extension), false);
        // Width, height and quality come from imageMetaData, which must not be null.
        params.setParam("width", imageMetaData.getWidth(), false);
        params.setParam("height", imageMetaData.getHeight(), false);
        params.setParam("quality", imageMetaData.getQuality(), false);

        // A one-element array lets the lambda pass the bitmap out, since Java lambdas cannot
        // assign captured locals; it stays null unless the checks below pass.
        final Bitmap[] bitmap = new Bitmap[1];
        // The stream is only open while the handler runs, so the image is decoded there.
        HttpHelper.INSTANCE.getQuery(query, response -> {
            InputStream stream = response.getStream();
            if (stream == null) {
                return;
            }
            try {
                // Only a 200 reply whose content is binary with an image/ type is decoded; an
                // error page or text reply leaves the result null.
                if (response.getStatusCode() == 200
                        && response.getContentType().getFormat() == ContentFormat.BINARY
                        && response.getContentType().getValue().startsWith("image/")) {
                    bitmap[0] = BitmapFactory.decodeStream(stream);
                }
            } finally {
                // The stream is closed on every path, also when decoding throws.
                try {
                    stream.close();
                } catch (IOException ex) {
                }
            }
        });
        return bitmap[0];
    }
    //endregion

    /**
     * Writes a response document to the debug log, indented.
     */
    public static void printDocument(String data) {
        // Nothing is logged for a null or empty reply.
        if (data == null || data.length() == 0) {
            return;
        }
        try {
            Document document = ParserBase.newDocumentBuilder().parse(new InputSource(new StringReader(data)));
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // INDENT asks the transformer to break and indent the output for reading in the log.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            Log.d(LOG_TAG, writer.toString());
        } catch (Exception ex) {
            // Text that is not well-formed XML is logged as it came.
            Log.d(LOG_TAG, data);
        }
    }
}

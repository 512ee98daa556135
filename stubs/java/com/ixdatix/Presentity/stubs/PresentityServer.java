// Stand-in for the Presentity server (one API address, operation chosen by ?action=), written from the app's
// client (FlexiSoapClient) and parsers only. HTTPS on 127.0.0.1 with a self-signed certificate; state in memory.
package com.ixdatix.Presentity.stubs;

import com.ixdatix.Presentity.stubs.StubState.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

/**
 * A small HTTP/1.1 server on a plain socket: com.sun.net.httpserver writes header names as "Content-type", while the
 * app looks up "Content-Type" case-sensitively. Error codes: 4 wrong login (a former password too), 25 ticket older
 * than the last password change, 16 unknown ticket, 15 expired ticket, 23 (on get-ticket) password must be changed,
 * 10 unknown user/item, 9 operation refused or bad value; update-quickbutton refuses with 1001 (name) or 1002.
 */
public final class PresentityServer implements Closeable {
    public static final String STORE_PASSWORD = "presentity";
    private static final String CT_XML = "text/xml; charset=utf-8";

    private final StubState state;
    private final ServerSocket socket;
    private final boolean secure;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "presentity-stub");
        t.setDaemon(true);
        return t;
    });

    public PresentityServer(int port) throws IOException { this(port, true); }

    public PresentityServer(int port, boolean secure) throws IOException {
        try (InputStream seed = PresentityServer.class.getResourceAsStream("/stubs/seed.xml")) {
            state = StubState.load(seed);
        } catch (Exception ex) {
            throw new IOException("Unable to read stubs/seed.xml", ex);
        }
        this.secure = secure;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        socket = secure ? serverContext().getServerSocketFactory().createServerSocket(port, 50, local) : new ServerSocket(port, 50, local);
        // TLS 1.2 only: under TLS 1.3 the JVM hands trust managers the auth type "UNKNOWN", which the app's
        // trust manager (HttpHelper) rejects; with TLS 1.2 and an RSA key it gets "ECDHE_RSA".
        if (secure) ((SSLServerSocket) socket).setEnabledProtocols(new String[] {"TLSv1.2"});
        pool.execute(this::acceptLoop);
    }

    public int getPort() { return socket.getLocalPort(); }

    /** The server address as the app's settings hold it. */
    public String getAddress() { return "127.0.0.1:" + getPort(); }

    /** The telephony monitor that basic data names as external host (type 1); port 0 = none, the app then uses serverAddress:9692. */
    public void setTelephonyHost(String address, int port) { synchronized (state) { telephonyHost = address; telephonyPort = port; } }

    /** A diversion set outside the app (at the phone), active from now for the given hours. */
    public void divertFromPhone(String ext, int code, int hours) {
        synchronized (state) {
            Diversion d = new Diversion();
            d.id = state.newId(); d.code = code; d.from = state.now(); d.to = d.from.plusHours(hours);
            state.byExtension(ext).diversions.add(d);
        }
    }

    /** The ids of the user's active routes and active route group members, e.g. "[2]". */
    public String activeRoutes(String ext) {
        synchronized (state) {
            List<Integer> on = new ArrayList<>();
            for (Route rt : state.byExtension(ext).routes) if (rt.active) on.add(rt.id);
            return on.toString();
        }
    }

    /** A diversion the operator set for the user (source 0), active from now for the given hours; only the operator may change or remove it. */
    public void divertByOperator(String ext, int code, int hours) {
        synchronized (state) {
            Diversion d = new Diversion();
            d.id = state.newId(); d.code = code; d.from = state.now(); d.to = d.from.plusHours(hours); d.source = 0;
            state.byExtension(ext).diversions.add(d);
        }
    }

    private String telephonyHost = "";
    private int telephonyPort;

    /** What the stand-in holds of a group (id or extension): "ext:yes|no" per member, then "mode/source", e.g. "100:yes 101:no open/manual". */
    public String groupState(String group) {
        synchronized (state) {
            Group g = state.groupByIdOrExt(group);
            StringBuilder b = new StringBuilder();
            g.members.forEach((uid, on) -> b.append(state.users.get(uid).ext).append(on ? ":yes " : ":no "));
            return b.append(g.mode).append('/').append(g.modeSource).toString();
        }
    }

    /** Takes the user out of all groups (a user who is no member of any). */
    public void leaveAllGroups(String ext) {
        synchronized (state) { for (Group g : state.groups.values()) g.members.remove(state.byExtension(ext).uid); }
    }

    /** The push setting of the user's bit as the app last set it, e.g. "true {group=[g1]}"; null when never set. */
    public String pushConfig(String ext, int bit) {
        synchronized (state) {
            Push p = state.byExtension(ext).push.get(bit);
            return p == null ? null : p.value + " " + p.filters;
        }
    }

    /** Who reserved the group box's call with the other party (name, "" when none). */
    public String reservedBy(String box, String other) {
        synchronized (state) {
            for (Call c : state.calls) if (c.box.equals(box) && c.other.equals(other)) return c.tagName;
            return null;
        }
    }

    /** What the stand-in holds of the box's voicemails and recordings, one "from:kind:status:note" each, e.g. "102:voicemail:1:". */
    public List<String> messages(String box) {
        synchronized (state) {
            List<String> out = new ArrayList<>();
            for (Message m : state.messages) if (m.box.equals(box)) out.add(m.from + (m.recording ? ":recording:" : ":voicemail:") + m.status + ":" + m.note);
            return out;
        }
    }

    /** A call from the other party that reaches the box now. */
    public void callArrives(String box, String other, boolean missed) {
        synchronized (state) { state.addCall(box, "inbound", other, state.now(), 0).missed = missed; }
    }

    /** How many calls the stand-in holds in the box's history. */
    public int callCount(String box) {
        synchronized (state) { return (int) state.calls.stream().filter(c -> c.box.equals(box)).count(); }
    }

    /** The push token the app last sent for the user with configure-push ("" when none). */
    public String pushToken(String ext) {
        synchronized (state) { return state.byExtension(ext).pushToken; }
    }

    /** The user's schedules as the stand-in holds them: the schema elements the app last sent, as XML. */
    public String schedules(String ext) {
        synchronized (state) { return state.byExtension(ext).schemas; }
    }

    /** How many authenticated requests of the operation (e.g. "get-call-history") the stand-in has answered. */
    public int served(String action) {
        synchronized (state) { return served.getOrDefault(action, 0); }
    }

    private final Map<String, Integer> served = new java.util.HashMap<>();

    /** Tickets older than this answer 15 (expired). */
    public void setTicketLifetimeMillis(long millis) { synchronized (state) { state.ticketMillis = millis; } }

    @Override
    public void close() {
        try { socket.close(); } catch (IOException ignored) { }
        pool.shutdownNow();
    }

    /** Makes this JVM trust the stand-in's certificate (system trust store properties and default SSLContext). */
    public static synchronized void trustIt() {
        try (InputStream in = PresentityServer.class.getResourceAsStream("/stubs/truststore.p12")) {
            Path file = Files.createTempFile("presentity-stub-trust", ".p12");
            file.toFile().deleteOnExit();
            Files.write(file, in.readAllBytes());
            System.setProperty("javax.net.ssl.trustStore", file.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(Files.newInputStream(file), STORE_PASSWORD.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(ctx);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to trust the stand-in certificate", ex);
        }
    }

    /** Usage: PresentityServer [port] [http] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        PresentityServer server = new PresentityServer(port, !(args.length > 1 && args[1].equals("http")));
        System.out.println("Presentity stand-in on " + (server.secure ? "https" : "http") + "://" + server.getAddress() + "/presentity/api");
        Thread.currentThread().join();
    }

    private static SSLContext serverContext() throws IOException {
        try (InputStream in = PresentityServer.class.getResourceAsStream("/stubs/server.p12")) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception ex) {
            throw new IOException("Unable to load stubs/server.p12", ex);
        }
    }

    // ------------------------------------------------------------------ transport

    private static final class Response {
        final int status; final String type; final byte[] body; final String extraHeaders;
        Response(int status, String type, byte[] body, String extraHeaders) { this.status = status; this.type = type; this.body = body; this.extraHeaders = extraHeaders; }
    }

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException ex) {
                if (socket.isClosed()) return;
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            if (request.length < 2) return;
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = "chunked".equalsIgnoreCase(headers.get("transfer-encoding")) ? readChunked(in)
                    : in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Response r = handle(request[1], headers, body);
            String head = "HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + r.type
                    + "\r\nContent-Length: " + r.body.length + "\r\n" + r.extraHeaders + "Connection: close\r\n\r\n";
            OutputStream out = s.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(request[0])) out.write(r.body);
            out.flush();
        } catch (IOException | RuntimeException ignored) {
            // the client went away or the handshake failed
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0; size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
            out.write(in.readNBytes(size));
            readLine(in);
        }
        return out.toByteArray();
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private Response handle(String target, Map<String, String> headers, byte[] body) {
        Map<String, String> p = new HashMap<>();
        headers.forEach((k, v) -> { if (k.startsWith("x-ixdatix-")) p.put(k.substring(10), decode(v)); });
        int q = target.indexOf('?');
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.put(decode(pair.substring(0, eq)).toLowerCase(Locale.ROOT), decode(pair.substring(eq + 1)));
                else if (!pair.isEmpty()) p.put(decode(pair).toLowerCase(Locale.ROOT), "");
            }
        }
        Req r = new Req(p, new String(body, StandardCharsets.UTF_8));
        String action = r.s("action").toLowerCase(Locale.ROOT);
        synchronized (state) {
            Xml x = envelope();
            try {
                switch (action) {
                    case "get-version": break;
                    case "change-password": changePassword(r, x); break;
                    case "forgot-password": forgotPassword(r, x); break;
                    case "get-whitelabel-config": return xml(whitelabel());
                    case "get-ticket": {
                        User u = credentials(r);
                        if (u.mustChange) x.start("error").attr("code", 23).text("The password must be changed").end();
                        String ticket = UUID.randomUUID().toString().replace("-", "");
                        state.tickets.put(ticket, new Ticket(u.uid, u.pwGeneration, System.currentTimeMillis()));
                        x.leaf("ticket", ticket);
                        break;
                    }
                    default: {
                        User u = authenticate(r);
                        synchronized (state) { served.merge(action, 1, Integer::sum); }
                        Response binary = binary(action, r, u);
                        if (binary != null) return binary;
                        answer(action, r, u, x);
                    }
                }
                return xml(x.toString());
            } catch (ApiError e) {
                return xml(envelope().start("error").attr("code", e.code).text(e.getMessage()).end().toString());
            } catch (RuntimeException e) {
                return xml(envelope().start("error").attr("code", 9).text("Stand-in failure: " + e).end().toString());
            }
        }
    }

    private static Response xml(String text) {
        return new Response(200, CT_XML, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + text).getBytes(StandardCharsets.UTF_8), "");
    }

    private volatile int pbxId = 1;

    /** The PBX the server fronts (15 = gateway, which has group call history). */
    public void setPbxId(int id) { pbxId = id; }

    private volatile boolean profileIds = true;

    /** A server whose call profiles carry no profile ids (dial flags without profile-id, as before device classes). */
    public void withoutProfileIds() { profileIds = false; }

    private Xml envelope() {
        return new Xml().start("presentity").attr("version", "36.0").attr("api-version", "36.0").attr("pbx-id", pbxId)
                .attr("license-id", "LIC-STUB").attr("system-id", "SYS-STUB");
    }

    private static final class Req {
        final Map<String, String> p; final String body;
        Req(Map<String, String> p, String body) { this.p = p; this.body = body; }
        String s(String name) { return p.getOrDefault(name, "").trim(); }
        boolean b(String name) { String v = s(name); return v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true") || v.equals("1"); }
        int i(String name, int dflt) {
            String v = s(name);
            if (v.isEmpty()) return dflt;
            try { return Integer.parseInt(v); } catch (NumberFormatException ex) { throw new ApiError(9, "Bad value for " + name + ": " + v); }
        }
    }

    // ------------------------------------------------------------------ authentication

    private User authenticate(Req r) {
        String ticket = r.s("ticket");
        if (ticket.isEmpty()) return credentials(r);
        Ticket t = state.tickets.get(ticket);
        if (t == null) throw new ApiError(16, "Unknown ticket");
        User u = state.users.get(t.uid);
        if (t.generation != u.pwGeneration) throw new ApiError(25, "The password was changed on another device");
        if (System.currentTimeMillis() - t.issued > state.ticketMillis) {
            state.tickets.remove(ticket);
            throw new ApiError(15, "The ticket has expired");
        }
        return u;
    }

    private User credentials(Req r) {
        String login = r.s("username").isEmpty() ? r.s("extension") : r.s("username");
        User u = state.byLogin(login);
        String password = r.p.getOrDefault("password", "");
        if (u != null && u.password.equals(password)) return u;
        throw new ApiError(4, "Invalid username or password");
    }

    private void changePassword(Req r, Xml x) {
        User u = state.byLogin(r.s("extension"));
        String old = r.p.getOrDefault("old", ""), neu = r.p.getOrDefault("new", "");
        int code = 0;
        String text = "Password changed";
        if (u == null) { code = 1; text = "Unknown user"; }
        else if (!state.features.getOrDefault("changepassword", false)) { code = 9; text = "The password change is not allowed"; }
        else if (!u.password.equals(old)) { code = 10; text = "The old password is wrong"; }
        else if (neu.length() < state.minPassword || neu.length() > state.maxPassword || neu.equals(old)) {
            code = 11; text = "The new password must have " + state.minPassword + " to " + state.maxPassword + " characters and differ from the old one";
        } else {
            u.password = neu;
            u.pwGeneration++;
            u.mustChange = false;
        }
        x.start("changepassword").attr("errorcode", code).text(text).end();
    }

    private void forgotPassword(Req r, Xml x) {
        User u = state.byLogin(r.s("extension"));
        x.start("forgotpassword");
        if (!state.features.getOrDefault("forgotpassword", false)) x.attr("errorcode", 9).text("Password reset is not allowed");
        else if (u == null) x.attr("errorcode", 10).text("Unknown user");
        else if (u.email.isEmpty()) x.attr("errorcode", 11).text("No e-mail address is registered for this user");
        else x.attr("email", u.email).attr("errorcode", 0).text("A new password has been sent to " + u.email);
        x.end();
    }

    // ------------------------------------------------------------------ operations

    private void answer(String action, Req r, User u, Xml x) {
        switch (action) {
            case "configure-push": u.pushToken = r.s("token"); break;
            case "get-basic-data": basicData(u, x); break;
            case "get-features": features(x, false); break;
            case "get-schedules": x.start("schemas").raw(state.template).raw(u.schemas).end(); break;
            case "update-schedules": updateSchedules(r, u); break;
            case "get-groups": groups(u, x); break;
            case "get-all-groups": allGroups(u, x); break;
            case "group-logon": case "group-logoff": groupLogon(r, u, x, action.equals("group-logon")); break;
            case "set-group-mode": setGroupMode(r, u, x); break;
            case "execute-quickbutton": executeQuickbutton(r, u, x); break;
            case "update-quickbutton": updateQuickbutton(r, u, x); break;
            case "remove-quickbutton":
                if (!u.quickbuttons.removeIf(q -> q.id == r.i("id", 0))) throw new ApiError(10, "Unknown quick button");
                x.leaf("information", "Remove quickbutton(success)");
                break;
            case "get-buddies":
                x.start("buddies");
                for (int id : u.buddies) if (state.users.containsKey(id)) buddy(state.users.get(id), "buddy", x);
                x.end();
                break;
            case "add-buddy": addBuddy(r, u, x); break;
            case "remove-buddy":
                u.buddies.remove(user(r.i("uid", 0)).uid);
                x.start("remove_buddy").attr("resp-code", 1).text("success").end();
                break;
            case "get-userinfo": userinfo(user(r.i("uid", 0)), u, x, true); break;
            case "get-userinfo-multi":
                x.start("userinfos");
                for (String id : r.s("uids").split(",")) {
                    User m = id.isBlank() ? null : state.users.get(Integer.parseInt(id.trim()));
                    if (m != null) userinfo(m, u, x, false);
                }
                x.end();
                break;
            case "search": search(r, u, x); break;
            case "open-phone": {
                LocalDateTime now = state.now();
                u.diversions.removeIf(d -> !d.from.isAfter(now));
                x.start("open_phone").attr("state", 1).text("Open phone(success)").end();
                break;
            }
            case "create-ic": case "update-ic": saveDiversion(r, u, x, action.equals("create-ic")); break;
            case "delete-ic": deleteDiversion(r, u, x); break;
            case "get-ics": diversions(r, u, x); break;
            case "get-active-ic": {
                Diversion d = state.active(u);
                x.start("active_ic");
                if (d != null) {
                    x.attr("code", d.code).attr("code-desc", codeName(d.code)).attr("flags", d.flags()).attr("return-date", StubState.local(d.to))
                            .attr("to-date", d.to == null ? "29990101" : d.to.format(DateTimeFormatter.BASIC_ISO_DATE))
                            .attr("to-time", d.to == null ? "0000" : d.to.format(DateTimeFormatter.ofPattern("HHmm")));
                }
                x.end();
                break;
            }
            case "archive-voicemail": case "archive-recording": case "set-message-status": {
                Message m = message(r, u);
                m.status = action.equals("set-message-status") ? r.i("status", m.status) : r.b("archive") ? 4 : 1;
                x.leaf("information", "Message status set(success)").start("message_details");
                message(m, x);
                x.end();
                break;
            }
            case "delete-voicemail": case "delete-recording": {
                Message m = message(r, u);
                state.messages.remove(m);
                for (Call c : state.calls) if (c.vmId == m.id) c.vmId = 0;
                x.leaf("information", "Message deleted");
                break;
            }
            case "forward-voicemail": forwardVoicemail(r, u, x); break;
            case "voicemail-played": {
                Message m = message(r, u);
                if (m.status == 0) m.status = 1;
                x.leaf("information", "ok");
                break;
            }
            case "set-note": message(r, u).note = r.s("note"); x.start("set_note").end(); break;
            case "get-call-history": callHistory(r, u, x); break;
            case "get-group-call-history": groupCallHistory(r, u, x); break;
            case "reserve-call-history": reserveCall(r, u, x); break;
            case "clear-call-history": clearCallHistory(r, u, x); break;
            case "set-call-profile": {
                DeviceClass c = state.classes.stream().filter(k -> k.id.equalsIgnoreCase(r.s("class"))).findFirst()
                        .orElseThrow(() -> new ApiError(10, "Unknown device class"));
                Profile pr = state.profile(r.s("profile"));
                if (pr == null) throw new ApiError(10, "Unknown call profile");
                u.classProfiles.put(c.id, pr.profileId);
                x.start("set_class").end();
                classes(u, x);
                break;
            }
            case "set-call-recording":
                if (!"1".equals(state.acl.get("allow-to-change-call-recording-status"))) throw new ApiError(9, "Not allowed");
                u.recordingFlags = r.i("flags", 0);
                x.start("set-call-recording").end();
                break;
            case "lookup-number": {
                String n = r.s("number").replace(" ", "");
                x.start("directory_items");
                for (User m : state.users.values())
                    if (!n.isEmpty() && (m.ext.equals(n) || m.mobile.equals(n))) x.start("item").attr("name", m.name()).text(n).end();
                x.end();
                break;
            }
            case "set-route": {
                User t = r.s("extension").isEmpty() ? u : state.byExtension(r.s("extension"));
                if (t == null) throw new ApiError(10, "Unknown user");
                int id = r.i("route", 0);
                Route on = t.routes.stream().filter(k -> k.id == id).findFirst().orElseThrow(() -> new ApiError(10, "Unknown route"));
                for (Route k : t.routes) if (k.group == on.group) k.active = k == on; // one active route, or one active member per group
                x.leaf("information", "Set route(success)");
                break;
            }
            case "set-push-config": setPushConfig(r, u, x); break;
            case "get-image-info": imageInfo(r, x); break;
            case "get-recipients":
                x.start("recipients");
                for (User m : state.users.values()) {
                    if (m != u) x.start("recipient").attr("id", m.uid).leaf("name", m.name()).leaf("extension", m.ext).end();
                }
                x.end();
                break;
            default: throw new ApiError(9, "Unknown action: " + action);
        }
    }

    // ------------------------------------------------------------------ basic data, settings, features

    private void basicData(User u, Xml x) {
        x.start("username").attr("extension", u.ext).attr("flexi-user-id", u.uid).attr("company-guid", "C-STUB").text(u.name()).end();
        classes(u, x);
        x.start("settings");
        state.settings.forEach(x::leaf);
        x.leaf("call-recording", u.recordingFlags);
        x.start("mex-mode").attr("enabled", state.features.getOrDefault("mex", false) ? 1 : 0).attr("allow-change", 0).end();
        x.start("acl");
        state.acl.forEach(x::leaf);
        x.end().start("behaviours");
        state.behaviours.forEach((k, v) -> x.start("behaviour").attr("name", k).attr("value", v).end());
        x.end().start("searchSources");
        state.searchSources.forEach((k, v) -> x.start("searchSource").attr("title", k).attr("url", v).end());
        x.end();
        dialFlags(u, x);
        if (telephonyPort > 0) x.start("externalhosts").start("externalhost").attr("address", telephonyHost).attr("port", telephonyPort).attr("type", 1).end().end();
        x.end().start("pabxcodes");
        for (Code c : state.codes.values()) {
            x.start("pabxcode").attr("code", c.id).leaf("name", c.name).leaf("allow_from_date", true).leaf("allow_from_time", true)
                    .leaf("allow_to_date", true).leaf("allow_to_time", true).leaf("num_days", c.days).leaf("num_hours", c.hours)
                    .leaf("num_mins", c.mins).start("allow_next_working_day").attr("default", c.defaultNwd).text(c.nwd).end()
                    .start("allow_forever").attr("default", c.defaultForever).text(c.forever).end()
                    .leaf("default_open", c.defaultOpen).leaf("allow_open", c.allowOpen)
                    .start("default_fwd_classes").attr("fixed", true).attr("mobile", true).end().end();
        }
        x.end().start("quick_buttons");
        for (Quickbutton q : u.quickbuttons) {
            x.start("button").attr("id", q.id).attr("type", q.type).attr("time-data", q.timeData).attr("open-phone", q.open)
                    .attr("redirect-number", q.redirect).attr("message", q.message).attr("code", q.code)
                    .attr("flags", (q.fixed ? 0x10 : 0) | (q.mobile ? 0x20 : 0))
                    .leaf("name", q.name).leaf("description", q.description).leaf("call_profile", q.profile).end();
        }
        x.end();
        features(x, true);
        if (u.routes.stream().anyMatch(rt -> rt.group > 0)) {
            x.start("routes");
            for (Route g : u.routes) {
                if (g.group == 0 || u.routes.stream().filter(rt -> rt.group == g.group).findFirst().get() != g) continue;
                x.start("routegroup").attr("id", g.group).attr("name", g.groupName);
                for (Route rt : u.routes) {
                    if (rt.group == g.group) x.start("member").attr("id", rt.id).attr("active", rt.active ? "yes" : "no").attr("value", rt.mobile ? "yes" : "no").end();
                }
                x.end();
            }
            x.end();
        } else if (u.routes.size() >= 2) {
            x.start("routes");
            for (Route rt : u.routes) x.start("route").attr("id", rt.id).attr("active", rt.active ? "yes" : "no").leaf("name", rt.name).end();
            x.end();
        }
        Diversion d = state.active(u);
        x.start("active_ic");
        if (d != null) x.attr("code", d.code).attr("code-desc", codeName(d.code)).attr("flags", d.flags()).attr("return-date", StubState.local(d.to));
        x.end();
        pushConfigs(u, x);
        x.start("generic-features");
        state.genericFeatures.forEach((k, v) -> x.start("generic-feature").attr("feature_key", k).attr("is_enabled", v).end());
        x.end();
    }

    private void features(Xml x, boolean basic) {
        Map<String, Boolean> f = state.features;
        boolean groups = f.getOrDefault("groups", false);
        x.start("features").start("feature_groups").attr("all", groups).attr("multi", groups);
        if (basic) x.attr("supports-modes", groups).attr("advance", groups).attr("show-calls", groups);
        x.text(groups).end();
        if (basic) {
            f.forEach((k, v) -> { if (!k.equals("groups") && !k.equals("mex")) x.leaf("feature_" + k, v); });
        } else {
            x.leaf("feature_buddies", f.getOrDefault("buddies", false))
                    .start("feature_mex").attr("routing", f.getOrDefault("routing", false)).text(f.getOrDefault("mex", false)).end()
                    .leaf("feature_callhistory", f.getOrDefault("callhistory", false))
                    .leaf("feature_forgotpassword", f.getOrDefault("forgotpassword", false))
                    .leaf("feature_changepassword", f.getOrDefault("changepassword", false));
        }
        x.end();
    }

    private void dialFlags(User u, Xml x) {
        x.start("dial-flags");
        for (Profile p : state.profiles) {
            x.start("dial-flag").attr("id", p.id).attr("title", p.title).attr("kind", p.kind).attr("profile-id", profileIds ? p.profileId : "").attr("display-number", u.ext).end();
        }
        x.end();
    }

    private void classes(User u, Xml x) {
        x.start("classes");
        for (DeviceClass c : state.classes) {
            Profile p = state.profile(u.classProfiles.getOrDefault(c.id, c.defaultProfile));
            x.start("class").attr("class-id", c.id).attr("title", c.title).attr("device-count", c.devices).attr("profile-id", p.profileId)
                    .attr("profile-title", p.title).attr("profile-display-number", u.ext).attr("profile-kind", p.kind).end();
        }
        x.end();
    }

    private void pushConfigs(User u, Xml x) {
        x.start("push-configs");
        u.push.forEach((bit, p) -> {
            x.start("push-config").attr("bit", bit).attr("value", p.value);
            if (p.value) {
                p.filters.forEach((key, values) -> {
                    x.start("filter").attr("key", key);
                    values.forEach(v -> x.leaf("value", v));
                    x.end();
                });
            }
            x.end();
        });
        x.end();
    }

    private void setPushConfig(Req r, User u, Xml x) {
        int bit = r.i("bit", -1);
        if (bit < 0 || bit > 31) throw new ApiError(9, "Bad push bit");
        Push p = u.push.computeIfAbsent(bit, b -> new Push());
        p.value = r.i("value", 0) != 0;
        String key = r.s("key");
        if (!key.isEmpty()) {
            LinkedHashSet<String> values = p.filters.computeIfAbsent(key, k -> new LinkedHashSet<>());
            for (String v : r.s("values").split(",")) {
                if (v.isBlank()) continue;
                if (r.s("filter-action").equalsIgnoreCase("remove")) values.remove(v.trim()); else values.add(v.trim());
            }
            if (values.isEmpty()) p.filters.remove(key);
        }
        pushConfigs(u, x);
    }

    private void updateSchedules(Req r, User u) {
        try {
            org.w3c.dom.Element root = StubState.parse(r.body);
            if (!root.getTagName().equals("schemas")) throw new ApiError(9, "Expected a schemas document");
            for (org.w3c.dom.Element schema : StubState.children(root)) {
                if (schema.getElementsByTagName("weekday").getLength() == 0) throw new ApiError(9, "A schedule needs at least one workday");
            }
            u.schemas = StubState.serialize(StubState.children(root));
        } catch (ApiError e) {
            throw e;
        } catch (Exception e) {
            throw new ApiError(9, "Unreadable schedule document: " + e.getMessage());
        }
    }

    private String whitelabel() {
        return new Xml().start("whitelabel").start("privacy-url").attr("title", "Privacy").text("https://www.example.com/privacy").end()
                .start("support-url").attr("title", "Support").text("https://www.example.com/support").end()
                .start("description").attr("title", "Web").attr("link", "https://www.example.com").attr("type", "web").text("Presentity stand-in").end()
                .start("color").attr("key", "primary").attr("alpha", 255).attr("red", 0).attr("green", 80).attr("blue", 160).end()
                .start("servers").attr("allow-override", true).attr("enabled", true).start("server").attr("name", "Stand-in")
                .attr("address", getAddress()).attr("scheme", secure ? "https" : "http").attr("enabled", true).attr("default", true).toString();
    }

    // ------------------------------------------------------------------ groups

    private Group group(String key) {
        Group g = state.groupByIdOrExt(key);
        if (g == null) throw new ApiError(10, "Unknown group " + key);
        return g;
    }

    private Mode mode(Group g) {
        for (Mode m : state.modes) if (m.id.equals(g.mode)) return m;
        return state.modes.get(0);
    }

    private void groups(User u, Xml x) {
        x.start("groups");
        for (Group g : state.groups.values()) {
            if (!g.members.containsKey(u.uid)) continue;
            x.start("group").attr("id", g.id).attr("extension", g.ext).attr("logged-on", g.members.get(u.uid) ? "yes" : "no").leaf("name", g.name).start("members");
            g.members.forEach((uid, on) -> x.start("member").attr("uid", uid).attr("extension", state.users.get(uid).ext)
                    .attr("logged-on", on ? "yes" : "no").text(state.users.get(uid).name()).end());
            x.end().start("modes").attr("active-id", g.mode).attr("active-source", g.modeSource);
            for (Mode m : state.modes) x.start("mode").attr("id", m.id).attr("state", m.state).text(m.name).end();
            x.end().end();
        }
        x.end();
    }

    private void allGroups(User u, Xml x) {
        x.start("all-groups");
        for (Group g : state.groups.values()) {
            x.start("all-group").attr("id", g.id).attr("name", g.name).attr("address", g.ext).attr("member", g.members.containsKey(u.uid))
                    .attr("loggedOn", Boolean.TRUE.equals(g.members.get(u.uid))).attr("mode", mode(g).name)
                    .attr("open", mode(g).state.equals("open") ? 1 : 0).end();
        }
        x.end();
    }

    private void groupLogon(Req r, User u, Xml x, boolean on) {
        User t = r.s("target").isEmpty() ? u : state.byExtension(r.s("target"));
        if (t == null) throw new ApiError(10, "Unknown user " + r.s("target"));
        if (t != u && !"1".equals(state.acl.get("allow-login-others-in-groups"))) throw new ApiError(9, "Not allowed to log on others");
        List<Group> list = new ArrayList<>();
        if (r.s("group").isEmpty() || r.s("group").equals("0")) {
            for (Group g : state.groups.values()) if (g.members.containsKey(t.uid)) list.add(g);
        } else {
            Group g = group(r.s("group"));
            if (!g.members.containsKey(t.uid)) throw new ApiError(10, t.name() + " is not a member of " + g.name);
            list.add(g);
        }
        for (Group g : list) g.members.put(t.uid, on);
        x.leaf("information", on ? "Group logon(success)" : "Group logoff(success)");
        groups(u, x);
    }

    private void setGroupMode(Req r, User u, Xml x) {
        if (!"1".equals(state.acl.get("allow-to-change-groupmode"))) throw new ApiError(9, "Not allowed to change the group mode");
        Group g = group(r.s("group"));
        if (r.s("mode").equals("-1")) { // revert to schedule
            g.mode = g.scheduleMode;
            g.modeSource = "schedule";
        } else {
            if (state.modes.stream().noneMatch(m -> m.id.equals(r.s("mode")))) throw new ApiError(10, "Unknown group mode " + r.s("mode"));
            g.mode = r.s("mode");
            g.modeSource = "manual";
        }
        x.start("set_group_mode").end();
        groups(u, x);
    }

    // ------------------------------------------------------------------ colleagues

    private User user(int uid) {
        User m = state.users.get(uid);
        if (m == null) throw new ApiError(10, "Unknown user " + uid);
        return m;
    }

    private String codeName(int code) {
        Code c = state.codes.get(code);
        return c == null ? "Code " + code : c.name;
    }

    private void diverted(User m, Diversion d, Xml x) {
        boolean diverted = d != null && !d.open;
        x.start("diverted").attr("destination-all", diverted ? d.dest : "").text(diverted).end();
    }

    private void buddy(User m, String tag, Xml x) {
        Diversion d = state.active(m);
        x.start(tag).attr("id", m.uid).attr("extension", m.ext).attr("dialable_number", m.ext).attr("mobile_dialable_number", m.mobile)
                .attr("monitor-failure", false).attr("image-hash", m.photoHash()).leaf("name", m.name()).leaf("onhook", m.onhook);
        diverted(m, d, x);
        if (d != null) {
            x.start("info").attr("code", d.code).attr("flag", d.flags()).attr("message", d.message)
                    .attr("return-date", state.full(d.to == null ? LocalDateTime.parse(StubState.UFN) : d.to)).text(codeName(d.code)).end();
        }
        x.end();
    }

    private void addBuddy(Req r, User u, Xml x) {
        User m = user(r.i("uid", 0));
        x.start("add_buddy");
        if (m == u) x.attr("resp-code", 3).text("You cannot add yourself");
        else if (!u.buddies.contains(m.uid) && u.buddies.size() >= state.maxFavorites) x.attr("resp-code", 2).text("limit");
        else { u.buddies.add(m.uid); x.attr("resp-code", 1).text("success"); }
        x.end();
    }

    private void userinfo(User m, User viewer, Xml x, boolean detailed) {
        Diversion d = state.active(m);
        x.start("userinfo").attr("id", m.uid).attr("extension", m.ext).attr("dialable_number", m.ext).attr("mobile_dialable_number", m.mobile)
                .attr("firstname", m.first).attr("lastname", m.last).attr("email", m.email).attr("buddy", viewer.buddies.contains(m.uid))
                .attr("status-info", d == null ? "" : codeName(d.code)).attr("monitor-failure", false).attr("voicemail-user", true);
        diverted(m, d, x);
        if (d != null) {
            x.start("active_ic").attr("code", d.code).attr("flag", d.flags())
                    .attr("return-date", state.full(d.to == null ? LocalDateTime.parse(StubState.UFN) : d.to)).text(codeName(d.code)).end();
        }
        if (detailed) {
            x.start("dynamicdata");
            for (Field f : m.fields) {
                x.start("data").attr("id", f.id).attr("title", f.title).attr("value", f.value).attr("type", f.type).attr("prio", f.prio)
                        .attr("flags", f.flags).attr("function", f.function).attr("showing", true);
                if (!f.dialable.isEmpty()) x.attr("dialable_number", f.dialable);
                x.end();
            }
            x.end().start("current_ic").attr("total", m.diversions.size());
            for (Diversion k : m.diversions) ic(k, k == d, x);
            x.end().start("groups");
            for (Group g : state.groups.values()) {
                if (!g.members.containsKey(m.uid)) continue;
                Mode mode = mode(g);
                x.start("group").attr("id", g.id).attr("address", g.ext).attr("name", g.name).attr("logged-on", g.members.get(m.uid))
                        .attr("mode-id", mode.id).attr("mode-name", mode.name).attr("mode-state", mode.state).attr("mode-source", g.modeSource).end();
            }
            x.end().start("userinfosettings");
            dialFlags(m, x);
            x.end();
        }
        x.end();
    }

    private void search(Req r, User u, Xml x) {
        String q = r.s("q").toLowerCase(Locale.ROOT);
        x.start("search_results");
        for (User m : state.users.values()) {
            if (m != u && (m.name().toLowerCase(Locale.ROOT).contains(q) || m.ext.startsWith(q) || m.email.toLowerCase(Locale.ROOT).contains(q)
                    || m.fields.stream().anyMatch(f -> (f.function & 1) == 1 && f.value.toLowerCase(Locale.ROOT).contains(q)))) {
                buddy(m, u.buddies.contains(m.uid) ? "buddy" : "user", x);
            }
        }
        for (Group g : state.groups.values()) {
            if (g.name.toLowerCase(Locale.ROOT).contains(q) || g.ext.startsWith(q)) {
                x.start("telephony-group").attr("id", g.id).attr("extension", g.ext).attr("dialable_number", g.ext)
                        .attr("member", g.members.containsKey(u.uid)).attr("loggedOn", Boolean.TRUE.equals(g.members.get(u.uid)))
                        .attr("mode", mode(g).name).attr("open", mode(g).state.equals("open") ? 1 : 0).leaf("name", g.name).end();
            }
        }
        x.end();
    }

    private void imageInfo(Req r, Xml x) {
        x.start("images");
        for (String row : r.s("rows").split(";")) {
            String[] f = row.split(":", -1);
            User m = f.length < 2 ? null : f[0].matches("\\d+") ? state.users.get(Integer.parseInt(f[0])) : state.byExtension(f[1]);
            if (m == null) continue;
            // 1: the user has no photo (any cached copy is gone), 3: the app's copy (its hash) is current, 2: download it
            String hash = m.photoHash();
            x.start("image").attr("status", hash.isEmpty() ? 1 : f.length > 2 && f[2].equals(hash) ? 3 : 2).attr("hash", hash).attr("uid", m.uid).attr("number", m.ext)
                    .attr("first-name", m.first).attr("last-name", m.last).attr("number-field-desc", "").attr("type", 1).attr("src", "").end();
        }
        x.end();
    }

    // ------------------------------------------------------------------ diversions and quick buttons

    private void ic(Diversion d, boolean active, Xml x) {
        x.start("ic").attr("id", d.id).attr("delete", d.source != 0).attr("modify", d.source != 0).attr("active", active)
                .leaf("code", d.code).leaf("name", codeName(d.code)).leaf("date_start", StubState.local(d.from)).leaf("date_end", StubState.local(d.to))
                .leaf("phone_open", d.open).start("source").attr("id", d.source).end();
        if (!d.dest.isEmpty()) x.leaf("redirect_number", d.dest);
        x.start("flags").attr("ufn", d.to == null).attr("nwd", d.nwd).text(d.flags()).end();
        if (!d.message.isEmpty()) x.leaf("message", d.message);
        if (!d.profile.isEmpty()) x.leaf("call_profile", d.profile);
        x.end();
    }

    private void diversions(Req r, User u, Xml x) {
        Diversion active = state.active(u);
        List<Diversion> list = new ArrayList<>(u.diversions);
        list.sort(Comparator.comparing((Diversion d) -> d != active).thenComparing(d -> d.from));
        int limit = r.i("limit", -1);
        x.start("current_ic").attr("total", list.size());
        for (int i = 0; i < list.size() && (limit <= 0 || i < limit); i++) ic(list.get(i), list.get(i) == active, x);
        x.end();
    }

    /** Digits yyyyMMdd and HHmm; an empty date with a time means today, both empty gives null. */
    private LocalDateTime when(String date, String time) {
        date = date.replaceAll("\\D", "");
        time = time.replaceAll("\\D", "");
        if (date.isEmpty() && time.isEmpty()) return null;
        try {
            LocalDate day = date.isEmpty() ? state.now().toLocalDate() : LocalDate.parse(date.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
            LocalTime at = time.isEmpty() ? LocalTime.MIDNIGHT : LocalTime.of(Integer.parseInt(time.substring(0, 2)), Integer.parseInt(time.substring(2, 4)));
            return day.atTime(at);
        } catch (RuntimeException ex) {
            throw new ApiError(9, "Bad date or time: " + date + " " + time);
        }
    }

    /** The end a reason code gives by default, counted from the start; null = until further notice. */
    private LocalDateTime defaultEnd(Code c, LocalDateTime from) {
        if (c.defaultForever) return null;
        if (c.defaultNwd) return state.nextWorkingDay(from);
        if (c.days + c.hours + c.mins == 0) return null;
        return from.plusDays(c.days).plusHours(c.hours).plusMinutes(c.mins);
    }

    private Code code(int id) {
        Code c = state.codes.get(id);
        if (c == null) throw new ApiError(9, "Unknown reason code " + id);
        return c;
    }

    /** A diversion that starts now replaces the one that is active. */
    private void addDiversion(User t, Diversion d) {
        LocalDateTime now = state.now();
        if (!d.from.isAfter(now)) t.diversions.removeIf(k -> !k.from.isAfter(now));
        t.diversions.add(d);
    }

    private void saveDiversion(Req r, User u, Xml x, boolean create) {
        User t = state.users.get(r.i("uid", 0));
        if (t == null) t = r.s("extension").isEmpty() ? u : state.byExtension(r.s("extension"));
        if (t == null) throw new ApiError(10, "Unknown user " + r.s("extension"));
        if (t != u && !"1".equals(state.acl.get("allow-divert-other"))) throw new ApiError(9, "Not allowed to divert others");
        Diversion d;
        if (create) {
            d = new Diversion();
            d.id = state.newId();
        } else {
            int id = r.i("id", 0);
            d = t.diversions.stream().filter(k -> k.id == id).findFirst().orElseThrow(() -> new ApiError(10, "Unknown diversion " + id));
            if (d.source == 0) throw new ApiError(9, "The operator's diversion can only be changed by the operator");
        }
        Code c = code(r.i("code", 0));
        LocalDateTime now = state.now(), from = when(r.s("from-date"), r.s("from-time"));
        from = from == null ? now : from;
        LocalDateTime to = r.b("ufn") ? null : r.b("nwd") ? state.nextWorkingDay(from) : when(r.s("to-date"), r.s("to-time"));
        if (to == null && !r.b("ufn") && r.s("to-date").isEmpty() && r.s("to-time").isEmpty()) to = defaultEnd(c, from);
        if (to != null && (!to.isAfter(from) || !to.isAfter(now))) throw new ApiError(9, "The diversion ends before it starts");
        String dest = r.s("destination");
        if (!dest.isEmpty() && "1".equals(state.acl.get("forbid-other-destination"))) throw new ApiError(9, "Other destinations are not allowed");
        d.code = c.id; d.from = from; d.to = to; d.nwd = r.b("nwd"); d.open = r.b("open-phone"); d.dest = dest;
        d.message = r.s("message"); d.fixed = r.b("fixed"); d.mobile = r.b("mobile"); d.profile = r.s("call-profile");
        d.source = t == u ? 1 : 2;
        if (create) {
            addDiversion(t, d);
            x.leaf("create_ic", "HVD proxy: create IC(success)");
        } else {
            x.leaf("update_ic", "HVD proxy: update IC(success)");
        }
    }

    private void deleteDiversion(Req r, User u, Xml x) {
        int id = r.i("id", 0);
        User t = r.s("extension").isEmpty() ? u : state.byExtension(r.s("extension"));
        if (t == null) throw new ApiError(10, "Unknown user " + r.s("extension"));
        if (t.diversions.stream().anyMatch(d -> d.id == id && d.source == 0)) throw new ApiError(9, "The operator's diversion can only be removed by the operator");
        if (!t.diversions.removeIf(d -> d.id == id)) throw new ApiError(10, "Unknown diversion " + id);
        x.leaf("information", "HVD proxy: delete IC(success)");
    }

    private void executeQuickbutton(Req r, User u, Xml x) {
        int id = r.i("id", 0);
        Quickbutton q = u.quickbuttons.stream().filter(k -> k.id == id).findFirst().orElseThrow(() -> new ApiError(10, "Unknown quick button " + id));
        Code c = code(q.code);
        LocalDateTime now = state.now(), to;
        String digits = q.timeData.replaceAll("\\D", "");
        switch (q.type.toLowerCase(Locale.ROOT)) {
            case "ufn": to = null; break;
            case "nwd": to = state.nextWorkingDay(now); break;
            case "addtime":
                int n = digits.isEmpty() ? 0 : Integer.parseInt(digits);
                to = now.plusMinutes(n); // a minute count, as the editor writes it
                break;
            case "absolute":
                if (digits.length() >= 12) { to = when(digits.substring(0, 8), digits.substring(8, 12)); break; }
                to = when("", digits.length() == 4 ? digits : "");
                if (to != null && !to.isAfter(now)) to = to.plusDays(1);
                break;
            default: to = defaultEnd(c, now);
        }
        Diversion d = new Diversion();
        d.id = state.newId(); d.code = c.id; d.from = now; d.to = to; d.nwd = q.type.equalsIgnoreCase("nwd"); d.open = q.open;
        d.dest = q.redirect; d.message = q.message; d.fixed = q.fixed; d.mobile = q.mobile; d.profile = q.profile;
        addDiversion(u, d);
        x.leaf("information", "Execute quickbutton(success)");
    }

    /** Refusals as the editor shows them (QuickbuttonEditFragment): 1001 on the name field, 1002 as a toast. */
    private void updateQuickbutton(Req r, User u, Xml x) {
        int id = r.i("id", 0);
        Quickbutton q;
        if (id == 0) {
            q = new Quickbutton();
            q.id = state.newId();
        } else {
            q = u.quickbuttons.stream().filter(k -> k.id == id).findFirst().orElseThrow(() -> new ApiError(1002, "Unknown quick button " + id));
        }
        if (r.s("name").isEmpty()) throw new ApiError(1001, "A quick button needs a name");
        if (u.quickbuttons.stream().anyMatch(k -> k != q && k.name.equalsIgnoreCase(r.s("name")))) {
            throw new ApiError(1001, "A quick button named " + r.s("name") + " already exists");
        }
        if (!state.codes.containsKey(r.i("code", 0))) throw new ApiError(1002, "Unknown reason code " + r.i("code", 0));
        q.code = code(r.i("code", 0)).id;
        q.name = r.s("name"); q.type = r.s("time-type"); q.timeData = r.s("time-data"); q.open = r.b("open-phone");
        q.redirect = r.s("redirect-number"); q.message = r.s("message"); q.fixed = r.b("fixed"); q.mobile = r.b("mobile");
        q.profile = r.s("call-profile");
        if (id == 0) u.quickbuttons.add(q);
        x.start("quickbutton").attr("id", q.id).end();
    }

    // ------------------------------------------------------------------ voicemail, recordings, call history

    /** The mailbox (user or group extension) the user may read; empty = own. */
    private String box(String target, User u) {
        if (target.isEmpty() || target.equals(u.ext)) return u.ext;
        Group g = state.groupByIdOrExt(target);
        if (g == null) throw new ApiError(10, "Unknown mailbox " + target);
        if (!g.members.containsKey(u.uid)) throw new ApiError(9, "Not a member of " + g.name);
        return g.ext;
    }

    private Message message(Req r, User u) {
        int id = r.i("msgid", 0);
        for (Message m : state.messages) {
            if (m.id == id) {
                box(m.box, u);
                return m;
            }
        }
        throw new ApiError(10, "Unknown message " + id);
    }

    private void message(Message m, Xml x) {
        x.start(m.recording ? "callrecording" : "voicemail").attr("id", m.id).attr("call_history_id", m.historyId == 0 ? "" : m.historyId)
                .leaf("status", m.status).leaf("ani", m.from).leaf("dialable_number", m.from).leaf("length", m.length)
                .leaf("sender", m.sender).leaf("date_created", state.full(m.created));
        if (!m.note.isEmpty()) x.leaf("note", m.note);
        x.end();
    }

    private void forwardVoicemail(Req r, User u, Xml x) {
        Message m = message(r, u);
        String dest = r.s("destination");
        User t = state.byExtension(dest);
        if (t == null && dest.matches("\\d+")) t = state.users.get(Integer.parseInt(dest));
        Group g = t == null ? state.groupByIdOrExt(dest) : null;
        if (t == null && g == null) throw new ApiError(10, "Unknown recipient " + dest);
        Message copy = new Message();
        copy.id = state.newId(); copy.box = t != null ? t.ext : g.ext; copy.from = m.from; copy.sender = u.name();
        copy.length = m.length; copy.created = state.now();
        Call c = state.addCall(copy.box, "voicemail", copy.from, copy.created, copy.length);
        c.vmId = copy.id;
        copy.historyId = c.id;
        state.messages.add(copy);
        x.leaf("information", "Message forwarded");
    }

    private LocalDateTime before(String value) {
        if (value.isEmpty()) return null;
        try {
            return java.time.OffsetDateTime.parse(value, StubState.FULL)
                    .atZoneSameInstant(java.time.ZoneOffset.ofTotalSeconds(state.utcOffset)).toLocalDateTime();
        } catch (RuntimeException ex) {
            try { return LocalDateTime.parse(value.substring(0, Math.min(19, value.length())), StubState.LOCAL); } catch (RuntimeException e) { return null; }
        }
    }

    private void calls(String box, boolean group, int count, LocalDateTime before, int only, Xml x) {
        List<Call> list = new ArrayList<>();
        for (Call c : state.calls) {
            if (c.box.equals(box) && (before == null || c.time.isBefore(before)) && (only <= 0 || c.id == only) && (only >= 0 || c.vmId == 0)) list.add(c);
        }
        list.sort(Comparator.comparing((Call c) -> c.time).reversed());
        x.start("call_history").attr("address", box).attr("address-type", group ? "group" : "user");
        for (int i = 0; i < list.size() && (count <= 0 || i < count); i++) {
            Call c = list.get(i);
            x.start("call").attr("id", c.id).attr("type", c.type).attr("missed", c.missed).attr("time", state.full(c.time)).attr("duration", c.duration);
            if (c.vmId > 0) x.attr("vm-id", c.vmId);
            x.attr("other-party", c.other).attr("other-party-name", c.otherName).attr("dialable-number", c.other);
            if (group) {
                x.attr("answeredby-address", c.answeredBy).attr("answeredby-name", c.answeredByName).attr("wait-time", c.wait);
                if (c.tagUid > 0) x.attr("tag-name", c.tagName).attr("tag-userid", c.tagUid);
            }
            x.end();
        }
        x.end();
    }

    private void messages(String box, boolean recordings, Xml x) {
        x.start(recordings ? "callrecordings" : "voicemails");
        for (Message m : state.messages) if (m.box.equals(box) && m.recording == recordings) message(m, x);
        x.end();
    }

    private void callHistory(Req r, User u, Xml x) {
        String box = box(r.s("target"), u);
        boolean group = !box.equals(u.ext);
        if (!group) messages(box, true, x);
        messages(box, false, x);
        // the voicemails above stand for their calls, so the history lists those calls only once
        calls(box, group, r.i("count", -1), before(r.s("before")), -1, x);
    }

    private void groupCallHistory(Req r, User u, Xml x) {
        String box = box(r.s("target"), u);
        if (r.s("type").equalsIgnoreCase("VOICEMAIL_ONLY")) {
            LocalDateTime before = before(r.s("before")); // loading more: the ones older than the oldest held
            x.start("voicemails");
            for (Message m : state.messages) if (m.box.equals(box) && !m.recording && (before == null || m.created.isBefore(before))) message(m, x);
            x.end();
        } else calls(box, true, r.i("count", 100), before(r.s("before")), r.i("id", 0), x);
    }

    private Call call(int id, User u) {
        for (Call c : state.calls) {
            if (c.id == id) {
                box(c.box, u);
                return c;
            }
        }
        throw new ApiError(10, "Unknown call " + id);
    }

    private void reserveCall(Req r, User u, Xml x) {
        Call c = call(r.i("id", 0), u);
        int code = 0;
        if (c.tagUid > 0 && c.tagUid != u.uid) code = 1; // reserved by someone else
        else if (r.b("unreserve")) { c.tagUid = -1; c.tagName = ""; }
        else { c.tagUid = u.uid; c.tagName = u.name(); }
        x.start("tag_note").attr("code", code).attr("tag-userid", c.tagUid).attr("tag-name", c.tagName).attr("callhistory-id", c.id).end();
    }

    private void clearCallHistory(Req r, User u, Xml x) {
        String box = box(r.s("extension"), u);
        int id = r.i("id", -1);
        if (id > 0) state.calls.remove(call(id, u));
        else {
            LocalDateTime from = before(r.s("from")), to = before(r.s("to"));
            state.calls.removeIf(c -> c.box.equals(box) && (from == null || !c.time.isBefore(from)) && (to == null || !c.time.isAfter(to)));
        }
        x.leaf("information", "Call history cleared");
    }

    // ------------------------------------------------------------------ audio and photos

    private Response binary(String action, Req r, User u) {
        switch (action) {
            case "get-voicemail-file": case "get-call-recording": {
                Message m = message(r, u);
                return new Response(200, "audio/wav", wav(m.length, 330 + 110 * (m.id % 5)), "Content-Disposition: attachment; filename=" + m.id + ".wav\r\n");
            }
            case "get-photo": {
                User m = state.users.get(r.i("uid", 0));
                if (m == null) m = state.byExtension(r.s("number"));
                if (m == null || m.photo == null) return new Response(404, "text/plain; charset=utf-8", "No photo".getBytes(StandardCharsets.UTF_8), "");
                return new Response(200, "image/png", photo(m.photo, Math.min(512, r.i("width", 96)), Math.min(512, r.i("height", 96))), "");
            }
            default: return null;
        }
    }

    /** A sine tone, 8 kHz 16-bit mono PCM, at most 5 seconds. */
    static byte[] wav(int seconds, int hertz) {
        int samples = 8000 * Math.max(1, Math.min(5, seconds));
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * i / 8000.0)));
        return b.array();
    }

    /** The stored photo scaled to the size the app asks for, as PNG. */
    static byte[] photo(byte[] stored, int width, int height) {
        try {
            java.awt.image.BufferedImage source = javax.imageio.ImageIO.read(new ByteArrayInputStream(stored));
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(Math.max(1, width), Math.max(1, height), java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, img.getWidth(), img.getHeight(), null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}

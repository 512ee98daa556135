// Stand-in for the telephony monitor: the phone system's call-control (CTI) service that the app reaches over
// TCP, port 9692, through TelephonyManager -> TransactionManager -> core.net.TcpClient. Written from the app's
// client code and shared/gaps/telephony.md only. Wire format: STX "Name;p1;p2;...;" ETX, UTF-8, no escaping.
// The server speaks first (TelephonyInitialized); every answer and event is built from the in-memory state below:
// devices (users' extensions and group devices, seeded from stubs/seed.xml like PresentityServer), calls with one
// leg per party (each leg has its own call id, because the app keys its call registry by call id alone),
// forwarding, absence, recording, groups with modes and members.
package com.ixdatix.Presentity.stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class TelephonyMonitor implements Closeable {
    public static final int DEFAULT_PORT = 9692;
    private static final char STX = 2, ETX = 3, RS = 0x1E, US = 0x1F;
    // CallState ids as the app reads them (telephony/CallState.kt).
    static final int IDLE = 0, OFFERING = 1, ALERTING = 5, CONNECTED = 8, ON_HOLD = 10;

    static final class Device {
        final String ext, name; final boolean group;
        String fwdType = "", fwdDest = "", absence = "", presenceText = "", lastLine;
        Device(String ext, String name, boolean group) { this.ext = ext; this.name = name; this.group = group; }
    }
    static final class Group {
        String id, ext, name, mode = "open", modeSource = "manual";
        final LinkedHashMap<String, Boolean> members = new LinkedHashMap<>(); // extension -> logged on
    }
    static final class Mode { String id, name, state; }
    static final class Call { final String id; Leg a, b; Call(String id) { this.id = id; } }
    static final class Leg {
        Call call; final String id, dev; final boolean inbound; String ani, dnis, cls; int state; String rec = "Stopped";
        Leg(Call call, String id, String dev, boolean inbound, String ani, String dnis, int state, String cls) {
            this.call = call; this.id = id; this.dev = dev; this.inbound = inbound; this.ani = ani; this.dnis = dnis;
            this.state = state; this.cls = cls;
        }
        Leg peer() { return call.a == this ? call.b : call.a; }
    }
    final class Conn {
        final Socket socket; final Writer out; final Set<String> subs = new LinkedHashSet<>(); String context = "";
        Conn(Socket s) throws IOException {
            socket = s; out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        }
        synchronized void send(String frame) {
            try { out.write(frame); out.flush(); sent.add(frame.substring(1, frame.length() - 1)); }
            catch (IOException e) { closeQuietly(socket); }
        }
    }

    private final ServerSocket server;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<Mode> modes = new ArrayList<>();
    private final Set<String> profiles = new LinkedHashSet<>();
    private final Map<String, String[]> contacts = new LinkedHashMap<>(); // number -> {name, company}
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final Map<String, Leg> legs = new LinkedHashMap<>();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    private int callSeq;
    private String version = "9.0";
    private String mexNumber = "+46800009692";
    private BiPredicate<String, String> ticketCheck = (ext, ticket) -> !ticket.isEmpty();

    /** Listens on 127.0.0.1:port (0 = any free port), seeded from stubs/seed.xml on the class path or under stubs/resources. */
    public TelephonyMonitor(int port) throws IOException {
        try (InputStream in = openSeed()) { seed(in); }
        catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException("Unable to read stubs/seed.xml", e); }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::acceptLoop, "telephony-monitor-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() { return server.getLocalPort(); }

    @Override public void close() {
        closeQuietly(server);
        for (Conn c : conns) closeQuietly(c.socket);
        conns.clear();
    }

    // ---------------------------------------------------------------- seed

    private static InputStream openSeed() throws IOException {
        InputStream in = TelephonyMonitor.class.getResourceAsStream("/stubs/seed.xml");
        if (in != null) return in;
        for (String p : new String[] {"stubs/resources/stubs/seed.xml", "/work/main/stubs/resources/stubs/seed.xml"}) {
            File f = new File(p);
            if (f.isFile()) return new FileInputStream(f);
        }
        throw new FileNotFoundException("stubs/seed.xml");
    }

    private void seed(InputStream in) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        Map<String, String> extByUid = new HashMap<>(), codeNames = new HashMap<>();
        NodeList all = root.getChildNodes();
        List<Element> els = new ArrayList<>();
        for (int i = 0; i < all.getLength(); i++) if (all.item(i) instanceof Element) els.add((Element) all.item(i));
        for (Element e : els) {
            switch (e.getTagName()) {
                case "user": {
                    Device d = new Device(e.getAttribute("extension"), e.getAttribute("name"), false);
                    devices.put(d.ext, d);
                    extByUid.put(e.getAttribute("uid"), d.ext);
                    String mobile = e.getAttribute("mobile");
                    if (!mobile.isEmpty()) contacts.put(norm(mobile), new String[] {d.name, ""});
                    break;
                }
                case "code": codeNames.put(e.getAttribute("id"), e.getAttribute("name")); break;
                case "mode": { Mode m = new Mode(); m.id = e.getAttribute("id"); m.state = e.getAttribute("state"); m.name = e.getTextContent(); modes.add(m); break; }
                case "profile": profiles.add(e.getAttribute("profile-id")); break;
                default: break;
            }
        }
        for (Element e : els) {
            if (e.getTagName().equals("group")) {
                Group g = new Group();
                g.id = e.getAttribute("id"); g.ext = e.getAttribute("extension"); g.name = e.getAttribute("name");
                if (e.hasAttribute("mode")) g.mode = e.getAttribute("mode");
                for (String m : e.getAttribute("members").split(",")) {
                    String[] p = m.trim().split(":");
                    String ext = extByUid.get(p[0].trim());
                    if (ext != null) g.members.put(ext, p.length > 1 && "yes".equals(p[1].trim()));
                }
                groups.put(g.id, g);
                devices.put(g.ext, new Device(g.ext, g.name, true));
            } else if (e.getTagName().equals("diversion")) {
                Device d = devices.get(e.getAttribute("user"));
                if (d != null) { d.absence = codeNames.getOrDefault(e.getAttribute("code"), ""); d.presenceText = e.getAttribute("message"); }
            }
        }
    }

    // ---------------------------------------------------------------- network

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Conn c = new Conn(s);
                conns.add(c);
                Thread t = new Thread(() -> readLoop(c), "telephony-monitor-conn-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void readLoop(Conn c) {
        synchronized (this) { c.send(frame("TelephonyInitialized", version)); }
        try (Reader in = new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder buf = null;
            int ch;
            while ((ch = in.read()) >= 0) {
                if (ch == STX) buf = new StringBuilder();
                else if (ch == ETX && buf != null) { String msg = buf.toString(); buf = null; onMessage(c, msg); }
                else if (buf != null) buf.append((char) ch);
            }
        } catch (IOException e) {
            // link closed
        } finally {
            conns.remove(c);
            closeQuietly(c.socket);
        }
    }

    private void onMessage(Conn c, String msg) {
        received.add(msg);
        synchronized (received) { received.notifyAll(); }
        String body = msg.endsWith(";") ? msg.substring(0, msg.length() - 1) : msg;
        String[] parts = body.split(";", -1);
        String[] p = Arrays.copyOfRange(parts, 1, parts.length);
        synchronized (this) {
            try { handle(c, parts[0], p); }
            catch (RuntimeException e) { c.send(frame(parts[0] + "Resp", at(p, 0), "failure", String.valueOf(e.getMessage()))); }
        }
    }

    static String frame(String name, String... params) {
        StringBuilder sb = new StringBuilder().append(STX).append(name).append(';');
        for (String p : params) sb.append(p == null ? "" : p.replace(';', ',')).append(';');
        return sb.append(ETX).toString();
    }

    private static String at(String[] p, int i) { return i < p.length ? p[i] : ""; }

    /** Sends an event to every connection subscribed to device {@code ext}. */
    private void emit(String ext, String name, String... params) {
        String f = frame(name, params);
        for (Conn c : conns) if (c.subs.contains(ext)) c.send(f);
    }

    /** Sends a group event to connections subscribed to the group device or to one of its members. */
    private void emitGroup(Group g, String name, String... params) {
        String f = frame(name, params);
        for (Conn c : conns) {
            boolean hit = c.subs.contains(g.ext);
            for (String m : g.members.keySet()) hit |= c.subs.contains(m);
            if (hit) c.send(f);
        }
    }

    // ---------------------------------------------------------------- requests

    private void handle(Conn c, String name, String[] p) {
        String a0 = at(p, 0), a1 = at(p, 1), a2 = at(p, 2), a3 = at(p, 3);
        switch (name.toLowerCase(Locale.ROOT)) {
            case "setdefaultcontext": {
                c.context = a0;
                boolean ok = !a0.isEmpty();
                c.send(frame("SetDefaultContextResp", a0, a1, "", ok ? "success" : "failure", ok ? "" : "No context given"));
                break;
            }
            case "alive": c.send(frame("AliveResp")); break;
            case "verifyidentity": {
                boolean ok = devices.containsKey(a0) && !devices.get(a0).group && ticketCheck.test(a0, a1);
                c.send(frame("VerifyIdentityResp", a0, a1, ok ? "success" : "failure"));
                break;
            }
            case "subscribe": {
                Device d = devices.get(a0);
                if (d == null) { c.send(frame("SubscribeResp", a0, "Idle", "Open", a1, "failure", "Unknown device " + a0)); break; }
                c.subs.add(a0);
                c.send(frame("SubscribeResp", a0, lineState(d).equals("Idle") ? "Idle" : "Busy", diversion(d), a1, "success"));
                // Snapshot of the device for the new subscriber: forwarding and the calls already present.
                if (!d.fwdType.isEmpty()) c.send(frame("ForwardingState", d.ext, d.fwdType, d.fwdDest));
                for (Leg l : legs.values()) if (l.dev.equals(a0)) c.send(callStateFrame(l));
                break;
            }
            case "unsubscribe": {
                boolean ok = c.subs.remove(a0);
                c.send(frame("UnSubscribeResp", a0, ok ? "Success" : "Failure", ok ? "" : "Not subscribed"));
                break;
            }
            case "getpresenceinformation": {
                Device d = devices.get(a0);
                if (d == null) c.send(frame("GetPresenceInformationResp", a0, "", "Unknown device", "?"));
                else c.send(frame("GetPresenceInformationResp", a0, d.presenceText, "", d.absence.isEmpty() ? "?" : d.absence));
                break;
            }
            case "getforwardingstatus": {
                Device d = device(a0);
                c.send(frame("ForwardingState", d.ext, d.fwdType, d.fwdDest));
                break;
            }
            case "getgroupsforuser": {
                Device d = devices.get(a0);
                if (d == null || d.group) { c.send(frame("GetGroupsForUserResp", a0, "failure", "Unknown user " + a0)); break; }
                StringBuilder sb = new StringBuilder();
                for (Group g : groups.values()) {
                    Boolean on = g.members.get(a0);
                    if (on != null) sb.append(g.id).append('|').append(g.name).append('|').append(on ? "yes" : "no").append('|').append(g.ext).append(':');
                }
                c.send(frame("GetGroupsForUserResp", a0, "success", sb.toString()));
                break;
            }
            case "getgrouppresencemodesv2": {
                Group g = group(a1, false);
                if (g == null) { c.send(frame("GetGroupPresenceModesV2Resp", a0, a1, "failure", "Unknown group " + a1)); break; }
                StringBuilder sb = new StringBuilder();
                for (Mode m : modes) { if (sb.length() > 0) sb.append(RS); sb.append(m.id).append(US).append(m.name).append(US).append(m.state); }
                c.send(frame("GetGroupPresenceModesV2Resp", a0, a1, "success", sb.toString()));
                break;
            }
            case "getgrouppresenceinformation": {
                Group g = group(a1, false);
                if (g == null) c.send(frame("GetGroupPresenceInformationResp", a0, "failure", "Unknown group " + a1));
                else c.send(frame("GetGroupPresenceInformationResp", a0, "success", g.id, g.name, g.mode, "", "", g.modeSource));
                break;
            }
            case "getloggedonusersingroup": {
                Group g = group(a1, false);
                if (g == null) { c.send(frame("GetLoggedOnUsersInGroupResp", a0, a1, a2, "", "failure", "Unknown group " + a1)); break; }
                StringBuilder sb = new StringBuilder();
                g.members.forEach((ext, on) -> sb.append(ext).append('|').append(on).append(':'));
                c.send(frame("GetLoggedOnUsersInGroupResp", a0, g.id, g.name, sb.toString(), "success"));
                break;
            }
            case "loginusertogroup": case "loginusertogroupv2": {
                boolean v2 = name.equalsIgnoreCase("LoginUserToGroupV2");
                Group g = group(a1, false);
                boolean ok = g != null && devices.containsKey(a0);
                if (ok) setGroupLogin(a0, g.id, isOn(a2));
                if (v2) c.send(frame("LoginUserToGroupV2Resp", a0, a1, ok ? "success" : "failure"));
                else c.send(frame("LoginUserToGroupResp", a0, ok ? "success" : "failure"));
                break;
            }
            case "setgrouppresenceinformation": {
                Group g = group(a1, false);
                boolean ok = g != null && mode(a2) != null;
                if (ok) setGroupMode(g.id, a2);
                c.send(frame("SetGroupPresenceInformationResp", a0, a1, a2, ok ? "success" : "failure", ok ? "" : "Unknown group or mode"));
                break;
            }
            case "mexcall": mexCall(c, p); break;
            case "hangup": {
                Leg l = legs.get(a1);
                if (l == null || !l.dev.equals(a0)) { c.send(frame("HangupResp", a0, "failure", "Unknown call " + a1)); break; }
                c.send(frame("HangupResp", a0, "success"));
                endCall(l.call);
                break;
            }
            case "autodeflect": {
                Leg l = legs.get(a1);
                String err = l == null || !l.dev.equals(a0) ? "Unknown call " + a1 : a2.isEmpty() ? "No destination" : a2.equals(a0) ? "Destination is the device itself" : null;
                c.send(frame("AutoDeflectResp", a0, a1, a2, err == null ? "success" : "failure", err == null ? "" : err));
                if (err == null) deflect(l, a2);
                break;
            }
            case "transfercalls": {
                Leg l1 = legs.get(a1), l2 = legs.get(a2);
                String err = l1 == null || l2 == null ? "Unknown call" : l1.call == l2.call ? "Both ids are legs of one call"
                    : !l1.dev.equals(a0) || !l2.dev.equals(a0) ? "Calls are not at " + a0 : null;
                c.send(frame("TransferCallsResponse", a0, a1, a2, err == null ? "success" : "failure", err == null ? "" : err));
                if (err == null) transfer(l1, l2);
                break;
            }
            case "movecall": {
                Leg l = legs.get(a1);
                if (l == null) { c.send(frame("MoveCallResp", a0, a1, a2, "failure", "Unknown call " + a1)); break; }
                c.send(frame("MoveCallResp", a0, a1, a2, "success"));
                l.cls = a2.equalsIgnoreCase("Mobile") ? "mobile" : a2;
                Leg peer = l.peer();
                if (l.state == OFFERING) { l.state = CONNECTED; peer.state = CONNECTED; holdOthers(l); publish(peer); }
                publish(l);
                lines(l.dev, peer.dev);
                break;
            }
            case "start": case "suspend": case "stop": record(c, name, a0, a1, a2); break;
            default:
                c.send(frame(name + "Resp", a0, "failure", "Unknown request " + name));
        }
    }

    private void record(Conn c, String name, String ext, String resource, String legId) {
        String resp = Character.toUpperCase(name.charAt(0)) + name.substring(1).toLowerCase(Locale.ROOT) + "Resp";
        Leg l = legs.get(legId);
        String err = null, next = null;
        if (l == null) err = "Unknown call " + legId;
        else if (name.equalsIgnoreCase("Start")) next = l.rec.equals("Suspended") ? "Resumed" : "Started";
        else if (name.equalsIgnoreCase("Suspend")) { if (l.rec.equals("Started") || l.rec.equals("Resumed")) next = "Suspended"; else err = "Not recording"; }
        else { if (l.rec.equals("Stopped")) err = "Not recording"; else next = "Stopped"; }
        if (next != null && next.equals(l.rec)) err = "Already " + next;
        c.send(frame(resp, ext, resource, legId, err == null ? "success" : "failure", err == null ? "" : err));
        if (err == null) { l.rec = next; emit(l.dev, "RecordState", l.dev, l.id, next, resource); }
    }

    private void mexCall(Conn c, String[] p) {
        String addr = at(p, 0), dest = at(p, 1), alt = at(p, 2), flag = at(p, 3), profile = at(p, 4);
        String number = dest.isEmpty() ? alt : dest;
        Device d = devices.get(addr);
        int status = 0; String err = "";
        if (d == null || d.group) { status = 9; err = "Unknown device " + addr; }
        else if (number.isEmpty()) { status = 9; err = "No destination"; }
        else if (!profile.isEmpty() && !profiles.contains(profile)) { status = 1; err = "Unknown call profile " + profile; }
        else if (mexNumber.isEmpty()) { status = 10; err = "No dial-through number configured"; }
        c.send(frame("MexCallResp", addr, dest, flag, status == 0 ? mexNumber : "", String.valueOf(status), status == 0 ? "" : "error", err));
        if (status == 0) placeCall(addr, number, "MEX");
    }

    // ---------------------------------------------------------------- state changes

    private Device device(String ext) {
        Device d = devices.get(ext);
        if (d == null) throw new IllegalArgumentException("Unknown device " + ext);
        return d;
    }

    private Group group(String idOrExt, boolean required) {
        for (Group g : groups.values()) if (g.id.equals(idOrExt) || g.ext.equals(idOrExt)) return g;
        if (required) throw new IllegalArgumentException("Unknown group " + idOrExt);
        return null;
    }

    private Mode mode(String id) {
        for (Mode m : modes) if (m.id.equals(id)) return m;
        return null;
    }

    private static boolean isOn(String s) {
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1") || s.toLowerCase(Locale.ROOT).matches("log(ged)?_?(in|on)");
    }

    private static String norm(String number) { return number.startsWith("+") ? "00" + number.substring(1) : number; }

    private String classOf(String dev) {
        Device d = devices.get(dev);
        return d == null ? "" : d.group ? "Group" : "Desk";
    }

    private List<Leg> legsAt(String dev) {
        List<Leg> r = new ArrayList<>();
        for (Leg l : legs.values()) if (l.dev.equals(dev)) r.add(l);
        return r;
    }

    /** Follows forwarding: "all" always, "busy" while the device has a call (at most 5 hops). */
    private String route(String number) {
        String n = number;
        for (int hop = 0; hop < 5; hop++) {
            Device d = devices.get(n);
            if (d == null || d.fwdDest.isEmpty()) return n;
            boolean busy = !legsAt(n).isEmpty();
            if (d.fwdType.equals("all") || (d.fwdType.equals("busy") && busy)) n = d.fwdDest; else return n;
        }
        return n;
    }

    private Leg newLeg(Call c, String dev, boolean inbound, String ani, String dnis, int state, String cls) {
        String id = c.id + "-" + dev;
        for (int i = 2; legs.containsKey(id); i++) id = c.id + "-" + dev + "." + i;
        Leg l = new Leg(c, id, dev, inbound, ani, dnis, state, cls);
        legs.put(id, l);
        return l;
    }

    private Call placeCall(String from, String to, String fromClass) {
        Call c = new Call("c" + (++callSeq));
        String target = route(to);
        c.a = newLeg(c, from, false, from, to, ALERTING, fromClass);
        c.b = newLeg(c, target, true, from, to, OFFERING, classOf(target));
        calls.put(c.id, c);
        publish(c.a); publish(c.b);
        lookup(c.a); lookup(c.b);
        lines(from, target);
        return c;
    }

    private String callStateFrame(Leg l) {
        String[] f = new String[19];
        Arrays.fill(f, "");
        Device d = devices.get(l.dev);
        f[0] = l.dev; f[2] = String.valueOf(l.state); f[3] = d == null ? "Open" : diversion(d); f[4] = l.id;
        f[6] = l.ani; f[7] = l.dnis; f[8] = l.state == IDLE ? "" : l.peer().dev;
        f[15] = l.inbound ? "inbound" : "outbound"; f[18] = l.cls;
        return frame("CallState", f);
    }

    private void publish(Leg l) {
        if (devices.containsKey(l.dev)) {
            String f = callStateFrame(l);
            for (Conn c : conns) if (c.subs.contains(l.dev)) c.send(f);
        }
        if (l.state == IDLE) legs.remove(l.id);
    }

    /** Tells the device of {@code l} who the other party is, when the directory knows the number. */
    private void lookup(Leg l) {
        if (!devices.containsKey(l.dev)) return;
        String other = l.peer().dev;
        Device od = devices.get(other);
        String[] hit = od != null ? new String[] {od.name, ""} : contacts.get(norm(other));
        if (hit != null) emit(l.dev, "Lookup", l.dev, l.id, hit[0], hit[1], od != null ? "directory" : "contacts");
    }

    private String lineState(Device d) {
        List<Leg> ls = legsAt(d.ext);
        if (ls.isEmpty()) return "Idle";
        for (Leg l : ls) if (l.state != OFFERING) return "Busy";
        return "Alerting";
    }

    /** The diversion of LineState/SubscribeResp is the presence diversion (absence); forwarding goes out as ForwardingState only. */
    private static String diversion(Device d) { return !d.absence.isEmpty() ? "Diverted" : "Open"; }

    /** Sends LineState for each given device whose line or diversion state changed since the last one sent. */
    private void lines(String... exts) {
        for (String ext : new LinkedHashSet<>(Arrays.asList(exts))) {
            Device d = devices.get(ext);
            if (d == null) continue;
            String now = lineState(d) + ";" + diversion(d);
            if (!now.equals(d.lastLine)) { d.lastLine = now; emit(ext, "LineState", ext, lineState(d), diversion(d)); }
        }
    }

    private void holdOthers(Leg l) {
        for (Leg x : new ArrayList<>(legs.values()))
            if (x != l && x.dev.equals(l.dev) && x.state == CONNECTED) { x.state = ON_HOLD; publish(x); }
    }

    private void connect(Call c) {
        for (Leg l : new Leg[] {c.a, c.b}) if (l.state != CONNECTED) { l.state = CONNECTED; holdOthers(l); publish(l); }
        lines(c.a.dev, c.b.dev);
    }

    private void endCall(Call c) {
        c.a.state = IDLE; c.b.state = IDLE;
        publish(c.a); publish(c.b);
        calls.remove(c.id);
        lines(c.a.dev, c.b.dev);
    }

    /** AutoDeflect: the leg at the device leaves, the other party now rings at {@code number} (after forwarding). */
    private void deflect(Leg l, String number) {
        Call c = l.call;
        Leg peer = l.peer();
        String target = route(number);
        Leg n = newLeg(c, target, true, peer.dev, number, OFFERING, classOf(target));
        if (c.a == l) c.a = n; else c.b = n;
        l.state = IDLE;
        publish(l);
        peer.state = ALERTING; peer.dnis = number;
        publish(peer); publish(n);
        lookup(peer); lookup(n);
        lines(l.dev, peer.dev, target);
    }

    /** TransferCalls: the device's legs in both calls leave, and their two other parties are joined in one call. */
    private void transfer(Leg l1, Leg l2) {
        Leg r1 = l1.peer(), r2 = l2.peer();
        Call old1 = l1.call, old2 = l2.call;
        l1.state = IDLE; l2.state = IDLE;
        publish(l1); publish(l2);
        calls.remove(old1.id); calls.remove(old2.id);
        Call c = new Call("c" + (++callSeq));
        c.a = r1; c.b = r2; r1.call = c; r2.call = c;
        calls.put(c.id, c);
        if (r2.state == OFFERING) { r1.state = ALERTING; r1.dnis = r2.dev; r2.ani = r1.dev; }
        else if (r1.state == OFFERING) { r2.state = ALERTING; r2.dnis = r1.dev; r1.ani = r2.dev; }
        else {
            r1.state = CONNECTED; r2.state = CONNECTED;
            if (r1.inbound) r1.ani = r2.dev;
            if (r2.inbound) r2.ani = r1.dev;
        }
        publish(r1); publish(r2);
        lookup(r1); lookup(r2);
        lines(l1.dev, r1.dev, r2.dev);
    }

    private Call call(String callOrLegId) {
        Call c = calls.get(callOrLegId);
        if (c == null && legs.containsKey(callOrLegId)) c = legs.get(callOrLegId).call;
        if (c == null) throw new IllegalArgumentException("Unknown call " + callOrLegId);
        return c;
    }

    // ---------------------------------------------------------------- test API (acts as the other party / the PBX)

    /** A call from {@code from} (extension or outside number) to {@code to}; returns the call id ("c1", ...). */
    public synchronized String incomingCall(String from, String to) { return placeCall(from, to, classOf(from)).id; }

    /** The called party answers: both legs connected; other connected calls of those devices go on hold. */
    public synchronized void answer(String callOrLegId) { connect(call(callOrLegId)); }

    /** Either party hangs up: both legs go to state 0 and are gone. */
    public synchronized void hangup(String callOrLegId) { endCall(call(callOrLegId)); }

    /** The wire call id of {@code ext}'s leg in a call (what the app's Call.callId holds), or null. */
    public synchronized String legOf(String callOrLegId, String ext) {
        Call c = call(callOrLegId);
        return c.a.dev.equals(ext) ? c.a.id : c.b.dev.equals(ext) ? c.b.id : null;
    }

    /** One line per live leg: "legId call=cN dev=100 peer=101 state=8 dir=outbound class=Desk rec=Stopped". */
    public synchronized List<String> calls() {
        List<String> r = new ArrayList<>();
        for (Leg l : legs.values())
            r.add(l.id + " call=" + l.call.id + " dev=" + l.dev + " peer=" + l.peer().dev + " state=" + l.state
                + " dir=" + (l.inbound ? "inbound" : "outbound") + " class=" + l.cls + " rec=" + l.rec);
        return r;
    }

    /** Forwarding of all calls on or off. */
    public void setForwarding(String ext, boolean on, String destination) { setForwarding(ext, on ? "all" : "", on ? destination : ""); }

    /** Forwarding of type "" (none), "all", "busy" or "noanswer"; sends ForwardingState (the line's diversion state stays). */
    public synchronized void setForwarding(String ext, String type, String destination) {
        Device d = device(ext);
        d.fwdType = type == null ? "" : type;
        d.fwdDest = d.fwdType.isEmpty() || destination == null ? "" : destination;
        emit(ext, "ForwardingState", ext, d.fwdType, d.fwdDest);
        lines(ext);
    }

    /** Absence reason ("" = present) and message of a colleague; sends PresenceInformation (and LineState on a diversion change). */
    public synchronized void setPresence(String ext, String absenceReason, String message) {
        Device d = device(ext);
        d.absence = absenceReason == null ? "" : absenceReason;
        d.presenceText = message == null ? "" : message;
        emit(ext, "PresenceInformation", ext, d.presenceText);
        lines(ext);
    }

    /** Sets a group's mode (one of the seeded ids: open, closed, night); sends GroupPresenceInformation. */
    public synchronized void setGroupMode(String groupIdOrExt, String modeId) {
        Group g = group(groupIdOrExt, true);
        if (mode(modeId) == null) throw new IllegalArgumentException("Unknown mode " + modeId);
        g.mode = modeId; g.modeSource = "manual";
        emitGroup(g, "GroupPresenceInformation", g.ext, g.id, g.name, g.mode, "", "", g.modeSource);
    }

    /** Logs a member on or off a group (adding them when new); sends GroupInformation (group id at index 5). */
    public synchronized void setGroupLogin(String ext, String groupIdOrExt, boolean loggedOn) {
        Group g = group(groupIdOrExt, true);
        device(ext);
        String action = g.members.containsKey(ext) ? "Changed" : "New";
        g.members.put(ext, loggedOn);
        emitGroup(g, "GroupInformation", ext, action, g.ext, g.name, loggedOn ? "LoggedOn" : "LoggedOff", g.id, "", "Agent");
    }

    /** Adds an outside number to the directory used for Lookup events. */
    public synchronized void addContact(String number, String name, String company) { contacts.put(norm(number), new String[] {name, company}); }

    /** The dial-through number MexCallResp hands out ("" makes MexCall fail with status 10). */
    public synchronized void setMexNumber(String number) { mexNumber = number == null ? "" : number; }

    /** Decides VerifyIdentity; the default accepts any non-empty ticket for a user's extension. */
    public synchronized void setTicketCheck(BiPredicate<String, String> check) { ticketCheck = check; }

    /** The monitor of a device is unloaded: MonitorUnloaded goes out and the subscription ends (the app subscribes again). */
    public synchronized void unloadMonitor(String ext) {
        emit(ext, "MonitorUnloaded", ext);
        for (Conn c : conns) c.subs.remove(ext);
    }

    /** Tells subscribers of a group that a call history item changed. */
    public synchronized void callHistoryUpdated(String groupIdOrExt, int historyId) {
        Group g = group(groupIdOrExt, true);
        emitGroup(g, "CallHistoryUpdated", g.ext, String.valueOf(historyId));
    }

    /** Closes every client link (the app sees a lost connection). */
    public void dropConnections() { for (Conn c : conns) closeQuietly(c.socket); }

    public int connectionCount() { return conns.size(); }

    /** The extensions some client is subscribed to. */
    public synchronized Set<String> subscriptions() {
        Set<String> r = new TreeSet<>();
        for (Conn c : conns) r.addAll(c.subs);
        return r;
    }

    /** Every message received, as "Name;p1;p2;" without STX/ETX, oldest first. */
    public List<String> received() { synchronized (received) { return new ArrayList<>(received); } }

    /** Every message sent (responses and events), same form. */
    public List<String> sent() { synchronized (sent) { return new ArrayList<>(sent); } }

    public void clearLog() { received.clear(); sent.clear(); }

    /** Waits until a received message starts with {@code prefix} (e.g. "Subscribe;100;"); returns it or null on timeout. */
    public String awaitReceived(String prefix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                for (String m : received) if (m.startsWith(prefix)) return m;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    private static void closeQuietly(Closeable c) { try { c.close(); } catch (IOException e) { /* ignored */ } }

    // ---------------------------------------------------------------- by hand

    /** java TelephonyMonitor [port]; then commands on stdin: call FROM TO | answer ID | hangup ID | fwd EXT on|off [DEST]
     *  | presence EXT [REASON] | mode GROUP MODE | login EXT GROUP on|off | calls | log | drop | quit */
    public static void main(String[] args) throws Exception {
        TelephonyMonitor m = new TelephonyMonitor(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Telephony monitor stand-in on 127.0.0.1:" + m.getPort() + "; devices " + m.devices.keySet());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "call": System.out.println(m.incomingCall(w[1], w[2])); break;
                    case "answer": m.answer(w[1]); break;
                    case "hangup": m.hangup(w[1]); break;
                    case "fwd": m.setForwarding(w[1], w[2].equals("on"), w.length > 3 ? w[3] : ""); break;
                    case "presence": m.setPresence(w[1], w.length > 2 ? w[2] : "", ""); break;
                    case "mode": m.setGroupMode(w[1], w[2]); break;
                    case "login": m.setGroupLogin(w[1], w[2], w[3].equals("on")); break;
                    case "calls": m.calls().forEach(System.out::println); break;
                    case "log": m.received().forEach(s -> System.out.println("<- " + s)); break;
                    case "drop": m.dropConnections(); break;
                    case "quit": m.close(); return;
                    case "": break;
                    default: System.out.println("?");
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        Thread.currentThread().join();
    }
}

// Stand-in for the Presentity server's data store: users, colleagues, groups, diversions, messages and call
// history kept in memory, seeded from stubs/seed.xml. Used by PresentityServer only.
package com.ixdatix.Presentity.stubs;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class StubState {
    static final class User {
        int uid, pwGeneration, recordingFlags;
        String ext, first, last, password, email, mobile, pushToken = "", schemas = "";
        boolean mustChange, onhook = true;
        final LinkedHashSet<Integer> buddies = new LinkedHashSet<>();
        final List<Quickbutton> quickbuttons = new ArrayList<>();
        final List<Route> routes = new ArrayList<>();
        final List<Diversion> diversions = new ArrayList<>();
        final TreeMap<Integer, Push> push = new TreeMap<>();
        final Map<String, String> classProfiles = new HashMap<>();
        /** The user's dynamic fields (department, direct line, ...) as the directory holds them. */
        final List<Field> fields = new ArrayList<>();
        /** The user's photo as stored (PNG bytes from the seed's photo file); null when the user has none. */
        byte[] photo;
        String name() { return (first + " " + last).trim(); }
        /** The photo's SHA-1 in hex, as the server names an image's version; "" without a photo. */
        String photoHash() {
            if (photo == null) return "";
            try {
                StringBuilder b = new StringBuilder();
                for (byte x : java.security.MessageDigest.getInstance("SHA-1").digest(photo)) b.append(String.format("%02x", x));
                return b.toString();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
    static final class Diversion {
        int id, code, source = 1;
        LocalDateTime from, to; // to == null: until further notice
        boolean open, nwd, fixed, mobile;
        String dest = "", message = "", profile = "";
        /** 0x1 the phone stays open, 0x2 closed (calls are diverted; the colleagues list shows red), 0x10 fixed, 0x20 mobile. */
        int flags() { return (open ? 0x1 : 0x2) | (fixed ? 0x10 : 0) | (mobile ? 0x20 : 0); }
    }
    /** A dynamic field; function bits: 1 searchable, 2 mailable, 4 dialable (then dialable is the number to call). */
    static final class Field { int id, type, prio, flags, function; String title, value, dialable; }
    static final class Quickbutton {
        int id, code;
        String name = "", description = "", type = "", timeData = "", redirect = "", message = "", profile = "";
        boolean open, fixed, mobile;
    }
    /** A route, or a member of a route group (group > 0; its mobile member switches the group on, the other off). */
    static final class Route { int id, group; String name, groupName = ""; boolean active, mobile; }
    static final class Code { int id, days, hours, mins; String name; boolean allowOpen, defaultOpen, forever, defaultForever, nwd, defaultNwd; }
    static final class Mode { String id, state, name; }
    static final class Group {
        String id, ext, name, mode = "open", modeSource = "manual";
        /** The mode the group's schedule gives it; "revert to schedule" (mode -1) goes back to it. */
        String scheduleMode = "open";
        final LinkedHashMap<Integer, Boolean> members = new LinkedHashMap<>();
    }
    static final class Profile { int id, kind; String profileId, title; }
    static final class DeviceClass { String id, title, defaultProfile; int devices; }
    static final class Push { boolean value; final TreeMap<String, LinkedHashSet<String>> filters = new TreeMap<>(); }
    static final class Call {
        int id, duration, vmId, wait, tagUid = -1;
        String box, type, other, otherName = "", answeredBy = "", answeredByName = "", tagName = "";
        boolean missed;
        LocalDateTime time;
    }
    static final class Message {
        int id, status, length, historyId;
        boolean recording;
        String box, from, sender, note = "";
        LocalDateTime created;
    }
    static final class Ticket { final int uid, generation; final long issued; Ticket(int u, int g, long i) { uid = u; generation = g; issued = i; } }

    static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
    static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final String UFN = "2999-01-01T00:00:00";

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Code> codes = new LinkedHashMap<>();
    final List<Mode> modes = new ArrayList<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final List<Profile> profiles = new ArrayList<>();
    final List<DeviceClass> classes = new ArrayList<>();
    final List<Call> calls = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final Map<String, Ticket> tickets = new HashMap<>();
    final Map<String, Boolean> features = new LinkedHashMap<>();
    final Map<String, String> acl = new LinkedHashMap<>(), settings = new LinkedHashMap<>(), behaviours = new LinkedHashMap<>(),
            searchSources = new LinkedHashMap<>(), genericFeatures = new LinkedHashMap<>();
    String template = "";
    int utcOffset, minPassword = 4, maxPassword = 8, maxFavorites = 20;
    long ticketMillis = 12 * 3600_000L;
    private int nextId = 1000;

    int newId() { return ++nextId; }
    LocalDateTime now() { return LocalDateTime.now(ZoneOffset.ofTotalSeconds(utcOffset)).withNano(0); }
    String full(LocalDateTime t) { return t.atOffset(ZoneOffset.ofTotalSeconds(utcOffset)).format(FULL); }
    static String local(LocalDateTime t) { return t == null ? UFN : t.format(LOCAL); }

    static StubState load(InputStream seed) throws Exception {
        StubState s = new StubState();
        Element root = parse(new InputSource(seed));
        s.utcOffset = intAttr(root, "utc-offset", 0);
        s.minPassword = intAttr(root, "password-min-length", 4);
        s.maxPassword = intAttr(root, "password-max-length", 8);
        s.maxFavorites = intAttr(root, "max-favorites", 20);
        s.ticketMillis = intAttr(root, "ticket-hours", 12) * 3600_000L;
        s.settings.put("extension-length", root.getAttribute("extension-length"));
        s.settings.put("utc-offset", String.valueOf(s.utcOffset));
        s.settings.put("voicemail-extension", root.getAttribute("voicemail-extension"));
        s.settings.put("password-min-length", String.valueOf(s.minPassword));
        s.settings.put("password-max-Length", String.valueOf(s.maxPassword));
        s.settings.put("max-favorites", String.valueOf(s.maxFavorites));
        s.settings.put("max-searchhits-monitored", "50");
        s.settings.put("disable-automatic-group-logout", "0");
        s.settings.put("is-websocket-enabled", "0");
        LocalDateTime now = s.now();
        for (Element e : children(root)) {
            switch (e.getTagName()) {
                case "features": for (int i = 0; i < e.getAttributes().getLength(); i++) { Node a = e.getAttributes().item(i); s.features.put(a.getNodeName(), "true".equals(a.getNodeValue())); } break;
                case "acl": for (int i = 0; i < e.getAttributes().getLength(); i++) { Node a = e.getAttributes().item(i); s.acl.put(a.getNodeName(), a.getNodeValue()); } break;
                case "behaviour": s.behaviours.put(e.getAttribute("name"), e.getAttribute("value")); break;
                case "searchSource": s.searchSources.put(e.getAttribute("title"), e.getAttribute("url")); break;
                case "generic-feature": s.genericFeatures.put(e.getAttribute("key"), e.getAttribute("enabled")); break;
                case "user": {
                    User u = new User();
                    u.uid = intAttr(e, "uid", 0); u.ext = e.getAttribute("extension");
                    String name = e.getAttribute("name"); int sp = name.indexOf(' ');
                    u.first = sp < 0 ? name : name.substring(0, sp); u.last = sp < 0 ? "" : name.substring(sp + 1);
                    u.password = e.getAttribute("password"); u.email = e.getAttribute("email"); u.mobile = e.getAttribute("mobile");
                    u.mustChange = "true".equals(e.getAttribute("must-change"));
                    u.onhook = !"false".equals(e.getAttribute("onhook"));
                    for (String b : e.getAttribute("buddies").split(",")) if (!b.isBlank()) u.buddies.add(Integer.parseInt(b.trim()));
                    for (int bit = 0; bit <= 4; bit++) u.push.put(bit, new Push());
                    if (!e.getAttribute("photo").isEmpty()) {
                        try (InputStream in = StubState.class.getResourceAsStream("/stubs/" + e.getAttribute("photo"))) {
                            u.photo = in.readAllBytes();
                        }
                    }
                    s.users.put(u.uid, u);
                    break;
                }
                case "code": {
                    Code c = new Code();
                    c.id = intAttr(e, "id", 0); c.name = e.getAttribute("name");
                    c.days = intAttr(e, "days", 0); c.hours = intAttr(e, "hours", 0); c.mins = intAttr(e, "minutes", 0);
                    c.allowOpen = "true".equals(e.getAttribute("allow-open")); c.defaultOpen = "true".equals(e.getAttribute("default-open"));
                    c.forever = "true".equals(e.getAttribute("forever")); c.defaultForever = "true".equals(e.getAttribute("default-forever"));
                    c.nwd = "true".equals(e.getAttribute("nwd")); c.defaultNwd = "true".equals(e.getAttribute("default-nwd"));
                    s.codes.put(c.id, c);
                    break;
                }
                case "mode": { Mode m = new Mode(); m.id = e.getAttribute("id"); m.state = e.getAttribute("state"); m.name = e.getTextContent(); s.modes.add(m); break; }
                case "group": {
                    Group g = new Group();
                    g.id = e.getAttribute("id"); g.ext = e.getAttribute("extension"); g.name = e.getAttribute("name");
                    if (e.hasAttribute("mode")) g.mode = g.scheduleMode = e.getAttribute("mode");
                    for (String m : e.getAttribute("members").split(",")) {
                        String[] p = m.split(":");
                        g.members.put(Integer.parseInt(p[0].trim()), p.length > 1 && "yes".equals(p[1].trim()));
                    }
                    s.groups.put(g.id, g);
                    break;
                }
                case "profile": {
                    Profile p = new Profile();
                    p.id = intAttr(e, "id", 0); p.kind = intAttr(e, "kind", 0); p.profileId = e.getAttribute("profile-id"); p.title = e.getAttribute("title");
                    s.profiles.add(p);
                    break;
                }
                case "class": {
                    DeviceClass c = new DeviceClass();
                    c.id = e.getAttribute("id"); c.title = e.getAttribute("title"); c.devices = intAttr(e, "devices", 1); c.defaultProfile = e.getAttribute("profile");
                    s.classes.add(c);
                    break;
                }
                case "route": {
                    User u = s.byExtension(e.getAttribute("user"));
                    Route r = new Route(); r.id = intAttr(e, "id", 0); r.name = e.getAttribute("name");
                    r.active = u.routes.stream().noneMatch(k -> k.group == 0);
                    u.routes.add(r);
                    break;
                }
                case "routegroup": {
                    User u = s.byExtension(e.getAttribute("user"));
                    for (Element m : children(e)) {
                        Route r = new Route(); r.id = intAttr(m, "id", 0); r.group = intAttr(e, "id", 0); r.groupName = e.getAttribute("name");
                        r.mobile = "yes".equals(m.getAttribute("mobile")); r.active = "yes".equals(m.getAttribute("active"));
                        u.routes.add(r);
                    }
                    break;
                }
                case "quickbutton": {
                    Quickbutton q = new Quickbutton();
                    q.id = intAttr(e, "id", 0); q.code = intAttr(e, "code", 0); q.name = e.getAttribute("name");
                    q.description = e.getAttribute("description"); q.type = e.getAttribute("type"); q.timeData = e.getAttribute("time-data");
                    s.byExtension(e.getAttribute("user")).quickbuttons.add(q);
                    break;
                }
                case "field": {
                    Field f = new Field();
                    f.id = intAttr(e, "id", 0); f.type = intAttr(e, "type", 0); f.prio = intAttr(e, "prio", 0); f.flags = intAttr(e, "flags", 0);
                    f.function = intAttr(e, "function", 0); f.title = e.getAttribute("title"); f.value = e.getAttribute("value");
                    f.dialable = e.getAttribute("dialable-number");
                    s.byExtension(e.getAttribute("user")).fields.add(f);
                    break;
                }
                case "diversion": {
                    Diversion d = new Diversion();
                    d.id = s.newId(); d.code = intAttr(e, "code", 0); d.from = now;
                    d.to = now.plusHours(intAttr(e, "hours", 1)); d.message = e.getAttribute("message");
                    s.byExtension(e.getAttribute("user")).diversions.add(d);
                    break;
                }
                case "call": {
                    Call c = s.addCall(e.getAttribute("box"), e.getAttribute("type"), e.getAttribute("other"),
                            now.minusMinutes(intAttr(e, "minutes-ago", 0)), intAttr(e, "duration", 0));
                    c.missed = "true".equals(e.getAttribute("missed"));
                    c.wait = intAttr(e, "wait", 0);
                    User by = s.byExtension(e.getAttribute("answered-by"));
                    if (by != null) { c.answeredBy = by.ext; c.answeredByName = by.name(); }
                    break;
                }
                case "voicemail": case "recording": {
                    Message m = new Message();
                    m.id = s.newId(); m.recording = e.getTagName().equals("recording"); m.box = e.getAttribute("box");
                    m.from = e.getAttribute("from"); m.sender = s.nameOf(m.from); m.length = intAttr(e, "seconds", 2);
                    m.created = now.minusMinutes(intAttr(e, "minutes-ago", 0)); m.status = intAttr(e, "status", 0);
                    m.note = e.getAttribute("note");
                    Call c = m.recording ? s.calls.stream().filter(k -> k.box.equals(m.box) && k.other.equals(m.from)).findFirst().orElse(null) : null;
                    if (c == null) c = s.addCall(m.box, m.recording ? "inbound" : "voicemail", m.from, m.created, m.length);
                    if (!m.recording) c.vmId = m.id;
                    m.historyId = c.id;
                    s.messages.add(m);
                    break;
                }
                case "template": s.template = serialize(children(e)); break;
                case "schemas": s.byExtension(e.getAttribute("user")).schemas = serialize(children(e)); break;
                default: break;
            }
        }
        return s;
    }

    Call addCall(String box, String type, String other, LocalDateTime time, int duration) {
        Call c = new Call();
        c.id = newId(); c.box = box; c.type = type; c.other = other; c.otherName = nameOf(other); c.time = time; c.duration = duration;
        calls.add(c);
        return c;
    }

    User byExtension(String ext) {
        for (User u : users.values()) if (u.ext.equals(ext)) return u;
        return null;
    }

    /** A login name is the extension or the e-mail address. */
    User byLogin(String login) {
        for (User u : users.values()) if (u.ext.equals(login) || (!u.email.isEmpty() && u.email.equalsIgnoreCase(login))) return u;
        return null;
    }

    Group groupByIdOrExt(String key) {
        for (Group g : groups.values()) if (g.id.equals(key) || g.ext.equals(key)) return g;
        return null;
    }

    String nameOf(String number) {
        User u = byExtension(number);
        return u == null ? "" : u.name();
    }

    Profile profile(String profileId) {
        for (Profile p : profiles) if (p.profileId.equals(profileId) || String.valueOf(p.id).equals(profileId)) return p;
        return null;
    }

    /** Drops diversions that have ended; the active one is the newest that has started. */
    Diversion active(User u) {
        LocalDateTime now = now();
        u.diversions.removeIf(d -> d.to != null && !d.to.isAfter(now));
        Diversion found = null;
        for (Diversion d : u.diversions) if (!d.from.isAfter(now)) found = d;
        return found;
    }

    LocalDateTime nextWorkingDay(LocalDateTime t) {
        LocalDateTime d = t.toLocalDate().plusDays(1).atTime(8, 0);
        while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) d = d.plusDays(1);
        return d;
    }

    // --- XML helpers

    static Element parse(InputSource in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setIgnoringComments(true);
        return f.newDocumentBuilder().parse(in).getDocumentElement();
    }

    static Element parse(String xml) throws Exception { return parse(new InputSource(new StringReader(xml))); }

    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) list.add((Element) n);
        return list;
    }

    /** Elements written without declaration and without whitespace-only text between elements. */
    static String serialize(List<Element> elements) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        for (Element e : elements) {
            stripBlanks(e);
            t.transform(new DOMSource(e), new StreamResult(w));
        }
        return w.toString();
    }

    private static void stripBlanks(Node n) {
        for (Node c = n.getFirstChild(); c != null; ) {
            Node next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().isBlank()) n.removeChild(c);
            else if (c.getNodeType() == Node.COMMENT_NODE) n.removeChild(c);
            else stripBlanks(c);
            c = next;
        }
    }

    static int intAttr(Element e, String name, int dflt) {
        try { return Integer.parseInt(e.getAttribute(name).trim()); } catch (NumberFormatException ex) { return dflt; }
    }
}

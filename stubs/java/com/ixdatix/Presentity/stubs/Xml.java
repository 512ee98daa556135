// Part of the stand-in for the Presentity server: writes the server's XML answers, with no whitespace between
// elements (the app's parsers cast every child node to Element).
package com.ixdatix.Presentity.stubs;

import java.util.ArrayDeque;
import java.util.Deque;

final class Xml {
    private final StringBuilder sb = new StringBuilder();
    private final Deque<String> open = new ArrayDeque<>();
    private boolean inStart;

    Xml start(String name) {
        closeStart();
        sb.append('<').append(name);
        open.push(name);
        inStart = true;
        return this;
    }

    Xml attr(String name, Object value) {
        sb.append(' ').append(name).append("=\"").append(escape(String.valueOf(value == null ? "" : value))).append('"');
        return this;
    }

    Xml text(Object text) {
        closeStart();
        sb.append(escape(String.valueOf(text == null ? "" : text)));
        return this;
    }

    /** Already well-formed XML (stored schedules). */
    Xml raw(String xml) {
        closeStart();
        sb.append(xml);
        return this;
    }

    Xml end() {
        String name = open.pop();
        if (inStart) {
            sb.append("/>");
            inStart = false;
        } else {
            sb.append("</").append(name).append('>');
        }
        return this;
    }

    /** An element holding only text; empty text gives an empty element. */
    Xml leaf(String name, Object text) {
        return start(name).text(text).end();
    }

    @Override
    public String toString() {
        while (!open.isEmpty()) end();
        return sb.toString();
    }

    private void closeStart() {
        if (inStart) {
            sb.append('>');
            inStart = false;
        }
    }

    static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}

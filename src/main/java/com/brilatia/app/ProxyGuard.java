/*
 * Static, stateless checks for a media proxy, so the methods can be called in any order. Request
 * checks decide whether a URL, Origin or Referer points at the fixed https host, and whether
 * request headers look like a page navigation. target builds an upstream URL and passes it through
 * hopOk, the same test a redirect hop gets. Response helpers sniff the first n body bytes into a
 * kind constant, pick the content-type to send from that kind and the upstream type, and add fixed
 * headers. Every URL goes through parse, so a malformed URL makes each check return false.
 */
package com.brilatia.app;

import java.net.URI;
import java.util.Map;

/**
 * Checks used by the app's media proxy: trusted pages and origins, upstream
 * targets and redirect hops, classification of response bodies, safe
 * content-types and the headers added to every response.
 */
final class ProxyGuard {

    private ProxyGuard() {}

    /** A page on the trusted host; paths under API_APP are not pages. */
    static boolean trustedPage(String url) {
        URI u = parse(url);
        if (u == null || u.getRawUserInfo() != null)
            return false;
        if (!trustedHost(u.getScheme(), u.getHost(), u.getPort()))
            return false;
        String path = u.getRawPath();
        // This is a raw-path prefix test, so a path such as /api/app/list is refused while any
        // other path on the host counts as a page.
        return path == null || !path.startsWith(API_APP);
    }

    /** An Origin header names only the scheme and authority; any path is malformed. */
    static boolean trustedOrigin(String origin) {
        if (origin == null) {
            return false;
        }
        String value = origin.endsWith("/") ? origin.substring(0, origin.length() - 1) : origin;
        URI u = parse(value);
        if (u == null || u.getRawUserInfo() != null) {
            return false;
        }
        String path = u.getRawPath();
        if (path != null && !path.isEmpty()) {
            return false;
        }
        return trustedHost(u.getScheme(), u.getHost(), u.getPort());
    }

    /** An https URL on the trusted host, at the default port. */
    static boolean trustedHost(String scheme, String host, int port) {
        // The scheme and host are compared exactly, so "HTTPS" or an upper-case host fails. A port
        // of -1 means none was written, so both "host" and "host:443" pass.
        if (!"https".equals(scheme) || host == null) {
            return false;
        }
        if (port != -1 && port != 443) {
            return false;
        }
        return host.equals("media-portal.example") || host.equals("www.media-portal.example");
    }

    static final int MAX_HOPS = 5;

    static boolean hopOk(String url) {
        URI u = parse(url);
        if (u == null)
            return false;
        String s = u.getScheme();
        // Either scheme is accepted in any letter case. A server-based URI whose host java.net.URI
        // could not parse has a null host and is refused.
        if (!("http".equalsIgnoreCase(s) || "https".equalsIgnoreCase(s)))
            return false;
        if (u.getHost() == null || u.getHost().isEmpty())
            return false;

        int port = u.getPort();
        if (port != -1 && (port < 1 || port > 65535))
            return false;
        // Re-check the hop's authority.
        if (u.getRawUserInfo() != null)
            return false;
        // The raw authority must also pass the character and length test used by target. The path
        // and query are not inspected.
        return authorityOk(u.getRawAuthority());
    }

    private static URI parse(String url) {
        try {
            // A null input gives null, and any parse exception is turned into null rather than
            // thrown.
            return url == null ? null : new URI(url);
        } catch (Exception e) {
            return null;
        }
    }

    static String header(java.util.Map<String, String> headers, String name) {
        if (headers == null)
            return null;
        // This is a case-insensitive linear scan. If the map holds one name in several cases, the
        // first in iteration order wins. A null map or no match gives null.
        for (java.util.Map.Entry<String, String> e : headers.entrySet()) {
            String k = e.getKey();
            if (k != null && k.equalsIgnoreCase(name))
                return e.getValue();
        }
        return null;
    }

    /**
     * True for a main-frame request, or when the request headers look like a
     * document navigation rather than a resource load.
     */
    static boolean isNavigation(boolean mainFrame, java.util.Map<String, String> headers) {
        if (mainFrame) {
            return true;
        }
        // The tests run in a fixed order, and any one of them can return true. A destination
        // outside this list, such as "image", does not decide the result; the later tests still
        // run.
        String dest = header(headers, "Sec-Fetch-Dest");
        if (dest != null) {
            switch (dest.trim().toLowerCase()) {
                case "document":
                case "iframe":
                case "frame":
                case "embed":
                case "object":
                case "fencedframe":
                    return true;
                default:
                    break;
            }
        }

        String mode = header(headers, "Sec-Fetch-Mode");
        if (mode != null && mode.trim().equalsIgnoreCase("navigate")) {
            return true;
        }

        // After trimming, the value must be exactly "1".
        if ("1".equals(trim(header(headers, "Upgrade-Insecure-Requests")))) {
            return true;
        }

        String accept = header(headers, "Accept");
        if (accept != null) {
            String lower = accept.toLowerCase();
            return lower.contains("text/html") || lower.contains("application/xhtml");
        }

        return false;
    }

    /** Refuses requests whose Origin or Referer names an untrusted host. */
    static boolean initiatorAllowed(java.util.Map<String, String> headers) {
        String origin = trim(header(headers, "Origin"));
        // A missing or blank Origin is allowed. Only an Origin that is present and untrusted
        // refuses the request.
        if (origin != null && !origin.isEmpty() && !trustedOrigin(origin))
            return false;

        String referer = trim(header(headers, "Referer"));
        if (referer != null && !referer.isEmpty()) {
            URI u = parse(referer);
            // A Referer may carry a path, so only its scheme, host and port are compared. A
            // Referer that cannot be parsed refuses the request.
            if (u == null || !trustedHost(u.getScheme(), u.getHost(), u.getPort()))
                return false;
        }
        return true;
    }

    static final String API_APP = "/api/app/";

    /**
     * Builds the upstream URL from the requested authority and raw query;
     * null unless the authority and the resulting URL pass the checks.
     */
    static String target(boolean https,
            String authority, String rawQuery) {
        if (authority == null || authority.isEmpty())
            return null;
        // only the part before the first slash is vetted as the authority
        int slash = authority.indexOf('/');
        // For "cdn.host:8080/v/a.m3u8", only "cdn.host:8080" is vetted here. The rest is appended
        // unchanged and the whole URL is checked again by hopOk.
        String hostPort = slash < 0 ? authority : authority.substring(0, slash);
        if (!authorityOk(hostPort))
            return null;
        // The flag picks https when true and http otherwise. A null rawQuery adds no "?".
        String t = (https ? "https://" : "http://") + authority
                + (rawQuery != null ? "?" + rawQuery : "");
        return hopOk(t) ? t : null;
    }

    private static boolean authorityOk(String hostPort) {
        // Up to 260 characters are allowed, drawn only from letters, digits and . - _ : [ ]. That
        // covers host names, ports and bracketed IPv6, and rules out '@' and '%'.
        if (hostPort == null || hostPort.isEmpty() || hostPort.length() > 260)
            return false;
        for (int i = 0; i < hostPort.length(); i++) {
            char c = hostPort.charAt(i);
            boolean ok = c >= 'a' && c <= 'z'
                    || c >= 'A' && c <= 'Z'
                    || c >= '0' && c <= '9'
                    || c == '.' || c == '-' || c == '_' || c == ':' || c == '[' || c == ']';
            if (!ok)
                return false;
        }
        return true;
    }

    // ---- tag-shape classification ---------------------------------------------------

    static final int PASS = 0; // not recognised
    static final int PLAYLIST = 1; // #EXTM3U
    static final int MPD = 2; // <MPD root
    static final int TTML = 3; // <tt root
    static final int VTT = 4; // WEBVTT magic
    static final int REFUSE = 9; // markup with another or unreadable root

    /**
     * Classifies a response body by its leading bytes: playlist magic, an XML root
     * element's name (case-insensitive local name), or the WebVTT magic. A BOM,
     * whitespace, processing instructions, comments and a doctype may precede the root.
     */
    static int classify(byte[] b, int n) {
        int i = 0;
        // The UTF-8 byte order mark is skipped. Only the first n bytes of b are examined.
        if (n >= 3 && b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF)
            i = 3;
        while (i < n && isWs(b[i]))
            i++;
        if (i >= n)
            return PASS;
        // The magic strings are compared byte for byte and case-sensitively before any markup
        // test.
        if (startsWith(b, n, i, "#EXTM3U"))
            return PLAYLIST;
        if (startsWith(b, n, i, "WEBVTT"))
            return VTT;
        if (b[i] != '<')
            return PASS;
        // A control byte anywhere in the rest of the sniffed bytes gives PASS, so binary data that
        // happens to start with '<' is not treated as markup.
        if (!looksText(b, i, n))
            return PASS;

        String root = rootElement(b, n, i);
        // Markup whose root cannot be found gives REFUSE. That happens with an unterminated
        // comment or processing instruction, a "<!" that is not a doctype, or bytes that end
        // before the root.
        if (root == null)
            return REFUSE;
        int colon = root.indexOf(':');
        // The namespace prefix is dropped, so "dash:MPD" is treated as "MPD". An HTML doctype
        // yields "html" and so gives REFUSE.
        String local = colon >= 0 ? root.substring(colon + 1) : root;
        if (local.equalsIgnoreCase("mpd"))
            return MPD;
        if (local.equalsIgnoreCase("tt"))
            return TTML;
        return REFUSE;
    }

    /**
     * The content-type sent for a response: recognised kinds get their fixed type;
     * otherwise the fetched type is kept unless it is empty or risky.
     */
    static String safeMime(int kind, String fetched) {
        switch (kind) {
            case PLAYLIST:
                return "application/vnd.apple.mpegurl";
            case MPD:
                return "application/dash+xml";
            case TTML:
                return "application/ttml+xml";
            case VTT:
                return "text/vtt";
            default:
                break;
        }
        // PASS and REFUSE both reach this point, so the result depends on the fetched type.
        String f = fetched == null ? "" : fetched.toLowerCase().trim();
        if (f.isEmpty() || risky(f))
            return "application/octet-stream";
        // The fetched value is returned trimmed but in its original case.
        return fetched.trim();
    }

    static boolean risky(String mime) {
        String m = mime.toLowerCase();
        // Only these exact strings are exempt. "application/dash+xml; charset=utf-8" still
        // contains "xml" and is therefore risky.
        if (m.equals("application/dash+xml") || m.equals("application/ttml+xml"))
            return false;
        return m.contains("html")
                || m.contains("xml")
                || m.contains("svg")
                || m.contains("xsl")
                || m.contains("javascript")
                || m.contains("ecmascript")
                || m.contains("css");
    }

    /** Sandboxes the response, forbids framing and disables caching. */
    static void hardenHeaders(java.util.Map<String, String> h) {
        // Each put replaces any value already stored under that exact key.
        h.put("Content-Security-Policy", "sandbox; default-src 'none'");
        h.put("X-Frame-Options", "DENY");
        h.put("Cache-Control", "no-store");
    }

    // ---- small byte scanner ---------------------------------------------------------

    private static boolean startsWith(byte[] b, int n, int i, String s) {
        // The length check comes first so the loop never reads past n. Each char is cast to a
        // byte, which only makes sense for ASCII needles.
        if (n - i < s.length())
            return false;
        for (int k = 0; k < s.length(); k++)
            if (b[i + k] != (byte) s.charAt(k))
                return false;
        return true;
    }

    private static boolean isWs(byte c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
    }

    private static boolean looksText(byte[] b, int from, int to) {
        for (int i = from; i < to; i++) {
            int c = b[i] & 0xff;
            // Tab through CR and every byte from 0x20 upward except 0x7f are allowed. Bytes at
            // 0x80 and above pass, so UTF-8 text is accepted.
            if (c < 0x09 || c > 0x0d && c < 0x20 || c == 0x7f)
                return false;
        }
        return true;
    }

    private static String rootElement(byte[] b, int n, int start) {
        int i = start;
        // Whitespace, processing instructions, comments and one or more doctypes are skipped until
        // the first element name is found.
        while (i < n) {
            while (i < n && isWs(b[i]))
                i++;
            if (i >= n || b[i] != '<')
                return null;
            if (startsWith(b, n, i, "<?")) {
                int close = indexOf(b, n, i, "?>");
                if (close < 0)
                    return null;
                i = close + 2;
                continue;
            }
            if (startsWith(b, n, i, "<!--")) {
                int close = indexOf(b, n, i, "-->");
                if (close < 0)
                    return null;
                i = close + 3;
                continue;
            }
            if (i + 1 < n && b[i + 1] == '!') {
                // Any "<!" that is not a comment must spell doctype, in any case, or the root is
                // unreadable.
                if (!ascii(b, i + 2, Math.min(n, i + 9)).toLowerCase().equals("doctype"))
                    return null;
                // Up to 31 bytes after "<!DOCTYPE" are checked. For example, "<!DOCTYPE html>"
                // returns "html" at once.
                if (ascii(b, i + 9, Math.min(n, i + 40)).trim().toLowerCase().startsWith("html"))
                    return "html";
                int close = indexOf(b, n, i, ">");
                if (close < 0)
                    return null;
                i = close + 1;
                continue;
            }
            int nameStart = i + 1;
            int end = nameStart;
            while (end < n && nameChar(b[end]))
                end++;
            if (end == nameStart)
                return null;
            // The name must be followed by whitespace, '>', '/', or the end of the data. "<MPD
            // xmlns=…>" gives "MPD", while "<a=b>" gives null.
            if (end < n && !isWs(b[end]) && b[end] != '>' && b[end] != '/')
                return null;
            return ascii(b, nameStart, end);
        }
        return null;
    }

    private static int indexOf(byte[] b, int n, int start, String needle) {
        for (int i = start; i + needle.length() <= n; i++) {
            if (startsWith(b, n, i, needle))
                return i;
        }
        return -1;
    }

    private static String ascii(byte[] b, int from, int to) {
        StringBuilder s = new StringBuilder();
        // The extra check against b.length keeps reads in range even when to is larger. Each byte
        // maps to the char with the same value.
        for (int i = from; i < to && i < b.length; i++)
            s.append((char) (b[i] & 0xff));
        return s.toString();
    }

    private static boolean nameChar(byte c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                || c == ':' || c == '_' || c == '-' || c == '.';
    }

    private static String trim(String s) {
        // Unlike String.trim, null passes through as null.
        return s == null ? null : s.trim();
    }
}

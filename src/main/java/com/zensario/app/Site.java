package com.zensario.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Locale;

/** The website URL, the app mode, the saved session and the preference keys the app keeps. */
final class Site {
    private Site() { }
    // لا إنشاء

    /** The site WITHOUT a trailing slash, ready for path-joins. */
    static String home(Context c) {
        String u = c.getString(R.string.site_url).trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /**
     * Any mode other than exactly "customer" counts as admin, including an empty one.
     */
    static boolean admin(Context c)          { return !"customer".equals(c.getString(R.string.app_mode)); }
    static final String KEY_INSTANT = "instant";
    /**
     * When never set, this defaults to true in admin mode and false for customers.
     */
    static boolean instant(Context c)        { return prefs(c).getBoolean(KEY_INSTANT, admin(c)); }
    static final String KEY_ASKED_BATTERY = "asked_battery";

    static String startPath(Context c) {
        String p = c.getString(R.string.start_path).trim();
        // A path not starting with "/" falls back to the root "/".
        return p.startsWith("/") ? p : "/";
    }

    static final String KEY_ORIGIN = "origin";

    /** The saved origin if it is absolute and on the same host as the built-in site, else the built-in site. */
    static String origin(Context c) {
        String saved = prefs(c).getString(KEY_ORIGIN, "");
        String built = home(c);
        // Only ever honor an absolute origin whose host still matches what we ship.
        if (saved == null) return built;
        // A relative value, or any other scheme, falls back to the built-in site.
        if (!(saved.startsWith("https://") || saved.startsWith("http://"))) return built;
        if (!bareHost(saved).equals(bareHost(built))) return built;
        return saved;
    }

    /**
     * The bare host of a URL: scheme, path, query, fragment, everything up to the LAST '@' and the
     * port are dropped; the result is lower-cased and a leading "www." is cut.
     */
    static String bareHost(String u) {
        String s = u == null ? "" : u;
        int a = s.indexOf("://");
        if (a >= 0) s = s.substring(a + 3);
        int e = s.length();
        for (char stop : new char[]{ '/', '?', '#' }) {
            int i = s.indexOf(stop);
            if (i >= 0 && i < e) e = i;
        }
        s = s.substring(0, e);
        // The last '@' is used, so "a@b@host" yields "host".
        int at = s.lastIndexOf('@');
        if (at >= 0) s = s.substring(at + 1);
        int colon = s.lastIndexOf(':');
        // "[::1]:8080" becomes "[::1]". In "[::1]" alone, ']' follows the last colon, so nothing
        // is cut.
        if (colon >= 0 && s.indexOf(']') < colon) s = s.substring(0, colon);   // the port, not a colon inside an IPv6 literal
        s = s.toLowerCase(Locale.ROOT);
        if (s.startsWith("www.")) s = s.substring(4);
        return s;
    }

    /** A session cookie known to be dead. */
    static final String KEY_DEAD = "dead_cookie";

    /** The saved session cookie for this app mode, or "". */
    static String savedSession(Context c) {
        String v = prefs(c).getString(KEY_COOKIE, "");
        // The cookie must carry this mode's name ("ag_session=" for admin, "ag_customer=" for
        // customer), so a cookie saved under the other mode reads as "".
        return v != null && v.contains(admin(c) ? "ag_session=" : "ag_customer=") ? v : "";
    }
    /** The saved session cookie, or "" when it is the one marked dead. */
    static String session(Context c) {
        String v = savedSession(c);
        // The whole string is compared, so a new cookie that differs from the dead one is returned
        // again.
        return v.equals(prefs(c).getString(KEY_DEAD, "")) ? "" : v;
    }

    static final String KEY_COOKIE = "cookie";
    static final String KEY_ASKED = "asked_notify";
    static final String KEY_SEEN_REQUEST = "seen_request_at";
    static final String KEY_SEEN_NOTICE = "seen_notice_at";

    /** The user agent: app version, plus the app mode when it is not "customer". */
    static String agent(Context c) {
        String base = "1";
        try {
            PackageManager pm = c.getPackageManager();
            // If the lookup throws, the version stays "1".
            base = pm.getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception ignored) { }
        String mode = c.getString(R.string.app_mode);
        // For example, mode "staff" gives "ZensaRioApp/<version> staff". Customer builds get
        // no suffix.
        return "ZensaRioApp/" + base + ("customer".equals(mode) ? "" : " " + mode);
    }

    /**
     * Every key above lives in this one private "app" preferences file.
     */
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("app", Context.MODE_PRIVATE); }
}

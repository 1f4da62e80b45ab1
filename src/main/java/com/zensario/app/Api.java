/*
 * Sends requests to the site's app API and turns every outcome into one callback on the main
 * thread. get, post and upload all lead into run, which hands the work to a four-thread pool. call
 * builds the HttpURLConnection, adds the stored session cookie and CSRF token, and sends a JSON or
 * multipart body. It throws HttpFail for anything other than a successful JSON reply with ok set,
 * and run maps that and every transport exception to an Err, dropping the stored cookie when the
 * server reports the session gone. keep, kept and forget hold JSON replies in a separate private
 * preferences file.
 */
package com.zensario.app;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Talks to the site's app API.
 *
 * The session is sent as a cookie on every request. Requests run on a small
 * background pool and the results are handed back on the main thread so
 * screens can update themselves directly.
 */
final class Api {

    private Api() {
    }

    /**
     * Four worker threads, so at most four requests are in flight at once and later ones wait in
     * the pool's queue.
     */
    private static final ExecutorService NET = Executors.newFixedThreadPool(4);
    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static final String V = "/api/app/v1";
    static final String KEY_CSRF = "csrf";
    static final String KEY_NAME = "me_name";

    // Set when the server has ended our session.
    static volatile boolean ended;

    static String base(Context c) {
        return Site.home(c);
    }

    /**
     * Signed in means only that a session string is stored; whether the server still accepts it
     * shows up on the next request through run.
     */
    static boolean signedIn(Context c) {
        return !Site.session(c).isEmpty();
    }

    static String csrf(Context c) {
        return Site.prefs(c).getString(KEY_CSRF, "");
    }

    static void saveSession(Context c, JSONObject j) {
        // Builds the cookie value as name=token, falling back to the name ag_customer when the
        // reply gives none; for example {"cookie":"s","token":"t"} gives "s=t", and a missing
        // token leaves nothing after the equals sign.
        String cookie = j.optString("cookie", "ag_customer") + "=" + j.optString("token", "");
        JSONObject me = j.optJSONObject("me");
        Site.prefs(c).edit()
                .putString(Site.KEY_COOKIE, cookie)
                .putString(KEY_CSRF, j.optString(KEY_CSRF, ""))
                .putString(KEY_NAME, me != null ? me.optString("name", "") : "")
                .remove(Site.KEY_DEAD)
                // A fresh sign-in starts its own list of notices to announce.
                .putLong(Site.KEY_SEEN_NOTICE, 0)
                .apply();
        PollJob.schedule(c);
        PushService.sync(c);
    }

    /**
     * Unlike the session drop in run, this also removes the stored name and the dead marker, then
     * cancels every notification the app has posted.
     */
    static void clearSession(Context c) {
        Site.prefs(c).edit()
                .remove(Site.KEY_COOKIE)
                .remove(KEY_CSRF)
                .remove(KEY_NAME)
                .remove(Site.KEY_DEAD)
                .apply();
        // Once we no longer know who we are, we watch for nothing.
        PushService.sync(c);
        // And we clear every notice we were showing.
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, in which case the cancel is skipped rather than
        // failing.
        if (nm != null) {
            nm.cancelAll();
        }
    }

    /**
     * A null profile leaves the stored name untouched; a profile without a name stores an empty
     * string.
     */
    static void rememberName(Context c, JSONObject me) {
        if (me == null) {
            return;
        }
        Site.prefs(c).edit().putString(KEY_NAME, me.optString("name", "")).apply();
    }

    static String name(Context c) {
        return Site.prefs(c).getString(KEY_NAME, "");
    }

    /**
     * For each request exactly one of ok or fail is called, always on the main thread.
     */
    interface Cb {
        void ok(JSONObject j);

        void fail(Err e);
    }

    /**
     * Describes a failed request: code is the HTTP status, or 0 when none was obtained; offline is
     * true only for transport failures; login, mustChange and field come from the error body and
     * default to false, false and empty when there is no JSON.
     */
    static final class Err {
        final int code;
        final String message;
        final boolean offline;
        final JSONObject json;
        final boolean login;
        final boolean mustChange;
        final String field;

        Err(int code, String message, boolean offline, JSONObject j) {
            this.code = code;
            this.message = message;
            this.offline = offline;
            this.json = j;
            this.login = j != null && j.optBoolean("login", false);
            this.mustChange = j != null && j.optBoolean("must_change", false);
            this.field = j != null ? j.optString("field", "") : "";
        }
    }

    /**
     * A file to send with a request, with its bytes already complete.
     */
    static final class Part {
        final String field;
        final String name;
        final String mime;
        final byte[] data;

        /**
         * The bytes go into the multipart body as they are; name is cleaned of quotes and line
         * breaks only when that body is built.
         */
        Part(String field, String name, String mime, byte[] data) {
            this.field = field;
            this.name = name;
            this.mime = mime;
            this.data = data;
        }
    }

    static void get(Context c, String action, Cb cb) {
        run(c, "GET", action, null, null, null, cb);
    }

    static void post(Context c, String action, JSONObject data, Cb cb) {
        // A null payload becomes an empty JSON object, because call sends body.toString() for a
        // plain POST and would fail on null.
        run(c, "POST", action, data == null ? new JSONObject() : data, null, null, cb);
    }

    static void upload(Context c, String action, List<String[]> fields, List<Part> files, Cb cb) {
        // Passing files also switches the connection to the longer read timeout and to
        // fixed-length streaming.
        run(c, "POST", action, null, fields, files, cb);
    }

    private static void run(final Context c, final String method, final String action,
                            final JSONObject body, final List<String[]> fields, final List<Part> files, final Cb cb) {
        // The pooled task uses the application context rather than the caller's, so preferences
        // are reached through a context that outlives any screen.
        final Context app = c.getApplicationContext();
        NET.execute(() -> {
            JSONObject result = null;
            Err err = null;
            try {
                result = call(app, method, action, body, fields, files);
            } catch (HttpFail f) {
                err = f.err;
                // Only a request that actually carried a session can end it; a login-flagged
                // failure while no session is stored changes nothing.
                if (err.login && !Site.session(app).isEmpty()) {
                    // The server no longer accepts the session we sent, so
                    // drop it and stop watching for notices.
                    ended = true;
                    // Only the cookie and token are dropped here; the stored name and the dead
                    // marker stay until clearSession.
                    Site.prefs(app).edit()
                            .remove(Site.KEY_COOKIE)
                            .remove(KEY_CSRF)
                            .apply();
                    PushService.sync(app);
                }
            } catch (UnknownHostException e) {
                // The IOException subclasses are caught before IOException itself so each gets its
                // own message; the host and timeout cases share the same offline text.
                err = new Err(0, "لا يوجد اتصال بالإنترنت، أو الموقع لا يستجيب. تأكد من الاتصال وأعد المحاولة.", true, null);
            } catch (SocketTimeoutException e) {
                err = new Err(0, "لا يوجد اتصال بالإنترنت، أو الموقع لا يستجيب. تأكد من الاتصال وأعد المحاولة.", true, null);
            } catch (SSLException e) {
                // A wrong clock on the phone makes certificates look invalid,
                // so the message asks the user to check the date and time.
                err = new Err(0, "تعذّر إنشاء اتصال آمن بالموقع. تأكد من تاريخ الهاتف وساعته ثم أعد المحاولة.", true, null);
            } catch (IOException e) {
                // Covers every other IOException, including the too-big reply from read.
                err = new Err(0, "تعذّر الاتصال بالموقع. تأكد من اتصالك بالإنترنت وأعد المحاولة.", true, null);
            } catch (Exception e) {
                // Anything unforeseen must still reach the callback.
                err = new Err(0, "حدث خطأ غير متوقع. أعد المحاولة.", false, null);
            }
            // Copied into effectively final locals so the main-thread lambda can capture them.
            JSONObject rj = result;
            Err re = err;
            MAIN.post(() -> {
                if (re != null) {
                    cb.fail(re);
                } else {
                    cb.ok(rj);
                }
            });
        });
    }

    // Thrown from inside the request, so that it arrives as an Err rather
    // than as an exception the callback never sees.
    private static final class HttpFail extends Exception {
        final Err err;
        HttpFail(Err e) {
            super(e.message);
            this.err = e;
        }
    }

    private static JSONObject call(Context app, String method, String action, JSONObject body,
                                   List<String[]> fields, List<Part> files) throws Exception {
        // action is appended to the base address as is, with no separator added.
        HttpURLConnection conn = (HttpURLConnection) new URL(base(app) + action).openConnection();
        try {
            conn.setConnectTimeout(15000);
            // Uploads get longer to finish than everything else does.
            conn.setReadTimeout(files != null ? 90000 : 25000);
            conn.setUseCaches(false);
            // Redirects are not followed, so a 302 or 303 reaches the status check below, where it
            // is treated like 401 as a lost session.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-AG-App", "1");
            conn.setRequestProperty("User-Agent", Site.agent(app) + " native");

            String session = Site.session(app);
            if (!session.isEmpty()) {
                conn.setRequestProperty("Cookie", session);
                String csrf = csrf(app);
                // The token goes only with POST and only alongside a cookie; GET requests carry
                // the cookie alone.
                if (!csrf.isEmpty() && "POST".equals(method)) {
                    conn.setRequestProperty("X-CSRF-Token", csrf);
                }
            }

            if ("POST".equals(method)) {
                byte[] out;
                if (files != null || fields != null) {
                    // A random UUID with its dashes removed adds 32 hex characters after the
                    // prefix, making a clash with the body content unlikely.
                    String boundary = "----ag" + UUID.randomUUID().toString().replace("-", "");
                    out = multipart(boundary, fields, files);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                } else {
                    // Reached for POST with neither fields nor files, so body must not be null
                    // here; post ensures that.
                    out = body.toString().getBytes(StandardCharsets.UTF_8);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                conn.setDoOutput(true);
                // Known before anything is sent, so the whole body goes up as
                // one piece instead of being gathered in memory first.
                if (files != null) conn.setFixedLengthStreamingMode(out.length);
                // A send cut short must still close the stream.
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(out);
                } finally {
                    os.close();
                }
            }

            int code = conn.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, which may be null, in
            // which case the reply is read as the empty string.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String raw = is == null ? "" : read(is);

            JSONObject j = null;
            try {
                // A body that is not a JSON object leaves j null, which fails the ok check below.
                j = new JSONObject(raw);
            } catch (Exception ignored) {
            }

            // Success needs a 2xx status, a JSON object and ok set to true, so
            // {"ok":false,"error":"x"} with status 200 becomes an Err with code 200 and message x.
            boolean ok = code >= 200 && code < 300 && j != null && j.optBoolean("ok", false);
            if (!ok) {
                String msg = j != null ? j.optString("error", "") : "";
                if (msg.isEmpty()) {
                    if (code == 401 || code == 303 || code == 302) {
                        msg = "سجّل دخولك من جديد.";
                        // Replacing j with {"login":true} makes the Err report login, so run drops
                        // the stored session just as for a server-flagged login error.
                        j = new JSONObject().put("login", true);
                    } else if (code == 429) {
                        msg = "محاولات كثيرة خلال وقت قصير. انتظر قليلاً ثم أعد المحاولة.";
                    } else if (code == 404) {
                        msg = "غير موجود. ربما حُذف.";
                    } else if (code == 413) {
                        msg = "الملفات أكبر من المسموح.";
                    } else if (code >= 500 || code == 0) {
                        msg = "الموقع متوقف مؤقتاً. أعد المحاولة بعد قليل.";
                    } else {
                        msg = "تعذّر إكمال الطلب (" + code + "). أعد المحاولة.";
                    }
                }
                throw new HttpFail(new Err(code, msg, false, j));
            }
            // Not null here, since the ok check required a parsed object.
            return j;
        } finally {
            // Runs on success and on every throw, releasing the connection.
            conn.disconnect();
        }
    }

    /**
     * Builds the whole body in memory: each text field, then each file, each opened by --boundary
     * and ended by CRLF, then the closing --boundary--. For one field title=Hi and boundary B the
     * lines are --B, the title header, a blank line, Hi and --B--, each ending in CRLF.
     */
    private static byte[] multipart(String boundary, List<String[]> fields, List<Part> files) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        String dash = "--" + boundary + "\r\n";
        if (fields != null) {
            for (String[] f : fields) {
                buf.write(dash.getBytes(StandardCharsets.UTF_8));
                // Field names and values are written as given, with no quoting or escaping.
                buf.write(("Content-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                buf.write(f[1].getBytes(StandardCharsets.UTF_8));
                buf.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        if (files != null) {
            for (Part part : files) {
                buf.write(dash.getBytes(StandardCharsets.UTF_8));
                // Strip anything in the file's name that could break the
                // header line.
                String name = part.name.replace("\"", "'").replace("\r", " ").replace("\n", " ");
                buf.write(("Content-Disposition: form-data; name=\"" + part.field + "\"; filename=\"" + name + "\"\r\n").getBytes(StandardCharsets.UTF_8));
                buf.write(("Content-Type: " + part.mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                buf.write(part.data);
                buf.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        // The closing delimiter ends with two dashes, telling the server no more parts follow.
        buf.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return buf.toByteArray();
    }

    static String read(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            // read returns -1 at end of stream; a 0 would also stop the loop.
            while ((n = is.read(chunk)) > 0) {
                out.write(chunk, 0, n);
                // A reply this large is not something we asked for, so give
                // up rather than keep reading.
                if (out.size() > 4 * 1024 * 1024) {
                    throw new IOException("too big");
                }
            }
            // Decoding once at the end keeps UTF-8 characters that straddle chunk boundaries
            // intact.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when the size check throws.
            is.close();
        }
    }

    /** Store a response under a key in the local cache. */
    static void keep(Context c, String key, JSONObject j) {
        try {
            // Any failure, including a null j, is swallowed, so a failed store just leaves the
            // previous entry in place.
            c.getApplicationContext().getSharedPreferences("cache", Context.MODE_PRIVATE).edit().putString(key, j.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    static JSONObject kept(Context c, String key) {
        // Returns null both when nothing is stored under the key and when the stored text does not
        // parse.
        String raw = c.getApplicationContext().getSharedPreferences("cache", Context.MODE_PRIVATE).getString(key, null);
        if (raw == null) return null;
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    static void forget(Context c, String key) {
        // Removing a key that was never stored does nothing.
        c.getApplicationContext().getSharedPreferences("cache", Context.MODE_PRIVATE).edit().remove(key).apply();
    }
}

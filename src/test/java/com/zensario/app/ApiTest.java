/*
 * Tests Api against a local Canned server that answers every request with a set status and body. A
 * reply counts as success only when it is 2xx JSON with ok true; other replies become an Api.Err
 * whose message comes from the body or the status. 401s and redirects mean sign-in and end a
 * session that was sent, and a stopped server means offline. POSTs and uploads carry the CSRF
 * header and a multipart body.
 */
package com.zensario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Api's handling of the site's replies, its multipart body and its CSRF header. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Canned site;
    /**
     * Last outcome, the success JSON or an Api.Err; await returns it and clears it, so each call
     * reads its own.
     */
    private Object result;

    @Before public void up() throws Exception {
        site = new Canned();
    }

    @After public void down() {
        site.stop();
    }

    /**
     * Stores either outcome in result.
     */
    private final Api.Cb cb = new Api.Cb() {
        @Override public void ok(JSONObject j) {
            result = j;
        }

        @Override public void fail(Api.Err e) {
            result = e;
        }
    };

    /**
     * Api's replies arrive on the main looper, so it runs until result is set or ten seconds pass;
     * a timeout returns null.
     */
    private Object await() {
        long end = System.currentTimeMillis() + 10000;
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        Object r = result;
        result = null;
        return r;
    }

    /**
     * Primes the server with one reply and returns the error Api made of it; a success would fail
     * the cast.
     */
    private Api.Err fails(int code, String body) {
        site.answer(code, body);
        Api.get(app, "/x", cb);
        return (Api.Err) await();
    }

    private void signedIn() {
        // Puts a session cookie and a CSRF token straight into the prefs Api reads, as a signed-in
        // app would have them.
        Site.prefs(app).edit().putString("cookie", "ag_customer=t1").putString(Api.KEY_CSRF, "c1").apply();
    }

    @Test public void okNeedsA2xxJsonBodyWithTheOkFlag() {
        site.answer(200, "{\"ok\":true,\"n\":3}");
        Api.get(app, "/x", cb);
        assertEquals(3, ((JSONObject) await()).optInt("n"));
        assertEquals("no", fails(200, "{\"ok\":false,\"error\":\"no\"}").message);
        // An HTML body and JSON without ok both give the generic message with the status in it.
        assertEquals("تعذّر إكمال الطلب (200). أعد المحاولة.", fails(200, "<html>maintenance</html>").message);
        assertEquals("تعذّر إكمال الطلب (200). أعد المحاولة.", fails(200, "{\"n\":1}").message);
    }

    @Test public void statusCodesWithoutAMessageGetTheirOwn() {
        assertEquals("محاولات كثيرة خلال وقت قصير. انتظر قليلاً ثم أعد المحاولة.", fails(429, "").message);
        assertEquals("غير موجود. ربما حُذف.", fails(404, "<h1>Not found</h1>").message);
        assertEquals("الملفات أكبر من المسموح.", fails(413, "").message);
        assertEquals("الموقع متوقف مؤقتاً. أعد المحاولة بعد قليل.", fails(502, "").message);
        // An unmapped status falls back to that generic message.
        assertEquals("تعذّر إكمال الطلب (418). أعد المحاولة.", fails(418, "").message);
        // A 422 with a field keeps the field and the code and does not ask for sign-in;
        // must_change in a 403 sets mustChange.
        Api.Err field = fails(422, "{\"ok\":false,\"error\":\"رقم الهاتف غير صحيح.\",\"field\":\"phone\"}");
        assertEquals("phone", field.field);
        assertEquals(422, field.code);
        assertFalse(field.login);
        assertTrue(fails(403, "{\"ok\":false,\"error\":\"غيّر\",\"must_change\":true}").mustChange);
    }

    @Test public void unauthorisedOrRedirectedMeansSignInAndDropsTheSessionSent() {
        Api.ended = false;
        // A redirect asks for sign-in, but with no session sent Api.ended stays false.
        Api.Err guest = fails(302, "");
        assertTrue(guest.login);
        assertFalse("no session was sent, so none ends", Api.ended);

        signedIn();
        Api.Err e = fails(401, "");
        assertTrue(e.login);
        assertEquals("سجّل دخولك من جديد.", e.message);
        assertTrue(Api.ended);
        assertFalse(Api.signedIn(app));
        // Api.ended is static, so it is reset for the tests that follow.
        Api.ended = false;
    }

    @Test public void noServerIsOffline() {
        // The server is stopped before the request, so the connection fails and Api reports it as
        // offline.
        site.stop();
        Api.get(app, "/x", cb);
        Api.Err e = (Api.Err) await();
        assertTrue(e.offline);
    }

    @Test public void postsCarryTheCsrfHeaderAndUploadsAreMultipart() throws Exception {
        Api.post(app, "/x", new JSONObject().put("a", 1), cb);
        await();
        // Without a stored session even a POST carries no CSRF header.
        assertNull("no session, no CSRF header", site.headers.getFirst("X-CSRF-Token"));

        signedIn();
        Api.get(app, "/x", cb);
        await();
        assertNull("GETs carry none", site.headers.getFirst("X-CSRF-Token"));
        assertEquals("ag_customer=t1", site.headers.getFirst("Cookie"));

        byte[] pdf = "%PDF-1.4 data".getBytes(StandardCharsets.UTF_8);
        Api.upload(app, "/visa/apply", Collections.singletonList(new String[]{"country", "مصر"}),
                Arrays.asList(new Api.Part("files", "my \"passport\".pdf", "application/pdf", pdf)), cb);
        await();
        assertEquals("c1", site.headers.getFirst("X-CSRF-Token"));
        String type = site.headers.getFirst("Content-Type");
        assertTrue(type.startsWith("multipart/form-data; boundary=----ag"));
        // Api chooses the boundary, so it is read back from the header and only its prefix is
        // fixed.
        String boundary = type.substring(type.indexOf('=') + 1);
        String body = new String(site.received, StandardCharsets.UTF_8);
        // Each text field and each file is a part, the file part adding filename and Content-Type,
        // every line ends in CRLF, and the body closes with the boundary followed by two dashes.
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"country\"\r\n\r\nمصر\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"my 'passport'.pdf\"\r\n"
                + "Content-Type: application/pdf\r\n\r\n%PDF-1.4 data\r\n--" + boundary + "--\r\n", body);
    }
}

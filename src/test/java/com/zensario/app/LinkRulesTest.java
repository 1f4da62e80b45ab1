/*
 * Tests Notifier.handle and PushService directly, without the app's screens or the stub site. A
 * Canned server on the site's port gives PushService one fixed answer at a time. The test then
 * reads the calls it counted, the stored preferences and the posted notices. Each test starts with
 * a customer cookie saved as the session and the live link switched on. The server is stopped
 * after each test so the next one can bind the port again.
 */
package com.zensario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The rules of the background alerts: Notifier.handle, and PushService's answers to the site. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private Canned site;

    @Before public void up() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The ag_customer cookie makes the app read the customer block of an answer, and
        // KEY_INSTANT switches the live link on so PushService runs.
        Site.prefs(app).edit().putString("cookie", "ag_customer=t1").putBoolean(Site.KEY_INSTANT, true).apply();
        site = new Canned();
    }

    @After public void down() {
        site.stop();
    }

    /**
     * Builds a customer answer: the newest notice id, its stamp, the unread count and a title.
     */
    private static JSONObject customer(long id, long stamp, int unread, String title) throws Exception {
        return new JSONObject().put("customer", new JSONObject().put("last_id", id).put("stamp", stamp)
                .put("unread", unread).put("title", title));
    }

    private List<Notification> posted() {
        return shadowOf(nm).getAllNotifications();
    }

    @Test public void seenStampOnlyMovesForwardAndIdZeroCancels() throws Exception {
        // With an empty title and one unread, the notice falls back to the app's own new-notice
        // title and open text.
        Notifier.handle(app, customer(9, 90, 1, ""));
        Notification n = posted().get(0);
        assertEquals(app.getString(R.string.notice_new), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notice_open), n.extras.getString(Notification.EXTRA_TEXT));

        // Stamp 80 is below the seen 90, so nothing changes: the stored stamp stays 90 and the
        // shown notice keeps its title.
        Notifier.handle(app, customer(8, 80, 3, "قديم"));
        assertEquals(90, Site.prefs(app).getLong(Site.KEY_SEEN_NOTICE, 0));
        assertEquals("an older stamp shows nothing", app.getString(R.string.notice_new),
                posted().get(0).extras.getString(Notification.EXTRA_TITLE));

        // Stamp 100 is newer, and with 3 unread the text counts them.
        Notifier.handle(app, customer(10, 100, 3, "تذكرتك"));
        assertEquals("3 إشعارات جديدة", posted().get(0).extras.getString(Notification.EXTRA_TEXT));

        // Id 0 clears the shown notice but leaves the seen stamp at 100, so an older stamp still
        // cannot return.
        Notifier.handle(app, customer(0, 0, 0, ""));
        assertTrue(posted().isEmpty());
        assertEquals(100, Site.prefs(app).getLong(Site.KEY_SEEN_NOTICE, 0));
        Notifier.handle(app, new JSONObject().put("staff", new JSONObject().put("last_id", 50)));
        assertEquals("a customer ignores the staff block", 100, Site.prefs(app).getLong(Site.KEY_SEEN_NOTICE, 0));
    }

    /**
     * Polls for up to 20 seconds, running the main looper each round and calling PushService.sync
     * so a waiting retry starts at once instead of after its delay.
     */
    private void waitFor(BooleanSupplier c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            PushService.sync(app);    // wakes a retry that is waiting
            Thread.yield();
        }
    }

    private ServiceController<PushService> link() {
        return Robolectric.buildService(PushService.class).create().startCommand(0, 1);
    }

    /**
     * Every call gets a 404; after three the service stops and turns the live link off, yet the
     * stored session is kept.
     */
    @Test public void threeNotFoundsTurnTheLinkOff() {
        site.answer(404, "");
        ServiceController<PushService> s = link();
        try {
            waitFor(() -> shadowOf(s.get()).isStoppedBySelf());
            assertEquals(3, site.calls.get());
            assertFalse(Site.instant(app));
            assertEquals("the session stays", "ag_customer=t1", Site.session(app));
        } finally {
            s.destroy();
        }
    }

    @Test public void refusedLineStopsForGoodAndAPlainFailureWaits() throws Exception {
        // Newline-delimited JSON, one object per line: ok false alone is a plain failure, so after
        // one call the service waits and keeps the session.
        site.type = "application/x-ndjson";
        site.answer(200, "{\"ok\":false}\n");
        ServiceController<PushService> s = link();
        try {
            waitFor(() -> site.calls.get() == 1);
            // A short pause shows the service stays alive rather than stopping just after the
            // first reply.
            Thread.sleep(300);
            assertFalse("it waits to try again", shadowOf(s.get()).isStoppedBySelf());
            assertEquals("ag_customer=t1", Site.session(app));
        } finally {
            s.destroy();
        }

        // Adding login false marks the session refused, so the service clears it and stops for
        // good.
        site.answer(200, "{\"ok\":false,\"login\":false}\n");
        ServiceController<PushService> t = link();
        try {
            waitFor(() -> shadowOf(t.get()).isStoppedBySelf());
            assertEquals("", Site.session(app));
        } finally {
            t.destroy();
        }
    }
}

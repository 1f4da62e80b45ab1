/*
 * Drives the app's background alert paths against the stub site. Each test signs in with
 * notification permission granted, then calls PollJob.check directly or starts PushService, either
 * through BootReceiver or Robolectric's service controller. Posted notices are read from the
 * shadow NotificationManager. Every test starts from signedInWithNotifications, because posting
 * needs the permission and every check needs a session. Service tests destroy the controller in
 * finally so a running service never outlives its test.
 */
package com.zensario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Jobs 21, 22 and 23: the background check, the live link, and tapping an alert. */
public class BackgroundTest extends AppTest {

    private NotificationManager notices() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> posted() {
        return shadowOf(notices()).getAllNotifications();
    }

    private void signedInWithNotifications() {
        launch();
        // Grants POST_NOTIFICATIONS on the shadow application; without it posted() would stay
        // empty whatever the checks decide.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        signIn("samer@example.com", "safar2026");
    }

    @Test public void pollAnnouncesANewerNoticeOnce() throws Exception {
        signedInWithNotifications();
        boolean scheduled = false;
        // Scans every pending job for one whose service is PollJob; the test passes if any
        // matches, whatever its job id.
        for (JobInfo j : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            scheduled |= j.getService().getClassName().equals(PollJob.class.getName());
        }
        assertTrue("signing in schedules the check", scheduled);

        PollJob.check(app);
        assertEquals("تذاكر الطيران جاهزة", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        // Clearing the shown notices makes the second check's result visible: an empty list proves
        // the already-seen notice was remembered, not merely replaced.
        notices().cancelAll();
        PollJob.check(app);
        assertTrue("the same notice is not announced twice", posted().isEmpty());

        // A staff update adds a newer notice, so the next check posts it titled with the newest
        // notice and counting both unread ones.
        site.staffUpdate(1043, "confirmed", "تأكّد حجز الفندق");
        PollJob.check(app);
        Notification n = posted().get(0);
        assertEquals("تأكّد حجز الفندق", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 إشعارات جديدة", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void liveLinkTurnsStreamLinesIntoAlertsAndStopsOnSignOut() throws Exception {
        signedInWithNotifications();
        PollJob.check(app);       // the site's answer turns the live link on
        notices().cancelAll();
        // Delivers the boot broadcast by hand; because the earlier check turned the live link on,
        // the receiver must start PushService, which the shadow records as the next started
        // service.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(app.getApplication()).getNextStartedService();
        assertEquals(PushService.class.getName(), start.getComponent().getClassName());

        // The service is built from the receiver's own intent and started once (flags 0, start id
        // 1), so it runs as the boot path launched it.
        ServiceController<PushService> service = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
        try {
            assertEquals(app.getString(R.string.link_title),
                    shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
            // Holds the stub site's lock, since its server threads change the map, and waits until
            // a stream is registered under key 1; an update sent before the stream opens would not
            // arrive over the link.
            waitFor(() -> { synchronized (site) { return !site.streams.getOrDefault(1, List.of()).isEmpty(); } });
            site.staffUpdate(1043, "confirmed", "تأكّد حجز الفندق");
            waitFor(() -> posted().stream().anyMatch(n -> "تأكّد حجز الفندق".equals(n.extras.getString(Notification.EXTRA_TITLE))));

            // Signs out through the account screen; the label is tapped twice, and only after that
            // must PushService appear as the next stopped service.
            tap("حسابي");
            tap("تسجيل الخروج");
            tap("تسجيل الخروج");
            Intent stopped = shadowOf(app.getApplication()).getNextStoppedService();
            assertEquals(PushService.class.getName(), stopped.getComponent().getClassName());
        } finally {
            service.destroy();
        }
    }

    @Test public void linkRefusedWith401ForgetsTheSessionAndStops() {
        signedInWithNotifications();
        // Emptying the stub's sessions makes the site refuse the stored session, so the service
        // must save that session under KEY_DEAD, clear the live one and stop itself.
        String session = Site.session(app);
        site.sessions.clear();
        ServiceController<PushService> service = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        try {
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
            assertEquals(session, Site.prefs(app).getString(Site.KEY_DEAD, ""));
            assertEquals("", Site.session(app));
        } finally {
            service.destroy();
        }
    }

    @Test public void tappingAnAlertOpensTheNotices() throws Exception {
        signedInWithNotifications();
        PollJob.check(app);
        // The notification's content intent is unwrapped to the Intent it holds and handed to the
        // activity as a new intent, as a tap would do.
        Intent tapped = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        controller.newIntent(tapped);
        idle();
        assertTrue(app.top() instanceof NoticesScreen);
        waitFor(() -> shows("تذاكر الطيران جاهزة"));
    }
}

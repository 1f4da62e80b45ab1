/*
 * Signs in a seeded account and checks the trips tab, a request's detail with cancelling, and the
 * notices screen against the site's stored requests and notices. The first test also holds the
 * app's network pool busy to check that a list still loading for one account never shows to
 * another who signs in meanwhile.
 */
package com.zensario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.util.Pair;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 12, 13 and 14: the requests list, a request's details and cancelling, the notices. */
public class TripsTest extends AppTest {

    @Test public void requestsListShowsCurrentAndPastWithProgressMoneyAndUnread() throws Exception {
        launch();
        tap("رحلاتي");
        // Signed out, the tab shows a gate whose sign-in button leads into the list.
        assertTrue("signed out shows the gate", shows("تابع طلباتك من هنا"));
        tap("تسجيل الدخول");
        submitSignIn("samer@example.com", "safar2026");
        waitFor(() -> shows("أسبوع في إسطنبول"));
        // The account has two current and two past requests; past ones stay hidden until their tab
        // is chosen.
        assertTrue(shows("الحالية (2)"));
        assertTrue(shows("السابقة (2)"));
        assertTrue(shows("قيد التنفيذ"));
        // Money lines: 500 paid of 1,300, leaving 800.
        assertTrue(shows("دفعت 500 $ من 1,300 $"));
        assertTrue(shows("المتبقي 800 $"));
        // A request with an unread notice shows that notice's title.
        assertTrue(shows("إشعار جديد: تذاكر الطيران جاهزة"));
        assertFalse(shows("سمة دخول: الإمارات"));

        tap("السابقة (2)");
        assertTrue(shows("سمة دخول: الإمارات"));
        assertTrue(shows("تم تسديد كامل المبلغ"));
        assertTrue(shows("رُفض الطلب: الوظيفة للسيدات فقط."));

        // Lina signs in while the list is still loading for Samer, and her own requests wait.
        site.accounts.get(2).put("must_change", false);
        // Signs account 2 in straight through Api and hands the answer to loggedIn, as a sign-in
        // from the screen would.
        Api.post(app, "/api/app/v1/login", new JSONObject().put("email", "lina@example.com").put("password", "temp1234"),
                new Api.Cb() {
                    public void ok(JSONObject r) { app.loggedIn(r, null); }
                    public void fail(Api.Err e) { }
                });
        answered();
        app.setUnread(1);
        answered();
        CountDownLatch later = new CountDownLatch(1);
        ThreadPoolExecutor net = pool(Api.class, "NET");
        // Queues one task per maximum pool thread, each waiting on the latch, so network calls
        // queued after them cannot run yet.
        for (int i = 0; i < net.getMaximumPoolSize(); i++) net.execute(() -> { try { later.await(); } catch (InterruptedException e) { } });
        try {
            // With the network held, only the main thread runs, and what reaches the screen now
            // must not be account 1's list.
            idle();
            assertFalse("Samer's list is not shown to Lina", shows("سمة دخول: الإمارات"));
        } finally {
            // Released in finally so the pool threads don't stay blocked if the assertion fails.
            later.countDown();
        }
        settle();
        // Once the network runs again, account 2's own list arrives, and it has no requests.
        assertTrue(shows("لا توجد طلبات بعد"));
    }

    @Test public void requestDetailShowsHistoryMoneyAndCancelsOnTheServer() throws Exception {
        launch();
        signIn("samer@example.com", "safar2026");
        tap("رحلاتي");
        waitFor(() -> shows("أسبوع في إسطنبول"));
        tap("أسبوع في إسطنبول");
        waitFor(() -> shows("آخر التحديثات"));
        assertTrue(shows("تذاكر الطيران جاهزة"));
        assertTrue(shows("tickets.pdf"));
        assertTrue(shows("المبلغ المطلوب"));
        assertTrue(shows("السعر 1,400 $ · خصم 100 $"));
        assertTrue(shows("دفعة"));
        // The payment date is written out with weekday and month name.
        assertTrue(shows("الأحد 14 آذار 2027"));
        // An under-way request offers no cancelling.
        assertFalse("under way, it can't be cancelled", shows("إلغاء الطلب"));
        app.onBackPressed();

        tap("حجز فنادق · دبي");
        // The Dubai hotel request is still new, so it can be cancelled.
        waitFor(() -> shows("إلغاء الطلب"));
        // The first tap opens the reason field; the second sends it.
        tap("إلغاء الطلب");
        type("مثلاً: تغيّر موعد السفر", "تأجّل السفر");
        tap("إلغاء الطلب");
        waitFor(() -> shows("أُلغي الطلب\nتأجّل السفر"));
        // The site stores request 1043 as cancelled with the typed reason, which the screen also
        // shows.
        assertEquals("cancelled", site.requests.get(1043).getString("status"));
        assertEquals("تأجّل السفر", site.requests.get(1043).getString("reason"));
    }

    @Test public void noticesAreMarkedReadOpenTheirRequestAndDownloadWithTheCookie() throws Exception {
        launch();
        signIn("samer@example.com", "safar2026");
        // After sign-in the app learns of one unread notice.
        waitFor(() -> app.unread == 1);
        tap("الإشعارات");
        waitFor(() -> shows("تذاكر الطيران جاهزة"));
        // Opening the list marks notices read both in the app and on the site.
        waitFor(() -> app.unread == 0);
        assertTrue(site.notices.get(304).getBoolean("read"));

        // The download is handed to DownloadManager with the session cookie as a header and the
        // notice's file URL on the local site.
        tap("تنزيل tickets.pdf");
        assertEquals(app.getString(R.string.download_started), toast());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request sent = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
        assertTrue(shadowOf(sent).getRequestHeaders().contains(Pair.create("Cookie", Site.session(app))));
        assertEquals("http://localhost:18765/files/n304/tickets.pdf", shadowOf(sent).getUri().toString());

        // Tapping a notice opens the request it belongs to.
        tap("صدرت سمة الدخول");
        assertTrue(app.top() instanceof TripScreen);
        waitFor(() -> shows("سمة دخول: الإمارات"));
    }
}

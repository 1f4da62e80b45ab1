/*
 * Checks the home screen against the stub site: every section of the feed, and the greeting after
 * sign-in. It also covers reloading by a pull gesture, the offline view while the site is down,
 * and the update banner when the site reports a newer app version.
 */
package com.zensario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zensario.stub.StubSite;

import org.junit.Test;

/** Jobs 2 and 3: the home feed, its refresh and offline view, and the update banner. */
public class HomeTest extends AppTest {

    @Test public void homeFeedShowsEverySectionAndGreetsByFirstName() throws Exception {
        launch();
        for (String t : new String[]{"أهلاً بك", "أسبوع في إسطنبول", "قناتنا على تيليجرام", "حجز طيران", "كل الخدمات",
                "تقديم سمة دخول", "وجهات مميزة", "تركيا", "3 فرص عمل متاحة الآن", "تحتاج مساعدة؟"}) {
            assertTrue(t, shows(t));
        }
        signIn("samer@example.com", "safar2026");
        waitFor(() -> shows("مرحباً سامر"));

        // A pull on the page reloads the feed from the site.
        site.data.getJSONArray("offers").getJSONObject(0).put("title", "عرض الربيع");
        pull(find("مرحباً سامر"));
        waitFor(() -> shows("عرض الربيع"));
    }

    @Test public void siteDownShowsOfflineViewAndRetryLoads() throws Exception {
        // The site is stopped before the activity is built, so its very first load fails; a new
        // stub is started before the retry is tapped.
        site.stop();
        controller = org.robolectric.Robolectric.buildActivity(AppActivity.class).setup();
        app = controller.get();
        waitFor(() -> shows("لا يوجد اتصال"));
        assertFalse(shows("وجهات مميزة"));
        site = StubSite.start();
        tap("إعادة المحاولة");
        waitFor(() -> shows("وجهات مميزة"));
    }

    @Test public void newerVersionShowsUpdateBannerThatOpensTheLink() throws Exception {
        launch();
        assertFalse("the installed version is current", shows("نسخة جديدة من التطبيق"));
        // Raising the site's version above the installed one and refreshing without a callback is
        // enough for the banner to appear.
        site.data.getJSONObject("app").put("version", 2);
        app.refreshHome(null);
        waitFor(() -> shows("نسخة جديدة من التطبيق"));
        tap("تحديث");
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://localhost:18765/app.apk", open.getDataString());
    }

    /** Drags down on the pull-to-refresh view around the given view, far enough to refresh. */
    private void pull(View inside) {
        View v = inside;
        while (!(v instanceof Pull)) v = (View) v.getParent();
        long t = SystemClock.uptimeMillis();
        ViewGroup pull = (ViewGroup) v;
        // One gesture at a fixed x, 10 ms between events: down at y 50, moves to 120 and then 900,
        // an 850-pixel drag, then up.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 120, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 900, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 900, 0));
        idle();
    }
}

/*
 * Uses app.top() to tell which screen is in front and isFinishing() to see when back leaves the
 * app; the tab bar is found by its four labels, which vanish while an inner screen is on top.
 */
package com.zensario.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: start on Home with four tabs; each tab shows its screen; back pops, then Home, then leaves. */
public class StartTest extends AppTest {

    @Test public void opensOnHomeWithFourTabsAndBackWalksHome() {
        launch();
        assertTrue(app.top() instanceof HomeScreen);
        for (String tab : new String[]{"الرئيسية", "رحلاتي", "الوظائف", "حسابي"}) assertTrue(tab, shows(tab));

        tap("الوظائف");
        assertTrue(app.top() instanceof JobsScreen);
        tap("حسابي");
        assertTrue(app.top() instanceof AccountScreen);
        tap("رحلاتي");
        assertTrue(app.top() instanceof TripsScreen);

        // ContactScreen goes over the trips tab, so the first back returns to that tab and the
        // second to Home.
        app.open(new ContactScreen());
        assertFalse("the bar hides over an inner screen", shows("الوظائف"));
        app.onBackPressed();
        assertTrue(app.top() instanceof TripsScreen);
        app.onBackPressed();
        assertTrue(app.top() instanceof HomeScreen);
        // Only back on Home finishes the activity.
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }
}

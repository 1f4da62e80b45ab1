/*
 * Tests the text rules without any screens: Fmt's dates, times, sizes, digits and counts,
 * Fmt.subline for a request row, and Site's host and origin rules. It runs under Robolectric only
 * for the Application and the preferences that Site.origin reads.
 */
package com.zensario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the screens' text: Fmt, and the site address rules in Site. */
@RunWith(RobolectricTestRunner.class)
public class FormatTest {

    /**
     * Builds a local time from a one-based month, because Calendar months start at zero, and
     * returns seconds since the epoch, the unit Fmt.when and Fmt.time take.
     */
    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, day, hour, minute, 0);
        return c.getTimeInMillis() / 1000;
    }

    @Test public void whenSaysTodayYesterdayOrTheDate() {
        Calendar now = Calendar.getInstance();
        long today = at(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), 0, 5);
        assertEquals("اليوم، 12:05 ص", Fmt.when(today));
        // Five minutes past midnight, less a day, plus 12 hours 25 minutes, is 12:30 on the day
        // before, so the yesterday form is expected.
        assertEquals("أمس، 12:30 م", Fmt.when(today - 86400 + 12 * 3600 + 25 * 60));
        assertEquals("5 تموز 2019", Fmt.when(at(2019, 7, 5, 17, 40)));
        // Zero stands for no time and gives an empty string.
        assertEquals("", Fmt.when(0));
        assertEquals("5:40 م", Fmt.time(at(2019, 7, 5, 17, 40)));
    }

    @Test public void isoDaysParseStrictlyAndKeepWhatIsNotADate() {
        assertEquals("الاثنين 13 تموز 2026", Fmt.isoDay("2026-07-13"));
        assertEquals("13 تموز 2026", Fmt.isoShort("2026-07-13"));
        assertEquals("قريباً", Fmt.isoDay("قريباً"));
        assertEquals("", Fmt.isoDay(null));
        // Month 13 and a one-digit month both fail, so parsing needs the exact four-two-two digit
        // layout and real ranges.
        assertNull(Fmt.parse("2026-13-01"));
        assertNull(Fmt.parse("2026-7-13"));
        assertEquals("2026-07-05", Fmt.iso(2026, 7, 5));
    }

    @Test public void sizesDigitsCountsAndNames() {
        assertEquals("500 بايت", Fmt.size(500));
        // 212992 / 1024 is exactly 208 KB; 1462093 / 1048576 is about 1.39, shown to one decimal
        // as 1.4 MB.
        assertEquals("208 ك.ب", Fmt.size(212992));
        assertEquals("1.4 م.ب", Fmt.size(1462093));
        assertEquals("0123456", Fmt.digits("٠١٢-۳۴ 5x6"));
        // Count forms: 1 and 2 show the word alone, 10 takes the third form with its number, and
        // 11 takes the fourth.
        assertEquals("ملف", Fmt.count(1, "ملف", "ملفان", "ملفات", "ملفاً"));
        assertEquals("ملفان", Fmt.count(2, "ملف", "ملفان", "ملفات", "ملفاً"));
        assertEquals("10 ملفات", Fmt.count(10, "ملف", "ملفان", "ملفات", "ملفاً"));
        assertEquals("11 ملفاً", Fmt.count(11, "ملف", "ملفان", "ملفات", "ملفاً"));
        assertEquals("سامر", Fmt.first("  سامر الأحمد "));
    }

    @Test public void sublinePrefersTheTravelDate() throws Exception {
        JSONObject r = new JSONObject().put("id", 7).put("place", "دبي").put("at", at(2019, 7, 5, 9, 0))
                .put("fields", new JSONArray().put(new JSONArray().put("تاريخ السفر").put("2027-03-14")));
        // The travel-date field wins over the stored time; without fields or place, the line falls
        // back to the id and the request's own time.
        assertEquals("#7 · دبي · 14 آذار 2027", Fmt.subline(r));
        r.remove("fields");
        r.remove("place");
        assertEquals("#7 · 5 تموز 2019", Fmt.subline(r));
    }

    @Test public void bareHostAndOriginKeepTheBuiltInSite() {
        // bareHost drops the scheme, user info up to the last @, a leading www, the port, path,
        // query and fragment, and lowercases the rest; bracketed IPv6 stays bracketed.
        assertEquals("example.com", Site.bareHost("https://user:pw@WWW.Example.com:8443/a?b#c"));
        assertEquals("host", Site.bareHost("http://a@b@host/x"));
        assertEquals("[::1]", Site.bareHost("http://[::1]:8080/"));
        assertEquals("[::1]", Site.bareHost("[::1]"));
        assertEquals("", Site.bareHost(null));

        Application app = RuntimeEnvironment.getApplication();
        // A stored origin is used only when its bare host equals the built-in one's, with www
        // ignored; another host or a relative path falls back to the built-in origin.
        assertEquals("http://localhost:18765", Site.origin(app));
        Site.prefs(app).edit().putString(Site.KEY_ORIGIN, "https://www.localhost:9000").apply();
        assertEquals("https://www.localhost:9000", Site.origin(app));
        Site.prefs(app).edit().putString(Site.KEY_ORIGIN, "https://elsewhere.example").apply();
        assertEquals("http://localhost:18765", Site.origin(app));
        Site.prefs(app).edit().putString(Site.KEY_ORIGIN, "/relative").apply();
        assertEquals("http://localhost:18765", Site.origin(app));
    }
}

/*
 * Checks browsing while signed out. The search screen groups matches by kind and falls back to a
 * chat link when nothing matches. The destinations list filters by region down to one destination,
 * its own offers and one offer's details. Outgoing intents are read with started() rather than
 * opened.
 */
package com.zensario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

/** Jobs 4 and 5: search, destinations by region, a destination's offers and an offer's details. */
public class BrowseTest extends AppTest {

    @Test public void searchFindsEachKindAndOffersWhatsappWithoutMatch() {
        launch();
        tap("ابحث عن وجهة أو خدمة أو وظيفة");
        assertTrue(app.top() instanceof SearchScreen);
        // Each type replaces the query, so every match below is for that text alone; job matches
        // come from the site, hence the wait.
        type("ابحث عن وجهة", "تركيا");
        assertTrue(shows("الوجهات"));
        assertTrue("an offer matches by its destination", shows("أسبوع في إسطنبول"));
        type("ابحث عن وجهة", "فنادق");
        assertTrue(shows("الخدمات"));
        type("ابحث عن وجهة", "أربيل");
        waitFor(() -> shows("ممرضة"));

        type("ابحث عن وجهة", "القطب الشمالي");
        assertTrue(shows("لا نتائج"));
        // With no result, the chat link carries the typed query in the text parameter of the link
        // it starts.
        tap("اسألنا على واتساب");
        Intent chat = started();
        assertEquals("wa.me", chat.getData().getHost());
        assertEquals("أبحث عن: القطب الشمالي", chat.getData().getQueryParameter("text"));
    }

    @Test public void regionsFilterAndDetailsShowOffersIncludesAndShare() {
        launch();
        tap("عرض الكل");
        assertTrue(app.top() instanceof DestinationsScreen);
        tap("الخليج");
        assertTrue(shows("دبي"));
        assertFalse(shows("ماليزيا"));

        tap("دبي");
        assertTrue(app.top() instanceof DetailScreen);
        assertTrue(shows("عروض لهذه الوجهة"));
        assertFalse("offers of other destinations stay out", shows("أسبوع في إسطنبول"));
        tap("دبي للعائلات");
        assertTrue(shows("يشمل العرض"));
        assertTrue(shows("تذاكر الحدائق"));
        assertTrue("an offer without a price says it depends on the date", shows("حسب الموعد"));

        tap("مشاركة");
        // Sharing is wrapped in a chooser, so the real share intent is the chooser's EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("دبي للعائلات"));
        tap("اسأل عبر واتساب");
        Uri chat = started().getData();
        assertEquals("استفسار عن العرض: دبي للعائلات", chat.getQueryParameter("text"));

        // Three backs leave the offer, the destination and the destinations list, returning home,
        // where an offer with a price shows it per person.
        app.onBackPressed();
        app.onBackPressed();
        app.onBackPressed();
        tap("أسبوع في إسطنبول");
        assertTrue(shows("650 $ للشخص"));
    }
}

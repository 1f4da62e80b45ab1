/*
 * Fills the visa form step by step, checking each local refusal, the picker's rejection of a
 * non-PDF and of an oversized file, and then the stored request: its title from the country, its
 * two files and its speed.
 */
package com.zensario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 7: the visa application with passport PDFs from the documents provider. */
public class VisaTest extends AppTest {

    @Test public void visaApplicationUploadsPassportsAndRefusesWhatItMust() throws Exception {
        Robolectric.setupContentProvider(DocsProvider.class, DocsProvider.AUTHORITY);
        launch();
        signIn("samer@example.com", "safar2026");
        tap("تقديم سمة دخول");
        assertTrue(app.top() instanceof VisaScreen);

        tap("أرسل الطلب");
        // With nothing chosen, the country is asked for first.
        assertTrue(shows("اختر البلد."));
        tap("الإمارات");
        assertTrue("the country's durations show", shows("المدة: 48 ساعة"));
        tap("سريع");
        tap("أرسل الطلب");
        // With country and speed set, the missing passport file is the next refusal.
        assertTrue(shows("أرفق جواز السفر مع الصورة الشخصية، ملف PDF."));

        tap("أرفق جواز السفر PDF");
        pick(DocsProvider.add("photo.jpg", "image/jpeg", new byte[]{1, 2, 3}, 3));
        // An image/jpeg pick is refused by type, with a toast naming the file.
        assertEquals("«photo.jpg» ليس ملف PDF.", toast());
        tap("أرفق جواز السفر PDF");
        // 6L << 20 states 6 × 1,048,576 = 6,291,456 bytes, over the 5 MB visa limit, so the file
        // is refused on its stated size.
        pick(DocsProvider.add("big.pdf", "application/pdf", DocsProvider.pdf(), 6L << 20));
        assertEquals("«big.pdf» أكبر من 5 م.ب.", toast());
        tap("أرفق جواز السفر PDF");
        Uri one = DocsProvider.add("samer.pdf", "application/pdf", DocsProvider.pdf(), 40);
        Uri two = DocsProvider.add("rana.pdf", "application/pdf", DocsProvider.pdf(), 40);
        // Two files picked at once are both kept and listed by name.
        pick(one, two);
        assertTrue(shows("samer.pdf"));
        assertTrue(shows("rana.pdf"));

        tap("أرسل الطلب");
        waitFor(() -> shows("وصل طلبك!"));
        JSONObject stored = null;
        // The request filed here is found as the visa request still in status new.
        for (JSONObject r : site.requests.values()) if (r.getString("kind").equals("visa") && r.getString("status").equals("new")) stored = r;
        assertTrue(shows("رقم الطلب #" + stored.getInt("id")));
        assertEquals("سمة دخول: الإمارات", stored.getString("title"));
        assertEquals(2, stored.getJSONArray("files").length());
        // The fast speed is stored among the request's fields.
        assertTrue(stored.getJSONArray("fields").toString().contains("سريع"));
    }
}

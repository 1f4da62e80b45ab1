/*
 * Checks the jobs list and applying against the stub site's seeded jobs. Category chips, the
 * search box and the filter sheet combine to narrow the list. A closed job's apply button does not
 * leave the job screen. An application needs a name and the PDF files, picked through
 * DocsProvider, before it is stored.
 */
package com.zensario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 8 and 9: the vacancies with their filters, a job's details, and applying with a CV. */
public class JobsTest extends AppTest {

    /** The chef's post names no single gender: it is open to both. */
    private void chefForBoth() throws Exception {
        // Index 2 of the stub's jobs is the chef post; the change must come before launch so the
        // first load already sees it.
        site.data.getJSONArray("jobs").getJSONObject(2).put("gender", "any");
    }

    @Test public void categoriesSearchAndFilterSheetNarrowTheList() throws Exception {
        chefForBoth();
        launch();
        tap("الوظائف");
        waitFor(() -> shows("ممرضة"));
        assertTrue(shows("مهندس موقع"));
        tap("الهندسة");
        assertTrue(shows("مبرمج تطبيقات"));
        assertFalse(shows("ممرضة"));
        // The search matches a city as well as a title, and works within the chosen category.
        type("ابحث عن وظيفة", "حلب");
        assertTrue(shows("مبرمج تطبيقات"));
        assertFalse(shows("مهندس موقع"));

        // Clearing the search first keeps the earlier text from narrowing the filter results.
        type("ابحث عن وظيفة", "");
        tap("تصفية الوظائف");
        tap("للرجال");
        tap("عرض النتائج");
        assertTrue(shows("مهندس موقع"));
        assertTrue("a job for both passes a gender filter", shows("مبرمج تطبيقات"));
        tap("الضيافة");
        assertTrue("so does one for either gender", shows("شيف مطبخ شرقي"));
        tap("تصفية الوظائف");
        tap("داخل سوريا");
        tap("عرض النتائج");
        // Filters and category stack, so this pair leaves nothing; removing the filters brings
        // every job back.
        assertTrue("hospitality inside Syria: none", shows("لا وظائف تطابق بحثك"));
        tap("إزالة الفلاتر");
        assertTrue(shows("ممرضة"));
        assertTrue(shows("شيف مطبخ شرقي"));
    }

    @Test public void applyingSendsTheCvAndAClosedJobCannotBeApplied() throws Exception {
        // Registers the in-memory documents provider so picked URIs resolve to the PDF bytes.
        Robolectric.setupContentProvider(DocsProvider.class, DocsProvider.AUTHORITY);
        chefForBoth();
        launch();
        signIn("samer@example.com", "safar2026");
        tap("الوظائف");
        waitFor(() -> shows("مبرمج تطبيقات"));
        tap("مبرمج تطبيقات");
        assertTrue(shows("التقديم على هذه الوظيفة مغلق حالياً."));
        tap("التقديم مغلق");
        assertTrue(app.top() instanceof JobScreen);
        app.onBackPressed();

        tap("شيف مطبخ شرقي");
        tap("قدّم الآن");
        // A job open to both genders offers both choices; a gender is chosen but no file, so
        // sending stops at the missing CV.
        assertTrue("either gender can be chosen", shows("أنثى"));
        tap("ذكر");
        tap("أرسل طلب التقديم");
        assertTrue(shows("أرفق سيرتك الذاتية ملف PDF، ثم أرسل."));
        app.onBackPressed();
        app.onBackPressed();

        tap("ممرضة");
        assertTrue(shows("أربيل"));
        assertTrue(shows("تذكرة طيران"));
        assertTrue(shows("خبرة سنتين على الأقل"));
        tap("قدّم الآن");
        assertTrue(app.top() instanceof ApplyScreen);
        assertTrue("the job's gender is fixed", shows("أنثى"));
        // With the name emptied, the name check comes first; once a name is typed, the missing CV
        // is reported.
        type("الاسم الكامل", "");
        tap("أرسل طلب التقديم");
        assertTrue(shows("اكتب الاسم."));
        type("الاسم الكامل", "رنا الأحمد");
        tap("أرسل طلب التقديم");
        assertTrue(shows("أرفق سيرتك الذاتية ملف PDF، ثم أرسل."));

        tap("أرفق السيرة الذاتية PDF");
        // Each pick hands the app a content URI to a small PDF whose reported size is 30 bytes.
        pick(DocsProvider.add("cv.pdf", "application/pdf", DocsProvider.pdf(), 30));
        tap("أرفق الشهادات PDF");
        pick(DocsProvider.add("nursing.pdf", "application/pdf", DocsProvider.pdf(), 30));
        tap("أرسل طلب التقديم");
        waitFor(() -> shows("وصل طلبك للتقديم"));
        JSONObject stored = null;
        for (JSONObject r : site.requests.values()) if (r.getString("kind").equals("job") && r.getString("status").equals("new")) stored = r;
        assertEquals("طلب توظيف: ممرضة", stored.getString("title"));
        // Both picked files travel with the request, and the typed name appears among its fields.
        assertEquals(2, stored.getJSONArray("files").length());
        assertTrue(stored.getJSONArray("fields").toString().contains("رنا الأحمد"));
    }
}

/*
 * Checks screen rules that need no server: which request statuses TripsScreen counts as past, how
 * its progress view labels a step, and PdfBox's limits on file count and size as files arrive
 * through the picker. Both tests call launch() first, since progress takes the running app as its
 * context and PdfBox needs an opened owner screen.
 */
package com.zensario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the requests list and the PDF boxes rest on. */
public class ScreenRulesTest extends AppTest {

    @Test public void pastIsDoneRejectedOrCancelledAndProgressClampsItsLabel() throws Exception {
        // Only done, rejected and cancelled count as past; an empty status falls on the current
        // side with new, confirmed and progress.
        for (String s : new String[]{"done", "rejected", "cancelled"}) assertTrue(s, TripsScreen.isPast(new JSONObject().put("status", s)));
        for (String s : new String[]{"new", "confirmed", "progress", ""}) assertFalse(s, TripsScreen.isPast(new JSONObject().put("status", s)));
        launch();
        // The label keeps the step number as given but clamps the stage name: step 0 takes the
        // first stage's name, and step 6, above the four stages, takes the last one while still
        // reading "6 من 4".
        assertEquals("المرحلة 2 من 4: تأكّد", TripsScreen.progress(app, 2).getContentDescription());
        assertEquals("المرحلة 0 من 4: استلمنا", TripsScreen.progress(app, 0).getContentDescription());
        assertEquals("المرحلة 6 من 4: منجز", TripsScreen.progress(app, 6).getContentDescription());
    }

    @Test public void pdfBoxKeepsItsLimitsAndReadsAllOrNothing() {
        // Registers DocsProvider under its authority so the content URIs that pick() hands back
        // can be opened and read.
        Robolectric.setupContentProvider(DocsProvider.class, DocsProvider.AUTHORITY);
        launch();
        ContactScreen owner = new ContactScreen();
        app.open(owner);
        PdfBox none = new PdfBox(owner, 0, 1000, "أرفق", "أرفق آخر");
        // Even a limit of 0 leaves the attach button as the only child, so the box still takes a
        // first file.
        assertTrue("a box takes at least one file", none.view.getChildCount() == 1);

        PdfBox box = new PdfBox(owner, 2, 1000, "أرفق", "أرفق آخر");
        box.view.getChildAt(0).performClick();
        pick(DocsProvider.add("a.pdf", "application/pdf", DocsProvider.pdf(), 10),
                DocsProvider.add("b.PDF", "application/octet-stream", DocsProvider.pdf(), 10),
                DocsProvider.add("c.pdf", "application/pdf", DocsProvider.pdf(), 10));
        // Three files picked against a limit of two: the toast names the limit and only two are
        // kept.
        assertEquals("الحد 2 ملفات.", toast());
        assertEquals(2, box.files.size());
        // A full box shows its two file rows and no attach button.
        assertEquals("a full box drops its attach button", 2, box.view.getChildCount());
        assertEquals(2, box.parts("files", new String[1]).size());

        PdfBox small = new PdfBox(owner, 3, 40, "أرفق", "أرفق آخر");
        small.view.getChildAt(0).performClick();
        // liar.pdf holds 64 bytes but is added with a stated size of 10, so it passes the 40-byte
        // limit when picked and is kept.
        pick(DocsProvider.add("ok.pdf", "application/pdf", DocsProvider.pdf(), 10),
                DocsProvider.add("liar.pdf", "application/pdf", new byte[64], 10));
        String[] bad = new String[1];
        // Reading finds 64 bytes over the 40-byte limit, so parts gives null for the whole box,
        // not just the good part, and puts the failing name in bad[0].
        assertNull("a file that reads bigger than it said fails the lot", small.parts("files", bad));
        assertEquals("liar.pdf", bad[0]);

        // Child 1 is the second file's row; its last child is the remove button, whose description
        // names the file.
        ViewGroup row = (ViewGroup) small.view.getChildAt(1);
        View remove = row.getChildAt(row.getChildCount() - 1);
        assertEquals("إزالة liar.pdf", remove.getContentDescription());
        remove.performClick();
        assertEquals(1, small.files.size());
    }
}

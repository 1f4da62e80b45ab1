/*
 * Walks the booking wizard while signed out. The service tile sends the user to sign-in first,
 * then back to the booking form. The form's send button checks the destination and then the date
 * before the request reaches the stub site, and the test reads the stored fields back from there.
 */
package com.zensario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: the booking wizard, from a service tile through sign-in to the stored request. */
public class BookTest extends AppTest {

    @Test public void signedOutBookingSignsInResumesAndStoresTheRequest() throws Exception {
        launch();
        tap("حجز طيران");
        assertTrue("sign-in comes first", app.top() instanceof LoginScreen);
        submitSignIn("samer@example.com", "safar2026");
        waitFor(() -> app.top() instanceof BookScreen);
        assertTrue(shows("تفاصيل الرحلة"));

        tap("أرسل الطلب");
        assertEquals("اختر الوجهة.", toast());
        tap("تركيا");
        tap("أرسل الطلب");
        assertEquals("اختر موعد السفر.", toast());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month 5 is stored as 06 in the ISO date
        // checked below.
        picker.updateDate(2027, 5, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // One tap raises the adult count to the stored 3, so the form starts at 2.
        tap("زِد عدد البالغين");
        tap("أرسل الطلب");
        waitFor(() -> shows("وصل طلبك!"));

        JSONObject stored = null;
        // Takes the last stored request with this place and status new, so a seeded request is not
        // mistaken for it; fields is a list of [label, value] pairs read by position.
        for (JSONObject r : site.requests.values()) if (r.getString("place").equals("تركيا") && r.getString("status").equals("new")) stored = r;
        assertTrue(shows("رقم الطلب #" + stored.getInt("id")));
        assertEquals("2027-06-20", stored.getJSONArray("fields").getJSONArray(2).getString(1));
        assertEquals("3", stored.getJSONArray("fields").getJSONArray(3).getString(1));
        assertEquals("حجز طيران", stored.getJSONArray("fields").getJSONArray(0).getString(1));
    }
}

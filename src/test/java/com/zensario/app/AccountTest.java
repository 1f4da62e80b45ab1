/*
 * Drives the account tab end to end through AppTest's user-like helpers. It covers the profile and
 * unverified-mail notice, resending the verification mail, unlinking and relinking the support
 * bot, the privacy link, switching to the dark theme and signing out. It also covers a profile
 * edit that the server rejects by field before a valid save, and the contact screen's rows
 * starting the right apps.
 */
package com.zensario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** Jobs 15, 16 and 20: the account screen, editing the profile, and contact. */
public class AccountTest extends AppTest {

    @Test public void accountShowsProfileVerifyTelegramThemeAndSignsOut() throws Exception {
        // The second account starts unverified, so the notice this test taps is shown.
        site.accounts.get(1).put("verified", false);
        launch();
        signIn("samer@example.com", "safar2026");
        tap("حسابي");
        waitFor(() -> shows("samer@example.com"));
        assertTrue(shows("سامر الأحمد"));
        assertTrue(shows("الإصدار 1.0"));
        assertTrue(shows("متوقفة"));

        tap("بريدك غير مؤكد بعد");
        tap("إعادة الإرسال");
        waitFor(() -> toast() != null && toast().startsWith("أرسلنا رسالة التأكيد"));
        assertTrue(site.mailbox.get(site.mailbox.size() - 1).contains("تأكيد البريد"));

        tap("مربوط");
        tap("إلغاء الربط");
        waitFor(() -> shows("اربط حسابك"));
        assertFalse(site.accounts.get(1).getBoolean("tg_linked"));
        tap("اربط حسابك");
        waitFor(() -> shows("اربط حسابك") && toast().startsWith("اضغط «ابدأ»"));
        Intent bot = started();
        // Only the path and the start prefix are checked, not the whole link.
        assertEquals("/zensario_bot", bot.getData().getPath());
        assertTrue(bot.getData().getQueryParameter("start").startsWith("link_"));

        tap("سياسة الخصوصية");
        assertEquals("http://localhost:18765/privacy", started().getDataString());

        // setTheme recreates the activity, so the controller's new instance is fetched and
        // compared with the old one.
        AppActivity before = app;
        tap("المظهر");
        tap("داكن");
        app = controller.get();
        assertNotSame("the app is rebuilt in the new palette", before, app);
        assertTrue(Ui.P.dark);
        assertEquals("dark", app.themeMode());
        waitFor(() -> app.top() instanceof AccountScreen && shows("داكن"));

        // The label is tapped twice: the second tap answers the confirmation that the first one
        // brings up.
        tap("تسجيل الخروج");
        tap("تسجيل الخروج");
        assertFalse(Api.signedIn(app));
        // logout goes to tab 0, so the home root is on top.
        assertTrue(app.top() instanceof HomeScreen);
        tap("حسابي");
        assertTrue(shows("أهلاً بك في زنساريو"));
    }

    @Test public void profileEditSavesOnTheServerAndShowsFieldErrors() throws Exception {
        launch();
        signIn("samer@example.com", "safar2026");
        tap("حسابي");
        tap("البيانات الشخصية");
        assertTrue(app.top() instanceof ProfileScreen);
        type("الاسم الكامل", "سامر الخطيب");
        // An invalid phone is rejected with the server's field message, and the name on the server
        // stays unchanged, so nothing is saved in part.
        type("رقم الهاتف", "12");
        tap("حفظ");
        waitFor(() -> shows("رقم الهاتف غير صحيح."));
        assertEquals("سامر الأحمد", site.accounts.get(1).getString("name"));

        type("رقم الهاتف", "0933 999 888");
        tap("حفظ");
        // A valid save returns to the account screen, which already shows the new name.
        waitFor(() -> app.top() instanceof AccountScreen && shows("سامر الخطيب"));
        assertEquals("0933 999 888", site.accounts.get(1).getString("phone"));
        assertEquals("تم حفظ بياناتك.", toast());
    }

    @Test public void contactRowsStartTheirApps() {
        launch();
        tap("كلّمنا");
        assertTrue(app.top() instanceof ContactScreen);
        tap("واتساب");
        // Each started() call takes the next launch the app asked for, so every row's intent is
        // read in turn.
        assertEquals("https://wa.me/963933000111", started().getDataString());
        tap("0933 000 111");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0933 000 111", dial.getDataString());
        tap("الدعم على تيليجرام");
        assertEquals("https://t.me/zensario_bot?start=site", started().getDataString());
        tap("info@zensario.example");
        assertEquals("mailto:info@zensario.example", started().getDataString());
        tap("فيسبوك");
        assertEquals("https://facebook.com/zensario", started().getDataString());
        assertTrue(shows("من نحن"));
    }
}

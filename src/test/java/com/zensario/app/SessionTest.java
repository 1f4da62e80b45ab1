/*
 * Drives password change, the forced change after a temporary password, a session the server has
 * dropped, and account deletion through the screens, then checks the site's stored accounts and
 * mail. Account 1 is the one changed and deleted; account 2 holds the temporary password.
 */
package com.zensario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 17, 18 and 19: changing the password (and the forced change), an ended session, deletion. */
public class SessionTest extends AppTest {

    @Test public void changedPasswordWorksAtNextSignInAndWrongCurrentIsRefused() throws Exception {
        launch();
        signIn("samer@example.com", "safar2026");
        tap("حسابي");
        tap("كلمة السر");
        assertTrue(app.top() instanceof PasswordScreen);
        // A wrong current password is refused with the server's message and the screen stays open,
        // so the retry only retypes the current field.
        type("كلمة السر الحالية", "not-it");
        type("8 أحرف على الأقل", "new-pass-2027");
        tap("حفظ كلمة السر");
        waitFor(() -> shows("كلمة السر الحالية غير صحيحة."));
        type("كلمة السر الحالية", "safar2026");
        tap("حفظ كلمة السر");
        waitFor(() -> !(app.top() instanceof PasswordScreen));
        assertEquals("تم تغيير كلمة السر.", toast());

        // After signing out, the old password must fail and the new one work.
        app.logout();
        app.needLogin(null, null);
        submitSignIn("samer@example.com", "safar2026");
        waitFor(() -> shows("البريد أو كلمة السر غير صحيحة."));
        // Only the password is retyped; the email stays in its field from the refused attempt.
        type("كلمة السر", "new-pass-2027");
        tap("تسجيل الدخول");
        waitFor(() -> Api.signedIn(app));
    }

    @Test public void temporaryPasswordForcesTheChangeAndBackCannotLeave() throws Exception {
        launch();
        signIn("lina@example.com", "temp1234");
        // Signing in with a temporary password leads straight to PasswordScreen.
        waitFor(() -> app.top() instanceof PasswordScreen);
        assertTrue(shows("كلمة سر جديدة"));
        // Back is swallowed here, so the forced change cannot be skipped.
        app.onBackPressed();
        assertTrue(app.top() instanceof PasswordScreen);
        tap("حفظ كلمة السر");
        // With the new-password field still empty, saving is refused with the eight-character
        // rule.
        assertTrue("a short new password is refused here", shows("كلمة السر الجديدة 8 أحرف على الأقل."));
        type("كلمة السر المؤقتة", "temp1234");
        type("8 أحرف على الأقل", "lina-own-pass");
        tap("حفظ كلمة السر");
        waitFor(() -> !(app.top() instanceof PasswordScreen));
        // The change clears the must_change mark on account 2 and stores the new password.
        assertFalse(site.accounts.get(2).getBoolean("must_change"));
        assertEquals("lina-own-pass", site.accounts.get(2).getString("password"));
    }

    @Test public void sessionTheServerForgotLeadsBackToSignIn() {
        launch();
        signIn("samer@example.com", "safar2026");
        // Emptying the site's sessions makes the app's next authenticated call come back refused,
        // as an expired session would.
        site.sessions.clear();
        tap("حسابي");
        // The app reacts by signing out, returning to the welcome screen and saying the session
        // ended.
        waitFor(() -> !Api.signedIn(app) && shows("أهلاً بك في زنساريو"));
        assertEquals("انتهت جلستك. سجّل دخولك من جديد.", toast());
        tap("الرئيسية");
        tap("حجز طيران");
        // Afterwards, booking flights asks for sign-in again.
        assertTrue(app.top() instanceof LoginScreen);
    }

    @Test public void deletingNeedsPasswordThenCodeAndRemovesTheAccount() throws Exception {
        launch();
        signIn("samer@example.com", "safar2026");
        tap("حسابي");
        tap("حذف الحساب");
        assertTrue(app.top() instanceof DeleteAccountScreen);
        type("كلمة سر حسابك", "nope");
        tap("أرسل رمز التأكيد");
        // A wrong account password is refused before any code is sent.
        waitFor(() -> shows("كلمة السر غير صحيحة."));
        type("كلمة سر حسابك", "safar2026");
        tap("أرسل رمز التأكيد");
        waitFor(() -> shows("أدخل رمز التأكيد"));
        String mail = site.mailbox.get(site.mailbox.size() - 1);
        // The confirmation code is the last six characters of the newest mail.
        String code = mail.substring(mail.length() - 6);

        // Picks a code sure to differ from the real one: 000000, or 111111 when the real code
        // happens to be 000000.
        type("000000", code.equals("000000") ? "111111" : "000000");
        // The first tap asks for confirmation and the second sends the code.
        tap("احذف حسابي نهائياً");
        tap("احذف حسابي");
        waitFor(() -> shows("الرمز غير صحيح أو انتهت صلاحيته."));
        // A wrong code leaves account 1 in place.
        assertTrue(site.accounts.containsKey(1));

        type("000000", code);
        tap("احذف حسابي نهائياً");
        tap("احذف حسابي");
        waitFor(() -> !Api.signedIn(app));
        // The right code removes account 1 with its request 1041, signs the app out and returns to
        // Home.
        assertFalse(site.accounts.containsKey(1));
        assertFalse(site.requests.containsKey(1041));
        assertTrue(app.top() instanceof HomeScreen);
    }
}

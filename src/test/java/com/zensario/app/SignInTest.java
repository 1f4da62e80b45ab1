/*
 * Walks sign-in from a tab that needs an account: the forgot sheet's email check and mail, local
 * and server refusals, then the resumed action; then registration with a local phone check, a
 * taken email and a new account.
 */
package com.zensario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 10 and 11: sign in (and the forgot sheet), and register. */
public class SignInTest extends AppTest {

    @Test public void signInResumesThePendingActionAndForgotSendsTheLink() {
        launch();
        tap("الإشعارات");
        // Tapping notices while signed out opens LoginScreen, and after sign-in the app goes on to
        // NoticesScreen.
        assertTrue(app.top() instanceof LoginScreen);

        tap("نسيت كلمة السر؟");
        // An address with nothing after @ is refused before any link is sent.
        type("البريد الإلكتروني", "samer@");
        tap("أرسل الرابط");
        waitFor(() -> shows("اكتب بريداً إلكترونياً صحيحاً."));
        type("البريد الإلكتروني", "samer@example.com");
        tap("أرسل الرابط");
        waitFor(() -> shows("تفقّد بريدك"));
        assertTrue(site.mailbox.get(site.mailbox.size() - 1).contains("samer@example.com"));
        tap("حسناً");

        tap("تسجيل الدخول");
        // An empty email is refused at once, without waiting for the server.
        assertTrue(shows("اكتب بريدك الإلكتروني."));
        submitSignIn("samer@example.com", "wrong-one");
        waitFor(() -> shows("البريد أو كلمة السر غير صحيحة."));
        assertFalse(Api.signedIn(app));

        // Only the password is retyped; the email stays.
        type("كلمة السر", "safar2026");
        tap("تسجيل الدخول");
        waitFor(() -> app.top() instanceof NoticesScreen);
        assertTrue(Api.signedIn(app));
    }

    @Test public void registerCreatesTheAccountAndShowsFieldErrors() throws Exception {
        launch();
        app.needLogin(null, null);
        tap("أنشئ حساباً");
        assertTrue(app.top() instanceof RegisterScreen);
        type("الاسم الكامل", "هادي سليمان");
        type("البريد الإلكتروني", "samer@example.com");
        type("رقم الهاتف", "12");
        type("كلمة السر", "rihla-2027");
        tap("إنشاء الحساب");
        // A two-digit phone is refused at once, without waiting for the server.
        assertTrue(shows("رقم الهاتف غير صحيح."));
        type("رقم الهاتف", "0955 111 222");
        tap("إنشاء الحساب");
        // A valid form with an email already in use comes back refused by the server.
        waitFor(() -> shows("هذا البريد مسجّل من قبل."));

        type("البريد الإلكتروني", "hadi@example.com");
        tap("إنشاء الحساب");
        waitFor(() -> Api.signedIn(app));
        // Registering signs the new account in and announces a confirmation mail.
        assertEquals("أهلاً بك! أرسلنا إلى بريدك رسالة لتأكيده.", toast());
        assertFalse(app.top() instanceof RegisterScreen);
        boolean stored = false;
        for (org.json.JSONObject a : site.accounts.values()) stored |= a.getString("email").equals("hadi@example.com");
        assertTrue(stored);
        // The greeting uses the new account's first name.
        waitFor(() -> shows("مرحباً هادي"));
    }
}

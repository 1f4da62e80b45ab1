/*
 * Builds the account-creation form and sends it to the server. On submit, the name, email, phone
 * and password are checked locally in that order, and the first failure marks its field and stops.
 * Valid input is posted as JSON to the register endpoint, and the busy flag blocks repeat submits
 * while that request runs. On success the result and the continuation go to the activity's
 * loggedIn. On failure the server's field name picks the field that shows the message, or the
 * banner when it names none.
 */
package com.zensario.app;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Account creation. A server error that names a field is shown on that field; any other error
 * lands in the form-level banner. On success the person is signed in and the flow continues.
 */
final class RegisterScreen extends Screen {

    /**
     * Passed on unchanged both to a.loggedIn on success and to the LoginScreen opened by the
     * sign-in link, so either route resumes the same continuation.
     */
    private final Runnable then;                 // where to continue after signing in
    private Ui.Field name, email, phone, password;
    private TextView go;
    private TextView banner;
    /**
     * Set just before the request and cleared in both callbacks, so a double tap, or the button
     * plus the done key, sends only one request.
     */
    private boolean busy;

    RegisterScreen(Runnable then) { this.then = then; }

    @Override View build() {
        // Top bar and bottom bar (which holds the submit button), without pull-to-refresh.
        Page page = new Page(true, true, false);
        page.bar("حساب جديد", null);

        page.add(Ui.h1(a, "أنشئ حسابك"), 6, 0);
        TextView sub = Ui.text(a, "حسابك يحفظ طلباتك، وتتابع منه كل مرحلة، وتصلك عليه التذاكر والإشعارات.",
                15, Ui.REGULAR, Ui.P.muted);
        sub.setLineSpacing(0, 1.3f);
        page.add(sub, 4, 0);

        // Starts empty and hidden; only a failure whose error names no field shows it, and each
        // submit hides it again.
        banner = Ui.text(a, "", 14, Ui.MEDIUM, Ui.P.red);
        banner.setBackground(Ui.rect(Ui.P.redSoft, 14));
        Ui.pad(banner, 14, 10, 14, 10);
        banner.setVisibility(View.GONE);
        page.add(banner, 12, 0);

        name = new Ui.Field(a, "الاسم الكامل", "مثلاً: سامر الأحمد",
                "user", Ui.T_NAME);
        email = new Ui.Field(a, "البريد الإلكتروني", "name@example.com",
                "mail", Ui.T_EMAIL);
        phone = new Ui.Field(a, "رقم الهاتف", "09xx xxx xxx",
                "phone", Ui.T_PHONE);
        password = new Ui.Field(a, "كلمة السر", "8 أحرف على الأقل",
                "lock", Ui.T_PASSWORD);
        LoginScreen.eye(password);
        // The keyboard's done key submits the form.
        password.edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The listener ignores actionId, so any editor action from the password field submits;
        // returning true consumes the action.
        password.edit.setOnEditorActionListener((v, actionId, event) -> { submit(); return true; });

        page.add(name.view, 14, 0);
        page.add(email.view, 14, 0);
        page.add(phone.view, 14, 0);
        page.add(password.view, 14, 0);

        // Consent line with a tappable privacy policy.
        LinearLayout consent = Ui.row(a);
        consent.setGravity(Gravity.CENTER);
        consent.addView(Ui.text(a, "بإنشاء حسابك توافق على ", 13, Ui.REGULAR, Ui.P.muted));
        TextView policy = Ui.text(a, "سياسة الخصوصية", 13, Ui.SEMI, Ui.P.accent);
        Ui.pad(policy, 2, 10, 2, 10);
        policy.setOnClickListener(v -> a.openPrivacy());
        consent.addView(policy);
        page.add(consent, 8, 0);

        // Already have an account? → login, then continue to wherever this flow started.
        LinearLayout login = Ui.row(a);
        login.setGravity(Gravity.CENTER);
        login.addView(Ui.text(a, "لديك حساب؟ ", 14, Ui.REGULAR, Ui.P.muted));
        TextView signIn = Ui.text(a, "سجّل دخولك", 14, Ui.SEMI, Ui.P.accent);
        Ui.pad(signIn, 4, 10, 4, 10);
        signIn.setOnClickListener(v -> a.replace(new LoginScreen(null, then)));
        login.addView(signIn);
        page.add(login, 0, 0);

        go = Ui.primary(a, "إنشاء الحساب", v -> submit());
        // Width 0 with weight 1 makes the button take the whole width of the bottom row.
        page.bottom.addView(go, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return page.root;
    }

    private void submit() {
        if (busy) return;
        // The banner and every field error are cleared first, so only messages from this attempt
        // remain.
        banner.setVisibility(View.GONE);
        Ui.Field[] all = { name, email, phone, password };
        for (Ui.Field f : all) f.clearError();

        String fullName = name.value(), mail = email.value(), ph = phone.value();

        // Each check returns on failure, so an empty name with a bad email shows only the name
        // error.
        if (fullName.length() < 2) { name.error("اكتب اسمك الكامل."); return; }
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}")) {
            email.error("البريد الإلكتروني غير صحيح."); return;
        }
        // Only digits are counted: "09 12 34" has 6 and is rejected, "0912 345" has 7 and passes;
        // the phone is still sent as typed.
        if (ph.replaceAll("\\D", "").length() < 7) { phone.error("رقم الهاتف غير صحيح."); return; }
        // The password length is read from the edit text itself, and the password is sent from
        // getText, unlike the other three values, which come from value().
        if (password.edit.length() < 8) {
            password.error("كلمة السر 8 أحرف على الأقل.");
            return;
        }

        JSONObject params = new JSONObject();
        // JSONObject.put declares the checked JSONException, so the call needs a try even though
        // only string values are put here.
        try {
            params.put("name", fullName).put("email", mail).put("phone", ph)
                    .put("password", password.edit.getText().toString());
        } catch (Exception ignored) { }

        busy = true;
        go.setText("جارٍ إنشاء الحساب…");
        a.hideKeyboard();
        Api.post(a, Api.V + "/register", params, new Api.Cb() {
            @Override public void ok(JSONObject result) {
                busy = false;
                // busy is cleared first; alive turns false once the screen is destroyed, so a late
                // reply touches no views.
                if (!alive) return;
                a.loggedIn(result, then);
                // The "mail" flag picks the welcome toast: when true, it says a confirmation
                // message was sent to the address.
                boolean verify = a.flag("mail", false);
                a.toast(verify
                        ? "أهلاً بك! أرسلنا إلى بريدك رسالة لتأكيده."
                        : "أهلاً بك! تم إنشاء حسابك.");
            }
            @Override public void fail(Api.Err e) {
                busy = false;
                if (!alive) return;
                go.setText("إنشاء الحساب");
                // The constant sits on the left of equals, so a null e.field matches nothing; for
                // example, "email" puts the message under the email field, and any other name
                // falls through to the banner.
                Ui.Field target = null;
                if ("name".equals(e.field)) target = name;
                else if ("email".equals(e.field)) target = email;
                else if ("phone".equals(e.field)) target = phone;
                else if ("password".equals(e.field)) target = password;

                if (target != null) target.error(e.message);
                else {
                    banner.setText(e.message);
                    banner.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}

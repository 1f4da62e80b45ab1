/*
 * Builds the email/password sign-in page, with a hero image, a server-error banner, email and
 * password fields, a forgot-password link, the sign-in button, an optional register link and a
 * link to browse without an account. submit checks both fields locally, posts the credentials,
 * then passes the response and then to the activity, or shows the server's message in the banner.
 * forgot opens its own reset sheet that posts an email and reports the outcome in a confirm
 * dialog. Each flow keeps a busy flag that ignores repeated taps while its request is pending.
 */
package com.zensario.app;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Email/password sign-in screen. Runs {@code then} once the user is logged in.
 */
final class LoginScreen extends Screen {
    /**
     * Subtitle text; null or empty falls back to the default prompt.
     */
    private final String why;
    /**
     * Handed to loggedIn after a successful sign-in and passed on to RegisterScreen, so both
     * routes continue the same way.
     */
    private final Runnable then;

    /**
     * Assigned in build, so submit can only run after build has created them.
     */
    private Ui.Field email, password;
    private TextView banner, go;
    /**
     * Set just before the login request and cleared in both callbacks, even when the screen is no
     * longer alive.
     */
    private boolean busy;

    LoginScreen(String why, Runnable then) {
        this.why = why;
        this.then = then;
    }

    @Override
    View build() {
        Page page = new Page(true, false, false);
        page.top.addView(Ui.square(a, "x", "إغلاق", v -> a.close()));
        page.top.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));

        // Hero: a scene image with the app logo overlapping its bottom edge.
        FrameLayout hero = new FrameLayout(a);
        Arch.Image scene = new Arch.Image(a, Ui.P.pool).arch(0, Ui.dp(24));
        Img.scene(scene, "hero-istanbul");
        scene.focus(30, 60);
        hero.addView(scene, new FrameLayout.LayoutParams(Ui.dp(270), Ui.dp(210), Gravity.CENTER_HORIZONTAL));
        FrameLayout mark = new FrameLayout(a);
        mark.setBackground(Ui.rect(Ui.P.surface, 18, Ui.P.line, 1));
        ImageView icon = new ImageView(a);
        Drawable logo = a.getDrawable(R.drawable.ic_logo);
        // mutate gives this drawable its own state, so the tint does not change other uses of the
        // same logo resource.
        if (logo != null) { logo = logo.mutate(); logo.setTint(Ui.P.accent); }
        icon.setImageDrawable(logo);
        mark.addView(icon, Ui.flp(52, 52, Gravity.CENTER));
        FrameLayout.LayoutParams markLp = Ui.flp(58, 58, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The scene is 210 dp tall and the mark 58 dp, so a 181 dp top margin places the mark from
        // 181 to 239 dp, overlapping the scene's bottom edge by 29 dp.
        markLp.topMargin = Ui.dp(181);
        hero.addView(mark, markLp);
        page.add(hero, 0, 0);

        TextView title = Ui.text(a, "أهلاً بك في " + a.siteName(), 24, Ui.BOLD, Ui.P.ink);
        title.setGravity(Gravity.CENTER);
        page.add(title, 16, 0);
        TextView sub = Ui.text(a, why != null && !why.isEmpty() ? why : "سجّل دخولك لتتابع رحلاتك وطلباتك", 15, Ui.REGULAR, Ui.P.muted);
        sub.setGravity(Gravity.CENTER);
        sub.setLineSpacing(0, 1.3f);
        page.add(sub, 4, 0);

        // One banner for server-level failures. Pre-validation errors stay on their own field.
        banner = Ui.text(a, "", 14, Ui.MEDIUM, Ui.P.red);
        banner.setBackground(Ui.rect(Ui.P.redSoft, 14));
        Ui.pad(banner, 14, 10, 14, 10);
        banner.setVisibility(View.GONE);
        page.add(banner, 14, 0);

        email = new Ui.Field(a, null, "البريد الإلكتروني", "mail", Ui.T_EMAIL);
        password = new Ui.Field(a, null, "كلمة السر", "lock", Ui.T_PASSWORD);
        eye(password);
        password.edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done key submits the form; returning true consumes the action.
        password.edit.setOnEditorActionListener((v, action, e) -> { submit(); return true; });
        page.add(email.view, 16, 0);
        page.add(password.view, 10, 0);

        TextView forgot = Ui.text(a, "نسيت كلمة السر؟", 14, Ui.SEMI, Ui.P.accent);
        Ui.pad(forgot, 0, 10, 0, 10);
        forgot.setOnClickListener(v -> forgot(a, email.value()));
        LinearLayout forgotRow = Ui.row(a);
        forgotRow.addView(forgot);
        page.add(forgotRow, 2, 0);

        go = Ui.primary(a, "تسجيل الدخول", v -> submit());
        page.add(go, 6, 0);

        if (a.flag("allow_register", true)) {
            LinearLayout join = Ui.row(a);
            join.setGravity(Gravity.CENTER);
            join.addView(Ui.text(a, "ليس لديك حساب؟ ", 14, Ui.REGULAR, Ui.P.muted));
            TextView link = Ui.text(a, "أنشئ حساباً", 14, Ui.SEMI, Ui.P.accent);
            Ui.pad(link, 4, 10, 4, 10);
            link.setOnClickListener(v -> a.replace(new RegisterScreen(then)));
            join.addView(link);
            page.add(join, 10, 0);
        }

        TextView skip = Ui.text(a, "تصفّح بدون حساب", 14, Ui.MEDIUM, Ui.P.muted);
        skip.setGravity(Gravity.CENTER);
        Ui.pad(skip, 0, 6, 0, 6);
        skip.setOnClickListener(v -> a.close());
        page.add(skip, 0, 0);
        return page.root;
    }

    // Adds a show/hide toggle for the password to the field's box.
    static void eye(Ui.Field field) {
        ImageView eye = new ImageView(field.view.getContext());
        eye.setImageDrawable(Ui.iconDrawable(field.view.getContext(), "eye", Ui.P.muted));
        eye.setScaleType(ImageView.ScaleType.CENTER);
        eye.setContentDescription("إظهار كلمة السر");
        Ui.press(eye, new ColorDrawable(Color.TRANSPARENT), Ui.rect(0xFFFFFFFF, 18));
        // A one-element array holds the toggle state because the click lambda can only capture
        // effectively final variables.
        final boolean[] show = {false};
        eye.setOnClickListener(v -> {
            show[0] = !show[0];
            // Changing the input type can reset the cursor and typeface, so the cursor is saved
            // here and both are restored below.
            int at = field.edit.getSelectionEnd();
            field.edit.setInputType(InputType.TYPE_CLASS_TEXT | (show[0] ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            field.edit.setTypeface(Ui.font(Ui.REGULAR));
            // Clamps the saved cursor into the text; with no selection getSelectionEnd gives -1,
            // which becomes 0.
            field.edit.setSelection(Math.max(0, Math.min(at, field.edit.length())));
            eye.setImageDrawable(Ui.iconDrawable(v.getContext(), show[0] ? "eye-off" : "eye", Ui.P.muted));
            eye.setContentDescription(show[0] ? "إخفاء كلمة السر" : "إظهار كلمة السر");
        });
        field.box.addView(eye, Ui.lp(40, 40));
        // Sets the same font the toggle uses, so the hidden and shown states look alike.
        field.edit.setTypeface(Ui.font(Ui.REGULAR));
    }

    private void submit() {
        // Ignores taps and Done presses while a login request is pending.
        if (busy) return;
        banner.setVisibility(View.GONE);
        email.clearError();
        password.clearError();
        // Email is checked first and each check returns, so at most one field error shows at a
        // time; a password counts as present on length alone, so spaces pass.
        if (email.value().isEmpty()) { email.error("اكتب بريدك الإلكتروني."); return; }
        if (password.edit.length() == 0) { password.error("اكتب كلمة السر."); return; }

        JSONObject body = new JSONObject();
        try { body.put("email", email.value()).put("password", password.edit.getText().toString()); }
        catch (Exception ignored) {}

        busy = true;
        go.setText("جارٍ الدخول…");
        a.hideKeyboard();
        // busy is cleared before the alive check, so the flag is reset even when the screen has
        // gone.
        Api.post(a, Api.V + "/login", body, new Api.Cb() { public void ok(JSONObject r) {
            busy = false; if (!alive) return;
            // Only failure restores the button label; on success the activity takes over through
            // loggedIn.
            a.loggedIn(r, then);
            a.toast("أهلاً " + Fmt.first(Api.name(a)) + "!");
        }public void fail(Api.Err e) {
            busy = false; if (!alive) return;
            go.setText("تسجيل الدخول");
            banner.setText(e.message);
            banner.setVisibility(View.VISIBLE);
        }});
    }

    // ── forgot password ──────────────────────────────────────────────────────────────────────────

    /** Password-reset sheet, prefilled with the given email. */
    static void forgot(final AppActivity activity, String prefill) {
        LinearLayout col = Ui.col(activity);
        TextView txt = Ui.body(activity, "اكتب بريد حسابك، ونرسل لك رابطاً تختار منه كلمة سر جديدة. الرابط صالح لساعة واحدة.");
        txt.setTextColor(Ui.P.muted);
        col.addView(txt);
        final Ui.Field mail = new Ui.Field(activity, null, "البريد الإلكتروني", "mail", Ui.T_EMAIL).set(prefill);
        col.addView(mail.view, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 14, 0, 0));

        // Held in an array because the click listener is created before Ui.sheet returns the
        // dialog; it is assigned before show, so the callbacks can dismiss it.
        final Dialog[] sheet = new Dialog[1];
        // Reset only on failure; on success the sheet is dismissed, so the flag is never read
        // again.
        final boolean[] busy = {false};
        final TextView send = Ui.primary(activity, "أرسل الرابط", null);
        send.setOnClickListener(v -> {
            if (busy[0]) return;
            mail.clearError();
            JSONObject body = new JSONObject();
            // The email is sent without local checks; an empty value goes to the server as is.
            try { body.put("email", mail.value()); } catch (Exception ignored) {}
            busy[0] = true;
            send.setText("جارٍ الإرسال…");
            Api.post(activity, Api.V + "/forgot", body, new Api.Cb() { public void ok(JSONObject r) {
                sheet[0].dismiss();
                // Same message whether or not the account exists, so the sheet does not reveal
                // which emails are registered.
                Ui.confirm(activity, "تفقّد بريدك",
                        "إذا كان " + Ui.ltr(mail.value()) + " مسجّلاً لدينا فستصلك رسالة فيها الرابط خلال دقيقة. تفقّد مجلد الرسائل غير المرغوبة أيضاً.",
                        "حسناً", false, () -> {});
            }public void fail(Api.Err e) {
                busy[0] = false;
                send.setText("أرسل الرابط");
                // An error tagged with the email field keeps the sheet open with the message under
                // the field; any other error closes it and offers a WhatsApp contact with the
                // entered email in the message.
                if ("email".equals(e.field)) { mail.error(e.message); return; }
                sheet[0].dismiss();
                Ui.confirm(activity, "تعذّر الإرسال", e.message, "تواصل معنا", false,
                        () -> activity.whatsapp("نسيت كلمة سر حسابي: " + mail.value()));
            }});
        });
        col.addView(send, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 16, 0, 0));
        sheet[0] = Ui.sheet(activity, "نسيت كلمة السر", col);
        sheet[0].show();
    }
}

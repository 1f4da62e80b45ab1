/*
 * Runs account deletion in two steps over the API. Step one takes the password and posts it to the
 * start endpoint. The returned object is kept in started, and render() then rebuilds the form for
 * step two. Step two asks for an e-mailed 6-digit code when the reply says one was sent, and
 * otherwise uses the reply's token. After a confirmation dialog it posts that value to the confirm
 * endpoint, and on success calls accountDeleted. The busy flag guards each submission, blocks back
 * navigation and sets the single bottom button's label.
 */
package com.zensario.app;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class DeleteAccountScreen extends Screen {
    private LinearLayout form;
    private TextView banner, send;
    private Ui.Field password, code;
    /**
     * Null while on the password step; once set, it holds the start reply (sent, email, minutes,
     * token) and selects the code step.
     */
    private JSONObject started;
    /**
     * Holds the last submitted password so a resend from the code step can post it again after the
     * password field is gone.
     */
    private String pw = "";
    private boolean busy;
    private Page page;

    @Override
    View build() {
        page = new Page(true, true, false);
        page.bar("حذف الحساب", null);
        form = Ui.col(a);
        page.addFull(form);

        // Created without a label; busy() sets the label on every state change, starting with the
        // busy(false) at the end of render().
        send = Ui.button(a, "", Ui.P.red, Color.WHITE, new View.OnClickListener() {
            public void onClick(View v) { next(); }
        });
        page.bottom.addView(send, Ui.weight(1));
        render();
        return page.root;
    }

    // Back navigation is blocked while a request is running.
    @Override
    boolean back() { return busy; }

    private void render() {
        // The whole form is rebuilt, so banner, password and code are new views each time and any
        // shown error is gone.
        form.removeAllViews();
        final FrameLayout mark = new FrameLayout(a);
        mark.setBackground(Ui.rect(Ui.P.redSoft, 30));
        mark.addView(Ui.icon(a, "trash-2", 26, Ui.P.red), Ui.flp(26, 26, Gravity.CENTER));
        final LinearLayout.LayoutParams mp = Ui.lp(60, 60, 0, 12, 0, 0);
        mp.gravity = Gravity.CENTER_HORIZONTAL;
        form.addView(mark, mp);

        final TextView head = Ui.h1(a, started == null ? "حذف حسابك نهائياً" : "أدخل رمز التأكيد");
        head.setGravity(Gravity.CENTER);
        form.addView(head, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 12, 20, 0));

        banner = Ui.text(a, "", 14, Ui.MEDIUM, Ui.P.red);
        banner.setBackground(Ui.rect(Ui.P.redSoft, 14));
        Ui.pad(banner, 14, 10, 14, 10);
        banner.setVisibility(View.GONE);
        form.addView(banner, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 14, 20, 0));

        if (started == null) stepPassword();
        else stepCode();
        // Re-enables the button and picks the label for the current step. This is also how a
        // successful start request leaves the busy state.
        busy(false);
    }

    private void stepPassword() {
        final LinearLayout card = Ui.card(a);
        Ui.pad(card, 16, 14, 16, 14);
        card.addView(Ui.text(a, "ما الذي يُحذف", 14, Ui.SEMI, Ui.P.ink));
        bullet(card, "حسابك: الاسم والبريد والهاتف وكلمة السر، وتسجيل دخولك على كل الأجهزة.");
        bullet(card, "طلباتك ومرفقاتها (جواز السفر، السيرة الذاتية، الشهادات)، والإشعارات وملفاتها.");
        bullet(card, "ربط حسابك بتيليجرام إن كان مربوطاً.");
        card.addView(Ui.text(a, "ما يبقى", 14, Ui.SEMI, Ui.P.ink), Ui.lp(Ui.MATCH, Ui.WRAP, 0, 12, 0, 0));
        bullet(card, "الطلب الذي عليه دفعات مسجّلة يبقى في سجلات الشركة المالية بمبالغه فقط، بلا اسمك ولا بريدك ولا هاتفك ولا ملفاتك.");
        card.addView(Ui.text(a, "الحذف نهائي ولا يمكن التراجع عنه.", 13, Ui.SEMI, Ui.P.red), Ui.lp(Ui.MATCH, Ui.WRAP, 0, 12, 0, 0));
        form.addView(card, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 16, 20, 0));

        password = new Ui.Field(a, "كلمة السر للتأكيد", "كلمة سر حسابك", "lock", Ui.T_PASSWORD);
        // Refills the field from pw whenever this step is rebuilt.
        password.set(pw);
        form.addView(password.view, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 16, 20, 0));
        // The same mail flag picks the button label in busy(), so the hint and the "send code"
        // label appear together.
        if (a.flag("mail", false)) {
            final TextView hint = Ui.small(a, "سنرسل رمزاً من 6 أرقام إلى بريدك لنتأكد أنك صاحب الحساب.");
            form.addView(hint, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 8, 20, 0));
        }
    }

    private void stepCode() {
        // When sent is false, no code field is created and code stays null. confirm() relies on
        // that to choose where to show errors.
        final boolean sent = started.optBoolean("sent", false);
        final TextView info = Ui.body(a, sent
                ? "أرسلنا رمزاً من 6 أرقام إلى " + Ui.ltr(started.optString("email")) + ". اكتبه هنا خلال "
                  + started.optInt("minutes", 15) + " دقيقة."
                : "اضغط الزر لحذف حسابك نهائياً.");
        info.setTextColor(Ui.P.muted);
        info.setGravity(Gravity.CENTER);
        form.addView(info, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 8, 20, 0));
        if (sent) {
            code = new Ui.Field(a, "رمز التأكيد", "000000", "mail", Ui.T_NUMBER);
            form.addView(code.view, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 16, 20, 0));
            final TextView again = Ui.text(a, "لم يصلك الرمز؟ أرسله من جديد", 14, Ui.SEMI, Ui.P.accent);
            again.setGravity(Gravity.CENTER);
            Ui.pad(again, 0, 12, 0, 12);
            again.setOnClickListener(new View.OnClickListener() {
                // Resend posts the start request again with the saved pw; taps are ignored while a
                // request runs.
                public void onClick(View v) { if (!busy) request(); }
            });
            form.addView(again, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 6, 20, 0));
            final TextView spam = Ui.small(a, "قد يأخذ دقيقة. تفقّد مجلد الرسائل غير المرغوبة أيضاً.");
            spam.setGravity(Gravity.CENTER);
            form.addView(spam, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 0, 20, 0));
        }
    }

    private void bullet(LinearLayout box, String s) {
        final LinearLayout line = Ui.row(a);
        line.setGravity(Gravity.TOP);
        line.addView(Ui.text(a, "•", 14, Ui.BOLD, Ui.P.muted));
        final TextView t = Ui.text(a, s, 13, Ui.REGULAR, Ui.P.muted);
        t.setLineSpacing(0, 1.3f);
        final LinearLayout.LayoutParams p = Ui.weight(1);
        p.setMarginStart(Ui.dp(8));
        line.addView(t, p);
        box.addView(line, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 6, 0, 0));
    }

    private void busy(boolean b) {
        busy = b;
        // While busy, the button is disabled and reads "لحظة…". Otherwise its label follows the
        // step and, on step one, the mail flag.
        send.setEnabled(!b);
        if (b) send.setText("لحظة…");
        else if (started == null) send.setText(a.flag("mail", false) ? "أرسل رمز التأكيد" : "متابعة");
        else send.setText("احذف حسابي نهائياً");
    }

    private void error(String s) {
        banner.setText(s);
        banner.setVisibility(View.VISIBLE);
        // Queued with post so the scroll to the top runs after the banner has become visible and
        // been laid out.
        page.scroll.post(new Runnable() {
            public void run() { page.scroll.smoothScrollTo(0, 0); }
        });
    }

    private void next() {
        if (busy) return;
        // Any previous banner error is hidden before a new attempt.
        banner.setVisibility(View.GONE);
        if (started == null) {
            password.clearError();
            pw = password.value();
            if (pw.isEmpty()) { password.error("اكتب كلمة سر حسابك."); return; }
            request();
            return;
        }
        final boolean sent = started.optBoolean("sent", false);
        // Without an e-mailed code, the server's token confirms the deletion.
        final String given = sent ? Fmt.digits(code.value()) : started.optString("token");
        if (sent) {
            code.clearError();
            // For example, if Fmt.digits of the input yields five characters, the field shows
            // "الرمز 6 أرقام." and nothing is sent.
            if (given.length() != 6) { code.error("الرمز 6 أرقام."); return; }
        }
        // Deletion is posted only after the user accepts this dialog; given is captured final for
        // the callback.
        Ui.confirm(a, "حذف الحساب نهائياً؟",
                "يُحذف حسابك وطلباتك وملفاتك وإشعاراتك، ولا يمكن التراجع.", "احذف حسابي",
                true, new Ui.Done() {
                    public void run() { confirm(given); }
                });
    }

    /**
     * Serves both the first send and the resend; started is non-null only in the resend case.
     */
    private void request() {
        busy(true);
        final JSONObject body = new JSONObject();
        try { body.put("password", pw); } catch (Exception ignored) {}
        Api.post(a, Api.V + "/account/delete/start", body, new Api.Cb() {
            @Override
            public void ok(JSONObject data) {
                // The reply may arrive after the screen is gone, so nothing is rebuilt then.
                if (!alive) return;
                // Reads started before overwriting it, so the "new code sent" toast appears only
                // on a resend.
                final boolean resend = started != null;
                started = data;
                render();
                if (resend) a.toast("أرسلنا رمزاً جديداً.");
            }

            @Override
            public void fail(Api.Err e) {
                // busy is cleared before the alive check, so the button is re-enabled even when
                // the error goes no further.
                busy(false);
                if (!alive || common(e)) return;
                // On step one, a server error tied to the password field shows under that field
                // instead of in the banner.
                if (started == null && "password".equals(e.field)) { password.error(e.message); return; }
                error(e.message);
            }
        });
    }

    private void confirm(String given) {
        busy(true);
        final JSONObject body = new JSONObject();
        try { body.put("code", given); } catch (Exception ignored) {}
        Api.post(a, Api.V + "/account/delete/confirm", body, new Api.Cb() {
            @Override
            public void ok(JSONObject data) {
                // On success, control passes to accountDeleted with no alive check and no busy
                // reset.
                a.accountDeleted();
            }

            @Override
            public void fail(Api.Err e) {
                busy(false);
                if (!alive || common(e)) return;
                // On the e-mailed-code path the error goes under the code field; on the token path
                // the banner shows it.
                if (code != null) code.error(e.message);
                else error(e.message);
            }
        });
    }
}

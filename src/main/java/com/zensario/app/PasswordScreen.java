/*
 * Changes the password, with a forced mode in which back sends the app to the background and a
 * logout button is added. build lays out the current and new password fields and the save button.
 * save checks the new password's length locally, posts both values, and routes server field errors
 * to the matching field. busy blocks a second submit while a request is in flight.
 */
package com.zensario.app;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Change the password.
 *
 * When forced (signed in with a temporary password), the screen has no
 * way back: saving a new password or logging out are the only ways on.
 */
final class PasswordScreen extends Screen {

    private final boolean forced;

    private Ui.Field current;
    private Ui.Field fresh;
    private TextView save;
    /**
     * True from the post until either callback runs, so repeated taps send only one request.
     */
    private boolean busy;

    PasswordScreen(boolean forced) { this.forced = forced; }

    @Override
    boolean back() {
        // A forced screen has nowhere to go back to: move the task to the background.
        if (forced) { a.moveTaskToBack(true); return true; }
        // Returning false leaves back handling to the caller.
        return false;
    }

    @Override
    View build() {
        Page page = new Page(true, true, false);

        if (forced) {
            // No back bar: a title and an explanation instead.
            TextView title = Ui.text(a, "كلمة سر جديدة", 16, Ui.SEMI, Ui.P.ink);
            title.setGravity(Gravity.CENTER);
            // Zero width with weight 1 lets the title fill the top row at a fixed 48dp height.
            page.top.addView(title, new LinearLayout.LayoutParams(0, Ui.dp(48), 1));
            TextView explain = Ui.body(a, "دخلت بكلمة سر مؤقتة أرسلها لك فريقنا. اختر الآن كلمة سر خاصة بك لتكمل.");
            explain.setTextColor(Ui.P.muted);
            page.add(explain, 8, 0);
        } else {
            page.bar("كلمة السر", null);
        }

        // In forced mode the current field asks for the temporary password, but it is still sent
        // as "current".
        current = new Ui.Field(a, forced ? "كلمة السر المؤقتة" : "كلمة السر الحالية", "", "lock", Ui.T_PASSWORD);
        fresh   = new Ui.Field(a, "كلمة السر الجديدة", "8 أحرف على الأقل", "lock", Ui.T_PASSWORD);
        page.add(current.view, 14, 0);
        page.add(fresh.view, 16, 0);

        TextView hint = Ui.small(a, "بعد التغيير تخرج حسابك من الأجهزة الأخرى، ويبقى هذا الهاتف مسجّلاً.");
        hint.setLineSpacing(0, 1.3f);
        page.add(hint, 8, 0);

        save = Ui.primary(a, "حفظ كلمة السر", v -> save());
        page.bottom.addView(save, Ui.weight(1));
        if (forced) {
            TextView out = Ui.secondary(a, "خروج", v -> a.logout());
            page.bottom.addView(out, Ui.lp(96, Ui.WRAP, 10, 0, 0, 0));
        }
        return page.root;
    }

    private void save() {
        if (busy) return;
        current.clearError();
        fresh.clearError();

        String next = fresh.value();
        // A new password of 7 characters stops here with an error under the new field, and no
        // request is sent.
        if (next.length() < 8) { fresh.error("كلمة السر الجديدة 8 أحرف على الأقل."); return; }

        JSONObject body = new JSONObject();
        // put only throws for invalid keys or non-finite numbers, which two string values cannot
        // be, so the catch is never reached.
        try { body.put("current", current.edit.getText().toString()).put("new", fresh.edit.getText().toString()); }
        catch (Exception ignored) {}

        busy = true;
        save.setText("جارٍ الحفظ…");
        Api.post(a, Api.V + "/password", body, new Api.Cb() {
            @Override public void ok(JSONObject response) {
                busy = false;
                a.toast("تم تغيير كلمة السر.");
                // The toast and refreshHome run even if the screen is gone. Only close needs the
                // screen still alive.
                if (alive) a.close();
                a.refreshHome(null);
            }
            @Override public void fail(Api.Err error) {
                busy = false;
                if (!alive) return;
                save.setText("حفظ كلمة السر");
                // A login error closes this screen and then ends the session, in that order.
                if (error.login) { a.close(); a.sessionEnded(); return; }
                // Errors naming "current" or "new" show under that field. Any other error is
                // toasted.
                if ("current".equals(error.field)) current.error(error.message);
                else if ("new".equals(error.field)) fresh.error(error.message);
                else a.toast(error.message);
            }
        });
    }
}

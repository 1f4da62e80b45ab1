/*
 * Profile edit screen. build() fills the name, phone and email fields from the home data's me
 * object, falling back to Api.name for the name when home is not loaded. It makes the email
 * read-only and puts a save button in the bottom bar. save() posts the name and phone, and the
 * busy flag lets only one request run at a time. On success the returned me is remembered, home is
 * refreshed and the screen closes. On failure, errors are routed to the matching field or shown as
 * a toast.
 */
package com.zensario.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * حقول الاسم والهاتف، والبريد معروض معطَّلاً.
 */
final class ProfileScreen extends Screen {

    private Ui.Field name, phone;
    private TextView save;
    /**
     * Set before the request and cleared in both callbacks, so repeated taps while saving do
     * nothing.
     */
    private boolean busy;

    @Override
    View build() {
        Page p = new Page(true, true, false);
        p.bar("البيانات الشخصية", null);

        JSONObject me = a.home == null ? null : a.home.optJSONObject("me");
        name = new Ui.Field(a, "الاسم الكامل", "اسمك", "user",
            Ui.T_NAME)
            .set(me == null ? Api.name(a) : me.optString("name"));
        phone = new Ui.Field(a, "رقم الهاتف", "09xx xxx xxx", "phone",
            Ui.T_PHONE).set(me == null ? "" : me.optString("phone"));
        Ui.Field email = new Ui.Field(a, "البريد الإلكتروني", "",
            "mail", Ui.T_EMAIL)
            .set(me == null ? "" : me.optString("email"));
        // Read-only here and never sent by save().
        email.edit.setEnabled(false);
        email.edit.setTextColor(Ui.P.muted);

        p.add(name.view, 12, 0);
        p.add(phone.view, 16, 0);
        p.add(email.view, 16, 0);

        TextView hint = Ui.small(a,
            "البريد هو اسم الدخول إلى حسابك، ولا يُغيَّر من التطبيق. لتغييره تواصل معنا.");
        hint.setLineSpacing(0, 1.3f);
        p.add(hint, 8, 0);

        save = Ui.primary(a, "حفظ", v -> save());
        p.bottom.addView(save, Ui.weight(1));
        return p.root;
    }

    private void save() {
        if (busy) {
            return;
        }
        // Errors from the previous attempt are cleared before the new one.
        name.clearError();
        phone.clearError();
        JSONObject b = new JSONObject();
        try {
            b.put("name", name.value()).put("phone", phone.value());
        } catch (Exception ignored) {
        }
        busy = true;
        save.setText("جارٍ الحفظ…");
        Api.post(a, Api.V + "/profile", b, new Api.Cb() {
            public void ok(JSONObject d) {
                busy = false;
                // The name, toast and home refresh are applied even if the screen has gone; only
                // closing depends on alive.
                Api.rememberName(a, d.optJSONObject("me"));
                a.toast("تم حفظ بياناتك.");
                a.refreshHome(null);
                if (alive) {
                    a.close();
                }
            }

            public void fail(Api.Err e) {
                busy = false;
                // When the screen is gone or common(e) returns true, the button label is left
                // unchanged.
                if (!alive || common(e)) {
                    return;
                }
                save.setText("حفظ");
                // The server's field name picks the field that shows the message; any other error
                // becomes a toast.
                if ("name".equals(e.field)) {
                    name.error(e.message);
                } else if ("phone".equals(e.field)) {
                    phone.error(e.message);
                } else {
                    a.toast(e.message);
                }
            }
        });
    }
}

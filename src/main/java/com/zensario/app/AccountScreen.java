/*
 * Builds the account tab inside a pull-to-refresh page. build seeds the profile from the
 * activity's boot payload, and load then fetches /me, storing the profile and the verification
 * flag. render rebuilds the whole body from those two fields. A guest sees a sign-in gate with
 * appearance, contact, about and privacy rows; a signed-in user gets the profile card, an optional
 * verify card, grouped setting rows, sign-out, delete and the version line. load, unlink and
 * account() replace the shared fields and then call render again.
 */
package com.zensario.app;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

// The "Account" tab: the signed-in profile, settings and the few places a
// customer needs without opening a browser. For a guest this is a sign-in
// card instead.
final class AccountScreen extends Screen {
    /**
     * Created in build; load and render both use it, so build must run before either of them.
     */
    private Page page;
    /**
     * Profile object from the server; null before the first response or when a response lacks
     * "me", in which case profileCard falls back to Api.name.
     */
    private JSONObject me;
    /**
     * Server hint that the email still needs confirming; it shows the verify card even when me has
     * no "verified" field.
     */
    private boolean needVerify;

    @Override
    View build() {
        page = new Page(false, false, true);
        // A pull gesture runs load, and each branch of load ends the spinner with
        // page.pull.done().
        page.pull.listen(this::load);

        JSONObject boot = a.home;
        // Seeds from the boot payload only while signed in, so the first frame can show the
        // profile before /me returns.
        if (boot != null && Api.signedIn(a)) {
            me = boot.optJSONObject("me");
            needVerify = boot.optBoolean("need_verify", false);
        }
        render();
        return page.root;
    }

    @Override
    void shown() {
        // Every time the tab is shown the profile is fetched again, so counts and flags stay
        // current.
        load();
    }

    @Override
    void account() {
        // Drops the cached profile so the card shows only the stored name until the new account's
        // /me arrives.
        me = null;
        render();
        load();
    }

    private void load() {
        // Guests get no request: stop the spinner and redraw as the sign-in card.
        if (!Api.signedIn(a)) {
            page.pull.done();
            render();
            return;
        }
        Api.get(a, Api.V + "/me", new Api.Cb() {
            @Override
            public void ok(JSONObject data) {
                page.pull.done();
                me = data.optJSONObject("me");
                needVerify = data.optBoolean("need_verify", false);
                // Runs even when me is null; the unread badge and the forced password change only
                // follow a real profile.
                Api.rememberName(a, me);
                if (me != null) {
                    a.setUnread(me.optInt("unread", 0));
                    if (me.optBoolean("must_change", false)) {
                        a.forcePassword();
                    }
                }
                // The response can land after the screen is gone, so render only while alive.
                if (alive) render();
            }

            @Override
            public void fail(Api.Err err) {
                page.pull.done();
                // After common() has taken the shared cases, a message is shown only when nothing
                // is on screen yet; with a cached profile a failed refresh stays silent.
                if (common(err)) return;
                if (alive && me == null) a.toast(err.message);
            }
        });
    }

    private void render() {
        LinearLayout col = page.body;
        // Clears the body so that repeated renders replace rather than stack the cards.
        col.removeAllViews();
        page.add(Ui.h1(a, "حسابي"), 18, 0);

        if (!Api.signedIn(a)) {
            col.addView(TripsScreen.gate(a,
                    "أهلاً بك في " + a.siteName(),
                    "سجّل دخولك لتقديم الطلبات ومتابعتها، واستلام التذاكر والإشعارات على هاتفك."));
            page.add(group(appearanceRow(), contactRow(), aboutRow(), privacyRow()), 8, 0);
            page.add(version(), 18, 0);
            return;
        }

        // Profile card first: identity, and the cue to edit it.
        page.add(profileCard(), 14, 0);

        // Shown when the server asked, or when the profile explicitly says verified false and the
        // "mail" flag is on; a missing "verified" field counts as verified.
        if (needVerify || (me != null && !me.optBoolean("verified", true) && a.flag("mail", false))) {
            page.add(verifyCard(), 12, 0);
        }

        page.add(group(
                Ui.listRow(a, "user", "البيانات الشخصية", null,
                        v -> a.open(new ProfileScreen())),
                Ui.listRow(a, "lock", "كلمة السر", null,
                        v -> a.open(new PasswordScreen(false)))), 14, 0);

        // The Telegram row is null without a support bot or a profile; when present it sits
        // between notifications and appearance.
        View tg = telegramRow();
        page.add(tg == null ? group(notifyRow(), appearanceRow())
                : group(notifyRow(), tg, appearanceRow()), 12, 0);
        page.add(group(contactRow(), aboutRow(), privacyRow()), 12, 0);

        // Sign out: a red-outlined action away from the other rows, behind a
        // confirmation.
        LinearLayout out = Ui.row(a);
        out.setGravity(Gravity.CENTER);
        out.setMinimumHeight(Ui.dp(52));
        Ui.press(out, Ui.rect(Ui.P.surface, 16, Ui.P.redSoft, 1.5f), 16);
        out.addView(Ui.icon(a, "log-out", 18, Ui.P.red));
        out.addView(Ui.text(a, "تسجيل الخروج", 15, Ui.SEMI, Ui.P.red), Ui.lp(Ui.WRAP, Ui.WRAP, 8, 0, 0, 0));
        // Logging out happens only after the confirmation dialog's action.
        out.setOnClickListener(v -> Ui.confirm(a, "تسجيل الخروج؟",
                "لن تصلك إشعارات طلباتك على هذا الهاتف حتى تدخل من جديد.",
                "تسجيل الخروج", true, () -> a.logout()));
        page.add(out, 16, 0);

        TextView del = Ui.text(a, "حذف الحساب", 14, Ui.SEMI, Ui.P.red);
        del.setGravity(Gravity.CENTER);
        del.setMinHeight(Ui.dp(48));
        del.setOnClickListener(v -> a.open(new DeleteAccountScreen()));
        page.add(del, 6, 0);
        page.add(version(), 6, 0);
    }

    private View profileCard() {
        LinearLayout card = Ui.row(a);
        card.setBackground(Ui.rect(Ui.P.featured, 20));
        Ui.pad(card, 16, 16, 16, 16);

        // Before the profile loads the stored name is used; the avatar takes its first character,
        // or a question mark when the name is empty.
        String name = me == null ? Api.name(a) : me.optString("name");
        TextView avatar = Ui.text(a, name.isEmpty() ? "؟" : name.substring(0, 1),
                26, Ui.BOLD, Ui.P.onAmber);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(new Arch.Fill(Ui.P.amber, 0, Ui.dp(12)));
        card.addView(avatar, Ui.lp(60, 68));

        LinearLayout id = Ui.col(a);
        id.addView(Ui.oneLine(Ui.text(a, name, 18, Ui.BOLD, Color.WHITE)));
        if (me != null) {
            id.addView(Ui.oneLine(Ui.text(a, Ui.ltr(me.optString("email")),
                    13, Ui.REGULAR, Ui.P.onFeaturedSub)));
            String phone = me.optString("phone");
            if (!phone.isEmpty()) {
                id.addView(Ui.oneLine(Ui.text(a, Ui.ltr(phone),
                        13, Ui.REGULAR, Ui.P.onFeaturedSub)));
            }
        }
        LinearLayout.LayoutParams idLp = Ui.weight(1);
        idLp.setMarginStart(Ui.dp(14));
        card.addView(id, idLp);

        FrameLayout edit = new FrameLayout(a);
        // The colour is ARGB with alpha 0x24, a faint white press background over the featured
        // card.
        Ui.press(edit, Ui.rect(0x24ffffff, 12), 12);
        edit.addView(Ui.icon(a, "pencil", 18, Color.WHITE),
                Ui.flp(18, 18, Gravity.CENTER));
        edit.setContentDescription("تعديل البيانات");
        edit.setOnClickListener(v -> a.open(new ProfileScreen()));
        card.addView(edit, Ui.lp(42, 42));
        return card;
    }

    private View verifyCard() {
        LinearLayout card = Ui.row(a);
        card.setBackground(Ui.rect(Ui.P.amberSoft, 16));
        Ui.pad(card, 14, 12, 12, 12);
        card.addView(Ui.icon(a, "mail-check", 22, Ui.P.amberInk));
        TextView t = Ui.text(a, "بريدك غير مؤكد بعد. افتح رسالة التأكيد التي وصلتك واضغط الرابط.",
                13, Ui.MEDIUM, Ui.P.amberInk);
        t.setLineSpacing(0, 1.3f);
        // The margin is set after addView, because only then does getLayoutParams return the
        // params the row assigned.
        card.addView(t, Ui.weight(1));
        ((LinearLayout.LayoutParams) t.getLayoutParams()).setMarginStart(Ui.dp(10));

        TextView resend = Ui.text(a, "إعادة الإرسال", 13, Ui.BOLD, Ui.P.amberInk);
        Ui.pad(resend, 8, 8, 4, 8);
        resend.setOnClickListener(v -> resendVerify(a));
        card.addView(resend);
        return card;
    }

    /**
     * Static and given an activity so it can be called from outside this screen; a login error
     * ends the session instead of showing a toast.
     */
    static void resendVerify(final AppActivity activity) {
        Api.post(activity, Api.V + "/verify/resend", null, new Api.Cb() {
            @Override
            public void ok(JSONObject data) {
                // The server may report the address already verified, in which case no mail is
                // promised.
                activity.toast(data.optBoolean("verified", false)
                        ? "بريدك مؤكد."
                        : "أرسلنا رسالة التأكيد إلى بريدك. قد تأخذ دقيقة، وتفقّد مجلد الرسائل غير المرغوبة.");
            }

            @Override
            public void fail(Api.Err err) {
                if (err.login) activity.sessionEnded();
                else activity.toast(err.message);
            }
        });
    }

    // A card of rows with dividers between them; null rows are skipped.
    private LinearLayout group(View... rows) {
        LinearLayout card = Ui.col(a);
        card.setBackground(Ui.rect(Ui.P.surface, 20, Ui.P.line, 1));
        Ui.pad(card, 12, 2, 12, 2);
        // first keeps dividers strictly between rows that exist: for (null, B, C) the card holds
        // B, a divider, then C.
        boolean first = true;
        for (View row : rows) {
            if (row == null) continue;
            if (!first) card.addView(Ui.divider(a));
            card.addView(row);
            first = false;
        }
        return card;
    }

    private TextView trailing(String s, int color) {
        TextView t = Ui.text(a, s, 13, Ui.SEMI, color);
        Ui.pad(t, 6, 0, 2, 0);
        return t;
    }

    private View notifyRow() {
        // The state is read when the row is built, so the label and the click branch change only
        // on the next render.
        boolean on = a.notificationsOn();
        return Ui.listRow(a, "bell", "الإشعارات",
                trailing(on ? "مفعّلة" : "متوقفة", on ? Ui.P.green : Ui.P.red),
                v -> {
                    // Ask for the permission once; otherwise open the
                    // system's notification settings.
                    if (!on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // On Android 13 and later, while notifications are off and KEY_ASKED is
                        // not set, the runtime permission is requested; every other case opens the
                        // system settings.
                        SharedPreferences sp = Site.prefs(a);
                        if (!sp.getBoolean(Site.KEY_ASKED, false)) {
                            a.askNotifications();
                            return;
                        }
                    }
                    a.notificationSettings();
                });
    }

    // Null when the site has no support bot or the profile is not loaded yet.
    private View telegramRow() {
        // Returns null, which group skips, when the site has no support bot or the profile has not
        // loaded.
        if (a.site("support_bot").isEmpty() || me == null) return null;
        JSONObject tg = me.optJSONObject("tg");
        // Linked only when the "tg" object exists and its "linked" field is true.
        final boolean linked = tg != null && tg.optBoolean("linked", false);
        return Ui.listRow(a, "send", "تيليجرام",
                trailing(linked ? "مربوط" : "اربط حسابك",
                        linked ? Ui.P.green : Ui.P.accent),
                v -> {
                    if (linked) {
                        Ui.confirm(a, "إلغاء ربط تيليجرام؟",
                                "لن تصلك إشعارات طلباتك على تيليجرام بعد الآن.",
                                "إلغاء الربط", true, this::unlink);
                    } else {
                        link();
                    }
                });
    }

    private void link() {
        Api.post(a, Api.V + "/telegram/link", null, new Api.Cb() {
            @Override
            public void ok(JSONObject data) {
                // The hint toast appears only if openUrl reports it could open the returned link.
                if (a.openUrl(data.optString("link"))) {
                    a.toast("اضغط «ابدأ» في البوت ليكتمل الربط، ثم عد إلى هنا.");
                }
            }

            @Override
            public void fail(Api.Err err) {
                if (common(err)) return;
                a.toast(err.message);
            }
        });
    }

    private void unlink() {
        Api.post(a, Api.V + "/telegram/unlink", null, new Api.Cb() {
            @Override
            public void ok(JSONObject data) {
                // The response's profile replaces me; if it lacks "me", me becomes null and the
                // card falls back to the stored name.
                me = data.optJSONObject("me");
                if (alive) render();
                a.toast("أُلغي الربط.");
            }

            @Override
            public void fail(Api.Err err) {
                if (common(err)) return;
                a.toast(err.message);
            }
        });
    }

    private View appearanceRow() {
        String mode = a.themeMode();
        // Any mode other than "dark" or "light", including null, is shown as following the phone.
        String label = "dark".equals(mode) ? "داكن" : "light".equals(mode) ? "فاتح" : "حسب الهاتف";
        return Ui.listRow(a, Ui.P.dark ? "moon" : "sun", "المظهر",
                trailing(label, Ui.P.muted), v -> {
                    final String[] keys = {"auto", "light", "dark"};
                    // index follows the order of keys: mode "light" gives 1 and preselects the
                    // second option.
                    int index = "dark".equals(mode) ? 2 : "light".equals(mode) ? 1 : 0;
                    Ui.choose(a, "المظهر",
                            new String[]{"حسب إعداد الهاتف", "فاتح", "داكن"}, index,
                            sel -> {
                                // Re-applies the theme only on a change; with an unrecognised
                                // mode, picking the first option still calls setTheme because
                                // "auto" differs from it.
                                if (!keys[sel].equals(mode)) a.setTheme(keys[sel]);
                            });
                });
    }

    private View contactRow() {
        return Ui.listRow(a, "message-circle", "تواصل معنا", null,
                v -> a.open(new ContactScreen()));
    }

    private View aboutRow() {
        return Ui.listRow(a, "info", "عن " + a.siteName(), null,
                v -> a.open(new ContactScreen()));
    }

    private View privacyRow() {
        return Ui.listRow(a, "shield", "سياسة الخصوصية", null,
                v -> a.openPrivacy());
    }

    private View version() {
        String version = "";
        // If the package lookup throws, version stays empty and the line still shows the site
        // name.
        try {
            PackageInfo info = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception ignored) {
        }
        TextView t = Ui.text(a, a.siteName() + " · الإصدار " + version,
                12, Ui.REGULAR, Ui.P.faint);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    @Override
    boolean nav() {
        return true;
    }

    @Override
    int tab() {
        return 3;
    }
}

/*
 * Searches data the activity already holds: destinations, offers and services from a.home, and
 * jobs from a.jobs. Each text change trims and lower-cases the query and rebuilds the result list,
 * section by section, with up to six substring matches per section. If jobs are not yet loaded,
 * they are fetched once during build, stored on the activity and saved, then rendered if the
 * screen is still alive. A tap on a row opens it according to a kind code from 0 to 3.
 */
package com.zensario.app;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * بحث محلي في الوجهات والعروض والخدمات والوظائف المحمّلة في التطبيق، بلا سؤال الخادم عن كل حرف.
 */
final class SearchScreen extends Screen {

    private EditText field;
    private LinearLayout results;
    /**
     * Always trimmed and lower-cased with Locale.ROOT; match relies on that, and an empty value
     * means the hint is shown instead of results.
     */
    private String q = "";

    @Override View build() {
        Page page = new Page(true, false, false);

        // Page.bar is not used here, so the arrow is added by hand, and it calls a.close rather
        // than onBackPressed.
        page.top.addView(Ui.square(a, "arrow-right", "رجوع", v -> a.close()));

        LinearLayout box = Ui.row(a);
        box.setMinimumHeight(Ui.dp(48));
        Ui.pad(box, 14, 0, 10, 0);
        box.setBackground(Ui.rect(Ui.P.surface, 16, Ui.P.accent, 1.5f));
        box.addView(Ui.icon(a, "search", 20, Ui.P.muted));
        field = new EditText(a);
        field.setBackground(null);
        field.setHint("ابحث عن وجهة أو خدمة أو وظيفة");
        field.setHintTextColor(Ui.P.faint);
        field.setTextColor(Ui.P.ink);
        Ui.textSize(field, 15);
        field.setTypeface(Ui.font(Ui.REGULAR));
        field.setSingleLine(true);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setPadding(Ui.dp(10), 0, 0, 0);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Locale.ROOT keeps lower-casing the same on any device language, matching how
                // match lower-cases item text.
                q = s.toString().trim().toLowerCase(Locale.ROOT);
                render();
            }
        });
        // The search key only hides the keyboard, since results are already drawn as the user
        // types.
        field.setOnEditorActionListener((v, actionId, event) -> { a.hideKeyboard(); return true; });
        box.addView(field, Ui.weight(1));
        // A separate weight-1 params object gives the box the remaining row width plus a 10dp
        // start gap after the arrow.
        LinearLayout.LayoutParams bl = Ui.weight(1);
        bl.setMarginStart(Ui.dp(10));
        page.top.addView(box, bl);

        page.addFull(results = Ui.col(a));
        // The query is empty at this point, so the first render draws the hint.
        render();

        // الوظائف قد لا تكون محمّلة بعد: تُجلب بصمت ويُعاد الرسم عند وصولها. فشلها لا يُبطل ما سبق.
        if (a.jobs == null) {
            Api.get(a, Api.V + "/jobs", new Api.Cb() {
                @Override public void ok(JSONObject result) {
                    a.jobs = result;
                    Api.keep(a, "jobs", result);
                    // The reply may arrive after the screen closed; the data is still kept, but
                    // views are redrawn only while alive.
                    if (alive) render();
                }
                @Override public void fail(Api.Err e) { }
            });
        }

        // يُركَّز الحقل وتُفتح لوحة المفاتيح بعد لحظة من فتح الشاشة.
        field.postDelayed(() -> {
            field.requestFocus();
            InputMethodManager im = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) im.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        }, 250);

        return page.root;
    }

    /** هل يحوي أيّ حقل من الحقول المذكورة في العنصر نصَّ البحث. */
    private boolean match(JSONObject item, String... fields) {
        for (String f : fields) {
            // optString gives "" for a missing key, which never contains a non-empty query; for
            // example, q "tur" matches a title "Turkey".
            if (item.optString(f).toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }

    private void render() {
        results.removeAllViews();
        if (q.isEmpty()) {
            TextView hint = Ui.small(a, "اكتب اسم بلد أو مدينة أو خدمة، مثلاً: تركيا، عمرة، تأشيرة، ممرضة.");
            results.addView(hint, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 16, 20, 0));
            return;
        }
        JSONObject h = a.home;
        // With no home data all three arrays are null, so only jobs can produce rows.
        JSONArray dests = h == null ? null : h.optJSONArray("destinations");
        JSONArray offers = h == null ? null : h.optJSONArray("offers");
        JSONArray services = h == null ? null : h.optJSONArray("services");
        JSONArray jobs = a.jobs == null ? null : a.jobs.optJSONArray("jobs");

        int n = 0;
        // The kind numbers 0–3 are the codes openResult switches on; each section searches its own
        // list of keys.
        n += section("الوجهات", dests, "map-pin", 0, "title", "subtitle", "region");
        n += section("العروض الخاصة", offers, "sparkles", 1, "title", "subtitle", "dest");
        n += section("الخدمات", services, null, 2, "title", "subtitle");
        n += section("الوظائف", jobs, null, 3, "title", "subtitle", "place", "cat_title");

        // n totals the rows drawn in all four sections; with none, an empty view quotes the query
        // and offers to ask about it.
        if (n == 0) {
            results.addView(Ui.empty(a, "search", "لا نتائج",
                "لم نجد «" + q + "». جرّب كلمة أخرى، أو اسألنا مباشرة.", "اسألنا على واتساب",
                v -> a.whatsapp("أبحث عن: " + q)));
        }
    }

    /** يرسم مجموعة نتائج بعنوانها، ستة صفوف على الأكثر، فيعيد عدد ما رسم. */
    private int section(String title, JSONArray items, String icon, int kind, String... fields) {
        // A missing list adds no heading and counts zero.
        if (items == null) return 0;
        int shown = 0;
        LinearLayout group = null;
        // Items are scanned in array order until six rows are shown, so earlier matches win and
        // the rest are not examined.
        for (int i = 0; i < items.length() && shown < 6; i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null || !match(it, fields)) continue;
            // The heading and card are created on the first match only, so a section without
            // matches draws nothing; each later row is preceded by a divider.
            if (group == null) {
                results.addView(Ui.text(a, title, 14, Ui.SEMI, Ui.P.muted), Ui.lp(Ui.MATCH, Ui.WRAP, 20, 18, 20, 6));
                group = Ui.col(a);
                group.setBackground(Ui.rect(Ui.P.surface, 18, Ui.P.line, 1));
                Ui.pad(group, 10, 2, 10, 2);
                results.addView(group, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 0, 20, 0));
            } else {
                group.addView(Ui.divider(a));
            }
            // The section's icon wins; otherwise the item's own "icon" is used, falling back to
            // briefcase for jobs and sparkles for services.
            String ic = icon != null ? icon : it.optString("icon", kind == 3 ? "briefcase" : "sparkles");
            // Jobs show their "place" beside the title; other kinds show "subtitle".
            String sub = it.optString(kind == 3 ? "place" : "subtitle");
            LinearLayout r = Ui.listRow(a, ic, it.optString("title"), null, v -> openResult(kind, it));
            if (!sub.isEmpty()) {
                TextView sv = Ui.oneLine(Ui.text(a, sub, 12, Ui.REGULAR, Ui.P.muted));
                sv.setMaxWidth(Ui.dp(130));
                // Inserting at childCount - 1 places the subtitle just before the row's last
                // child.
                r.addView(sv, r.getChildCount() - 1);   // قبل آخر عنصر في الصف
            }
            group.addView(r);
            shown++;
        }
        return shown;
    }

    /** يفتح النتيجة حسب نوعها: وجهة، عرض، خدمة، أو وظيفة. */
    private void openResult(int kind, JSONObject it) {
        // The keyboard is hidden before navigating away.
        a.hideKeyboard();
        // Services (kind 2) start a booking by title instead of opening a detail screen; any kind
        // other than 0–2 opens a job.
        if (kind == 0) a.open(DetailScreen.destination(it));
        else if (kind == 1) a.open(DetailScreen.offer(it));
        else if (kind == 2) BookScreen.start(a, it.optString("title"), null);
        else a.open(new JobScreen(it));
    }
}

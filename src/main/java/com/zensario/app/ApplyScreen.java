/*
 * Runs the job application flow: start decides whether sign-in must come first, build lays out the
 * page with a fixed send button, and renderForm fills the scrolling form. submit checks the fields
 * in order, reads the picked PDFs on a background thread, and uploads them with the text fields.
 * The sending flag is shared by submit, done and back. It blocks a second send and leaving the
 * screen while a request is running, and done clears it before any outcome is shown. On success
 * the form is replaced by a confirmation panel.
 */
package com.zensario.app;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The job application form: contact details, gender, age/experience, city,
 * a free-text intro, and a CV (PDF) plus optional certificates (PDFs). The
 * CV is required. Files are read and sent once, when the worker presses apply.
 */
final class ApplyScreen extends Screen {

    /**
     * The job JSON; its id, title, place, icon, gender and gender_label keys are read throughout
     * the screen.
     */
    private final JSONObject j;
    /**
     * Holds "m", "f" or empty; while it is empty, submit refuses to send.
     */
    private String gender = "";

    private LinearLayout form, genderRow;
    private Ui.Field name, phone, age, city, specialty, experience, message;
    private PdfBox cv, certs;
    private TextView banner, send;
    private Screen.Page page;
    private boolean sending;

    private ApplyScreen(JSONObject job) {
        this.j = job;
        String g = job.optString("gender");
        // Only "m" or "f" preset the choice; any other value leaves gender empty so the worker
        // must tap a chip in paintGender.
        if ("m".equals(g) || "f".equals(g)) gender = g;
    }

    /**
     * If the /jobs response has a flags object, its require_login decides, and it defaults to true
     * when the key is absent. For example, flags {"require_login": false} lets a signed-out worker
     * apply even when the app flag says true.
     */
    static void start(AppActivity a, JSONObject job) {
        // The /jobs flags take precedence; the app flag is the fallback.
        boolean gate = a.jobs != null && a.jobs.optJSONObject("flags") != null
                ? a.jobs.optJSONObject("flags").optBoolean("require_login", true)
                : a.flag("require_login", true);
        if (gate && !Api.signedIn(a)) {
            // The deferred action opens a new ApplyScreen once sign-in finishes, so the form
            // starts from the signed-in account.
            a.needLogin("سجّل دخولك للتقديم على الوظيفة. حسابك يحفظ طلبك وتتابع منه حالته.",
                    () -> a.open(new ApplyScreen(job)));
            return;
        }
        a.open(new ApplyScreen(job));
    }

    /** What this server accepts, from /jobs, with fallbacks. */
    private int maxCerts() {
        return a.jobs == null ? 3 : a.jobs.optInt("cert_files", 3);
    }

    private long maxBytes() {
        int mb = a.jobs == null ? 10 : a.jobs.optInt("cv_max_mb", 10);
        // The long literal makes the product a long, so a large cv_max_mb cannot overflow an int;
        // the default 10 gives 10,485,760 bytes.
        return mb * 1048576L;
    }

    @Override View build() {
        page = new Screen.Page(true, true, false);
        page.bar("التقديم على وظيفة", null);

        form = Ui.col(a);
        page.addFull(form);
        renderForm();

        send = Ui.primary(a, "أرسل طلب التقديم", v -> submit());
        page.bottom.addView(send, Ui.weight(1));
        return page.root;
    }

    private void renderForm() {
        // Each render creates new text fields, so typed text is not carried over; only cv and
        // certs are reused.
        form.removeAllViews();

        // ── the job being applied to
        LinearLayout jobCard = Ui.row(a);
        jobCard.setBackground(Ui.rect(Ui.P.pool, 18));
        Ui.pad(jobCard, 12, 12, 14, 12);
        jobCard.addView(Ui.archIcon(a, j.optString("icon"), 42, Ui.P.surface, Ui.P.accent));
        LinearLayout jt = Ui.col(a);
        jt.addView(Ui.oneLine(Ui.text(a, j.optString("title"), 15, Ui.SEMI, Ui.P.ink)));
        jt.addView(Ui.oneLine(Ui.small(a, j.optString("place"))));
        jobCard.addView(jt, Ui.lp(Ui.WRAP, Ui.WRAP, 12, 0, 0, 0));
        form.addView(jobCard, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 8, 20, 0));

        banner = Ui.text(a, "", 14, Ui.MEDIUM, Ui.P.red);
        banner.setBackground(Ui.rect(Ui.P.redSoft, 14));
        Ui.pad(banner, 14, 10, 14, 10);
        banner.setVisibility(View.GONE);
        form.addView(banner, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 14, 20, 0));

        // ── identity, prefilled from the account when we have one
        JSONObject me = a.home == null ? null : a.home.optJSONObject("me");
        name = new Ui.Field(a, "الاسم الكامل", "اسمك كما في الهوية",
                null, Ui.T_NAME).set(me == null ? "" : me.optString("name"));
        phone = new Ui.Field(a, "رقم الهاتف", "09xx xxx xxx",
                null, Ui.T_PHONE).set(me == null ? "" : me.optString("phone"));
        form.addView(name.view, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 14, 20, 0));
        form.addView(phone.view, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 14, 20, 0));

        // ── gender
        form.addView(Ui.text(a, "الجنس", 14, Ui.SEMI, Ui.P.ink),
                Ui.lp(Ui.MATCH, Ui.WRAP, 20, 14, 20, 0));
        genderRow = Ui.row(a);
        form.addView(genderRow, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 8, 20, 0));
        paintGender();

        // ── age + experience side by side
        LinearLayout two = Ui.row(a);
        two.setGravity(Gravity.TOP);
        age = new Ui.Field(a, "العمر", "اختياري", null, Ui.T_NUMBER);
        experience = new Ui.Field(a, "سنوات الخبرة", "اختياري", null, Ui.T_NUMBER);
        two.addView(age.view, Ui.weight(1));
        LinearLayout.LayoutParams gap = Ui.weight(1);
        gap.setMarginStart(Ui.dp(12));
        two.addView(experience.view, gap);
        form.addView(two, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 14, 20, 0));

        city = new Ui.Field(a, "مكان الإقامة", "المدينة", null, Ui.T_TEXT);
        specialty = new Ui.Field(a, "الاختصاص أو المؤهل",
                "مثلاً: تمريض، هندسة مدنية، شيف", null, Ui.T_TEXT);
        message = new Ui.Field(a, "رسالة (اختياري)", "عرّف بنفسك وخبرتك باختصار",
                null, Ui.T_MULTI).lines(3);
        form.addView(city.view, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 14, 20, 0));
        form.addView(specialty.view, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 14, 20, 0));
        form.addView(message.view, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 14, 20, 0));

        // ── the resume (required) and certificates (optional)
        form.addView(Ui.text(a, "السيرة الذاتية PDF (مطلوبة)", 14, Ui.SEMI, Ui.P.ink),
                Ui.lp(Ui.MATCH, Ui.WRAP, 20, 16, 20, 0));
        // cv and certs are always created together, so checking cv alone covers both.
        if (cv == null) {
            // built once and kept across re-renders, so picked files survive
            cv = new PdfBox(this, 1, maxBytes(), "أرفق السيرة الذاتية PDF", "");
            certs = new PdfBox(this, maxCerts(), maxBytes(),
                    "أرفق الشهادات PDF", "أرفق شهادة أخرى");
        }
        // A view that still has a parent makes addView throw, so the reused boxes are detached
        // first.
        detach(cv.view);
        detach(certs.view);
        form.addView(cv.view, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 8, 20, 0));
        form.addView(Ui.text(a, "الشهادات PDF (اختياري)", 14, Ui.SEMI, Ui.P.ink),
                Ui.lp(Ui.MATCH, Ui.WRAP, 20, 16, 20, 0));
        form.addView(certs.view, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 8, 20, 0));

        // Integer division gives whole megabytes; the default 10,485,760 bytes shows as 10.
        TextView note = Ui.small(a, "ملفات PDF فقط: حتى " + maxCerts() + " ملفات للشهادات، و"
                + (maxBytes() / 1048576) + " م.ب للملف. لا يراها إلا فريق الشركة.");
        form.addView(note, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 6, 20, 0));
    }

    /** The boxes are reused across renders, so each render first takes them
     *  out of the view they may still be attached to. */
    private static void detach(View v) {
        // getParent is null on the first render, and then there is nothing to detach.
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    private void paintGender() {
        genderRow.removeAllViews();
        // A post for "m" or "f" locks the choice. Only the matching chip is shown, and it cannot
        // be tapped. Any other gender is open to both, and the worker chooses.
        String g = j.optString("gender");
        boolean fixed = "m".equals(g) || "f".equals(g);
        String[][] opts = {{"m", "ذكر"}, {"f", "أنثى"}};
        for (String[] o : opts) {
            boolean on = o[0].equals(gender);
            if (fixed && !on) continue;       // the post is for one gender only
            TextView c = Ui.chip(a, o[1], on);
            c.setMinWidth(Ui.dp(96));
            // A tap stores the choice and repaints the whole row, so both chips redraw their
            // on/off state.
            if (!fixed) c.setOnClickListener(v -> {
                gender = o[0];
                paintGender();
            });
            LinearLayout.LayoutParams lp = Ui.lp(Ui.WRAP, Ui.WRAP);
            // Only chips after the first get a start margin, so the row has no leading gap.
            if (genderRow.getChildCount() > 0) lp.setMarginStart(Ui.dp(8));
            genderRow.addView(c, lp);
        }
        // The label is shown only beside a locked choice.
        if (fixed) {
            genderRow.addView(Ui.small(a, j.optString("gender_label")),
                    Ui.lp(Ui.WRAP, Ui.WRAP, 10, 0, 0, 0));
        }
    }

    private void error(String msg) {
        banner.setText(msg);
        banner.setVisibility(View.VISIBLE);
        // Posting delays the scroll until the banner's visibility change has been handled, so the
        // banner near the top comes into view.
        page.scroll.post(() -> page.scroll.smoothScrollTo(0, 0));
    }

    // ── send ────────────────────────────────────────────────────────────────

    private void submit() {
        // Ignores taps while a send is running; the button is also disabled then.
        if (sending) return;
        banner.setVisibility(View.GONE);
        for (Ui.Field f : new Ui.Field[]{name, phone, age, experience}) f.clearError();

        // Checks stop at the first failure. For example, a name "A" (length 1) returns here before
        // the phone is checked.
        if (name.value().length() < 2) {
            name.error("اكتب الاسم.");
            return;
        }
        // Only digits count: "09 12-34" has 6 and fails, while "0912 345 678" has 10 and passes.
        if (phone.value().replaceAll("\\D", "").length() < 7) {
            phone.error("رقم الهاتف غير صحيح.");
            return;
        }
        if (gender.isEmpty()) {
            error("اختر الجنس.");
            return;
        }
        if (cv.isEmpty()) {
            error("أرفق سيرتك الذاتية ملف PDF، ثم أرسل.");
            return;
        }
        // Set before the thread starts, so a repeated tap or back press during file reading is
        // blocked too.
        sending = true;
        send.setText("جارٍ الإرسال…");
        send.setEnabled(false);

        List<String[]> fields = new ArrayList<>();
        fields.add(new String[]{"csrf", Api.csrf(a)});
        fields.add(new String[]{"name", name.value()});
        fields.add(new String[]{"phone", phone.value()});
        fields.add(new String[]{"gender", gender});
        fields.add(new String[]{"age", age.value()});
        fields.add(new String[]{"city", city.value()});
        fields.add(new String[]{"specialty", specialty.value()});
        fields.add(new String[]{"experience", experience.value()});
        fields.add(new String[]{"message", message.value()});

        // The files are read off the UI thread.
        new Thread(() -> {
            // A one-element array used as an out-parameter for parts; the error below shows
            // failed[0] as the file's name.
            String[] failed = new String[1];
            List<Api.Part> parts = cv.parts("cv", failed);
            // A null from the CV read skips the certificates, and the failure in failed[0] is
            // reported below.
            if (parts != null) {
                List<Api.Part> more = certs.parts("certs", failed);
                if (more != null) parts.addAll(more);
            }
            // Views and the upload call are handled back on the UI thread.
            a.runOnUiThread(() -> {
                if (failed[0] != null) {
                    // done runs before the message so the button works again for a retry.
                    done(false);
                    error("تعذّرت قراءة الملف «" + failed[0] + "» أو أنه أكبر من المسموح.");
                    return;
                }
                // The path uses the job id; optInt gives 0 when the id is missing.
                Api.upload(a, "/jobs/" + j.optInt("id") + "/apply", fields, parts, new Api.Cb() {
                    @Override public void ok(JSONObject res) {
                        // done runs before the alive check, so the sending flag is cleared even if
                        // the screen has closed.
                        done(true);
                        if (!alive) return;
                        // A new request now exists; drop the cached list.
                        Api.forget(a, "requests");
                        success(res.optInt("id"));
                    }

                    @Override public void fail(Api.Err err) {
                        done(false);
                        if (!alive) return;
                        // When common handles the error, no banner is shown.
                        if (common(err)) return;
                        error(err.message);
                    }
                });
            });
        }, "cv").start();
    }

    private void done(boolean ok) {
        sending = false;
        if (send != null) {
            send.setEnabled(true);
            send.setText("أرسل طلب التقديم");
        }
    }

    private void success(int id) {
        // Hiding the bottom bar removes the send button, so the same application cannot be sent
        // again from this panel.
        page.bottom.setVisibility(View.GONE);
        form.removeAllViews();
        LinearLayout box = Ui.col(a);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(box, 24, 40, 24, 20);

        FrameLayout seal = new FrameLayout(a);
        seal.setBackground(new Arch.Fill(Ui.P.greenSoft, 0, Ui.dp(18)));
        seal.addView(Ui.icon(a, "check-check", 44, Ui.P.green), Ui.flp(44, 44, Gravity.CENTER));
        box.addView(seal, Ui.lp(110, 124));

        TextView h = Ui.h1(a, "وصل طلبك للتقديم");
        h.setGravity(Gravity.CENTER);
        box.addView(h, Ui.lp(Ui.WRAP, Ui.WRAP, 0, 18, 0, 0));

        TextView sub = Ui.body(a, "رقم الطلب #" + id + ". سنراجعه ونتواصل معك، وتتابع حالته من «رحلاتي».");
        sub.setTextColor(Ui.P.muted);
        sub.setGravity(Gravity.CENTER);
        box.addView(sub, Ui.lp(Ui.WRAP, Ui.WRAP, 0, 6, 0, 0));

        box.addView(Ui.primary(a, "تابع طلبك", v -> a.tab(1)),
                Ui.lp(Ui.MATCH, Ui.WRAP, 0, 26, 0, 0));
        box.addView(Ui.secondary(a, "العودة إلى الوظائف", v -> a.tab(2)),
                Ui.lp(Ui.MATCH, Ui.WRAP, 0, 10, 0, 0));
        form.addView(box);
        page.scroll.scrollTo(0, 0);
    }

    @Override boolean back() {
        return sending;     // block leaving while a request is being sent
    }
}

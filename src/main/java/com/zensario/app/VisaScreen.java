/*
 * Builds and submits a visa-application form from the "visa" block of the home data. The country,
 * type and speed choices come from that block and are drawn as chips and cells. Attached passport
 * PDFs and a notes field go with them, plus name and phone when no "me" record exists. render()
 * rebuilds the whole form, so keep() first saves typed text into plain fields and render() puts it
 * back into new inputs, while the PdfBox and the current selections live across rebuilds. submit()
 * checks the inputs in a fixed order, reads the files on a background thread and uploads from the
 * UI thread. On success the form is replaced by a summary and later home-data refreshes are
 * ignored.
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * استمارة طلب سمة الدخول: البلد، نوع التأشيرة، نوع المعاملة، ملفات جواز السفر PDF وملاحظات.
 */
final class VisaScreen extends Screen {
    /**
     * Title of the selected country chip, or the "other" label; render() sets it to null when it
     * no longer matches any listed title.
     */
    private String country;
    /**
     * These views are created again on every render(), so a reference kept across a rebuild points
     * at a view no longer on screen.
     */
    private Page page;
    private LinearLayout form;
    private LinearLayout countryChips;
    private LinearLayout typeChips;
    private LinearLayout speedRow;
    private TextView countryNote;
    private TextView banner;
    private TextView send;

    /** مفتاح نوع التأشيرة المختار ({@code id} كنص). */
    private String typeId = "";
    /** {@code normal} أو {@code fast}. */
    private String speed = "normal";
    /** جواز السفر (PDF واحد، وصورة شخصية، أو عدة ملفات). */
    private PdfBox passport;

    /**
     * Input wrappers recreated by render(); name and phone are both null whenever the home data
     * holds a "me" object.
     */
    private Ui.Field other;
    private Ui.Field note;
    private Ui.Field name;
    private Ui.Field phone;

    /**
     * Text saved from the inputs by keep(), so that it survives a rebuild; render() passes it back
     * through set().
     */
    private String otherText = "";
    private String noteText = "";
    private String nameText;
    private String phoneText;

    /**
     * True from the moment the request starts until done() runs; it blocks a second submit,
     * rebuilds and back handling meanwhile.
     */
    private boolean sending;
    private int doneId;     // ≠0 = أُرسل الطلب وهذا رقمه

    VisaScreen(String country) {
        this.country = country;
    }

    /** يفتح طلب الفيزا، بعد التحقق من الحساب إن لزم. */
    static void start(AppActivity activity, String country) {
        // The "require_login" flag defaults to true, so login is required unless the server turns
        // it off; after login the given callback opens the screen.
        if (activity.flag("require_login", true) && !Api.signedIn(activity)) {
            activity.needLogin("سجّل دخولك لتقديم طلب سمة الدخول. حسابك يحفظ طلبك وتتابع منه كل جديد عليه.",
                    () -> activity.open(new VisaScreen(country)));
            return;
        }
        activity.open(new VisaScreen(country));
    }

    /** هل الخدمة بهذا العنوان في {@code services[]} تستخدم استمارة الفيزا؟ */
    static boolean isVisaService(AppActivity activity, String title) {
        // A missing home object or a missing services array both give false.
        JSONArray services = activity.home == null ? null : activity.home.optJSONArray("services");
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            // Both the title and form "visa" must match; a service with the same title but another
            // form is not treated as a visa service.
            if (service.optString("title").equals(title) && "visa".equals(service.optString("form"))) {
                return true;
            }
        }
        return false;
    }

    // ============================================================ بيانات السيرفر

    /** كتلة {@code visa} في بيانات الرئيسية، أو {@code null} إن لم تُحمَّل بعد. */
    private JSONObject data() {
        // The whole form depends on this block; render() shows the offline state when it is null.
        return a.home == null ? null : a.home.optJSONObject("visa");
    }

    private JSONArray countries() {
        JSONObject visa = data();
        JSONArray list = visa == null ? null : visa.optJSONArray("countries");
        // An empty array instead of null lets callers loop and test length without null checks.
        return list == null ? new JSONArray() : list;
    }

    private JSONArray types() {
        JSONObject visa = data();
        JSONArray list = visa == null ? null : visa.optJSONArray("types");
        return list == null ? new JSONArray() : list;
    }

    /** عنوان «بلد آخر» ليُعرف العنصر الأخير في شريط البلدان. */
    private String otherLabel() {
        JSONObject visa = data();
        // The same label is appended as the last country chip and is the value of country when
        // manual entry is chosen, so both uses must agree.
        return visa == null ? "بلد آخر" : visa.optString("other", "بلد آخر");
    }

    /** سجلّ البلد المختار من القائمة، أو {@code null} إن لم يكن فيها (خصوصاً «بلد آخر»). */
    private JSONObject chosenCountry() {
        JSONArray list = countries();
        for (int i = 0; i < list.length(); i++) {
            // Matches on the exact title string; when two entries share a title, the first one
            // wins.
            if (list.optJSONObject(i).optString("title").equals(country)) {
                return list.optJSONObject(i);
            }
        }
        return null;
    }

    /** هل يُكتب اسم البلد يدوياً (لا قائمة بلدان، أو اختير «بلد آخر»)؟ */
    private boolean isOther() {
        // With an empty country list, manual entry is the only way to give a country, so this
        // holds no matter what country contains.
        return countries().length() == 0 || otherLabel().equals(country);
    }

    // ============================================================ بناء الشاشة

    @Override
    View build() {
        // render() needs page, form and send to exist before it runs, which is why they are
        // created first.
        page = new Page(true, true, false);
        page.bar("تقديم سمة دخول", null);

        form = Ui.col(a);
        page.addFull(form);

        send = Ui.primary(a, "أرسل الطلب", v -> submit());
        page.bottom.addView(send, Ui.weight(1));
        // The first render runs inside build(), before the screen is returned for display.
        render();
        return page.root;
    }

    /**
     * وصلت بيانات الرئيسية بعد فتح الشاشة. نُبقي البيانات المكتوبة ثم نعيد الرسم بقوائم محدثة.
     */
    @Override
    void homeData() {
        // Skipped while sending so that the inputs are not rebuilt during upload, and after
        // success (doneId nonzero) so that the summary is not replaced by the form.
        if (sending || doneId != 0) return;
        keep();
        render();
    }

    @Override
    boolean back() {
        // Returns true only while a submission is in flight, and false at all other times.
        return sending;
    }

    /** تنقذ ما كتبه المستخدم في الحقول المرئية قبل أي إعادة رسم. */
    private void keep() {
        // Each input can be null before the first render, so each one is checked separately.
        if (other != null) otherText = other.value();
        if (note != null) noteText = note.value();
        // Name and phone are always created together, so checking name alone is enough before
        // reading phone.
        if (name != null) {
            nameText = name.value();
            phoneText = phone.value();
        }
    }

    private void render() {
        // Everything under form is discarded here; only passport.view is reused, and it is
        // detached further down.
        form.removeAllViews();
        // The retry button reloads the home data and calls render() again, which redraws either
        // the form or this same empty state.
        if (a.home == null || data() == null) {
            page.bottom.setVisibility(View.GONE);
            form.addView(Ui.empty(a, "wifi-off", "لا يوجد اتصال",
                    "تعذّر تحميل البلدان. تأكد من اتصالك بالإنترنت.",
                    "إعادة المحاولة", v -> a.refreshHome(this::render)),
                    Ui.lp(Ui.MATCH, Ui.WRAP));
            return;
        }
        page.bottom.setVisibility(View.VISIBLE);

        // يُلغى البلد المختار إن لم يعد موجوداً في القائمة
        if (country != null && !country.isEmpty() && chosenCountry() == null && !otherLabel().equals(country)) {
            // A title that is neither in the new list nor the "other" label is dropped, so the
            // chips show no selection and submit() asks for a country.
            country = null;
        }
        JSONArray typeList = types();
        // optInt gives 0 for a missing id, so such a type is stored as "0".
        boolean typeOk = false;
        for (int i = 0; i < typeList.length(); i++) {
            typeOk |= String.valueOf(typeList.optJSONObject(i).optInt("id")).equals(typeId);
        }
        // Falls back to the first type; for example, with types of ids 3 and 5 and typeId "" or
        // "9", typeId becomes "3". With no types it becomes "".
        if (!typeOk) typeId = typeList.length() > 0 ? String.valueOf(typeList.optJSONObject(0).optInt("id")) : "";

        // شرح مختصر للاستمارة
        LinearLayout info = Ui.row(a);
        info.setGravity(Gravity.TOP);
        info.setBackground(Ui.rect(Ui.P.pool, 18));
        Ui.pad(info, 12, 12, 14, 12);
        info.addView(Ui.archIcon(a, "stamp", 42, Ui.P.surface, Ui.P.accent));
        TextView infoText = Ui.text(a,
                "اختر البلد ونوع المعاملة، وأرفق جواز السفر مع صورتك الشخصية PDF. لا نحتاج موعد سفر: مدة الصدور تختلف من بلد لآخر.",
                13, Ui.REGULAR, Ui.P.ink);
        infoText.setLineSpacing(0, 1.35f);
        info.addView(infoText, Ui.weight(1));
        ((LinearLayout.LayoutParams) infoText.getLayoutParams()).setMarginStart(Ui.dp(12));
        form.addView(info, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 8, 20, 0));

        banner = Ui.text(a, "", 14, Ui.MEDIUM, Ui.P.red);
        banner.setBackground(Ui.rect(Ui.P.redSoft, 14));
        Ui.pad(banner, 14, 10, 14, 10);
        banner.setVisibility(View.GONE);
        form.addView(banner, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 14, 20, 0));

        // ===== البلد =====
        form.addView(label("البلد"), Ui.lp(Ui.MATCH, Ui.WRAP, 20, 18, 20, 0));
        if (countries().length() > 0) {
            countryChips = Ui.row(a);
            Ui.pad(countryChips, 20, 0, 20, 0);
            form.addView(Ui.hscroll(a, countryChips), Ui.lp(Ui.MATCH, Ui.WRAP, 0, 8, 0, 0));
            paintCountries();
        }

        // حقل اسم البلد عند «بلد آخر» أو عند غياب قائمة البلدان
        other = new Ui.Field(a,
                countries().length() > 0 ? "اسم البلد" : null,
                "مثلاً: ألمانيا", "map-pin", Ui.T_TEXT).set(otherText);
        form.addView(other.view, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 10, 20, 0));

        // ملاحظة البلد المختار
        countryNote = Ui.small(a, "");
        countryNote.setLineSpacing(0, 1.3f);
        form.addView(countryNote, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 8, 20, 0));

        // ===== نوع التأشيرة =====
        if (typeList.length() > 0) {
            form.addView(label("نوع التأشيرة"), Ui.lp(Ui.MATCH, Ui.WRAP, 20, 16, 20, 0));
            typeChips = Ui.row(a);
            Ui.pad(typeChips, 20, 0, 20, 0);
            form.addView(Ui.hscroll(a, typeChips), Ui.lp(Ui.MATCH, Ui.WRAP, 0, 8, 0, 0));
            paintTypes();
        }

        // ===== السرعة (مدة كل سرعة حسب البلد) =====
        form.addView(label("نوع المعاملة"), Ui.lp(Ui.MATCH, Ui.WRAP, 20, 16, 20, 0));
        speedRow = Ui.row(a);
        speedRow.setGravity(Gravity.TOP);
        form.addView(speedRow, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 8, 20, 0));

        // ===== جواز السفر: مكوّن واحد، ملف أو أكثر، كل ملف بحد أقصى =====
        form.addView(label("جواز السفر مع الصورة الشخصية (PDF)"), Ui.lp(Ui.MATCH, Ui.WRAP, 20, 18, 20, 0));
        JSONObject visa = data();
        // Megabytes to bytes, with the long factor keeping the product out of int range: the
        // default of 10 gives 10 × 1024 × 1024 = 10485760 bytes.
        long maxFileBytes = visa.optInt("max_mb", 10) * 1024L * 1024L;
        // Created only on the first render, so attached files survive rebuilds; the count and size
        // limits are read at that moment.
        if (passport == null) {
            passport = new PdfBox(this, visa.optInt("files", 4), maxFileBytes,
                    "أرفق جواز السفر PDF", "أرفق جواز شخص آخر");
        }
        // Android rejects adding a view that still has a parent, so the reused box is removed from
        // the old form before it is added to the new one.
        if (passport.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) passport.view.getParent()).removeView(passport.view);
        }
        form.addView(passport.view, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 8, 20, 0));

        TextView passportHint = Ui.small(a, "صفحة الجواز وصورتك الشخصية في ملف PDF واحد. لأكثر من شخص أرفق ملف كل شخص: حتى "
                + visa.optInt("files", 4) + " ملفات، و"
                + visa.optInt("max_mb", 10) + " م.ب للملف. لا يراها إلا فريق الشركة.");
        passportHint.setLineSpacing(0, 1.3f);
        form.addView(passportHint, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 6, 20, 0));

        // ===== ملاحظات (اختيارية) =====
        note = new Ui.Field(a, "ملاحظات (اختياري)",
                "عدد الأشخاص، سبب السفر، أي سؤال",
                null, Ui.T_MULTI).lines(3).set(noteText);
        form.addView(note.view, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 16, 20, 0));

        // ===== التواصل =====
        JSONObject me = a.home.optJSONObject("me");
        // Both are reset so that keep() and submit() see null when the signed-in branch applies.
        name = phone = null;
        // No "me" record means contact details are unknown, so they are asked for here and later
        // sent as the "name" and "phone" fields.
        if (me == null) {
            name = new Ui.Field(a, "الاسم الكامل", "اسمك كما في الجواز",
                    null, Ui.T_NAME).set(nameText);
            phone = new Ui.Field(a, "رقم الهاتف", "09xx xxx xxx",
                    null, Ui.T_PHONE).set(phoneText);
            form.addView(name.view, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 14, 20, 0));
            form.addView(phone.view, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 14, 20, 0));
        } else if (!me.optString("phone").isEmpty()) {
            LinearLayout contact = Ui.row(a);
            contact.addView(Ui.icon(a, "phone", 16, Ui.P.muted));
            contact.addView(Ui.text(a, "نتواصل معك على " + Ui.ltr(me.optString("phone")),
                    13, Ui.REGULAR, Ui.P.muted), Ui.lp(Ui.WRAP, Ui.WRAP, 6, 0, 0, 0));
            TextView edit = Ui.text(a, " · تعديل", 13, Ui.SEMI, Ui.P.accent);
            edit.setOnClickListener(v -> {
                // Typed text is saved before leaving, because a later rebuild creates new inputs
                // from the saved values.
                keep();
                a.open(new ProfileScreen());
            });
            contact.addView(edit);
            form.addView(contact, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 14, 20, 0));
        }

        // Must come last: it reads other, countryNote and speedRow, which only exist after the
        // code above has run.
        paintCountry();   // بعد بناء الحقول: يظهر حقل «بلد آخر» للمختار سابقاً
    }

    private TextView label(String text) {
        return Ui.text(a, text, 14, Ui.SEMI, Ui.P.ink);
    }

    /** هامش جانبي للرقاقة. */
    private static LinearLayout.LayoutParams chipLp(LinearLayout row) {
        LinearLayout.LayoutParams p = Ui.lp(Ui.WRAP, Ui.WRAP);
        // Only chips after the first get the 8dp start gap, so the row begins flush with its
        // padding.
        if (row.getChildCount() > 0) p.setMarginStart(Ui.dp(8));
        return p;
    }

    /** رقاقات البلدان (+ «بلد آخر» في العنصر الأخير). */
    private void paintCountries() {
        countryChips.removeAllViews();
        JSONArray list = countries();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            labels.add(list.optJSONObject(i).optString("title"));
        }
        // Always added last, even when the server list also contains a title equal to this label.
        labels.add(otherLabel());
        for (final String title : labels) {
            boolean picked = title.equals(country);
            TextView chip = Ui.chip(a, title, picked);
            Ui.pad(chip, 16, 0, 16, 0);
            chip.setContentDescription(title + (picked ? "، محدد" : ""));
            chip.setOnClickListener(v -> {
                // Clicking repaints both the chips and the dependent fields; when manual entry
                // applies, focus moves to the country-name input shown by paintCountry().
                country = title;
                paintCountries();
                paintCountry();
                // ينتقل التركيز إلى حقل اسم البلد
                if (isOther()) other.edit.requestFocus();
            });
            countryChips.addView(chip, chipLp(countryChips));
        }
    }

    /** يضبط الحقول التابعة للبلد: «بلد آخر»، ملاحظة البلد، خيارات السرعة. */
    private void paintCountry() {
        // The manual country-name input is visible exactly when isOther() holds.
        other.view.setVisibility(isOther() ? View.VISIBLE : View.GONE);
        JSONObject row = chosenCountry();
        // The note line is hidden when there is no matching row or its "note" is empty.
        String countryText = row == null ? "" : row.optString("note");
        countryNote.setText(countryText);
        countryNote.setVisibility(countryText.isEmpty() ? View.GONE : View.VISIBLE);
        paintSpeed();
    }

    /** رقاقات نوع التأشيرة. */
    private void paintTypes() {
        typeChips.removeAllViews();
        JSONArray list = types();
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = list.optJSONObject(i);
            final String id = String.valueOf(row.optInt("id"));
            boolean picked = id.equals(typeId);
            TextView chip = Ui.chip(a, row.optString("title"), picked);
            Ui.pad(chip, 16, 0, 16, 0);
            chip.setContentDescription(row.optString("title") + (picked ? "، محدد" : ""));
            chip.setOnClickListener(v -> {
                typeId = id;
                paintTypes();
            });
            typeChips.addView(chip, chipLp(typeChips));
        }
    }

    /** خياران متساويا العرض: عادي / سريع، مع مدة البلد المختار إن وُجدت. */
    private void paintSpeed() {
        speedRow.removeAllViews();
        JSONObject row = chosenCountry();
        // The first item of each option is the value stored in speed and sent to the server, and
        // also the key read from the country record for its duration.
        String[][] opts = {
                {"normal", "اعتيادي", "hourglass"},
                {"fast", "سريع", "zap"},
        };
        for (String[] option : opts) {
            boolean picked = option[0].equals(speed);

            LinearLayout cell = Ui.col(a);
            cell.setMinimumHeight(Ui.dp(84));
            Ui.pad(cell, 14, 12, 14, 12);
            Ui.press(cell, picked
                            ? Ui.rect(Ui.P.pool, 18, Ui.P.primary, 2)
                            : Ui.rect(Ui.P.surface, 18, Ui.P.line, 1),
                    18);

            LinearLayout head = Ui.row(a);
            head.addView(Ui.icon(a, option[2], 20, Ui.P.accent));
            head.addView(Ui.text(a, option[1], 16, picked ? Ui.BOLD : Ui.SEMI,
                    Ui.P.ink), Ui.lp(Ui.WRAP, Ui.WRAP, 8, 0, 0, 0));
            // A zero-width spacer with weight 1 pushes the check dot to the far end of the header.
            head.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
            if (picked) {
                FrameLayout dot = new FrameLayout(a);
                dot.setBackground(Ui.rect(Ui.P.primary, 11));
                dot.addView(Ui.icon(a, "check", 13, Ui.P.onPrimary),
                        Ui.flp(13, 13, Gravity.CENTER));
                head.addView(dot, Ui.lp(22, 22));
            }
            cell.addView(head);

            // مدة البلد لهذه السرعة، وإلا وصف عام.
            String duration = row == null ? "" : row.optString(option[0]);
            // For example, a country record with a "normal" duration but no "fast" key shows
            // "المدة: " plus that duration on the normal cell, and the general faster/costlier
            // text on the fast cell.
            String desc = duration.isEmpty()
                    ? ("normal".equals(option[0]) ? "بالمدة المعتادة للبلد" : "بمدة أقصر وتكلفة أعلى")
                    : "المدة: " + duration;
            TextView part = Ui.text(a, desc, 12, Ui.REGULAR,
                    picked ? Ui.P.accent : Ui.P.muted);
            part.setLineSpacing(0, 1.25f);
            cell.addView(part, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 6, 0, 0));

            cell.setContentDescription(option[1] + "، " + desc + (picked ? "، محدد" : ""));
            cell.setOnClickListener(v -> {
                speed = option[0];
                paintSpeed();
            });
            LinearLayout.LayoutParams cp = Ui.weight(1);
            // The first cell has no start margin; the second is placed 10dp after it, and both
            // take weight 1 so they share the width equally.
            if (speedRow.getChildCount() > 0) cp.setMarginStart(Ui.dp(10));
            speedRow.addView(cell, cp);
        }
    }

    private void error(String message) {
        banner.setText(message);
        banner.setVisibility(View.VISIBLE);
        // Posted so that the scroll to the top runs after the banner's visibility change has been
        // laid out.
        page.scroll.post(() -> page.scroll.smoothScrollTo(0, 0));
    }

    // ============================================================ الإرسال

    private void submit() {
        // A second tap while the upload runs is ignored.
        if (sending) return;
        keep();
        banner.setVisibility(View.GONE);
        other.clearError();

        // The checks stop at the first failure, so only one message appears at a time, in this
        // order: country, manual name, name, phone, passport.
        if (countries().length() > 0 && (country == null || country.isEmpty())) {
            error("اختر البلد.");
            return;
        }
        // Manual names shorter than two characters are refused, and this is checked against the
        // text saved by keep(), not the live input.
        if (isOther() && otherText.length() < 2) {
            other.error("اكتب اسم البلد.");
            other.edit.requestFocus();
            return;
        }
        if (name != null) {
            name.clearError();
            phone.clearError();
            if (nameText.length() < 2) {
                name.error("اكتب الاسم.");
                return;
            }
            // Only digits are counted: "0912 345" strips to "0912345", which has seven digits and
            // passes, while "091-234" has six and fails.
            if (phoneText.replaceAll("\\D", "").length() < 7) {
                phone.error("رقم الهاتف غير صحيح.");
                return;
            }
        }
        if (passport.isEmpty()) {
            error("أرفق جواز السفر مع الصورة الشخصية، ملف PDF.");
            return;
        }

        // Checked after validation so that the user fixes the form first; after logging in,
        // submit() runs again from the top.
        if (a.flag("require_login", true) && !Api.signedIn(a)) {
            a.needLogin("سجّل دخولك لإرسال الطلب.", this::submit);
            return;
        }

        // Set only once every check has passed; every path that follows either resets it through
        // done() or reaches the upload callbacks.
        sending = true;
        send.setText("جارٍ الإرسال…");
        send.setEnabled(false);

        List<String[]> fields = new ArrayList<>();
        // The csrf value is always the first field; country, type, speed and note are always sent,
        // and name and phone only for the form without a "me" record.
        fields.add(new String[]{"csrf", Api.csrf(a)});
        if (name != null) {
            fields.add(new String[]{"name", nameText});
            fields.add(new String[]{"phone", phoneText});
        }
        // In manual mode the "other" label is sent as the country and the typed name goes in
        // "other"; otherwise "other" is sent empty.
        fields.add(new String[]{"country", isOther() ? otherLabel() : country});
        fields.add(new String[]{"other", isOther() ? otherText : ""});
        fields.add(new String[]{"type", typeId});
        fields.add(new String[]{"speed", speed});
        fields.add(new String[]{"note", noteText});

        // The passport files are read into upload parts off the UI thread; the result is handed
        // back to the UI thread for the network call.
        new Thread(() -> {
            String[] bad = {null};
            // A null result means a file could not be read or was over the limit, and bad[0] then
            // holds the name shown in the error.
            List<Api.Part> parts = passport.parts("files", bad);
            a.runOnUiThread(() -> {
                // done() comes before error() so that the button is enabled again before the
                // message appears.
                if (parts == null) {
                    done();
                    error("تعذّرت قراءة الملف «" + bad[0] + "» أو أنه أكبر من المسموح.");
                    return;
                }
                Api.upload(a, "/visa/apply", fields, parts, new Api.Cb() {
                    @Override
                    public void ok(JSONObject data) {
                        done();
                        // done() runs even when the screen is gone, but any view or cache change
                        // happens only while alive holds.
                        if (!alive) return;
                        // Api.forget is called for "requests" before the success screen is drawn,
                        // which sets doneId to the returned id; optInt gives 0 when "id" is
                        // missing.
                        Api.forget(a, "requests");
                        success(data.optInt("id"));
                    }

                    @Override
                    public void fail(Api.Err e) {
                        done();
                        // Errors handled by common() stop here. A 403 whose message mentions
                        // confirming the email opens a dialog that offers to resend the
                        // verification instead of the banner.
                        if (!alive || common(e)) return;
                        // البريد غير مؤكد: يُعرض خيار إعادة إرسال رسالة التأكيد.
                        if (e.code == 403 && e.message.contains("أكّد بريدك")) {
                            Ui.confirm(a, "أكّد بريدك أولاً", e.message,
                                    "إعادة إرسال رسالة التأكيد", false,
                                    () -> AccountScreen.resendVerify(a));
                            return;
                        }
                        error(e.message);
                    }
                });
            });
        }, "visa").start();
    }

    private void done() {
        // Called from all three upload outcomes; send is checked for null before its text and
        // enabled state are reset.
        sending = false;
        if (send != null) {
            send.setEnabled(true);
            send.setText("أرسل الطلب");
        }
    }

    /** نجاح: رقم الطلب وملخصه. */
    private void success(int id) {
        // A nonzero id makes homeData() ignore later refreshes, so the summary stays on screen.
        this.doneId = id;
        page.bottom.setVisibility(View.GONE);
        form.removeAllViews();

        LinearLayout edge = Ui.col(a);
        edge.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(edge, 20, 36, 20, 20);

        FrameLayout burst = new FrameLayout(a);
        burst.setBackground(new Arch.Fill(Ui.P.greenSoft, 0, Ui.dp(18)));
        burst.addView(Ui.icon(a, "check-check", 44, Ui.P.green),
                Ui.flp(44, 44, Gravity.CENTER));
        edge.addView(burst, Ui.lp(110, 124));

        TextView title = Ui.h1(a, "وصل طلبك!");
        title.setGravity(Gravity.CENTER);
        edge.addView(title, Ui.lp(Ui.WRAP, Ui.WRAP, 0, 18, 0, 0));

        TextView body = Ui.body(a, "رقم الطلب #" + id + ". سنراجع جواز السفر ونتواصل معك بالتكلفة والمدة.");
        body.setTextColor(Ui.P.muted);
        body.setGravity(Gravity.CENTER);
        edge.addView(body, Ui.lp(Ui.WRAP, Ui.WRAP, 0, 6, 0, 0));

        // ملخص الطلب
        LinearLayout box = Ui.card(a);
        Ui.pad(box, 16, 4, 16, 4);
        // In manual mode the typed country name is shown here, not the "other" label that was sent
        // as the country.
        row(box, "البلد", isOther() ? otherText : country, true);
        // اسم نوع التأشيرة المختار من القائمة
        String typeTitle = "";
        JSONArray typeList = types();
        for (int i = 0; i < typeList.length(); i++) {
            // There is no break, so when two types share the id, the last matching title is kept.
            if (String.valueOf(typeList.optJSONObject(i).optInt("id")).equals(typeId)) {
                typeTitle = typeList.optJSONObject(i).optString("title");
            }
        }
        if (!typeTitle.isEmpty()) row(box, "نوع التأشيرة", typeTitle, true);
        row(box, "المعاملة", "fast".equals(speed) ? "سريع" : "اعتيادي", true);
        int files = passport.files.size();
        // Arabic number agreement: 1 gives the singular form, 2 the dual, and any other count is
        // shown as the number followed by the plural.
        row(box, "جواز السفر", files == 1 ? "ملف PDF" : files == 2 ? "ملفا PDF" : files + " ملفات PDF", false);
        edge.addView(box, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 18, 0, 0));

        // فتح «رحلاتي» وطلب إذن الإشعارات
        edge.addView(Ui.primary(a, "تابع طلبك في رحلاتي",
                v -> {
                    // Switches to the tab at index 1 before asking for notification permission.
                    a.tab(1);
                    a.askNotifications();
                }), Ui.lp(Ui.MATCH, Ui.WRAP, 0, 24, 0, 0));
        edge.addView(Ui.iconButton(a, "message-circle", "استفسر عبر واتساب", Ui.P.pool, Ui.P.accent,
                        v -> a.whatsapp("استفسار عن طلب سمة الدخول رقم " + id)),
                Ui.lp(Ui.MATCH, Ui.WRAP, 0, 10, 0, 0));

        form.addView(edge);
        page.scroll.scrollTo(0, 0);
    }

    private void row(LinearLayout parent, String label, String value, boolean border) {
        LinearLayout line = Ui.row(a);
        line.setMinimumHeight(Ui.dp(44));
        line.addView(Ui.text(a, label, 14, Ui.REGULAR, Ui.P.muted),
                Ui.weight(1));
        line.addView(Ui.text(a, value, 14, Ui.SEMI, Ui.P.ink));
        parent.addView(line);
        // Only rows passed border true get a divider, so the final passport row closes the card
        // without one.
        if (border) parent.addView(Ui.divider(a));
    }
}

/*
 * Runs a three-step booking screen: pick a service, fill in trip details, then see a confirmation.
 * Every change of state (step, chosen service, destination, date, sending flag) is followed by
 * render(), which discards the scrollable page and rebuilds it for the current step, so any input
 * held only by a widget must be copied into fields first; keepNote() does this for the note. The
 * service list, destinations, offers and the user's phone all come from the home JSON, and
 * homeData() redraws the details step when that JSON arrives. submit() validates the fields, posts
 * them to /api/request, and on success moves to step 3 showing the returned request id.
 */
package com.zensario.app;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// Booking wizard: service → details → confirmation.
// Without a service it opens at the service grid; with one it opens at the details step.
final class BookScreen extends Screen {
    private final boolean fromStart;   // false = opened with a service already chosen

    private int step;                  // 1 service, 2 details, 3 done
    private String service;            // selected/initial service

    /**
     * Start values for a new request: no date yet, two adults and no children; the steppers and
     * the summary both read these fields.
     */
    private String date = ""; private int adults = 2, children = 0;
    private String note = "";
    /**
     * Lets render() tell a redraw of the same step from a step change, so scroll position is only
     * kept in the first case.
     */
    private int pageStep;        // step the current page belongs to
    /**
     * Request id from the server reply, shown on the done step and in the WhatsApp text; 0 when
     * the reply has no id.
     */
    private int doneId;

    /**
     * root holds top (header and progress bar, rebuilt each render) followed by the current page;
     * top stays first because pages are appended after it.
     */
    private LinearLayout root, top;
    private Screen.Page page;
    /**
     * Set only while the details step is showing; render() clears it so keepNote() cannot read a
     * field from a discarded page.
     */
    private Ui.Field noteField;

    /**
     * Entry point used instead of the private constructor: a service that VisaScreen recognises
     * skips this wizard entirely, and the login check runs before the screen is created.
     */
    static void start(AppActivity a, String service, String dest) {
        if (service != null && VisaScreen.isVisaService(a, service)) {
            VisaScreen.start(a, dest);
            return;
        }
        // when the flag asks for it, a request needs an account; resume after sign-in
        if (a.flag("require_login", true) && !Api.signedIn(a)) {
            // The callback opens the wizard with the same service and destination, so the user
            // lands where they would have without signing in.
            a.needLogin("سجّل دخولك لتقديم الطلب. حسابك يحفظ طلباتك، وتتابع منه كل جديد عليها.",
                        () -> a.open(new BookScreen(service, dest)));
            return;
        }
        // A null service starts at the service grid; a non-null one starts at details.
        a.open(new BookScreen(service, dest));
    }

    /**
     * dest is not validated here; an unknown destination later becomes its own chip in the details
     * step.
     */
    private BookScreen(String service, String dest) {
        this.service  = service;
        this.dest     = dest;
        this.fromStart = (service == null);
        // Reads the field just assigned, so it matches fromStart: null gives step 1, anything else
        // step 2.
        this.step      = (this.service == null) ? 1 : 2;
    }

    /**
     * Builds the fixed frame once; render() later swaps only the page below top and the views
     * inside top.
     */
    @Override View build() {
        root = Ui.col(a);
        root.setBackgroundColor(Ui.P.bg);

        top = Ui.col(a);
        root.addView(top, Ui.lp(Ui.MATCH, Ui.WRAP));

        render();
        return root;
    }

    /**
     * Callback for when home data arrives; step 1 is not redrawn here because its retry path
     * passes render as its own callback.
     */
    @Override void homeData() {
        // home data arrived — redraw the details step unless a submission is running
        if (step == 2 && !sending) {
            // Save the typed note before render() recreates the note field.
            keepNote();
            render();
        }
    }

    /**
     * Returning true means the back press was handled here; false lets the caller close the
     * screen, which is what happens on the done step or a details step opened with a preset
     * service.
     */
    @Override boolean back() {
        // never navigate away from a live submission process
        if (sending) return true;
        // back from details returns to the service grid when that is how the wizard started
        if (step == 2 && fromStart) { keepNote(); step = 1; render(); return true; }
        return false;
    }

    // ---- frame ----

    private void render() {
        // Header and progress are rebuilt on each render because the back icon, step label and
        // filled segments depend on step.
        top.removeAllViews();

        LinearLayout header = Ui.row(a);
        Ui.pad(header, 20, 12, 20, 0);
        // The back arrow only appears where back() has somewhere to go; otherwise the button shows
        // a close icon, and tapping it still calls back() first so a running submission cannot be
        // closed.
        boolean back = step == 2 && fromStart;
        header.addView(Ui.square(a, back ? "arrow-right" : "x",
                                        back ? "رجوع" : "إغلاق",
                                        v -> { if (!back()) a.close(); }));
        TextView title = Ui.text(a, "طلب جديد", 16, Ui.SEMI, Ui.P.ink);
        title.setGravity(Gravity.CENTER);
        header.addView(title, Ui.weight(1));
        // Shows "n of 3" for steps 1 and 2 and a green done label on step 3.
        TextView stepLabel = Ui.text(a,
                step == 3 ? "تمّ" : (step + " من 3"), 13, Ui.SEMI,
                step == 3 ? Ui.P.green : Ui.P.muted);
        stepLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        header.addView(stepLabel, Ui.lp(48, Ui.WRAP));
        top.addView(header);

        LinearLayout progress = Ui.row(a);
        for (int i = 1; i <= 3; i++) {
            View seg = new View(a);
            // Segments up to the current step are filled; on step 2 the first two of the three are
            // coloured.
            seg.setBackground(Ui.rect(i <= step ? Ui.P.primary : Ui.P.line, 3));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(6), 1);
            // Every segment after the first gets a start margin, so gaps sit only between
            // segments.
            if (i > 1) p.setMarginStart(Ui.dp(6));
            progress.addView(seg, p);
        }
        top.addView(progress, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 16, 20, 0));

        // keep the scroll position when the same step is redrawn
        int keep = (page != null && pageStep == step) ? page.scroll.getScrollY() : 0;
        // The old page is removed before the new one is added, keeping only one page under top.
        if (page != null) root.removeView(page.root);
        // The second argument is false only on the done step; what the flags control lives in
        // Screen.Page.
        page = new Screen.Page(false, step != 3, false);
        pageStep = step;
        // Scrolling is posted because the new page has not been laid out yet; fresh is captured so
        // a later render cannot redirect the scroll to another page.
        if (keep > 0) { final Screen.Page fresh = page; fresh.scroll.post(() -> fresh.scroll.scrollTo(0, keep)); }
        page.root.setBackgroundColor(Ui.P.bg);
        root.addView(page.root, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
        // Cleared before building the step; only stepDetails sets it again.
        noteField = null;

        if (step == 1) stepService();
        else if (step == 2) stepDetails();
        else stepDone();
    }

    // ---- step 1: service ----

    private void stepService() {
        page.add(Ui.h1(a, "ما الخدمة التي تحتاجها؟"), 22, 0);
        page.add(Ui.text(a, "اختر خدمة واحدة، ونحن نتكفّل بالباقي.",
                15, Ui.REGULAR, Ui.P.muted), 4, 0);

        // Missing home data and an empty list are treated the same and show the retry panel
        // instead of the grid.
        JSONArray services = (a.home != null) ? a.home.optJSONArray("services") : null;
        if (services == null || services.length() == 0) {
            // services failed to load — offer a retry
            page.addFull(Ui.empty(a, "circle-alert",
                         "تعذّر تحميل الخدمات", "تأكد من اتصالك بالإنترنت.", "إعادة المحاولة",
                         v -> a.refreshHome(this::render)));
        } else {
            // tiles in rows of two
            for (int i = 0; i < services.length(); i += 2) {
                LinearLayout row = Ui.row(a);
                row.setGravity(Gravity.TOP);
                for (int c = 0; c < 2; c++) {
                    LinearLayout.LayoutParams lp =
                            new LinearLayout.LayoutParams(0, Ui.dp(132), 1);
                    if (c == 1) lp.setMarginStart(Ui.dp(12));
                    // An odd count leaves one slot; with five services the last row gets one tile
                    // and a blank view of equal weight, so that tile keeps half the width.
                    if (i + c < services.length()) row.addView(serviceTile(services.optJSONObject(i + c)), lp);
                    else row.addView(new View(a), lp);   // keep the last row's width
                }
                // The first row sits 20 below the subtitle, later rows 12 below the row above.
                page.add(row, i == 0 ? 20 : 12, 0);
            }
        }

        // Moving on needs a selected service; tapping a tile only marks it, it does not advance.
        TextView next = Ui.primary(a, "التالي", v -> {
            if (service == null || service.isEmpty())
                a.toast("اختر الخدمة أولاً.");
            else { step = 2; render(); }
        });
        page.bottom.addView(next, Ui.weight(1));
    }

    /**
     * Builds one grid tile; the item's title is also the stored service value, so selection is
     * matched by title string.
     */
    private View serviceTile(JSONObject item) {
        String title = item.optString("title");
        // Two services with the same title would both show as selected.
        boolean on   = title.equals(service);

        FrameLayout tile = new FrameLayout(a);
        LinearLayout body = Ui.col(a);
        Ui.pad(body, 14, 14, 14, 12);

        body.addView(Ui.archIcon(a, item.optString("icon"), 48,
                                        on ? Ui.P.primary : Ui.P.pool,
                                        on ? Ui.P.onPrimary : Ui.P.accent));
        // spacer pushes the title to the bottom of the tile
        body.addView(new View(a), new LinearLayout.LayoutParams(1, 0, 1));

        TextView name = Ui.text(a, title, 15, on ? Ui.BOLD : Ui.SEMI,
                                       Ui.P.ink);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(name);
        String subtitle = item.optString("subtitle");
        if (!subtitle.isEmpty())
            body.addView(Ui.oneLine(Ui.text(a, subtitle, 12, Ui.REGULAR,
                                          on ? Ui.P.accent : Ui.P.muted)));
        tile.addView(body, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));

        // selection shows a check mark, not only a border
        if (on) {
            FrameLayout check = new FrameLayout(a);
            check.setBackground(Ui.rect(Ui.P.primary, 13));
            check.addView(Ui.icon(a, "check", 15, Ui.P.onPrimary),
                          Ui.flp(15, 15, Gravity.CENTER));
            FrameLayout.LayoutParams p = Ui.flp(26, 26, Gravity.TOP | Gravity.END);
            p.setMargins(Ui.dp(12), Ui.dp(12), Ui.dp(12), 0);
            tile.addView(check, p);
        }

        Ui.press(tile, on
                ? Ui.rect(Ui.P.pool, 20, Ui.P.primary, 2)
                : Ui.rect(Ui.P.surface, 20, Ui.P.line, 1), 20);
        tile.setContentDescription(title + (on ? "، محددة" : ""));
        // Tapping a tile selects it and redraws the grid, except for items whose form is visa.
        tile.setOnClickListener(v -> {
            // visa has its own form
            if ("visa".equals(item.optString("form"))) {
                // replace swaps this wizard for the visa screen, passing the current destination.
                a.replace(new VisaScreen(dest));
                return;
            }
            // The service is stored as the displayed title, and this is what is posted later.
            service = title;
            render();
        });
        return tile;
    }

    // ---- step 2: details ----

    private String dest;

    private void stepDetails() {
        page.add(Ui.h1(a, "تفاصيل الرحلة"), 20, 0);

        LinearLayout summary = Ui.row(a);
        // an offer's service is "عرض: " plus the offer's title — show the title only
        String chosen = service.startsWith("عرض: ") ? service.substring(5) : service;
        summary.addView(Ui.text(a, chosen, 14, Ui.MEDIUM, Ui.P.muted));
        if (fromStart) {
            TextView change = Ui.text(a, " · تغيير", 14, Ui.SEMI, Ui.P.accent);
            change.setOnClickListener(v -> { keepNote(); step = 1; render(); });
            summary.addView(change);
        }
        page.add(summary, 2, 0);

        // destination
        page.add(label("الوجهة"), 18, 0);
        LinearLayout destinations = Ui.row(a);
        Ui.pad(destinations, 20, 0, 20, 0);
        // Chips come from the home destinations, plus possibly a chip for a destination that
        // arrived from outside this list.
        java.util.List<JSONObject> destinationItems = new java.util.ArrayList<>();
        JSONArray dests = (a.home != null) ? a.home.optJSONArray("destinations") : null;
        // Empty, null or the open-ended option count as matched, so no extra chip is made for
        // them.
        boolean matched = dest == null || dest.isEmpty() || "وجهة أخرى".equals(dest);
        if (dests != null) {
            for (int i = 0; i < dests.length(); i++) {
                destinationItems.add(dests.optJSONObject(i));
                if (dests.optJSONObject(i).optString("title").equals(dest)) matched = true;
            }
        }
        // A preset destination missing from the home list, such as one passed in by start(), is
        // put first so it shows as the selected chip.
        if (!matched) {
            try { destinationItems.add(0, new JSONObject().put("title", dest)); } catch (Exception ignored) {}
        }
        // The open-ended chip is added after every listed one, so it is always last.
        for (JSONObject destinationItem : destinationItems)
            destinations.addView(destChip(destinationItem), chipLp(destinations));
        // open-ended option
        destinations.addView(destChip(null), chipLp(destinations));
        page.body.addView(Ui.hscroll(a, destinations),
                          Ui.lp(Ui.MATCH, Ui.WRAP, 0, 8, 0, 0));

        // date + travellers
        page.add(label("موعد السفر"), 16, 0);
        LinearLayout dateRow = Ui.row(a);
        // the date is mandatory; the border shows whether it is set
        dateRow.setMinimumHeight(Ui.dp(54));
        Ui.pad(dateRow, 16, 0, 16, 0);
        // Unset date gets the thin line border; a set date gets a thicker accent border, showing
        // the required field is filled.
        Ui.press(dateRow,
                Ui.rect(Ui.P.surface, 16,
                        date.isEmpty() ? Ui.P.line : Ui.P.accent,
                        date.isEmpty() ? 1 : 1.5f), 16);
        dateRow.addView(Ui.icon(a, "calendar", 20, Ui.P.accent));
        dateRow.addView(Ui.text(a,
                date.isEmpty() ? "اختر موعد السفر" : Fmt.isoDay(date),
                15, Ui.REGULAR, date.isEmpty() ? Ui.P.faint : Ui.P.ink),
                Ui.lp(Ui.WRAP, Ui.WRAP, 10, 0, 0, 0));
        dateRow.setContentDescription("موعد السفر");
        dateRow.setOnClickListener(v -> pickDate());
        page.add(dateRow, 8, 0);

        page.add(label("المسافرون"), 16, 0);
        LinearLayout counts = Ui.col(a);
        counts.setBackground(Ui.rect(Ui.P.surface, 16, Ui.P.line, 1));
        Ui.pad(counts, 16, 2, 12, 2);
        // Adults run from 1 to 40 and children from 0 to 20; the lambdas write straight into the
        // fields without a render, so the note field keeps its text.
        counts.addView(stepper("بالغون", "البالغين", "12 سنة وأكثر", adults, 1, 40,
                               v -> adults = v));
        counts.addView(Ui.divider(a));
        counts.addView(stepper("أطفال", "الأطفال", "أقل من 12 سنة", children, 0, 20,
                               v -> children = v));
        page.add(counts, 8, 0);

        // notes
        noteField = new Ui.Field(a, "ملاحظات (اختياري)",
                        "مثلاً: مدينة الانطلاق، عدد الليالي، مستوى الفندق، الميزانية",
                        null, Ui.T_MULTI).lines(3);
        // Restores the note saved by keepNote() before the last redraw.
        noteField.set(note);
        page.add(noteField.view, 16, 0);

        // show the number we will reach the user on, with a link to edit it
        String phone = phone();
        if (!phone.isEmpty()) {
            LinearLayout contact = Ui.row(a);
            contact.addView(Ui.icon(a, "phone", 16, Ui.P.muted));
            contact.addView(Ui.text(a,
                            "نتواصل معك على " + Ui.ltr(phone),
                            13, Ui.REGULAR, Ui.P.muted),
                            Ui.lp(Ui.WRAP, Ui.WRAP, 6, 0, 0, 0));
            TextView edit = Ui.text(a, " · تعديل", 13, Ui.SEMI, Ui.P.accent);
            // Saves the note first so it is still there when the user returns from the profile.
            edit.setOnClickListener(v -> { keepNote(); a.open(new ProfileScreen()); });
            contact.addView(edit);
            page.add(contact, 12, 0);
        }

        // a back button only when the wizard started at the service grid
        if (fromStart) {
            TextView backButton = Ui.secondary(a, "رجوع", v -> back());
            page.bottom.addView(backButton, Ui.lp(104, Ui.WRAP, 0, 0, 10, 0));
        }
        // While sending the label reads as in progress; submit() itself ignores repeat taps.
        TextView submit = Ui.primary(a,
                sending ? "جارٍ الإرسال…" : "أرسل الطلب", v -> submit());
        page.bottom.addView(submit, Ui.weight(1));
    }

    /**
     * Must be called before the chip is added: the first chip sees zero children and gets no
     * margin, each later one gets an 8 start margin.
     */
    private static LinearLayout.LayoutParams chipLp(LinearLayout container) {
        LinearLayout.LayoutParams p = Ui.lp(Ui.WRAP, 46);
        if (container.getChildCount() > 0) p.setMarginStart(Ui.dp(8));
        return p;
    }

    /**
     * A null item builds the open-ended chip whose title is the fixed other-destination text;
     * choosing it stores that text as dest.
     */
    private View destChip(JSONObject item) {
        String title = (item == null) ? "وجهة أخرى" : item.optString("title");
        // Selection is by title equality with dest, matching the extra chip added for an unlisted
        // destination.
        boolean on = title.equals(dest);
        LinearLayout chip = Ui.row(a);
        // Chips with a picture start closer to the edge since the image fills that space; the
        // open-ended chip uses even padding.
        Ui.pad(chip, item != null ? 6 : 14, 0, 14, 0);
        Ui.press(chip,
                on ? Ui.rect(Ui.P.pool, 14, Ui.P.primary, 2)
                   : Ui.rect(Ui.P.surface, 14, Ui.P.line, 1), 14);
        // destinations with a picture show it as a small arch
        if (item != null && (item.has("scene") || item.has("img"))) {
            Arch.Image mark = new Arch.Image(a, Ui.P.pool).arch(0, Ui.dp(4));
            Img.pic(mark, item, null);
            chip.addView(mark, Ui.lp(28, 32));
        }
        if (item == null) chip.addView(Ui.icon(a, "map-pin", 18, Ui.P.accent));
        chip.addView(Ui.text(a, title, 14, on ? Ui.SEMI : Ui.MEDIUM, Ui.P.ink),
                Ui.lp(Ui.WRAP, Ui.WRAP, 8, 0, 0, 0));
        chip.setContentDescription(title + (on ? "، محددة" : ""));
        // Saves the note before redrawing; otherwise the typed text would be lost with the old
        // page.
        chip.setOnClickListener(v -> {
            keepNote();
            dest = title;
            render();
        });
        return chip;
    }

    // keep the typed note across re-renders
    private void keepNote() {
        // No-op when the note field is not on screen, leaving the saved note unchanged.
        if (noteField != null) note = noteField.value();
    }

    private TextView label(String value) {
        return Ui.text(a, value, 14, Ui.SEMI, Ui.P.ink);
    }

    /**
     * Setter callback so the stepper can write to adults or children without knowing which.
     */
    private interface IntSet { void set(int value); }

    // a +/- stepper: minus, centred count, plus
    private View stepper(String name, String noun, String hint, int initial, int min, int max, IntSet set) {
        // Builds one counter row: labels on the start side, then minus, count and plus.
        LinearLayout row = Ui.row(a);
        row.setMinimumHeight(Ui.dp(58));
        LinearLayout labels = Ui.col(a);
        labels.addView(Ui.text(a, name, 15, Ui.MEDIUM, Ui.P.ink));
        labels.addView(Ui.text(a, hint, 12, Ui.REGULAR, Ui.P.muted));
        row.addView(labels, Ui.weight(1));

        // One-element array so the click lambdas can change the count they share.
        final int[] value = {initial};
        TextView count = Ui.text(a, String.valueOf(initial), 17, Ui.BOLD, Ui.P.ink);
        count.setGravity(Gravity.CENTER);
        FrameLayout minus = stepButton("minus", "أنقص عدد " + noun, false);
        FrameLayout plus = stepButton("plus", "زِد عدد " + noun, true);
        // Updates the count text and dims a button once its limit is reached; with adults at 40
        // the plus button drops to 0.4 alpha and its clicks do nothing.
        Runnable show = () -> {
            count.setText(String.valueOf(value[0]));
            minus.setAlpha(value[0] <= min ? 0.4f : 1f);
            plus.setAlpha(value[0] >= max ? 0.4f : 1f);
        };
        // Each tap checks the limit, writes through the setter first, then refreshes the display.
        minus.setOnClickListener(v -> { if (value[0] > min) { set.set(--value[0]); show.run(); }});
        plus.setOnClickListener(v -> { if (value[0] < max) { set.set(++value[0]); show.run(); }});
        show.run();

        row.addView(minus, Ui.lp(38, 38));
        row.addView(count, Ui.lp(40, Ui.WRAP));
        row.addView(plus, Ui.lp(38, 38));
        return row;
    }

    private FrameLayout stepButton(String icon, String label, boolean primary) {
        FrameLayout button = new FrameLayout(a);
        Ui.press(button,
                primary ? Ui.rect(Ui.P.primary, 12)
                        : Ui.rect(Ui.P.surface, 12, Ui.P.line, 1), 12);
        button.addView(Ui.icon(a, icon, 18,
                primary ? Ui.P.onPrimary : Ui.P.ink),
                Ui.flp(18, 18, Gravity.CENTER));
        button.setContentDescription(label);
        return button;
    }

    // open the native calendar; past dates are blocked, default is a week from today
    private void pickDate() {
        // The dialog callback calls render(), so the note must be saved before the picker opens.
        keepNote();
        java.util.Calendar now = java.util.Calendar.getInstance();
        // known holds year, month and day when a date is already set; the picker opens on that
        // date, else a week from today.
        int[] known = Fmt.parse(date);
        // Only the default is moved seven days ahead; a date already chosen is shown as is.
        if (known == null) now.add(java.util.Calendar.DAY_OF_YEAR, 7);
        android.app.DatePickerDialog picker = new android.app.DatePickerDialog(a,
                Ui.P.dark ? R.style.NDateDark : R.style.NDateLight,
                (view, y, m, d) -> {
                    // The picker's month is zero-based, so 1 is added before formatting; known[1]
                    // - 1 above does the reverse when opening.
                    date = Fmt.iso(y, m + 1, d);
                    render();
                },
                known != null ? known[0] : now.get(java.util.Calendar.YEAR),
                known != null ? known[1] - 1 : now.get(java.util.Calendar.MONTH),
                known != null ? known[2] : now.get(java.util.Calendar.DAY_OF_MONTH));
        // Days before today cannot be picked.
        picker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        picker.show();
    }

    // the signed-in user's phone from the home data, or "" if unknown
    private String phone() {
        JSONObject me = (a.home != null) ? a.home.optJSONObject("me") : null;
        return me == null ? "" : me.optString("phone", "");
    }

    /**
     * Builds the travellers summary for the done step, using singular, dual and plural forms.
     */
    private String travellers() {
        // One, two and three or more adults each have their own form; 3 adults gives the number
        // followed by the plural word.
        String people = adults == 1 ? "بالغ" : adults == 2 ? "بالغان" : adults + " بالغين";
        if (children == 0) return people;
        String kids;
        if (children == 1) kids = "طفل";
        else if (children == 2) kids = "طفلان";
        else kids = children + (children <= 10 ? " أطفال" : " طفلاً");
        return people + "، " + kids;
    }

    /**
     * True from the moment a request is posted until its reply arrives; it blocks back(), repeat
     * submits and home-data redraws.
     */
    private boolean sending;

    // ---- submit ----

    private void submit() {
        // Guards against double posting while a request is in flight.
        if (sending) return;
        keepNote();
        // Destination is checked before date, so only one message shows at a time; the open-ended
        // option counts as a destination.
        if (dest == null || dest.isEmpty()) { a.toast("اختر الوجهة."); return; }
        // A missing date opens the picker straight away, after showing the message.
        if (date.isEmpty()) { a.toast("اختر موعد السفر."); pickDate(); return; }

        // sign-in may be needed again here; resume the submission afterwards
        if (a.flag("require_login", true) && !Api.signedIn(a)) {
            a.needLogin("سجّل دخولك لإرسال الطلب.", this::submit);
            return;
        }

        // Traveller counts and the note go into one text; with 2 adults, 1 child and a note it
        // becomes the adults count, a dot, the children count, a newline, then the note.
        StringBuilder summary = new StringBuilder("البالغون: " + adults);
        if (children > 0) summary.append(" · الأطفال: ").append(children);
        if (!note.isEmpty()) summary.append("\n").append(note);

        JSONObject body = new JSONObject();
        try {
            // pax is the total of adults and children; the per-group split is only in the note
            // text.
            body.put("kind", "travel").put("service", service).put("dest", dest)
                .put("date", date).put("pax", adults + children)
                .put("note", summary.toString());
        } catch (Exception ignored) {}

        // The flag is set before render() so the submit button is redrawn with the sending label.
        sending = true;
        render();
        // Both callbacks clear sending first, even when the screen is no longer alive.
        Api.post(a, "/api/request", body, new Api.Cb() {
            @Override public void ok(JSONObject reply) {
                sending = false;
                // Nothing is drawn if the screen has gone while the request was running.
                if (!alive) return;
                // The id is taken before step changes because stepDone reads it while rendering.
                doneId = reply.optInt("id", 0);
                step = 3;
                render();
                // drop the cached request list so it reloads with the new request
                Api.forget(a, "requests");
            }

            @Override public void fail(Api.Err err) {
                sending = false;
                if (!alive) return;
                // Redraws the details step so the button shows its normal label again before any
                // dialog.
                render();   // restore the enabled submit button
                // the session ended — sign in again and resend
                if (err.json != null && err.json.optBoolean("login", false)) {
                    a.sessionEnded();
                    a.needLogin("سجّل دخولك لإرسال الطلب.", BookScreen.this::submit);
                } else if (err.code == 403 && err.message.contains("أكّد بريدك")) {
                    Ui.confirm(a, "أكّد بريدك أولاً", err.message,
                                      "إعادة إرسال رسالة التأكيد", false,
                                      () -> AccountScreen.resendVerify(a));
                } else {
                    Ui.confirm(a, "لم يُرسل الطلب", err.message,
                                      "إعادة المحاولة", false, BookScreen.this::submit);
                }
            }
        });
    }

    // ---- step 3: done ----

    private void stepDone() {
        // Stacks the destination image and a round check seal in one frame.
        FrameLayout mark = new FrameLayout(a);
        Arch.Image view = new Arch.Image(a, Ui.P.pool).arch(0, Ui.dp(22));
        // findDest() may return null; the third argument is passed for that case and its use lives
        // in Img.pic.
        Img.pic(view, findDest(), "c-turkey");
        mark.addView(view, new FrameLayout.LayoutParams(Ui.dp(188), Ui.dp(212), Gravity.CENTER_HORIZONTAL));

        FrameLayout seal = new FrameLayout(a);
        seal.setBackground(Ui.rect(Ui.P.green, 30, Ui.P.bg, 4));
        seal.addView(Ui.icon(a, "check", 28, Color.WHITE), Ui.flp(28, 28, Gravity.CENTER));
        FrameLayout.LayoutParams sp = Ui.flp(60, 60, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // The image is 212 tall and the 60-tall seal starts 182 down, so it overlaps the image's
        // lower edge by 30 and ends 30 below it.
        sp.topMargin = Ui.dp(182);
        mark.addView(seal, sp);
        page.add(mark, 24, 0);

        TextView title = Ui.h1(a, "وصل طلبك!");
        title.setGravity(Gravity.CENTER);
        page.add(title, 14, 0);

        // Shows #0 when the reply had no id.
        TextView blurb = Ui.body(a,
                "رقم الطلب #" + doneId + ". سيتواصل معك أحد موظفينا خلال ساعات العمل لتأكيد التفاصيل"
                + " والسعر.");
        blurb.setTextColor(Ui.P.muted);
        blurb.setGravity(Gravity.CENTER);
        page.add(blurb, 6, 0);

        LinearLayout summary = Ui.card(a);
        Ui.pad(summary, 16, 4, 16, 4);
        // Offer services drop the five-character offer prefix, as on the details step.
        row(summary, "الخدمة", service.startsWith("عرض: ") ? service.substring(5) : service, true);
        row(summary, "الوجهة", dest, true);
        row(summary, "الموعد", Fmt.isoShort(date), true);
        row(summary, "المسافرون", travellers(), false);
        page.add(summary, 18, 0);

        LinearLayout notice = Ui.row(a);
        notice.setGravity(Gravity.CENTER);
        notice.addView(Ui.icon(a, "bell", 16, Ui.P.muted));
        notice.addView(Ui.text(a, "تصلك كل التحديثات هنا في إشعارات التطبيق",
                                      13, Ui.REGULAR, Ui.P.muted),
                       Ui.lp(Ui.WRAP, Ui.WRAP, 6, 0, 0, 0));
        page.add(notice, 14, 0);

        // Moves to tab 1 and then calls askNotifications.
        page.add(Ui.primary(a, "تابع طلبك في رحلاتي",
                v -> { a.tab(1); a.askNotifications(); }), 24, 0);
        page.add(Ui.iconButton(a, "message-circle", "استفسر عبر واتساب",
                Ui.P.pool, Ui.P.accent,
                v -> a.whatsapp("استفسار عن طلبي رقم " + doneId)), 10, 0);
    }

    // illustration for the confirmation screen, matching the chosen destination
    private JSONObject findDest() {
        // Prefers the chosen destination's item for the picture; an offer is searched only when no
        // destination title matches.
        JSONArray destinations = (a.home != null) ? a.home.optJSONArray("destinations") : null;
        for (int i = 0; destinations != null && i < destinations.length(); i++)
            if (destinations.optJSONObject(i).optString("title").equals(dest))
                return destinations.optJSONObject(i);
        // offer flow: look the offer up by its title
        if (service != null && service.startsWith("عرض: ")) {
            // Offer titles are compared with the service minus its prefix, since the service was
            // stored as prefix plus title.
            JSONArray off = (a.home != null) ? a.home.optJSONArray("offers") : null;
            for (int i = 0; off != null && i < off.length(); i++)
                if (off.optJSONObject(i).optString("title").equals(service.substring(5)))
                    return off.optJSONObject(i);
        }
        return null;
    }

    /**
     * Adds one label and value line to the summary card; divider is false only for the last row,
     * so no line ends the card.
     */
    private void row(LinearLayout card, String label, String value, boolean divider) {
        LinearLayout line = Ui.row(a);
        line.setMinimumHeight(Ui.dp(44));
        line.addView(Ui.text(a, label, 14, Ui.REGULAR, Ui.P.muted),
                     Ui.weight(1));
        line.addView(Ui.text(a, value, 14, Ui.SEMI, Ui.P.ink));
        card.addView(line);
        if (divider) card.addView(Ui.divider(a));
    }
}

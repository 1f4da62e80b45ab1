/*
 * Shows one request, identified by id, as a scrolling page: a header, either a progress bar or a
 * stop notice, a payment card, a timeline of notices, the request fields, attached files and, when
 * allowed, a cancel button. build() creates the page, the bottom contact buttons and a first
 * render from the seed object passed to the constructor. shown() and pull-to-refresh both call
 * load(), which fetches the request, stores it in item and notices, sets loaded and renders again.
 * render() rebuilds all content from those fields each time. Cancelling runs askCancel(), then
 * cancel(), which posts the request and then calls load() again.
 */
package com.zensario.app;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// Trip detail: full history, money, files, cancel.
final class TripScreen extends Screen {
    /**
     * Used in the title, the request and cancel paths, the contact message and the Telegram
     * reference.
     */
    private final int id;
    private Page page;
    private LinearLayout content;
    /**
     * Holds the constructor's seed until the first successful load replaces it with the response's
     * "item"; when it is null, render() shows only a spinner.
     */
    private JSONObject item;
    /**
     * Stays null until a load succeeds; render() treats null as no notices.
     */
    private JSONArray notices;
    /**
     * False until a fetch succeeds. render() stops after the money card while it is false, and
     * fail() uses it to choose between a full error view and a toast.
     */
    private boolean loaded;

    TripScreen(int id, JSONObject seed) { this.id = id; this.item = seed; }

    @Override View build() {
        page = new Page(true, true, true);
        page.bar("الطلب #" + id, null);
        // Both load callbacks call page.pull.done(), so the refresh indicator stops on success and
        // on failure.
        page.pull.listen(this::load);
        content = Ui.col(a);
        page.addFull(content);
        buildBottom();
        // Renders the seed before any fetch, so the header, progress and money appear at once.
        render();
        return page.root;
    }

    /**
     * Fetching on every show means returning to this screen refreshes it.
     */
    @Override void shown() { load(); }

    private void buildBottom() {
        // Clearing first keeps a second call from adding duplicate buttons.
        page.bottom.removeAllViews();
        // For example, id 57 gives the reference "req_57", which the Telegram button passes on.
        String ref = "req_" + id;
        // The label switches on hasWhatsapp(), but the click always calls whatsapp() with a
        // message that carries the id.
        LinearLayout ask = Ui.iconButton(a, "message-circle",
                a.hasWhatsapp() ? "واتساب" : "اتصال",
                Ui.P.primary, Ui.P.onPrimary,
                v -> a.whatsapp("استفسار عن طلبي رقم " + id));
        // Zero width with weight 1 lets this button fill the row alone, or share it equally with
        // the Telegram button when that one is added.
        page.bottom.addView(ask, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (a.hasTelegram()) {
            LinearLayout tg = Ui.iconButton(a, "send", "تيليجرام",
                    Ui.P.pool, Ui.P.accent, v -> a.telegram(ref));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Only the second button gets a start margin, which puts the gap between the two
            // buttons.
            lp.setMarginStart(Ui.dp(10));
            page.bottom.addView(tg, lp);
        }
    }

    private void load() {
        // Without a session the screen closes and no request is sent.
        if (!Api.signedIn(a)) { a.close(); return; }
        Api.get(a, Api.V + "/requests/" + id, new Api.Cb() {
            @Override public void ok(JSONObject data) {
                // done() runs before the alive check, so the indicator is stopped even when the
                // result is then discarded.
                page.pull.done();
                if (!alive) return;
                item = data.optJSONObject("item");
                notices = data.optJSONArray("notices");
                loaded = true;
                render();
                // Falls back to the current unread count when the response has no "unread" value.
                a.setUnread(data.optInt("unread", a.unread));
                // Clears the "requests" key through Api.forget after each successful fetch;
                // cancel() does the same after a successful cancel.
                Api.forget(a, "requests");
            }
            @Override public void fail(Api.Err e) {
                page.pull.done();
                // When common(e) returns true, this callback does nothing more.
                if (!alive || common(e)) return;
                // Before any successful load, the content is replaced by an error view whose retry
                // calls load(); after one, the shown content stays and only a toast appears.
                if (!loaded) state(content, errorView(e, TripScreen.this::load));
                else a.toast(e.message);
            }
        });
    }

    private void render() {
        // Each call starts from empty content, so render() can be called repeatedly without
        // duplicating views.
        content.removeAllViews();
        if (item == null) { content.addView(Ui.loading(a)); return; }

        content.addView(TripsScreen.headRow(a, item, 64, 74), Ui.lp(Ui.MATCH, Ui.WRAP, 20, 8, 20, 0));

        String status = item.optString("status");
        // A step above zero draws progress; zero or a missing step means the request stopped. A
        // "rejected" status gets the red notice and any other status gets the grey cancelled
        // notice, with the reason on a new line or just a period when the reason is empty.
        int step = item.optInt("step", 0);
        if (step > 0) {
            content.addView(TripsScreen.progress(a, step), Ui.lp(Ui.MATCH, Ui.WRAP, 20, 16, 20, 0));
        } else {
            String reason = item.optString("reason");
            boolean rejected = "rejected".equals(status);
            TextView stop = Ui.text(a,
                    (rejected ? "رُفض الطلب" : "أُلغي الطلب") + (reason.isEmpty() ? "." : "\n" + reason),
                    14, Ui.MEDIUM, rejected ? Ui.P.red : Ui.P.grey);
            stop.setBackground(Ui.rect(rejected ? Ui.P.redSoft : Ui.P.greySoft, 16));
            Ui.pad(stop, 14, 12, 14, 12);
            stop.setLineSpacing(0, 1.3f);
            content.addView(stop, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 16, 20, 0));
        }

        JSONObject money = item.optJSONObject("money");
        if (money != null) content.addView(moneyCard(money), Ui.lp(Ui.MATCH, Ui.WRAP, 20, 16, 20, 0));

        // With only seed data, the page ends here with a spinner, because the timeline, fields,
        // files and cancel action need fetched data.
        if (!loaded) { content.addView(Ui.loading(a)); return; }

        content.addView(Ui.h2(a, "آخر التحديثات"), Ui.lp(Ui.MATCH, Ui.WRAP, 20, 22, 20, 0));
        LinearLayout timeline = Ui.col(a);
        // Notices are added in array order, and the creation entry from created() is always last,
        // even when there are no notices.
        int count = notices == null ? 0 : notices.length();
        for (int i = 0; i < count; i++) timeline.addView(event(notices.optJSONObject(i), false));
        timeline.addView(created());
        content.addView(timeline, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 12, 20, 0));

        // Each entry is expected to be a [label, value] array, and entries that are not arrays are
        // skipped.
        JSONArray fields = item.optJSONArray("fields");
        if (fields != null && fields.length() > 0) {
            content.addView(Ui.h2(a, "تفاصيل الطلب"), Ui.lp(Ui.MATCH, Ui.WRAP, 20, 18, 20, 0));
            LinearLayout detail = Ui.card(a);
            Ui.pad(detail, 16, 4, 16, 4);
            for (int i = 0; i < fields.length(); i++) {
                JSONArray pair = fields.optJSONArray(i);
                if (pair == null) continue;
                String label = pair.optString(0);
                String value = pair.optString(1);
                // Only the field whose label matches this exact string has its value reformatted
                // through Fmt.isoDay.
                if ("تاريخ السفر".equals(label)) value = Fmt.isoDay(value);
                LinearLayout line = Ui.row(a);
                line.setGravity(Gravity.TOP);
                Ui.pad(line, 0, 11, 0, 11);
                line.addView(Ui.text(a, label, 14, Ui.REGULAR, Ui.P.muted),
                        Ui.lp(110, Ui.WRAP));
                TextView val = Ui.text(a, value, 14, Ui.SEMI, Ui.P.ink);
                val.setTextIsSelectable(true);
                val.setLineSpacing(0, 1.3f);
                line.addView(val, Ui.weight(1));
                detail.addView(line);
                // Adds a divider after every index except the last one.
                if (i < fields.length() - 1) detail.addView(Ui.divider(a));
            }
            content.addView(detail, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 10, 20, 0));
        }

        JSONArray files = item.optJSONArray("files");
        if (files != null && files.length() > 0) {
            content.addView(Ui.h2(a, "ملفاتك المرفقة"), Ui.lp(Ui.MATCH, Ui.WRAP, 20, 18, 20, 0));
            for (int i = 0; i < files.length(); i++) {
                content.addView(fileChip(files.optJSONObject(i)), Ui.lp(Ui.WRAP, Ui.WRAP, 20, 8, 20, 0));
            }
        }

        // The cancel action appears only when the server sends can_cancel as true; a missing flag
        // counts as false.
        if (item.optBoolean("can_cancel", false)) {
            TextView cancel = Ui.text(a, "إلغاء الطلب", 15, Ui.SEMI, Ui.P.red);
            cancel.setGravity(Gravity.CENTER);
            cancel.setMinHeight(Ui.dp(48));
            Ui.press(cancel, Ui.rect(Ui.P.bg, 14, Ui.P.redSoft, 1.5f), 14);
            cancel.setOnClickListener(v -> askCancel());
            content.addView(cancel, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 22, 20, 0));
            TextView note = Ui.small(a, "يمكنك إلغاؤه ما دام بانتظار المراجعة. بعد التأكيد تواصل معنا.");
            note.setGravity(Gravity.CENTER);
            content.addView(note, Ui.lp(Ui.MATCH, Ui.WRAP, 20, 6, 20, 0));
        }
    }

    private View moneyCard(JSONObject money) {
        LinearLayout card = Ui.col(a);
        card.setBackground(Ui.rect(Ui.P.featured, 20));
        Ui.pad(card, 16, 16, 16, 16);
        LinearLayout top = Ui.row(a);
        top.addView(Ui.text(a, "المبلغ المطلوب", 13, Ui.REGULAR, Ui.P.onFeaturedSub),
                Ui.weight(1));
        top.addView(Ui.text(a, money.optString("due_t"), 22, Ui.BOLD, Color.WHITE));
        card.addView(top);

        long due = money.optLong("due", 0);
        long paid = money.optLong("paid", 0);
        // Nothing due counts as fully paid
        float share = due <= 0 ? 1f : Math.max(0f, Math.min(1f, (float) paid / due));
        FrameLayout track = new FrameLayout(a);
        track.setBackground(Ui.rect(0x33FFFFFF, 4));
        View fill = new View(a);
        fill.setBackground(Ui.rect(Ui.P.amber, 4));
        // The fill starts at zero width. The track has no width until layout, so the real width is
        // set in post(): a 300px track at 0.25 gives a 75px fill.
        track.addView(fill, new FrameLayout.LayoutParams(0, Ui.dp(8), Gravity.START));
        track.post(() -> {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fill.getLayoutParams();
            lp.width = Math.round(track.getWidth() * share);
            fill.setLayoutParams(lp);
        });
        // Rounds the share to a whole percent, so 0.25 is read out as 25.
        track.setContentDescription("المدفوع " + Math.round(share * 100) + "٪");
        card.addView(track, Ui.lp(Ui.MATCH, 8, 0, 12, 0, 0));

        LinearLayout line = Ui.row(a);
        line.addView(Ui.text(a, "دفعت " + money.optString("paid_t"), 14, Ui.MEDIUM, Color.WHITE),
                Ui.weight(1));
        // The label depends only on left: a positive value shows the remaining amount, and zero, a
        // negative value or a missing value shows the fully paid text.
        long left = money.optLong("left", 0);
        line.addView(Ui.text(a,
                left > 0 ? "المتبقي " + money.optString("left_t") : "تم التسديد كاملاً",
                14, Ui.BOLD, Ui.P.amber));
        card.addView(line, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 10, 0, 0));

        // The price and discount line appears only when discount_t is non-empty.
        String discount = money.optString("discount_t");
        if (!discount.isEmpty()) {
            card.addView(Ui.text(a,
                    "السعر " + money.optString("price_t") + " · خصم " + discount,
                    12, Ui.REGULAR, Ui.P.onFeaturedSub), Ui.lp(Ui.MATCH, Ui.WRAP, 0, 6, 0, 0));
        }
        // The payments come from item rather than money; after a thin rule, each entry adds a row
        // with its amount and its time from Fmt.when.
        JSONArray pays = item.optJSONArray("pays");
        if (pays != null && pays.length() > 0) {
            View rule = new View(a);
            rule.setBackgroundColor(0x33FFFFFF);
            card.addView(rule, Ui.lp(Ui.MATCH, 1, 0, 12, 0, 6));
            for (int i = 0; i < pays.length(); i++) {
                JSONObject pay = pays.optJSONObject(i);
                LinearLayout payRow = Ui.row(a);
                payRow.addView(Ui.text(a, "دفعة", 13, Ui.REGULAR, Ui.P.onFeaturedSub),
                        Ui.weight(1));
                payRow.addView(Ui.text(a,
                        pay.optString("amount_t") + "  ·  " + Fmt.when(pay.optLong("at")),
                        13, Ui.MEDIUM, Color.WHITE));
                card.addView(payRow, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 4, 0, 0));
            }
        }
        return card;
    }

    private View event(JSONObject n, boolean created) {
        LinearLayout row = Ui.row(a);
        row.setGravity(Gravity.TOP);

        LinearLayout rail = Ui.col(a);
        rail.setGravity(Gravity.CENTER_HORIZONTAL);
        View dot = new View(a);
        String kind = n.optString("kind");
        // A missing "read" flag counts as read, so only an explicit false marks a notice as
        // unread.
        boolean unread = !n.optBoolean("read", true);
        // Unread notices get amber, "money" notices get green, and all others get the primary
        // colour.
        int paint = unread ? Ui.P.amber : ("money".equals(kind) ? Ui.P.green : Ui.P.primary);
        dot.setBackground(Ui.rect(paint, 7, unread ? Ui.P.amberSoft : paint, unread ? 3 : 0.1f));
        rail.addView(dot, Ui.lp(14, 14, 0, 4, 0, 0));
        View stem = new View(a);
        stem.setBackgroundColor(Ui.P.line);
        // With zero height and weight 1, the stem takes up the rail's leftover height. Because the
        // rail matches the row height, the line runs the full length of the entry and joins it to
        // the next dot.
        rail.addView(stem, new LinearLayout.LayoutParams(Ui.dp(2), 0, 1f));
        row.addView(rail, new LinearLayout.LayoutParams(Ui.dp(14), Ui.MATCH));

        LinearLayout body = Ui.col(a);
        Ui.pad(body, 0, 0, 0, 18);
        String title = n.optString("title");
        // An empty title falls back to a generic update heading.
        body.addView(Ui.text(a, title.isEmpty() ? "تحديث على طلبك" : title, 15, Ui.SEMI, Ui.P.ink));
        body.addView(Ui.text(a, Fmt.when(n.optLong("at")), 12, Ui.REGULAR, Ui.P.muted));
        String text = n.optString("body");
        if (!text.isEmpty()) {
            TextView msg = Ui.text(a, text, 14, Ui.REGULAR, Ui.P.ink);
            msg.setLineSpacing(0, 1.35f);
            msg.setTextIsSelectable(true);
            body.addView(msg, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 6, 0, 0));
        }
        JSONArray files = n.optJSONArray("files");
        // The null check in the loop condition makes a missing "files" array add nothing.
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            // Files whose mime type starts with "image/" become a rounded thumbnail that downloads
            // on tap; other files become a chip.
            if (file.optString("mime").startsWith("image/")) {
                Arch.Image img = new Arch.Image(a, Ui.P.pool).rounded(Ui.dp(14));
                Img.url(img, file.optString("url"), true);
                img.setContentDescription(file.optString("name"));
                img.setOnClickListener(v -> a.download(file.optString("url"), file.optString("name"), file.optString("mime")));
                body.addView(img, Ui.lp(220, 150, 0, 8, 0, 0));
            } else {
                body.addView(fileChip(file), Ui.lp(Ui.WRAP, Ui.WRAP, 0, 8, 0, 0));
            }
        }
        // The reply button appears only when wa_url is non-empty, and its label comes from
        // wa_label or a default.
        String waUrl = n.optString("wa_url");
        if (!waUrl.isEmpty()) {
            LinearLayout reply = Ui.iconButton(a, "message-circle",
                    n.optString("wa_label", "تواصل معنا على واتساب"),
                    Ui.P.greenSoft, Ui.P.green,
                    v -> a.openUrl(waUrl));
            reply.setMinimumHeight(Ui.dp(44));
            body.addView(reply, Ui.lp(Ui.WRAP, Ui.WRAP, 0, 10, 0, 0));
        }
        LinearLayout.LayoutParams lp = Ui.weight(1);
        lp.setMarginStart(Ui.dp(12));
        row.addView(body, lp);
        return row;
    }

    /**
     * Creates the final timeline entry, using the request's own "at" time. It has a dot but no
     * stem, so the timeline line ends here.
     */
    private View created() {
        LinearLayout row = Ui.row(a);
        row.setGravity(Gravity.TOP);
        View dot = new View(a);
        dot.setBackground(Ui.rect(Ui.P.faint, 7));
        row.addView(dot, Ui.lp(14, 14, 0, 4, 0, 0));
        LinearLayout body = Ui.col(a);
        body.addView(Ui.text(a, "استلمنا طلبك", 15, Ui.SEMI, Ui.P.ink));
        body.addView(Ui.text(a, Fmt.when(item.optLong("at")), 12, Ui.REGULAR, Ui.P.muted));
        LinearLayout.LayoutParams lp = Ui.weight(1);
        lp.setMarginStart(Ui.dp(12));
        row.addView(body, lp);
        return row;
    }

    private View fileChip(JSONObject file) {
        LinearLayout chip = Ui.row(a);
        chip.setMinimumHeight(Ui.dp(42));
        Ui.pad(chip, 12, 0, 12, 0);
        Ui.press(chip, Ui.rect(Ui.P.surface, 12, Ui.P.line, 1), 12);
        // A mime type containing "pdf" gets the document icon in red; all other files get the
        // plain icon in the accent colour.
        boolean doc = file.optString("mime").contains("pdf");
        chip.addView(Ui.icon(a, doc ? "file-text" : "file", 18,
                doc ? Ui.P.red : Ui.P.accent));
        TextView name = Ui.oneLine(Ui.text(a, file.optString("name"), 13, Ui.SEMI, Ui.P.ink));
        // The name stays on one line and is capped at 200dp, so long names cannot push the size
        // and download icon out of view.
        name.setMaxWidth(Ui.dp(200));
        chip.addView(name, Ui.lp(Ui.WRAP, Ui.WRAP, 8, 0, 8, 0));
        long size = file.optLong("size", 0);
        // The size appears only when it is positive; zero or a missing size hides it.
        if (size > 0) chip.addView(Ui.text(a, Fmt.size(size), 11, Ui.REGULAR, Ui.P.muted),
                Ui.lp(Ui.WRAP, Ui.WRAP, 0, 0, 8, 0));
        chip.addView(Ui.icon(a, "download", 16, Ui.P.accent));
        chip.setContentDescription("تنزيل " + file.optString("name"));
        // The whole chip is the tap target, and it passes the file's url, name and mime to
        // download().
        chip.setOnClickListener(v -> a.download(file.optString("url"), file.optString("name"), file.optString("mime")));
        return chip;
    }

    private void askCancel() {
        LinearLayout box = Ui.col(a);
        TextView info = Ui.body(a,
                "سيُلغى الطلب #" + id + " ويصل الإلغاء لفريقنا. تستطيع طلب رحلة جديدة متى شئت.");
        info.setTextColor(Ui.P.muted);
        box.addView(info);
        Ui.Field reason = new Ui.Field(a, "السبب (اختياري)",
                "مثلاً: تغيّر موعد السفر", null, Ui.T_TEXT);
        box.addView(reason.view, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 14, 0, 0));

        // A one-element array lets both click lambdas refer to a dialog that is only created after
        // them; clicks can only come after show(), when the slot is filled.
        Dialog[] dialogs = new Dialog[1];
        box.addView(Ui.button(a, "إلغاء الطلب", Ui.P.redSoft, Ui.P.red,
                v -> { dialogs[0].dismiss(); cancel(reason.value()); }), Ui.lp(Ui.MATCH, Ui.WRAP, 0, 16, 0, 0));
        box.addView(Ui.button(a, "تراجع", Ui.P.surface, Ui.P.muted,
                v -> dialogs[0].dismiss()), Ui.lp(Ui.MATCH, Ui.WRAP, 0, 6, 0, 0));
        dialogs[0] = Ui.sheet(a, "إلغاء الطلب؟", box);
        dialogs[0].show();
    }

    private void cancel(String reason) {
        JSONObject body = new JSONObject();
        // put() declares a checked exception, so it is caught here; the request is sent even if
        // adding the reason failed.
        try { body.put("reason", reason); } catch (Exception ignored) { }
        Api.post(a, Api.V + "/requests/" + id + "/cancel", body, new Api.Cb() {
            @Override public void ok(JSONObject data) {
                // A result that arrives after the screen is gone is ignored.
                if (!alive) return;
                a.toast("أُلغي الطلب.");
                Api.forget(a, "requests");
                // Reloading shows the status the server now reports.
                load();
            }
            @Override public void fail(Api.Err e) {
                if (!alive || common(e)) return;
                a.toast(e.message);
                // Reloads after a failure too, so the screen shows what the server currently
                // holds.
                load();
            }
        });
    }
}

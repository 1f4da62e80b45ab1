package com.zensario.app;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// Trips: lists the member's requests as cards, lets them switch between
// current and past ones, and shows a four-step progress strip for each
// request that is under way.
//
//     GET /api/app/v1/requests
final class TripsScreen extends Screen {
    // Labels for the four progress steps.
    static final String[] STEPS = {"استلمنا", "تأكّد", "قيد التنفيذ", "منجز"};

    private Page page;
    private LinearLayout list;
    private boolean loading;
    private boolean past;
    private JSONObject data;
    private int gen;   // counts account changes

    @Override
    View build() {
        page = new Page(false, false, true);
        page.pull.listen(this::load);

        // Title row: heading plus a compact "new request" pill.
        LinearLayout head = Ui.row(a);
        head.addView(Ui.h1(a, "رحلاتي"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout newPill = Ui.row(a);
        Ui.press(newPill, Ui.rect(Ui.P.primary, 12), 12);
        Ui.pad(newPill, 12, 8, 14, 9);
        newPill.addView(Ui.icon(a, "plus", 18, Ui.P.onPrimary));
        newPill.addView(Ui.text(a, "طلب جديد", 14, Ui.SEMI, Ui.P.onPrimary), Ui.lp(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 6, 0, 0, 0));
        newPill.setContentDescription("طلب جديد");
        newPill.setOnClickListener(c -> BookScreen.start(a, null, null));
        head.addView(newPill);
        page.add(head, 18, 0);

        list = Ui.col(a);
        page.addFull(list);

        // Cache-first: the built list shows before the network answers.
        data = Api.signedIn(a) ? Api.kept(a, "requests") : null;
        render();
        return page.root;
    }

    @Override void shown() { load(); }

    /**
     * Clears the list from the previous account so it never shows under the new one. A load still
     * in flight was for the previous account, so the new account loads at once. Signed out,
     * render() draws the prompt at once.
     */
    @Override void account() { data = null; loading = false; gen++; if (Api.signedIn(a)) load(); else render(); }

    /**
     * Reloads only once the view exists and this screen is on top. Background screens pick up
     * changes through shown().
     */
    @Override void unread(int count) { if (view != null && a.top() == this) load(); }

    private void load() {
        // Signed out, the pull spinner still has to be stopped, and render() shows the sign-in
        // prompt instead of calling the server.
        if (!Api.signedIn(a)) { page.pull.done(); render(); return; }
        // One request at a time. A pull or unread signal that arrives while one is in flight is
        // dropped, and its own result redraws the list.
        if (loading) return;
        loading = true;
        if (data == null) state(list, Ui.loading(a));
        // A reply that arrives after the account changed was for the previous one, and is dropped.
        final int asked = gen;
        Api.get(a, Api.V + "/requests", new Api.Cb() {
            @Override
            public void ok(JSONObject body) {
                if (asked != gen) return;
                page.pull.done();
                data = body;
                // Saved under the same key build() reads, so the next launch can draw from cache.
                Api.keep(a, "requests", body);
                render();
                JSONObject me = body.optJSONObject("me");
                // The server's unread count for the member updates the app badge. A missing "me"
                // leaves the badge as it was.
                if (me != null) a.setUnread(me.optInt("unread", 0));
                // Cleared only after the list is drawn and the badge is updated, so a load started
                // from those steps is ignored.
                loading = false;
            }
            @Override
            public void fail(Api.Err err) {
                if (asked != gen) return;
                loading = false;
                page.pull.done();
                // Errors that common() handles are not shown here.
                if (common(err)) return;
                // The error view replaces the list only when nothing is cached. Otherwise the
                // cached cards stay and the error shows as a toast.
                if (data == null) state(list, errorView(err, () -> load()));
                else a.toast(err.message);
            }
        });
    }

    private void render() {
        list.removeAllViews();

        if (!Api.signedIn(a)) {
            list.addView(gate(a, "تابع طلباتك من هنا", "سجّل دخولك لترى طلباتك ومراحلها والمبالغ المدفوعة والمتبقية، وكل إشعار يصلك عليها."));
            return;
        }
        if (data == null) { list.addView(Ui.loading(a)); return; }

        // Counts feed the switcher, so each tab shows how many it holds.
        JSONArray items = data.optJSONArray("items");
        int current = 0;
        int archive = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            // Every request falls on exactly one side, so a request with no known final status
            // counts as current.
            if (isPast(items.optJSONObject(i))) archive++; else current++;
        }

        if (current + archive == 0) {
            list.addView(Ui.empty(a, "plane", "لا توجد طلبات بعد",
                    "اطلب رحلتك الأولى، وتابع هنا كل مراحلها حتى موعد السفر.",
                    "اطلب رحلة", v -> BookScreen.start(a, null, null)));
            return;
        }
        // Open on whichever side has content when the current one is empty.
        if (current == 0 && !past) past = true;

        // A two-segment switcher between current and past requests.
        LinearLayout seg = Ui.row(a);
        seg.setBackground(Ui.rect(Ui.P.pool, 14));
        Ui.pad(seg, 4, 4, 4, 4);
        seg.addView(segment("الحالية" + (current > 0 ? " (" + current + ")" : ""), !past, () -> past = false),
                new LinearLayout.LayoutParams(0, Ui.dp(42), 1));
        seg.addView(segment("السابقة" + (archive > 0 ? " (" + archive + ")" : ""), past, () -> past = true),
                new LinearLayout.LayoutParams(0, Ui.dp(42), 1));
        list.addView(seg, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 16, 20, 4));

        // One list, filtered by the active tab.
        int shown = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (isPast(it) != past) continue;
            list.addView(card(it), Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 12, 20, 0));
            shown++;
        }
        if (shown == 0) list.addView(Ui.empty(a, "check-check",
                past ? "لا طلبات سابقة" : "لا طلبات حالية",
                past ? "" : "كل طلباتك منتهية. اطلب رحلة جديدة متى شئت.",
                null, null));

        // Contact row under the current requests.
        if (!past) list.addView(helpRow(), Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 12, 20, 0));
    }

    // Past requests: those done, rejected or cancelled.
    static boolean isPast(JSONObject r) {
        String s = r.optString("status");
        return "done".equals(s) || "rejected".equals(s) || "cancelled".equals(s);
    }

    // One switcher segment. Selected is the raised surface colour with ink
    // type; the inactive one sits on the pool in the muted colour.
    private View segment(String label, boolean selected, Runnable pick) {
        TextView t = Ui.text(a, label, 14, selected ? Ui.SEMI : Ui.MEDIUM,
                selected ? Ui.P.ink : Ui.P.muted);
        t.setGravity(Gravity.CENTER);
        t.setBackground(selected ? Ui.rect(Ui.P.surface, 11) : null);
        if (selected) t.setElevation(Ui.dp(1));
        // Tapping sets the tab and redraws everything from data, with no network call.
        t.setOnClickListener(c -> { pick.run(); render(); });
        return t;
    }

    // One request: head row, then a four-step strip when it's under way,
    // or its rejection / cancellation reason when not.
    View card(JSONObject r) {
        // The card passes its JSON to the detail screen along with the id, so the detail screen
        // has data before it loads its own.
        LinearLayout card = Ui.pressCard(a, c -> a.open(new TripScreen(r.optInt("id"), r)));

        card.addView(headRow(a, r, 52, 60));

        // Below the head: the progress line, or why the request was rejected or cancelled.
        int step = r.optInt("step", 0);
        String status = r.optString("status");
        // A step above zero means the request is under way. With step 0, a rejected request shows
        // "rejected" with its reason in red, and any other status gets the muted cancellation
        // wording, or the bare reason when one is given.
        if (step > 0) {
            card.addView(progress(a, step), Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 14, 0, 0));
        } else {
            String reason = r.optString("reason");
            TextView t = Ui.text(a, "rejected".equals(status)
                            ? "رُفض الطلب" + (reason.isEmpty() ? "." : ": " + reason)
                            : reason.isEmpty() ? "أُلغي الطلب." : reason,
                            13, Ui.REGULAR,
                            "rejected".equals(status) ? Ui.P.red : Ui.P.muted);
            t.setMaxLines(2);
            card.addView(t, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 0, 0));
        }

        // Money, when the request carries it. Paid-in-full collapses to the
        // total; otherwise it's paid against due, with what's left beside it.
        JSONObject money = r.optJSONObject("money");
        if (money != null) card.addView(moneyRow(a, money), Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12, 0, 0));

        // Unread notifications on this request, with the latest one's title.
        int unread = r.optInt("unread", 0);
        if (unread > 0) {
            LinearLayout news = Ui.row(a);
            View dot = new View(a);
            dot.setBackground(Ui.rect(Ui.P.amber, 4));
            news.addView(dot, Ui.lp(8, 8));
            String name = r.optString("unread_title");
            // More than one unread uses the plural wording and names the latest title. A single
            // one uses the singular. An empty title leaves the suffix off.
            TextView t = Ui.oneLine(Ui.text(a, unread > 1
                            ? unread + " إشعارات جديدة" + (name.isEmpty() ? "" : "، آخرها: " + name)
                            : "إشعار جديد" + (name.isEmpty() ? "" : ": " + name),
                            13, Ui.SEMI, Ui.P.accent));
            news.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ((LinearLayout.LayoutParams) t.getLayoutParams()).setMarginStart(Ui.dp(8));
            card.addView(news, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));
        }
        // Read aloud as the title and then the status label.
        card.setContentDescription(r.optString("title") + "، " + r.optString("status_label"));
        return card;
    }

    // The head every request card shares: photo or kind icon, title,
    // subline and status.
    static View headRow(AppActivity activity, JSONObject r, int photoW, int photoH) {
        LinearLayout head = Ui.row(activity);
        JSONObject pic = r.optJSONObject("pic");
        if (pic != null) {
            Arch.Image img = new Arch.Image(activity, Ui.P.pool).arch(0, Ui.dp(6));
            Img.pic(img, pic, null);
            head.addView(img, Ui.lp(photoW, photoH));
        } else {
            // No photo: an arch tile with a glyph for the request's kind.
            String kind = r.optString("kind");
            FrameLayout tile = Ui.archIcon(activity,
                    "job".equals(kind) ? "briefcase" : "contact".equals(kind) ? "message-circle" : "plane",
                    photoW, Ui.P.pool, Ui.P.accent);
            // The tile is drawn at photoW square, then laid out at photoW by photoH to match the
            // photo slot.
            tile.setLayoutParams(Ui.lp(photoW, photoH));
            head.addView(tile);
        }
        LinearLayout mid = Ui.col(activity);
        TextView title = Ui.text(activity, r.optString("title"), 16, Ui.SEMI, Ui.P.ink);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(title);
        mid.addView(Ui.oneLine(Ui.small(activity, Fmt.subline(r))));
        LinearLayout.LayoutParams midLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        midLp.setMarginStart(Ui.dp(12));
        midLp.setMarginEnd(Ui.dp(8));
        head.addView(mid, midLp);
        head.addView(Ui.statusPill(activity, r.optString("status"), r.optString("status_label")));
        return head;
    }

    // Four bars with a label under each; the current step is highlighted.
    static View progress(AppActivity activity, int step) {
        LinearLayout box = Ui.col(activity);

        LinearLayout bars = Ui.row(activity);
        LinearLayout labels = Ui.row(activity);
        for (int i = 1; i <= 4; i++) {
            View bar = new View(activity);
            // Bars up to and including the step are filled. For step 2, bars 1 and 2 are primary,
            // 3 and 4 are the line colour, and only label 2 is bold in the accent colour.
            bar.setBackground(Ui.rect(i <= step ? Ui.P.primary : Ui.P.line, 2));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(4), 1);
            if (i > 1) lp.setMarginStart(Ui.dp(4));
            bars.addView(bar, lp);

            TextView label = Ui.text(activity, STEPS[i - 1], 11, i == step ? Ui.SEMI : Ui.REGULAR,
                    i == step ? Ui.P.accent : Ui.P.muted);
            // The outer labels hug the strip's ends so they line up under the first and last bars.
            // Start and end follow the layout direction.
            label.setGravity(i == 1 ? Gravity.START : i == 4 ? Gravity.END : Gravity.CENTER);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i > 1) llp.setMarginStart(Ui.dp(4));
            labels.addView(label, llp);
        }
        box.addView(bars);
        box.addView(labels, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        // The index is clamped to 0..3 so an out-of-range step cannot overrun STEPS. Step 0 reads
        // the first label and step 6 the last, while the number itself is shown as sent.
        box.setContentDescription("المرحلة " + step + " من 4: " + STEPS[Math.max(0, Math.min(3, step - 1))]);
        return box;
    }

    // The money line: paid against due, or settled in full.
    static View moneyRow(AppActivity activity, JSONObject money) {
        LinearLayout row = Ui.row(activity);
        // A missing "left" counts as 0, so such a row reads as settled. Settled shows the due
        // total in green. Otherwise it shows paid of due, with the amount left in amber.
        boolean settled = money.optLong("left", 0) <= 0;
        row.setBackground(Ui.rect(settled ? Ui.P.greenSoft : Ui.P.amberSoft, 14));
        Ui.pad(row, 12, 10, 12, 10);
        TextView paid = Ui.text(activity, settled ? "تم تسديد كامل المبلغ" : "دفعت " + money.optString("paid_t") + " من " + money.optString("due_t"), 13, Ui.REGULAR,
                settled ? Ui.P.green : Ui.P.muted);
        row.addView(paid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView left = Ui.text(activity, settled ? money.optString("due_t") : "المتبقي " + money.optString("left_t"), 14, Ui.BOLD,
                settled ? Ui.P.green : Ui.P.amberInk);
        row.addView(left);
        return row;
    }

    // Help row at the foot of the current list: opens the contact screen.
    private View helpRow() {
        LinearLayout row = Ui.row(a);
        row.setBackground(Ui.rect(Ui.P.bg, 20, Ui.P.line, 1));
        Ui.pad(row, 14, 12, 14, 12);
        row.addView(Ui.archIcon(a, "message-circle", 40, Ui.P.pool, Ui.P.accent));
        row.addView(Ui.text(a, "عندك سؤال عن طلب؟ ", 13, Ui.REGULAR, Ui.P.muted),
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12, 0, 0, 0));
        row.addView(Ui.text(a, "كلّمنا مباشرة", 13, Ui.SEMI, Ui.P.accent));
        row.setOnClickListener(c -> a.open(new ContactScreen()));
        return row;
    }

    // Signed-out prompt: a scene, a title and body, a sign-in button and,
    // when registration is allowed, a register button.
    static View gate(AppActivity activity, String title, String body) {
        LinearLayout box = Ui.col(activity);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(box, 28, 36, 28, 20);
        Arch.Image hero = new Arch.Image(activity, Ui.P.pool).arch(0, Ui.dp(18));
        Img.scene(hero, "hero-istanbul");
        box.addView(hero, Ui.lp(200, 180));
        TextView t = Ui.text(activity, title, 20, Ui.BOLD, Ui.P.ink);
        t.setGravity(Gravity.CENTER);
        box.addView(t, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 20, 0, 0));
        TextView b = Ui.text(activity, body, 14, Ui.REGULAR, Ui.P.muted);
        b.setGravity(Gravity.CENTER);
        b.setLineSpacing(0, 1.35f);
        box.addView(b, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        box.addView(Ui.primary(activity, "تسجيل الدخول", c -> activity.needLogin(null, null)),
                Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 22, 0, 0));
        // Registration is offered unless the flag turns it off. The default is on.
        if (activity.flag("allow_register", true))
            box.addView(Ui.secondary(activity, "إنشاء حساب جديد", c -> activity.open(new RegisterScreen(null))),
                    Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));
        return box;
    }

    @Override boolean nav() { return true; }

    @Override int tab() { return 1; }
}

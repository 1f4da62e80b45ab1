/*
 * Builds the home tab's scrolling page from the cached home feed JSON. render wipes the page body
 * and rebuilds it whenever the feed or the account changes, while an unread-count change only
 * repaints the bell badge. render always adds the header, greeting and search entry. With no feed
 * cached, it shows a loading state and starts a fetch; otherwise it adds each feed section only
 * when its key is present and non-empty. Taps on cards open other screens, external links or
 * another tab.
 */
package com.zensario.app;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Home tab: greeting, search entry, banners and carousels built from the
 *  home feed. */
final class HomeScreen extends Screen {
    /**
     * Tints the channel card's icon and fills its join button, so changing it recolours both.
     */
    private static final int TG = 0xFF229ED9; // Telegram (solid brand)

    /**
     * Created in build; render reads page.body, so render must never run before build.
     */
    private Page page;
    /**
     * Replaced by a fresh view on every render through header, and null until the first build,
     * which paintBadge checks before touching it.
     */
    private TextView badge;

    /**
     * Creates the page, hooks pull-to-refresh to a home refresh, then draws the current feed,
     * possibly none yet.
     */
    @Override View build() {
        page = new Page(false, false, true);
        // done() runs only from refreshHome's completion callback, so the pull indicator stays
        // until the fetch finishes.
        page.pull.listen(() -> a.refreshHome(() -> page.pull.done()));
        render();
        return page.root;
    }

    /**
     * Any new home feed triggers a full rebuild rather than a partial update.
     */
    @Override void homeData() { render(); }

    /**
     * Rebuilds because both the greeting and the verification banner depend on sign-in state.
     */
    @Override void account() { render(); }

    /** Only the bell badge changed — update it in place, no rebuild. */
    @Override void unread(int n) { paintBadge(n); }

    /**
     * Counts above 99 show as "99+": 150 gives "99+" and 7 gives "7". The badge is hidden for zero
     * or negative counts, and also when signed out whatever the count.
     */
    private void paintBadge(int n) {
        if (badge == null) return;
        badge.setText(n > 99 ? "99+" : String.valueOf(n));
        badge.setVisibility(n > 0 && Api.signedIn(a) ? View.VISIBLE : View.GONE);
    }

    private void render() {
        LinearLayout body = page.body;
        // Clearing first keeps repeated renders from stacking duplicate sections.
        body.removeAllViews();
        body.addView(header());
        JSONObject home = a.home;
        String fullName = Api.name(a);
        // Personal greeting only when signed in and the name is non-empty; Fmt.first is applied to
        // the full name for the greeting.
        String greet = Api.signedIn(a) && !fullName.isEmpty()
            ? "مرحباً " + Fmt.first(fullName) : "أهلاً بك";
        TextView greeting = Ui.h1(a, greet);
        page.add(greeting, 14, 0);
        TextView prompt = Ui.text(a, "إلى أين وجهتك القادمة؟", 15,
            Ui.REGULAR, Ui.P.muted);
        page.add(prompt, 2, 0);
        page.add(searchBox(), 16, 0);

        // Without feed data, only the header, greeting and search box are shown, plus a spinner
        // while a fetch runs.
        if (home == null) {
            body.addView(Ui.loading(a));
            a.refreshHome(() -> {
                // Skips the update if the screen is gone or if data arrived meanwhile, so a late
                // callback never overwrites a drawn feed with the offline state.
                if (!alive || a.home != null) return;
                state(page.body, Ui.empty(a, "wifi-off",
                    "لا يوجد اتصال",
                    "تعذّر تحميل المحتوى. تأكد من اتصالك بالإنترنت.",
                    "إعادة المحاولة", v -> {
                        // Retry swaps to a spinner and re-runs render when the fetch ends. If the
                        // feed is still null, render repeats the loading-and-fetch cycle.
                        state(page.body, Ui.loading(a));
                        a.refreshHome(() -> render());
                    }));
            });
            // Every section below reads from home, so nothing past this point may run while it is
            // null.
            return;
        }

        /* --- Update banner, shown when a newer build is offered outside Play. */
        JSONObject app = home.optJSONObject("app");
        // Shown only when the feed's version exceeds the installed one and the install did not
        // come from Play. Feed version 12 over installed 11 shows it; a missing version reads as 0
        // and never does.
        if (app != null && app.optInt("version", 0) > myVersion()
                && !AppActivity.fromPlay(a)) {
            // The path, "/app.apk" when absent, is later appended to Api.base in updateCard.
            page.add(updateCard(app.optString("url", "/app.apk")), 16, 0);
        }
        /* --- Verification banner (quiet; doesn't block browsing) --- */
        if (home.optBoolean("need_verify", false)) {
            page.add(verifyCard(), 16, 0);
        }
        /* --- Special offers carousel --- */
        JSONArray offers = home.optJSONArray("offers");
        if (offers != null && offers.length() > 0) {
            // Added straight to body with full-width params because offersRow sets its own 20dp
            // side padding around a horizontal scroller.
            body.addView(offersRow(offers), Ui.lp(Ui.MATCH, Ui.WRAP, 0, 18, 0, 0));
        }
        /* --- Telegram channel card --- */
        if (!a.site("telegram").isEmpty()) {
            page.add(channelCard(), 14, 0);
        }
        /* --- Quick service tiles: at most 4, the last one opening the
         *     complete list only when there are more than four. */
        JSONArray services = home.optJSONArray("services");
        if (services != null && services.length() > 0) {
            // quickServices always lays out four equal slots, whatever the service count.
            page.add(quickServices(services), 18, 0);
        }
        /* --- Visa banner --- */
        if (home.optJSONObject("visa") != null) {
            page.add(visaCard(), 14, 0);
        }
        /* --- Featured destinations --- */
        JSONArray dests = home.optJSONArray("destinations");
        if (dests != null && dests.length() > 0) {
            page.add(Ui.header(a, "وجهات مميزة", "عرض الكل",
                v -> a.open(new DestinationsScreen())), 24, 0);
            body.addView(destRow(dests), Ui.lp(Ui.MATCH, Ui.WRAP, 0, 12, 0, 0));
        }
        /* --- Jobs entry --- */
        int jobs = home.optInt("jobs", 0);
        // A missing or zero job count hides the jobs card.
        if (jobs > 0) {
            page.add(jobsCard(jobs), 24, 0);
        }
        /* --- Agency help --- */
        page.add(helpCard(), 14, 0);
    }

    /* ---- Top bar: wordmark + notification bell --------------------- */

    private LinearLayout header() {
        LinearLayout h = Ui.row(a);
        Ui.pad(h, 20, 14, 20, 0);

        ImageView logo = new ImageView(a);
        Drawable brand = a.getDrawable(R.drawable.ic_logo);
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // uses of the same logo resource.
        if (brand != null) { brand = brand.mutate(); brand.setTint(Ui.P.accent); }
        logo.setImageDrawable(brand);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        h.addView(logo, Ui.lp(46, 46));

        LinearLayout titles = Ui.col(a);
        titles.addView(Ui.oneLine(Ui.text(a, a.siteName(), 17,
            Ui.BOLD, Ui.P.ink)));
        titles.addView(Ui.text(a, "للسياحة والسفر", 12, Ui.REGULAR,
            Ui.P.muted));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
            0, Ui.WRAP, 1);
        // Zero width with weight 1 lets the titles fill the leftover space and pushes the bell to
        // the row's end.
        tp.setMarginStart(Ui.dp(6));
        h.addView(titles, tp);

        // Signed-in users go straight to notices; others get a login prompt whose callback opens
        // notices after signing in.
        FrameLayout box = Ui.square(a, "bell", "الإشعارات", v -> {
            if (Api.signedIn(a)) a.open(new NoticesScreen());
            else a.needLogin("سجّل دخولك لتصلك إشعارات طلباتك.",
                () -> a.open(new NoticesScreen()));
        });
        badge = Ui.badge(a, 0);
        FrameLayout.LayoutParams bp = Ui.flp(Ui.WRAP, 18,
            Gravity.START | Gravity.TOP);
        bp.setMargins(Ui.dp(6), Ui.dp(6), 0, 0);
        box.addView(badge, bp);
        paintBadge(a.unread);
        h.addView(box);
        return h;
    }

    /* ---- Large hero search entry ----------------------------------- */

    private View searchBox() {
        // Not an input field: the whole row is a button that opens the search screen, and the
        // label only looks like a placeholder.
        LinearLayout s = Ui.row(a);
        s.setMinimumHeight(Ui.dp(52));
        Ui.pad(s, 16, 0, 16, 0);
        Ui.press(s, Ui.rect(Ui.P.surface, 16, Ui.P.line, 1), 16);
        s.addView(Ui.icon(a, "search", 20, Ui.P.muted));
        TextView lbl = Ui.text(a,
            "ابحث عن وجهة أو خدمة أو وظيفة", 15,
            Ui.REGULAR, Ui.P.faint);
        LinearLayout.LayoutParams lp = Ui.lp(Ui.WRAP, Ui.WRAP, 10, 0, 0, 0);
        s.addView(lbl, lp);
        s.setContentDescription("بحث");
        s.setOnClickListener(v -> a.open(new SearchScreen()));
        return s;
    }

    /* ---- Email verification nudge ---------------------------------- */

    private View verifyCard() {
        LinearLayout c = Ui.row(a);
        c.setBackground(Ui.rect(Ui.P.amberSoft, 18));
        Ui.pad(c, 14, 12, 14, 12);
        c.addView(Ui.icon(a, "mail-check", 22, Ui.P.amberInk));
        TextView msg = Ui.text(a,
            "أكّد بريدك الإلكتروني لتقديم الطلبات. الرابط في الرسالة التي وصلتك.",
            13, Ui.MEDIUM, Ui.P.amberInk);
        msg.setLineSpacing(0, 1.3f);
        // The margin is set after addView because the LayoutParams only exist once Ui.weight(1) is
        // attached; the cast relies on them being LinearLayout params.
        c.addView(msg, Ui.weight(1));
        ((LinearLayout.LayoutParams) msg.getLayoutParams())
            .setMarginStart(Ui.dp(10));
        TextView again = Ui.text(a, "إعادة الإرسال", 13, Ui.BOLD,
            Ui.P.amberInk);
        Ui.pad(again, 10, 8, 4, 8);
        // The resend action lives in AccountScreen; this banner only triggers it.
        again.setOnClickListener(v ->
            AccountScreen.resendVerify(a));
        c.addView(again);
        return c;
    }

    /* ---- Update banner -------------------------------------------- */

    /** This install's own version code (falls back to "never older" so a
     *  hiccup here can never show a phantom banner). */
    private int myVersion() {
        try {
            // Reads the installed package's own version code for the comparison in render.
            return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    private View updateCard(String url) {
        LinearLayout c = Ui.row(a);
        c.setBackground(Ui.rect(Ui.P.pool, 18, Ui.P.accent, 1));
        Ui.pad(c, 14, 12, 12, 12);
        c.addView(Ui.icon(a, "download", 22, Ui.P.accent));
        LinearLayout col = Ui.col(a);
        col.addView(Ui.text(a, "نسخة جديدة من التطبيق", 14,
            Ui.SEMI, Ui.P.ink));
        col.addView(Ui.text(a, "نزّلها وثبّتها فوق الحالية، وتبقى بياناتك كما هي.",
            12, Ui.REGULAR, Ui.P.muted));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
            0, Ui.WRAP, 1);
        cp.setMarginStart(Ui.dp(10));
        c.addView(col, cp);
        TextView go = Ui.text(a, "تحديث", 14, Ui.SEMI, Ui.P.onPrimary);
        Ui.pad(go, 14, 8, 14, 9);
        Ui.press(go, Ui.rect(Ui.P.primary, 12), 12);
        // The link is the plain concatenation of Api.base and the feed path, for example base plus
        // "/app.apk".
        go.setOnClickListener(v -> a.openUrl(Api.base(a) + url));
        c.addView(go);
        return c;
    }

    /* ---- Special offers carousel ---------------------------------- */

    private View offersRow(JSONArray offers) {
        LinearLayout row = Ui.row(a);
        Ui.pad(row, 20, 0, 20, 0);
        // One offer spans the screen minus the 20dp padding on each side. Several offers use
        // screen minus 64dp, capped at 360dp: on a 400dp screen, one card is 360dp, while several
        // are min(336, 360) = 336dp, leaving 32dp of the next card visible.
        int screenW = a.getResources().getDisplayMetrics().widthPixels;
        int cardW = offers.length() == 1
            ? screenW - Ui.dp(40)
            : Math.min(screenW - Ui.dp(64), Ui.dp(360));
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.optJSONObject(i);
            View card = offerCard(offer);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                cardW, Ui.WRAP);
            // Spacing goes only between cards, so the first aligns with the row padding.
            if (i > 0) lp.setMarginStart(Ui.dp(12));
            row.addView(card, lp);
        }
        return Ui.hscroll(a, row);
    }

    /**
     * The photo is fixed at 112 by 148, and the text column is forced to 148dp so the spacer below
     * can pin the call-to-action to the bottom edge.
     */
    private View offerCard(JSONObject d) {
        LinearLayout c = Ui.row(a);
        c.setGravity(Gravity.TOP);
        Ui.press(c, Ui.rect(Ui.P.featured, 24), 24);
        Ui.pad(c, 12, 12, 12, 12);

        Arch.Image photo = new Arch.Image(a, Ui.P.pool).arch(0, Ui.dp(14));
        Img.pic(photo, d, "c-saudi");
        c.addView(photo, Ui.lp(112, 148));

        LinearLayout text = Ui.col(a);
        Ui.pad(text, 14, 2, 2, 0);
        TextView lbl = Ui.pill(a, "عرض خاص", Ui.P.amber, Ui.P.onAmber);
        LinearLayout.LayoutParams labelParams = Ui.lp(Ui.WRAP, Ui.WRAP);
        labelParams.gravity = Gravity.START;
        text.addView(lbl, labelParams);
        TextView name = Ui.text(a, d.optString("title"), 19,
            Ui.BOLD, Color.WHITE);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 6, 0, 0));
        TextView subtitle = Ui.text(a, d.optString("subtitle"), 13,
            Ui.REGULAR, Ui.P.onFeaturedSub);
        subtitle.setMaxLines(2);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(subtitle, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 4, 0, 0));
        // A weight-1 spacer absorbs spare height between the subtitle and the button.
        text.addView(new View(a),
            new LinearLayout.LayoutParams(1, 0, 1));
        TextView cta = Ui.text(a, "اطلب العرض", 14, Ui.SEMI,
            Ui.P.dark ? Ui.P.onAmber : Ui.P.primary);
        cta.setBackground(Ui.rect(Ui.P.dark ? Ui.P.amber : Color.WHITE, 12));
        Ui.pad(cta, 16, 8, 16, 9);
        LinearLayout.LayoutParams capsuleParams = Ui.lp(Ui.WRAP, Ui.WRAP, 0, 10, 0, 0);
        capsuleParams.gravity = Gravity.START;
        text.addView(cta, capsuleParams);
        c.addView(text, new LinearLayout.LayoutParams(0, Ui.dp(148), 1));

        c.setContentDescription("عرض خاص: " + d.optString("title"));
        // The listener captures this offer's JSON, so each card opens its own detail.
        c.setOnClickListener(v -> a.open(DetailScreen.offer(d)));
        return c;
    }

    /* ---- Telegram channel card ------------------------------------ */

    private View channelCard() {
        // Both the card and its join button open the same channel, reading the site value again at
        // tap time.
        LinearLayout c = Ui.row(a);
        Ui.press(c, Ui.rect(Ui.P.surface, 20, Ui.P.line, 1), 20);
        Ui.pad(c, 14, 12, 12, 12);
        c.addView(Ui.archIcon(a, "send", 44, Ui.P.pool, TG));
        LinearLayout col = Ui.col(a);
        col.addView(Ui.text(a, "قناتنا على تيليجرام", 15,
            Ui.SEMI, Ui.P.ink));
        col.addView(Ui.small(a, "كل عرض جديد يصلك أولاً بأول"));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
            0, Ui.WRAP, 1);
        cp.setMarginStart(Ui.dp(12));
        c.addView(col, cp);
        TextView join = Ui.text(a, "انضم", 14, Ui.SEMI, Color.WHITE);
        join.setGravity(Gravity.CENTER);
        Ui.pad(join, 16, 9, 16, 10);
        Ui.press(join, Ui.rect(TG, 12), 12);
        join.setOnClickListener(v -> a.openUrl(a.site("telegram")));
        c.addView(join);
        c.setContentDescription("قناتنا على تيليجرام، انضم");
        c.setOnClickListener(v -> a.openUrl(a.site("telegram")));
        return c;
    }

    /* ---- Visa banner ---------------------------------------------- */

    private View visaCard() {
        LinearLayout c = Ui.row(a);
        Ui.press(c, Ui.rect(Ui.P.surface, 20, Ui.P.line, 1), 20);
        Ui.pad(c, 14, 14, 14, 14);
        c.addView(Ui.archIcon(a, "stamp", 48,
            Ui.P.pool, Ui.P.accent));
        LinearLayout col = Ui.col(a);
        col.addView(Ui.text(a, "تقديم سمة دخول", 16, Ui.SEMI,
            Ui.P.ink));
        col.addView(Ui.small(a, "اعتيادي أو سريع · أرفق جواز السفر PDF"));
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
            0, Ui.WRAP, 1);
        vp.setMarginStart(Ui.dp(12));
        c.addView(col, vp);
        c.addView(Ui.icon(a, "chevron-left", 20, Ui.P.faint));
        c.setContentDescription("تقديم سمة دخول");
        // Starts the visa flow with a null second argument, unlike a service tile, which passes a
        // title.
        c.setOnClickListener(v -> VisaScreen.start(a, null));
        return c;
    }

    /* ---- Quick services ------------------------------------------- */

    private View quickServices(JSONArray services) {
        // Always four weighted slots. Two services give two tiles plus two blank slots, keeping
        // tile width equal to the four-service case. Six services give the first three plus an
        // "all services" tile.
        LinearLayout row = Ui.row(a);
        row.setGravity(Gravity.TOP);
        boolean more = services.length() > 4;
        int shown = more ? 3 : services.length();
        for (int i = 0; i < 4; i++) {
            View tile;
            if (i < shown) {
                JSONObject service = services.optJSONObject(i);
                // Each tap starts booking with that service's title preselected.
                tile = tile(service.optString("icon"), service.optString("title"),
                    v -> BookScreen.start(a, service.optString("title"), null));
            } else if (more && i == 3) {
                tile = tile("layout-grid", "كل الخدمات",
                    v -> BookScreen.start(a, null, null));
            } else {
                // Blank placeholders keep the filled tiles at a quarter of the row each.
                tile = new View(a);
            }
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                0, Ui.WRAP, 1);
            if (i > 0) p.setMarginStart(Ui.dp(10));
            row.addView(tile, p);
        }
        return row;
    }

    /**
     * A centred icon over a label of up to two lines; the label doubles as the accessibility
     * description.
     */
    private View tile(String glyph, String label,
            View.OnClickListener onTap) {
        LinearLayout t = Ui.col(a);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(t, 2, 13, 2, 11);
        Ui.press(t, Ui.rect(Ui.P.pool, 18), 18);
        t.addView(Ui.icon(a, glyph, 26, Ui.P.accent));
        TextView name = Ui.text(a, label, 12.5f, Ui.SEMI, Ui.P.ink);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        t.addView(name, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 7, 0, 0));
        t.setContentDescription(label);
        t.setOnClickListener(onTap);
        return t;
    }

    /* ---- Destination compact cards -------------------------------- */

    private View destRow(JSONArray dests) {
        LinearLayout row = Ui.row(a);
        row.setGravity(Gravity.TOP);
        Ui.pad(row, 20, 0, 20, 0);
        // Card width and photo height are raw numbers handed to destCard and Ui.lp.
        int cardW = 144;
        int cardH = 156;
        // Caps the carousel at ten cards: fifteen destinations still give ten.
        int max = Math.min(dests.length(), 10);
        for (int i = 0; i < max; i++) {
            JSONObject d = dests.optJSONObject(i);
            View card = destCard(a, d, cardW, cardH);
            LinearLayout.LayoutParams lp = Ui.lp(cardW, Ui.WRAP);
            if (i > 0) lp.setMarginStart(Ui.dp(12));
            row.addView(card, lp);
        }
        return Ui.hscroll(a, row);
    }

    /** A single destination card. The whole card is one button. */
    static View destCard(AppActivity activity, JSONObject d, int width,
            int photoHeight) {
        LinearLayout c = Ui.col(activity);
        Arch.Image photo = new Arch.Image(activity, Ui.P.pool)
            .arch(0, Ui.dp(4));
        Img.pic(photo, d, null);
        c.addView(photo, Ui.lp(width, photoHeight));

        TextView title = Ui.text(activity, d.optString("title"), 16,
            Ui.SEMI, Ui.P.ink);
        c.addView(Ui.oneLine(title), Ui.lp(Ui.MATCH, Ui.WRAP, 0, 8, 0, 0));
        String subtitle = d.optString("subtitle");
        // optString returns an empty string for a missing key, so a destination without a subtitle
        // gets no second line.
        if (!subtitle.isEmpty())
            c.addView(Ui.oneLine(Ui.small(activity, subtitle)));
        c.setContentDescription(d.optString("title"));
        c.setClickable(true);
        c.setOnClickListener(v -> activity.open(DetailScreen.destination(d)));
        return c;
    }

    /* ---- Jobs banner ---------------------------------------------- */

    private View jobsCard(int count) {
        LinearLayout c = Ui.row(a);
        Ui.press(c, Ui.rect(Ui.P.surface, 20, Ui.P.line, 1), 20);
        Ui.pad(c, 14, 14, 14, 14);
        c.addView(Ui.archIcon(a, "briefcase", 48,
            Ui.P.amberSoft, Ui.P.amberInk));
        LinearLayout col = Ui.col(a);
        col.addView(Ui.text(a, "وظائف شاغرة", 16, Ui.SEMI,
            Ui.P.ink));
        // Arabic uses separate phrasing for one and two, so those counts get their own strings; 5
        // becomes the number followed by the plural text.
        col.addView(Ui.small(a, count == 1
            ? "فرصة عمل واحدة متاحة الآن"
            : count == 2 ? "فرصتا عمل متاحتان الآن"
            : count + " فرص عمل متاحة الآن"));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
            0, Ui.WRAP, 1);
        cp.setMarginStart(Ui.dp(12));
        c.addView(col, cp);
        c.addView(Ui.icon(a, "chevron-left", 20, Ui.P.faint));
        // Switches to tab index 2 rather than pushing a new screen.
        c.setOnClickListener(v -> a.tab(2));
        return c;
    }

    /* ---- Help ------------------------------------------------------ */

    private View helpCard() {
        LinearLayout c = Ui.row(a);
        c.setBackground(Ui.rect(Ui.P.bg, 20, Ui.P.line, 1));
        Ui.pad(c, 14, 12, 12, 12);
        c.addView(Ui.archIcon(a, "message-circle", 44,
            Ui.P.pool, Ui.P.accent));
        LinearLayout col = Ui.col(a);
        col.addView(Ui.text(a, "تحتاج مساعدة؟", 15, Ui.SEMI,
            Ui.P.ink));
        // Shows the configured hours when set, or a generic reassurance line otherwise.
        String hours = a.site("hours");
        col.addView(Ui.small(a, hours.isEmpty()
            ? "فريقنا يرد على أسئلتك" : hours));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
            0, Ui.WRAP, 1);
        cp.setMarginStart(Ui.dp(12));
        c.addView(col, cp);
        TextView contact = Ui.text(a, "كلّمنا", 14, Ui.SEMI, Ui.P.onPrimary);
        contact.setGravity(Gravity.CENTER);
        Ui.pad(contact, 16, 9, 16, 10);
        Ui.press(contact, Ui.rect(Ui.P.primary, 12), 12);
        contact.setOnClickListener(v -> a.open(new ContactScreen()));
        c.addView(contact);
        return c;
    }

    /**
     * Reports this screen as tab index 0.
     */
    @Override int tab() { return 0; }

    @Override boolean nav() { return true; }
}

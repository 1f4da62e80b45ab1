/*
 * Builds the job detail page from one job JSON object. The header shows the icon, the title and,
 * when present, the subtitle. A notice appears if the job is closed. Below it come a facts card,
 * perk chips in rows of three, the selectable body text and a CV note, each shown only when its
 * data exists. The bottom bar holds the apply button and, when "wa_url" is present, a square
 * contact button that opens that link. The share action reuses the same job object to build its
 * message.
 */
package com.zensario.app;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Job detail screen. Applying opens ApplyScreen. */
final class JobScreen extends Screen {

    /**
     * The job object is read both while building the page and later by share(), so it must stay
     * available for the screen's lifetime.
     */
    private final JSONObject job;
    JobScreen(JSONObject job) { this.job = job; }

    @Override View build() {
        Page p = new Page(true, true, false);
        p.bar("تفاصيل الوظيفة", Ui.square(a, "share-2", "مشاركة", v -> share()));

        // Header
        LinearLayout top = Ui.row(a);
        top.addView(Ui.archIcon(a, job.optString("icon"), 64, Ui.P.pool, Ui.P.accent));
        LinearLayout head = Ui.col(a);
        head.addView(Ui.text(a, job.optString("title"), 22, Ui.BOLD, Ui.P.ink));
        String sub = job.optString("subtitle");
        if (!sub.isEmpty()) head.addView(Ui.text(a, sub, 14, Ui.REGULAR, Ui.P.muted));
        LinearLayout.LayoutParams headLp = Ui.weight(1);
        headLp.setMarginStart(Ui.dp(14));
        top.addView(head, headLp);
        p.add(top, 8, 0);

        // A missing "open" key counts as open. The apply button below uses the same default, so
        // the notice and the button always agree.
        if (!job.optBoolean("open", true)) {
            TextView closed = Ui.text(a,
                "التقديم على هذه الوظيفة مغلق حالياً.", 14, Ui.MEDIUM, Ui.P.red);
            closed.setBackground(Ui.rect(Ui.P.redSoft, 14));
            Ui.pad(closed, 14, 10, 14, 10);
            p.add(closed, 14, 0);
        }

        // Facts
        LinearLayout facts = Ui.card(a);
        Ui.pad(facts, 14, 4, 14, 4);
        addInfo(facts, "map-pin",   "مكان العمل", job.optString("place"));
        addInfo(facts, "users",     "الوظيفة",    job.optString("gender_label"));
        addInfo(facts, "clock",     "نوع العمل",  job.optString("type"));
        addInfo(facts, "banknote",  "الراتب",     job.optString("salary"));
        addInfo(facts, "layout-grid","القسم",      job.optString("cat_title"));
        // remove last divider; show the card only when it has rows
        if (facts.getChildCount() > 0) {
            facts.removeViewAt(facts.getChildCount() - 1);
            p.add(facts, 18, 0);
        }

        // Perks
        JSONArray perks = job.optJSONArray("perks");
        if (perks != null && perks.length() > 0) {
            p.add(Ui.h2(a, "المزايا"), 20, 0);
            LinearLayout grid = Ui.col(a);
            LinearLayout wrow = null;
            for (int i = 0; i < perks.length(); i++) {
                // Every third perk starts a new row. With 7 perks, the rows hold 3, 3 and 1 chips,
                // and every row after the first gets an 8dp top gap.
                if (i % 3 == 0) {
                    wrow = Ui.row(a);
                    grid.addView(wrow, Ui.lp(Ui.MATCH, Ui.WRAP, 0, i == 0 ? 0 : 8, 0, 0));
                }
                LinearLayout c = Ui.row(a);
                c.setBackground(Ui.rect(Ui.P.pool, 12));
                Ui.pad(c, 10, 6, 12, 7);
                c.addView(Ui.icon(a, "check", 15, Ui.P.accent));
                c.addView(Ui.text(a, perks.optString(i), 13, Ui.SEMI, Ui.P.accent), Ui.lp(Ui.WRAP, Ui.WRAP, 6, 0, 0, 0));
                LinearLayout.LayoutParams lp = Ui.lp(Ui.WRAP, Ui.WRAP);
                // Only chips after the first one in a row get a start margin, so each row lines up
                // with the page edge.
                if (wrow.getChildCount() > 0) lp.setMarginStart(Ui.dp(8));
                wrow.addView(c, lp);
            }
            p.add(grid, 10, 0);
        }

        // Details / requirements
        String body = job.optString("body");
        if (!body.isEmpty()) {
            p.add(Ui.h2(a, "التفاصيل والشروط"), 20, 0);
            TextView b = Ui.body(a, body);
            b.setTextIsSelectable(true);
            p.add(b, 8, 0);
        }

        // CV note
        if (job.optBoolean("cv_required", false)) {
            LinearLayout note = Ui.row(a);
            note.setBackground(Ui.rect(Ui.P.amberSoft, 14));
            Ui.pad(note, 14, 10, 14, 10);
            note.addView(Ui.icon(a, "paperclip", 18, Ui.P.amberInk));
            TextView t = Ui.text(a,
                "عند التقديم: السيرة الذاتية PDF (مطلوبة)، والشهادات PDF.",
                13, Ui.MEDIUM, Ui.P.amberInk);
            LinearLayout.LayoutParams noteLp = Ui.weight(1);
            noteLp.setMarginStart(Ui.dp(8));
            note.addView(t, noteLp);
            p.add(note, 18, 0);
        }

        // Action buttons
        boolean open = job.optBoolean("open", true);
        // A closed job still gets a button, but with muted colors and a click handler that does
        // nothing.
        TextView applyBtn = Ui.button(a, open ? "قدّم الآن" : "التقديم مغلق",
            open ? Ui.P.primary : Ui.P.line,
            open ? Ui.P.onPrimary : Ui.P.muted,
            v -> { if (open) ApplyScreen.start(a, job); });
        // Weight 1 lets the apply button take whatever width the optional 54dp contact button
        // leaves free.
        p.bottom.addView(applyBtn, Ui.weight(1));

        String wa = job.optString("wa_url");
        if (!wa.isEmpty()) {
            FrameLayout wabtn = new FrameLayout(a);
            Ui.press(wabtn, Ui.rect(Ui.P.pool, 16), 16);
            wabtn.addView(Ui.icon(a, "message-circle", 24, Ui.P.accent), Ui.flp(24, 24, Gravity.CENTER));
            wabtn.setContentDescription("تواصل عبر واتساب");
            wabtn.setOnClickListener(v -> a.openUrl(wa));
            LinearLayout.LayoutParams lp = Ui.lp(54, 54);
            lp.setMarginStart(Ui.dp(10));
            p.bottom.addView(wabtn, lp);
        }
        return p.root;
    }

    private void addInfo(LinearLayout card, String icon, String k, String v) {
        // Empty values are skipped, so a field that is absent (optString returns "") adds neither
        // a row nor a divider.
        if (v == null || v.isEmpty()) return;
        LinearLayout r = Ui.row(a);
        r.setMinimumHeight(Ui.dp(50));
        r.addView(Ui.icon(a, icon, 18, Ui.P.accent));
        r.addView(Ui.text(a, k, 14, Ui.REGULAR, Ui.P.muted), Ui.lp(96, Ui.WRAP, 10, 0, 0, 0));
        r.addView(Ui.text(a, v, 14, Ui.SEMI, Ui.P.ink), Ui.weight(1));
        card.addView(r);
        card.addView(Ui.divider(a));
    }

    private void share() {
        // If the site url is empty, the shared text holds only the title and place. Otherwise it
        // adds a url + "/jobs/" + id line. optInt yields 0 when "id" is missing.
        String url = a.site("url");
        a.share("وظيفة شاغرة: " + job.optString("title") + " · " + job.optString("place")
            + (url.isEmpty() ? "" : "\n" + url + "/jobs/" + job.optInt("id")));
    }
}

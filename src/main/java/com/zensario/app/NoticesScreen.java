/*
 * Shows the signed-in user's notices as a list of cards, or an empty state when there are none.
 * build sets up the page with a loading placeholder. Both shown and pull-to-refresh call load,
 * which stores the returned items and redraws them through render, and card turns each notice
 * object into a view. When the reply reports unread notices, markRead posts to the read endpoint,
 * then updates the app's unread count from that reply and calls Api.forget for requests. Both
 * callbacks check alive before touching views, because a reply can arrive after the screen has
 * gone.
 */
package com.zensario.app;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifications list.
 *
 * Opening the page marks everything read when the server reports unread
 * notices. A notice that names a request opens that request. Pull to
 * refresh. When signed out the screen closes immediately.
 */
final class NoticesScreen extends Screen {

    private LinearLayout list;
    private Page page;
    /**
     * The last successfully loaded list, null until the first success. A failed reload keeps it,
     * and fail uses it to choose between a full error view and a toast.
     */
    private JSONArray items;

    @Override
    View build() {
        page = new Page(true, false, true);
        page.bar("الإشعارات", null);
        page.pull.listen(this::load);
        list = Ui.col(a);
        page.addFull(list);
        // The placeholder stays until the first reply. render clears it with removeAllViews, or an
        // error replaces the list's content.
        list.addView(Ui.loading(a));
        return page.root;
    }

    @Override
    void shown() { load(); }

    private void load() {
        // Signed out, the screen closes before any request is sent, including on pull-to-refresh.
        if (!Api.signedIn(a)) { a.close(); return; }
        Api.get(a, Api.V + "/notices", new Api.Cb() {
            public void ok(JSONObject response) {
                // This runs before the alive check, so the refresh indicator stops on every reply.
                page.pull.done();
                if (!alive) return;
                // optJSONArray gives null when the key is missing or is not an array, and render
                // shows the empty state for null.
                items = response.optJSONArray("items");
                render();
                // The call comes after render, so this response's cards still show their unread
                // highlight. markRead does not redraw them.
                if (response.optInt("unread", 0) > 0) markRead();
            }
            public void fail(Api.Err error) {
                page.pull.done();
                // Errors that common handles stop here, as do replies for a screen that is gone.
                if (!alive || common(error)) return;
                // With nothing shown yet, the whole list becomes an error view whose retry calls
                // load again. An existing list stays, and the message is toasted.
                if (items == null) state(list, errorView(error, NoticesScreen.this::load));
                else a.toast(error.message);
            }
        });
    }

    private void markRead() {
        Api.post(a, Api.V + "/notices/read", null, new Api.Cb() {
            public void ok(JSONObject response) {
                // The count comes from this reply and defaults to 0 when absent.
                a.setUnread(response.optInt("unread", 0));
                Api.forget(a, "requests");
            }
            // A failure is ignored. The next load still sees unread > 0 and calls markRead again.
            public void fail(Api.Err error) { /* silent */ }
        });
    }

    // ── Rendering ──────────────────────────────────────────────────────

    private void render() {
        list.removeAllViews();
        if (items == null || items.length() == 0) {
            list.addView(Ui.empty(a, "bell", "لا إشعارات بعد",
                    "هنا يصلك كل جديد على طلباتك: التأكيد، المبالغ، التذاكر والملفات.",
                    null, null));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            View card = card(items.optJSONObject(i));
            // Cards get 20 on both sides. The first card uses 8 where later cards use 10 in the
            // second margin slot.
            list.addView(card, Ui.lp(Ui.MATCH, Ui.WRAP, 20, i == 0 ? 8 : 10, 20, 0));
        }
    }

    private View card(final JSONObject notice) {
        // read defaults to true, so a notice without the field is drawn as read.
        final boolean unread = !notice.optBoolean("read", true);
        // 0 means no linked request. Any id ≤ 0 gives a card that cannot be tapped, has no chevron
        // and no "#id" suffix, and allows 40 body lines instead of 4.
        final int requestId = notice.optInt("request_id", 0);

        final LinearLayout card = Ui.col(a);
        Ui.pad(card, 14, 14, 14, 14);
        GradientDrawable background = Ui.rect(
                unread ? Ui.P.amberSoft : Ui.P.surface, 20,
                unread ? Ui.P.amber : Ui.P.line, 1);
        // Only notices tied to a request are clickable.
        if (requestId > 0) {
            // Clickable cards get pressed feedback on top of the same background. Other cards only
            // get the plain background.
            Ui.press(card, background, 20);
            card.setOnClickListener(view -> a.open(new TripScreen(requestId, null)));
        } else {
            card.setBackground(background);
        }

        // Header: icon, title, time.
        LinearLayout head = Ui.row(a);
        String kind = notice.optString("kind");
        // kind decides first: money gives wallet and status gives circle-check. Only for other
        // kinds do attached files give paperclip, else bell. So a money notice with files still
        // shows wallet.
        String glyph = "money".equals(kind) ? "wallet"
                : "status".equals(kind) ? "circle-check"
                : (notice.optJSONArray("files") != null && notice.optJSONArray("files").length() > 0
                        ? "paperclip" : "bell");
        head.addView(Ui.archIcon(a, glyph, 40,
                unread ? Ui.P.surface : Ui.P.pool,
                Ui.P.accent));

        LinearLayout titles = Ui.col(a);
        String title = notice.optString("title");
        TextView heading = Ui.text(a,
                title.isEmpty() ? "إشعار من " + a.siteName() : title, 15, Ui.SEMI, Ui.P.ink);
        heading.setMaxLines(2);
        titles.addView(heading);
        // For request 42 the line is the formatted time followed by " · الطلب #42". With no
        // request it is the time alone.
        String when = Fmt.when(notice.optLong("at"))
                + (requestId > 0 ? " · الطلب #" + requestId : "");
        titles.addView(Ui.oneLine(Ui.small(a, when)));
        // Weight 1 lets the titles take the remaining width, which pushes the chevron to the row's
        // end.
        LinearLayout.LayoutParams weight = Ui.weight(1);
        weight.setMarginStart(Ui.dp(12));
        head.addView(titles, weight);
        if (requestId > 0) head.addView(Ui.icon(a, "chevron-left", 18, Ui.P.faint));
        card.addView(head);

        // Body, shortened for notices that open a request.
        String body = notice.optString("body");
        if (!body.isEmpty()) {
            TextView text = Ui.text(a, body, 14, Ui.REGULAR, Ui.P.ink);
            text.setLineSpacing(0, 1.35f);
            // Long bodies are cut with an ellipsis at the end after 4 lines for request notices
            // and after 40 for others.
            text.setMaxLines(requestId > 0 ? 4 : 40);
            text.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(text, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 10, 0, 0));
        }

        // Attached files, each one a download chip.
        JSONArray files = notice.optJSONArray("files");
        if (files != null && files.length() > 0) {
            LinearLayout attached = Ui.col(a);
            for (int f = 0; f < files.length(); f++) {
                // This is final because the click listener below reads it when tapped.
                final JSONObject file = files.optJSONObject(f);
                final LinearLayout chip = Ui.row(a);
                chip.setMinimumHeight(Ui.dp(40));
                Ui.pad(chip, 12, 0, 12, 0);
                Ui.press(chip, Ui.rect(Ui.P.surface, 12, Ui.P.line, 1), 12);
                // A mime type containing "pdf" gets the red file-text icon. Any other type, or a
                // missing one, gets the image icon.
                boolean pdf = file.optString("mime").contains("pdf");
                chip.addView(Ui.icon(a, pdf ? "file-text" : "image", 18,
                        pdf ? Ui.P.red : Ui.P.accent));
                TextView name = Ui.oneLine(Ui.text(a, file.optString("name"),
                        13, Ui.SEMI, Ui.P.ink));
                // The name is capped at 210dp so a long file name cannot push the download icon
                // out of the chip.
                name.setMaxWidth(Ui.dp(210));
                chip.addView(name, Ui.lp(Ui.WRAP, Ui.WRAP, 8, 0, 8, 0));
                chip.addView(Ui.icon(a, "download", 16, Ui.P.accent));
                chip.setContentDescription("تنزيل " + file.optString("name"));
                chip.setOnClickListener(view -> a.download(file.optString("url"),
                        file.optString("name"), file.optString("mime")));
                attached.addView(chip, Ui.lp(Ui.WRAP, Ui.WRAP, 0, f == 0 ? 0 : 6, 0, 0));
            }
            card.addView(attached, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 10, 0, 0));
        }

        // WhatsApp button, when the notice carries a link.
        String whatsapp = notice.optString("wa_url");
        // optString returns "" when wa_url is absent, so the button appears only for a non-empty
        // link. That link is opened on tap.
        if (!whatsapp.isEmpty()) {
            LinearLayout cta = Ui.iconButton(a, "message-circle",
                    notice.optString("wa_label"), Ui.P.greenSoft, Ui.P.green,
                    view -> a.openUrl(whatsapp));
            cta.setMinimumHeight(Ui.dp(44));
            cta.setGravity(Gravity.CENTER);
            card.addView(cta, Ui.lp(Ui.WRAP, Ui.WRAP, 0, 10, 0, 0));
        }
        return card;
    }
}

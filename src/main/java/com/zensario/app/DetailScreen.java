/*
 * Shows one JSON item as either an offer or a destination, chosen by the two static factories,
 * since both kinds are read through the same fields. build lays out a header image with an
 * optional badge, then the title and subtitle, then a kind-specific section: for an offer, its
 * destination and included tags; for a destination, the offers from home data that point to it. It
 * ends with a bottom bar holding a price (offers only), a booking button and a chat button. book,
 * share and the chat button reuse the item's title and destination, and each miniOffer row opens a
 * new offer screen, which links destination pages to offer pages.
 */
package com.zensario.app;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// Detail screen for an offer or a destination; both carry the same fields.
final class DetailScreen extends Screen {
    private final JSONObject item;
    /**
     * This flag picks the labels, the image fallback argument, the badge, the body section, the
     * price column and the arguments passed to BookScreen.
     */
    private final boolean offer;

    /**
     * The constructor is private, so instances come only from offer and destination, which fix the
     * flag.
     */
    private DetailScreen(JSONObject item, boolean offer) {
        this.item = item;
        this.offer = offer;
    }

    static DetailScreen offer(JSONObject o) {
        return new DetailScreen(o, true);
    }

    static DetailScreen destination(JSONObject d) {
        return new DetailScreen(d, false);
    }

    @Override
    View build() {
        Page page = new Page(true, true, false);
        String title = item.optString("title");
        page.bar(offer ? "تفاصيل العرض" : "الوجهة",
                Ui.square(a, "share-2", "مشاركة", v -> share()));
        FrameLayout header = new FrameLayout(a);
        Arch.Image img = new Arch.Image(a, Ui.P.pool).arch(0, Ui.dp(24));
        Img.pic(img, item, offer ? "c-saudi" : null);
        header.addView(img, new FrameLayout.LayoutParams(Ui.MATCH, Ui.dp(290)));
        // Offers always get a fixed badge label, while destinations use their region; an empty
        // region means no pill is added.
        String badge = offer ? "عرض خاص" : item.optString("region");
        if (!badge.isEmpty()) {
            TextView pill = Ui.pill(a, badge,
                    offer ? Ui.P.amber : Ui.P.surface,
                    offer ? Ui.P.onAmber : Ui.P.ink);
            Ui.textSize(pill, 13);
            FrameLayout.LayoutParams plp = Ui.flp(Ui.WRAP, Ui.WRAP, Gravity.START | Gravity.BOTTOM);
            // The pill sits in the bottom-start corner, inset 14 dp from the side and the bottom.
            plp.setMargins(Ui.dp(14), 0, Ui.dp(14), Ui.dp(14));
            header.addView(pill, plp);
        }
        page.add(header, 4, 0);
        page.add(Ui.h1(a, title), 16, 0);
        String sub = item.optString("subtitle");
        if (!sub.isEmpty()) {
            TextView s = Ui.body(a, sub);
            s.setTextColor(Ui.P.muted);
            page.add(s, 4, 0);
        }
        if (offer) {
            // An offer: destination chip and the included items.
            String dest = item.optString("dest");
            if (!dest.isEmpty()) {
                LinearLayout meta = Ui.row(a);
                meta.addView(infoChip("map-pin", dest));
                page.add(meta, 14, 0);
            }
            JSONArray tags = item.optJSONArray("tags");
            // Each tag becomes one check row; the first gets 10 as page.add's second argument and
            // the rest get 8.
            if (tags != null && tags.length() > 0) {
                page.add(Ui.h2(a, "يشمل العرض"), 20, 0);
                for (int i = 0; i < tags.length(); i++)
                    page.add(check(tags.optString(i)), i == 0 ? 10 : 8, 0);
            }
            page.add(note("الأسعار والمواعيد النهائية يؤكدها موظفنا بعد استلام طلبك. لا دفع داخل التطبيق."), 22, 0);
        } else {
            // A destination: any offers whose destination matches this title.
            JSONArray offers = a.home == null ? null : a.home.optJSONArray("offers");
            // The heading is added once, just before the first matching offer, and is left out
            // entirely when nothing matches.
            boolean head = false;
            if (offers != null) for (int i = 0; i < offers.length(); i++) {
                JSONObject o = offers.optJSONObject(i);
                // Entries that are not JSON objects, or that point elsewhere, are skipped.
                if (o == null || !title.equals(o.optString("dest"))) continue;
                if (!head) {
                    page.add(Ui.h2(a, "عروض لهذه الوجهة"), 22, 0);
                    head = true;
                }
                page.add(miniOffer(o), 10, 0);
            }
            page.add(note("اختر الخدمة والموعد وعدد المسافرين، ويتواصل معك موظفنا بالتفاصيل والسعر."), 22, 0);
        }
        if (offer) {
            LinearLayout priceWrap = Ui.col(a);
            String price = item.optString("price");
            // With no price, fallback text is shown at size 14 instead of 16; up to two lines fit
            // in the fixed 104-wide column.
            boolean hasPrice = !price.isEmpty();
            priceWrap.addView(Ui.text(a, "السعر", 12, Ui.REGULAR, Ui.P.muted));
            TextView p = Ui.text(a, hasPrice ? price : "حسب الموعد", hasPrice ? 16 : 14, Ui.BOLD, Ui.P.accent);
            p.setMaxLines(2);
            priceWrap.addView(p);
            page.bottom.addView(priceWrap, Ui.lp(104, Ui.WRAP, 0, 0, 10, 0));
        }
        TextView btn = Ui.primary(a, offer ? "اطلب هذا العرض" : "احجز رحلة إلى " + title, v -> book());
        // With weight 1, the button fills whatever width the price column and the 54-wide chat
        // button leave.
        page.bottom.addView(btn, Ui.weight(1));
        // WhatsApp inquiry button.
        FrameLayout chat = new FrameLayout(a);
        Ui.press(chat, Ui.rect(Ui.P.pool, 16), 16);
        chat.addView(Ui.icon(a, "message-circle", 24, Ui.P.accent),
                Ui.flp(24, 24, Gravity.CENTER));
        chat.setContentDescription("اسأل عبر واتساب");
        // The inquiry text is a kind-specific prefix followed by the title.
        chat.setOnClickListener(v -> a.whatsapp((offer ? "استفسار عن العرض: " : "استفسار عن رحلة إلى ") + title));
        LinearLayout.LayoutParams clp = Ui.lp(54, 54);
        clp.setMarginStart(Ui.dp(10));
        page.bottom.addView(chat, clp);
        return page.root;
    }

    private void book() {
        // The destination name is always the second argument: an offer passes its "dest" along
        // with a labelled title, and a destination passes null and its own title.
        if (offer) BookScreen.start(a, "عرض: " + item.optString("title"), item.optString("dest"));
        else BookScreen.start(a, null, item.optString("title"));
    }

    private void share() {
        String link = a.site("url");
        // The subtitle and the site link each add a line only when non-empty; a destination with
        // neither shares just the prefix and its title.
        String msg = (offer ? "عرض خاص من " + a.siteName() + ": " : "رحلة إلى ") + item.optString("title")
                + (item.optString("subtitle").isEmpty() ? "" : "\n" + item.optString("subtitle"))
                + (link.isEmpty() ? "" : "\n" + link);
        a.share(msg);
    }

    private View infoChip(String icon, String text) {
        LinearLayout c = Ui.row(a);
        c.setBackground(Ui.rect(Ui.P.pool, 12));
        Ui.pad(c, 10, 6, 12, 7);
        c.addView(Ui.icon(a, icon, 16, Ui.P.accent));
        c.addView(Ui.text(a, text, 13, Ui.SEMI, Ui.P.accent),
                Ui.lp(Ui.WRAP, Ui.WRAP, 6, 0, 0, 0));
        return c;
    }

    private View check(String text) {
        LinearLayout r = Ui.row(a);
        FrameLayout box = new FrameLayout(a);
        box.setBackground(Ui.rect(Ui.P.primary, 8));
        box.addView(Ui.icon(a, "check", 14, Ui.P.onPrimary), Ui.flp(14, 14, Gravity.CENTER));
        r.addView(box, Ui.lp(24, 24));
        r.addView(Ui.body(a, text), Ui.lp(Ui.WRAP, Ui.WRAP, 10, 0, 0, 0));
        return r;
    }

    private View note(String text) {
        // Top gravity keeps the icon level with the first line when the text wraps.
        LinearLayout n = Ui.row(a);
        n.setGravity(Gravity.TOP);
        n.setBackground(Ui.rect(Ui.P.pool, 16));
        Ui.pad(n, 14, 12, 14, 12);
        n.addView(Ui.icon(a, "info", 18, Ui.P.accent));
        TextView t = Ui.text(a, text, 13, Ui.REGULAR, Ui.P.ink);
        t.setLineSpacing(0, 1.35f);
        n.addView(t, Ui.weight(1));
        ((LinearLayout.LayoutParams) t.getLayoutParams()).setMarginStart(Ui.dp(10));
        return n;
    }

    /**
     * The title and subtitle are kept to one line each, and a tap opens this offer through the
     * offer factory as a new detail screen.
     */
    private View miniOffer(JSONObject o) {
        LinearLayout r = Ui.row(a);
        Ui.press(r, Ui.rect(Ui.P.surface, 18, Ui.P.line, 1), 18);
        Ui.pad(r, 10, 10, 12, 10);
        Arch.Image img = new Arch.Image(a, Ui.P.pool).arch(0, Ui.dp(8));
        Img.pic(img, o, null);
        r.addView(img, Ui.lp(54, 62));
        LinearLayout txt = Ui.col(a);
        txt.addView(Ui.oneLine(Ui.text(a, o.optString("title"), 15, Ui.SEMI, Ui.P.ink)));
        txt.addView(Ui.oneLine(Ui.small(a, o.optString("subtitle"))));
        LinearLayout.LayoutParams lp = Ui.weight(1);
        lp.setMarginStart(Ui.dp(12));
        r.addView(txt, lp);
        r.addView(Ui.icon(a, "chevron-left", 18, Ui.P.faint));
        r.setOnClickListener(v -> a.open(offer(o)));
        return r;
    }
}

/*
 * Builds the contact page from site settings: a greeting with optional working hours, then a box
 * of contact rows (WhatsApp, up to two phones, support bot, e-mail) that falls back to an
 * empty-state notice when no row was added, an optional address card, a "follow us" box shown only
 * when it holds a link, and an optional about section. Rows are tapped to start the matching
 * action. Rows go into boxes made by group() through add(), which puts dividers between them.
 */
package com.zensario.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ContactScreen extends Screen {

    @Override
    View build() {
        final Page page = new Page(true, false, false);
        page.bar("تواصل معنا", null);

        page.add(Ui.h1(a, "نحن في خدمتك"), 6, 0);
        final String hours = a.site("hours");
        // An empty hours value swaps the "hours: …" line for a generic prompt, so the subtitle is
        // never a bare label.
        page.add(Ui.text(a, hours.isEmpty() ? "اختر الطريقة الأسهل لك." : "أوقات الدوام: " + hours, 15, Ui.REGULAR, Ui.P.muted), 4, 0);

        final LinearLayout group = group();
        // This row uses addView directly rather than add(): the box is still empty here, and add()
        // would not insert a divider anyway. The number gets a leading "+" and is wrapped by
        // Ui.ltr.
        if (a.hasWhatsapp()) group.addView(Ui.listRow(a, "message-circle", "واتساب", value(Ui.ltr("+" + a.site("whatsapp"))), new View.OnClickListener() {
            public void onClick(View v) { a.whatsapp(""); }
        }));
        // Keys are checked in order and blank ones are skipped. With only phone2 set, one call row
        // appears; with both set, two rows appear with a divider between them.
        final String[] phones = {"phone1", "phone2"};
        for (String key : phones) {
            // Kept as a final local so each click listener dials the number from its own pass of
            // the loop.
            final String phone = a.site(key);
            if (phone.isEmpty()) continue;
            add(group, Ui.listRow(a, "phone", "اتصال", value(Ui.ltr(phone)), new View.OnClickListener() {
                public void onClick(View v) { a.call(phone); }
            }));
        }
        if (!a.site("support_bot").isEmpty()) add(group, Ui.listRow(a, "send", "الدعم على تيليجرام", value("@" + a.site("support_bot")), new View.OnClickListener() {
            public void onClick(View v) { a.telegram("site"); }
        }));
        final String email = a.site("email");
        if (!email.isEmpty()) add(group, Ui.listRow(a, "mail", "البريد", value(Ui.ltr(email)), new View.OnClickListener() {
            public void onClick(View v) { a.email(email); }
        }));
        // A child count of zero means every contact value was blank, so the empty-state notice
        // takes the box's place with the same top margin.
        if (group.getChildCount() > 0) page.add(group, 18, 0);
        else page.add(Ui.empty(a, "phone", "بيانات التواصل غير مضبوطة بعد", "تُضاف من لوحة التحكم ← الإعدادات ← التواصل.", null, null), 18, 0);

        final String address = a.site("address");
        if (!address.isEmpty()) {
            final LinearLayout card = Ui.card(a);
            final LinearLayout line = Ui.row(a);
            line.addView(Ui.icon(a, "map-pin", 20, Ui.P.accent));
            line.addView(Ui.body(a, address), Ui.lp(Ui.WRAP, Ui.WRAP, 10, 0, 0, 0));
            card.addView(line);
            page.add(card, 12, 0);
        }

        final LinearLayout social = group();
        if (!a.site("telegram").isEmpty()) add(social, Ui.listRow(a, "send", "قناة تيليجرام", null, new View.OnClickListener() {
            // These three listeners read the URL again at tap time, while the website row below
            // uses the value captured during build.
            public void onClick(View v) { a.openUrl(a.site("telegram")); }
        }));
        if (!a.site("facebook").isEmpty()) add(social, Ui.listRow(a, "globe", "فيسبوك", null, new View.OnClickListener() {
            public void onClick(View v) { a.openUrl(a.site("facebook")); }
        }));
        if (!a.site("instagram").isEmpty()) add(social, Ui.listRow(a, "camera", "إنستغرام", null, new View.OnClickListener() {
            public void onClick(View v) { a.openUrl(a.site("instagram")); }
        }));
        final String web = a.site("url");
        if (!web.isEmpty()) add(social, Ui.listRow(a, "external-link", "الموقع الإلكتروني", null, new View.OnClickListener() {
            public void onClick(View v) { a.openUrl(web); }
        }));
        // The heading and box are added only together, so "تابعنا" never appears above an empty
        // box.
        if (social.getChildCount() > 0) {
            page.add(Ui.h2(a, "تابعنا"), 22, 0);
            page.add(social, 10, 0);
        }

        final String about = a.site("about");
        if (!about.isEmpty()) {
            final String title = a.site("about_title");
            // A blank about_title falls back to "عن " followed by the site name.
            page.add(Ui.h2(a, title.isEmpty() ? "عن " + a.siteName() : title), 22, 0);
            final TextView t = Ui.body(a, about);
            t.setTextColor(Ui.P.muted);
            page.add(t, 8, 0);
        }
        return page.root;
    }

    /**
     * Shared container style for both row boxes: a rounded surface with a one-unit outline and
     * small padding.
     */
    private LinearLayout group() {
        final LinearLayout box = Ui.col(a);
        box.setBackground(Ui.rect(Ui.P.surface, 20, Ui.P.line, 1));
        Ui.pad(box, 12, 2, 12, 2);
        return box;
    }

    // Adds a row, separating it from the previous one with a divider.
    private void add(LinearLayout box, View row) {
        // Only rows after the first get a divider, so three rows become five children: row,
        // divider, row, divider, row.
        if (box.getChildCount() > 0) box.addView(Ui.divider(a));
        box.addView(row);
    }

    /**
     * Trailing muted text shown at the end of a contact row, such as the number or handle.
     */
    private TextView value(String s) {
        final TextView t = Ui.text(a, s, 13, Ui.MEDIUM, Ui.P.muted);
        Ui.pad(t, 6, 0, 2, 0);
        return t;
    }
}

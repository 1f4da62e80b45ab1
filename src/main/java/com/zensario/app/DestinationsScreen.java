/*
 * Shows every destination from the home data's "destinations" array as a two-column grid of cards,
 * with a horizontally scrolling row of region chips above it that filters the grid. build creates
 * the page, the chip row and the grid once, then calls render; homeData calls render again when
 * new home data arrives. The region field is shared by render and the chip click handlers: a tap
 * stores the chip's value and calls render, which rebuilds both rows from scratch.
 */
package com.zensario.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// All destinations, optionally filtered by region chips.
final class DestinationsScreen extends Screen {
    private Page page;
    private LinearLayout chips, grid;
    /**
     * The empty string means no filter, and it is also the value of the "all" chip, so that chip
     * is selected whenever no region is chosen.
     */
    private String region = ""; // "" = all regions

    @Override
    View build() {
        page = new Page(true, false, false);
        page.bar("الوجهات", null);
        chips = Ui.row(a);
        Ui.pad(chips, 20, 0, 20, 0);
        page.body.addView(Ui.hscroll(a, chips), Ui.lp(Ui.MATCH, Ui.WRAP, 0, 6, 0, 0));
        grid = Ui.col(a);
        page.add(grid, 16, 0);
        render();
        return page.root;
    }

    @Override
    void homeData() {
        render();
    }

    private void render() {
        // Null home data and a missing or empty array are handled the same way: the grid shows
        // only the empty state.
        JSONArray all = a.home == null ? null : a.home.optJSONArray("destinations");
        // Both containers are cleared on every render, so chips and rows do not pile up when
        // render runs again.
        chips.removeAllViews();
        grid.removeAllViews();
        if (all == null || all.length() == 0) {
            grid.addView(Ui.empty(a, "map", "لا توجد وجهات بعد",
                    "تُضاف الوجهات من لوحة التحكم.", null, null));
            return;
        }
        // Region chips only for non-empty regions, shown when there is more than one.
        List<String> regions = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            // Only distinct regions are kept, in first-seen order; for example, regions A, B, A
            // give the chips all, A and B.
            String r = all.optJSONObject(i).optString("region");
            if (!r.isEmpty() && !regions.contains(r)) regions.add(r);
        }
        // With zero or one non-empty region no chips are shown, so a stored region is cleared, as
        // is one that the new data no longer holds.
        if (regions.size() < 2 || !regions.contains(region)) region = "";
        if (regions.size() > 1) {
            addChip("", "الكل");
            for (String r : regions) addChip(r, r);
        }
        List<JSONObject> shown = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.optJSONObject(i);
            // With region empty, every destination is shown; otherwise only those whose region
            // string matches exactly.
            if (region.isEmpty() || region.equals(d.optString("region"))) shown.add(d);
        }
        // Two-column grid; cell width in dp.
        int cell = Math.round((a.getResources().getDisplayMetrics().widthPixels - Ui.dp(52))
                / 2f / a.getResources().getDisplayMetrics().density);
        // Cell width is half of (screen pixels minus Ui.dp(52)), converted to dp; for example,
        // 1080 px at density 3 with Ui.dp(52) = 156 gives 462 px and 154 dp, and a card height of
        // 177. The loop steps by two, so each pass builds one row.
        for (int i = 0; i < shown.size(); i += 2) {
            LinearLayout r = Ui.row(a);
            r.setGravity(android.view.Gravity.TOP);
            for (int k = 0; k < 2; k++) {
                LinearLayout.LayoutParams lp = Ui.weight(1);
                // Only the second column gets a start margin, which leaves a 12 dp gap between the
                // two cards.
                if (k == 1) lp.setMarginStart(Ui.dp(12));
                // When the count is odd, the last row gets an empty View with the same weight, so
                // the lone card keeps half the width; for example, 5 destinations give 3 rows.
                if (i + k < shown.size()) r.addView(HomeScreen.destCard(a, shown.get(i + k),
                        cell, Math.round(cell * 1.15f)), lp);
                else r.addView(new View(a), lp);
            }
            // Rows after the first get a 16 dp top margin.
            grid.addView(r, Ui.lp(Ui.MATCH, Ui.WRAP, 0, i == 0 ? 0 : 16, 0, 0));
        }
    }

    private void addChip(String value, String label) {
        // A chip is drawn as selected when its value equals the current region.
        TextView c = Ui.chip(a, label, value.equals(region));
        LinearLayout.LayoutParams lp = Ui.lp(Ui.WRAP, Ui.WRAP);
        // The start margin goes only on chips after the first, so the row has no leading gap.
        if (chips.getChildCount() > 0) lp.setMarginStart(Ui.dp(8));
        c.setOnClickListener(v -> {
            // Setting region before calling render lets the rebuilt chips show the new selection
            // and the grid show the filtered set.
            region = value;
            render();
        });
        chips.addView(c, lp);
    }
}

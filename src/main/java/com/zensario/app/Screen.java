package com.zensario.app;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * One page in the app.
 */
abstract class Screen {

    AppActivity a;
    View view;
    boolean alive = true;            // false once closed, so a late callback can skip painting

    /** The root view for this screen. */
    abstract View build();

    /** Back press. Returns true if the screen handled it. */
    boolean back() { return false; }

    // Lifecycle hooks with do-nothing defaults — only a few screens react to these.

    /** Marks the screen as closed. */
    void destroyed() { alive = false; }

    void shown() { }

    /** The tab this screen belongs to, or -1 for none. */
    int tab() { return -1; }

    void homeData() { }

    /** The unread-notifications count. */
    void unread(int count) { }

    boolean nav() { return false; }

    void account() { }

    /** Handles an ended session or a forced password change. Returns true if it handled the error. */
    boolean common(Api.Err e) {
        // An ended session is checked before a forced password change, so it wins when both are
        // set.
        if (e.login) { a.sessionEnded(); return true; }
        if (e.mustChange) { a.forcePassword(); return true; }
        return false;
    }

    /** A centered error view (offline or failed load) with a retry button. */
    View errorView(Api.Err e, Runnable retry) {
        // Offline errors get the wifi-off icon and title. Every other failure is shown as a failed
        // load with the server message.
        return Ui.empty(a, e.offline ? "wifi-off" : "circle-alert",
                e.offline ? "لا يوجد اتصال" : "تعذّر التحميل", e.message, "إعادة المحاولة",
                v -> retry.run());
    }

    /** Replaces the contents of a page's body with one full-width view. */
    void state(LinearLayout body, View view) {
        // Clears the body first, so the view becomes its only child.
        body.removeAllViews();
        body.addView(view, Ui.lp(Ui.MATCH, Ui.WRAP));
    }

    /**
     * A standard screen page: an optional top bar, a scrolling body (optionally wrapped in
     * pull-to-refresh) and an optional bottom bar.
     */
    final class Page {
        final LinearLayout root;     // the page's root view
        final LinearLayout top;      // top bar row (null if the page has none)
        final ScrollView scroll;     // the scrolling area (always present)
        final Pull pull;             // non-null only when {@code pull=true} was passed
        final LinearLayout body;     // the content column — add your views into this
        final LinearLayout bottom;   // bottom bar row (null without {@code bot})

        Page(boolean bar, boolean bot, boolean pull) {
            root = Ui.col(a);
            root.setBackgroundColor(Ui.P.bg);

            if (bar) {
                top = Ui.row(a);
                Ui.pad(top, 20, 12, 20, 10);
                top.setBackgroundColor(Ui.P.bg);
                root.addView(top, Ui.lp(Ui.MATCH, Ui.WRAP));
            } else {
                top = null;
            }

            // The scroll view is built first so it can be wrapped by the pull view.
            scroll = new ScrollView(a);
            // Stretches short content, such as an error or empty view, to the full visible height.
            scroll.setFillViewport(true);
            scroll.setClipToPadding(false);
            scroll.setVerticalScrollBarEnabled(false);
            body = Ui.col(a);
            Ui.pad(body, 0, 0, 0, 28);
            scroll.addView(body, new FrameLayout.LayoutParams(Ui.MATCH, Ui.WRAP));

            if (pull) {
                this.pull = new Pull(a, scroll);
                // Height 0 with weight 1 makes the scroll area take all space left between the top
                // and bottom bars.
                root.addView(this.pull, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
            } else {
                this.pull = null;
                root.addView(scroll, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
            }

            if (bot) {
                bottom = Ui.row(a);
                Ui.pad(bottom, 20, 12, 20, 16);
                bottom.setBackgroundColor(Ui.P.surface);
                View line = Ui.divider(a);
                line.setBackgroundColor(Ui.P.line);
                root.addView(line);
                root.addView(bottom, Ui.lp(Ui.MATCH, Ui.WRAP));
            } else {
                // Final fields must be assigned on every branch, hence the explicit null.
                this.bottom = null;
            }
        }

        /** Fills the top bar with "back arrow · title · {@code trailing}" or a mirror spacer. Returns the title. */
        TextView bar(String title, View trailing) {
            // Needs a page built with bar=true. Without it, top is null and this call throws.
            top.addView(Ui.square(a, "arrow-right", "رجوع", v -> a.onBackPressed()));
            TextView t = Ui.text(a, title, 16, Ui.SEMI, Ui.P.ink);
            t.setGravity(Gravity.CENTER);
            Ui.oneLine(t);
            top.addView(t, Ui.weight(1));
            if (trailing != null) top.addView(trailing);
            else top.addView(new View(a), Ui.lp(48, 48));   // a mirror to keep the title centered
            return t;
        }

        /** Appends a child to the body with 20dp side margins and the given top and bottom margins. */
        <T extends View> T add(T child, int above, int below) {
            body.addView(child, Ui.lp(Ui.MATCH, Ui.WRAP, 20, above, 20, below));
            return child;
        }

        /** Appends a child that reaches the edges with no margins. */
        <T extends View> T addFull(T child) {
            body.addView(child, Ui.lp(Ui.MATCH, Ui.WRAP));
            return child;
        }
    }
}

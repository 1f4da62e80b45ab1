/*
 * Pull-to-refresh wrapper around a ScrollView with a floating spinner knob. onInterceptTouchEvent
 * takes over a gesture only when a listener is set, no refresh is running, the scroll is at its
 * top and the finger has moved down past the touch slop. onTouchEvent then moves, fades and
 * rotates the knob. On release it either calls spin() and listener.refresh() or hides the knob
 * with done(). busy stays true, blocking new pulls, until the caller calls done().
 */
package com.zensario.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

/**
 * سحب لأسفل لتحديث الشاشة. لا يلتقط اللمسة إلا إذا كانت الشاشة عند أعلاها.
 */
final class Pull extends FrameLayout {

    interface Listener {
        void refresh();
    }

    final ScrollView scroll;
    private final FrameLayout knob;
    private final int slop;

    /**
     * Knob diameter; reach is the pull distance at which the knob is fully shown.
     */
    private final int size = Ui.dp(40);
    private final int reach = Ui.dp(84);

    private Listener listener;
    private float startY;
    private boolean dragging, busy;
    private float pulled;

    Pull(Context c, ScrollView scroll) {
        super(c);
        this.scroll = scroll;
        this.slop = ViewConfiguration.get(c).getScaledTouchSlop();

        addView(scroll, new LayoutParams(Ui.MATCH, Ui.MATCH));

        knob = new FrameLayout(c);
        knob.setBackground(Ui.rect(Ui.P.surface, 20, Ui.P.line, 1));
        knob.setElevation(Ui.dp(3));
        ProgressBar pb = new ProgressBar(c);
        pb.setIndeterminateTintList(ColorStateList.valueOf(Ui.P.accent));
        knob.addView(pb, new LayoutParams(Ui.dp(24), Ui.dp(24), Gravity.CENTER));
        addView(knob, new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // Hidden position: the knob's own height plus 8dp above the top edge.
        knob.setTranslationY(-size - Ui.dp(8));
        knob.setAlpha(0);
    }

    void listen(Listener l) {
        this.listener = l;
    }

    void done() {
        // The refresh owner must call this when loading ends, or later pulls stay blocked.
        busy = false;
        knob.animate().translationY(-size - Ui.dp(8)).alpha(0).setDuration(200).start();
    }

    /** يُظهر مؤشر التحميل ويمنع سحباً جديداً حتى done(). */
    void spin() {
        busy = true;
        // Parks the visible knob 14dp below the top while loading.
        knob.animate().translationY(Ui.dp(14)).alpha(1).setDuration(150).start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (listener == null || busy) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = e.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && scroll.getScrollY() <= 0 && e.getY() - startY > slop) {
                    dragging = true;
                    // Resetting startY makes the pull distance count from the takeover point, not
                    // from the first touch.
                    startY = e.getY();
                    return true; // يستولي، وإلا تمرّرت الشاشة تحت الإصبع.
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Gestures that were not taken over get the default handling.
        if (!dragging) return super.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // مقاومة: يتحرك المؤشر أبطأ من الإصبع.
                pulled = Math.max(0, (e.getY() - startY) * 0.55f);
                float t = Math.min(pulled, reach);
                // At full reach the knob's top sits 84dp - 40dp = 44dp below the top edge.
                knob.setTranslationY(t - size);
                knob.setAlpha(Math.min(1f, pulled / reach));
                knob.setRotation(pulled * 1.5f);
                return true;
            case MotionEvent.ACTION_UP:
                dragging = false;
                // The threshold is 0.8 × 84dp = 67.2dp of pull, which is about 122dp of finger
                // travel at the 0.55 factor.
                if (pulled >= reach * 0.8f) {
                    spin();
                    listener.refresh();
                } else {
                    done();
                }
                pulled = 0;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                done();
                pulled = 0;
                return true;
            default:
                return true;
        }
    }
}

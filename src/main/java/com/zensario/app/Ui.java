/*
 * Builds the app's views in code: static helpers create layouts, text, shapes, buttons,
 * bottom-sheet dialogs and labelled input fields, all sized in dp and coloured from the shared
 * palette P. init should run first with an Activity. It sets P, reads the display density and the
 * capped font scale, and loads the four bundled font weights once. Before that, dp uses a density
 * of 3 and font returns the platform default. Higher-level builders compose the primitives: button
 * and chip call text, rect and press, while confirm and choose build a column and pass it to
 * sheet, which wraps it in a bottom-anchored Dialog. Field keeps its bordered box in step with
 * focus and error state.
 */
package com.zensario.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Widget factory for the programmatic UI. */
final class Ui {
  /**
   * These are the negative LayoutParams constants; lp and flp treat exactly these two values as
   * sentinels and pass them through without dp scaling.
   */
  static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT, MATCH = LinearLayout.LayoutParams.MATCH_PARENT;

  /**
   * Every builder reads the palette at call time, so views built before init replaces it keep the
   * colours of this default.
   */
  static Pal P = Pal.of(false);
  /**
   * These defaults apply until init runs; with them, dp(10) returns 30.
   */
  private static float density = 3f, fontScale = 1f;

  private Ui() {}

  /**
   * Later calls replace the palette, density and font scale, but fonts load only on the first call
   * with an empty slot 0.
   */
  static void init(Activity a, Pal palette) {
    P = palette;
    density = a.getResources().getDisplayMetrics().density;
    // System font scale, capped at 1.3.
    fontScale = Math.min(1.3f, a.getResources().getConfiguration().fontScale);
    if (FONTS[0] == null) {
      String[] files = {"400", "500", "600", "700"};
      // Each weight loads on its own. A file that fails falls back to the default typeface for 400
      // and 500, and to default bold for 600 and 700.
      for (int i = 0; i < 4; i++) try {
        FONTS[i] = Typeface.createFromAsset(a.getAssets(), "fonts/ReadexPro-" + files[i] + ".ttf");
      } catch (Exception e) {
        FONTS[i] = (i >= 2) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
      }
    }
  }

  /**
   * Rounds to the nearest pixel; at density 2.75, dp(10) = round(27.5) = 28.
   */
  static int dp(float v) {
    return Math.round(v * density);
  }

  /* ---------- typography (Readex Pro, bundled in assets) ---------- */

  static final int REGULAR = 0, MEDIUM = 1, SEMI = 2, BOLD = 3;
  private static final Typeface[] FONTS = new Typeface[4];

  static Typeface font(int weight) {
    // Weight is clamped to 0..3, so 7 yields the BOLD slot and -1 yields REGULAR; an empty slot
    // before init gives the platform default.
    Typeface t = FONTS[Math.max(0, Math.min(3, weight))];
    return t != null ? t : Typeface.DEFAULT;
  }

  // Wraps text in an LTR isolate so the bidi algorithm can't reorder its digits inside Arabic text.
  static String ltr(String s) {
    return "\u2066" + s + "\u2069"; // LRI ... PDI
  }

  /* ---------- primitives ---------- */

  static LinearLayout col(android.content.Context c) {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  static LinearLayout row(android.content.Context c) {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.HORIZONTAL);
    l.setGravity(Gravity.CENTER_VERTICAL);
    return l;
  }

  static LinearLayout.LayoutParams lp(int w, int h) {
    // MATCH and WRAP pass through unchanged; any other value, including 0, is taken as dp. Other
    // negative values would be scaled like sizes.
    int mw = w == MATCH || w == WRAP ? w : dp(w), mh = h == MATCH || h == WRAP ? h : dp(h);
    return new LinearLayout.LayoutParams(mw, mh);
  }

  /**
   * Start and end margins follow layout direction, so they swap sides under RTL; top and bottom do
   * not.
   */
  static LinearLayout.LayoutParams lp(int w, int h, int start, int t, int end, int b) {
    LinearLayout.LayoutParams p = lp(w, h);
    p.setMarginStart(dp(start));
    p.topMargin = dp(t);
    p.setMarginEnd(dp(end));
    p.bottomMargin = dp(b);
    return p;
  }

  static LinearLayout.LayoutParams weight(float w) {
    // Zero width plus a weight lets a horizontal LinearLayout share its leftover width among
    // weighted children.
    return new LinearLayout.LayoutParams(0, WRAP, w);
  }

  /**
   * Uses the same sentinel rule as lp, but produces FrameLayout params whose gravity positions the
   * child inside its frame.
   */
  static FrameLayout.LayoutParams flp(int w, int h, int gravity) {
    int mw = w == MATCH || w == WRAP ? w : dp(w), mh = h == MATCH || h == WRAP ? h : dp(h);
    return new FrameLayout.LayoutParams(mw, mh, gravity);
  }

  /** In RTL, keeps the row scrolled to its start (right) edge as its scroll range changes. */
  static final class RtlScroll extends HorizontalScrollView {
    /**
     * Last computed scroll range; -1 means no RTL layout has happened yet, which forces the first
     * jump to the edge.
     */
    private int lastRange = -1;

    RtlScroll(android.content.Context c) {
      super(c);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      super.onLayout(changed, l, t, r, b);
      if (getChildCount() == 0 || getLayoutDirection() != LAYOUT_DIRECTION_RTL) return;
      // Range is the child width minus the inner viewport, floored at 0: a 900 px child in a 400
      // px view with 20 px side padding gives 900 − 360 = 540.
      int range = Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
      // An unchanged range leaves the user's scroll position alone on ordinary re-layouts.
      if (range == lastRange) return;
      // Jump to the right edge on first layout, or when the view was already at the old edge.
      if (lastRange < 0 || getScrollX() >= lastRange) scrollTo(range, 0);
      // Recorded even when no jump happens: with lastRange 540 and scrollX 200, a new range of 700
      // does not scroll, because the user had moved away from the edge.
      lastRange = range;
    }
  }

  /**
   * Wraps the row in RtlScroll with the scrollbar and overscroll glow off; clipToPadding false
   * lets children draw into any padding the caller adds.
   */
  static HorizontalScrollView hscroll(android.content.Context c, LinearLayout row) {
    HorizontalScrollView h = new RtlScroll(c);
    h.setHorizontalScrollBarEnabled(false);
    h.setClipToPadding(false);
    h.setOverScrollMode(View.OVER_SCROLL_NEVER);
    h.addView(row, new FrameLayout.LayoutParams(WRAP, WRAP));
    return h;
  }

  /**
   * Full-width blank view used as a vertical gap of h dp.
   */
  static View space(android.content.Context c, int h) {
    View v = new View(c);
    v.setLayoutParams(lp(MATCH, h));
    return v;
  }

  /** Sets sp text as dp times the capped font scale, so the system scale counts only up to 1.3. */
  static void textSize(TextView v, float sp) {
    // For example, 15 sp at a system scale of 1.5 becomes 15 × 1.3 = 19.5 dp, and at 0.85 it
    // becomes 12.75 dp.
    v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp * fontScale);
  }

  static void pad(View v, int h, int t, int e, int b) {
    // Padding is relative: h is the start side and e the end side, so under RTL h lands on the
    // right.
    v.setPaddingRelative(dp(h), dp(t), dp(e), dp(b));
  }

  /**
   * All label helpers go through this base builder. It sets size through textSize, the typeface
   * through font, and a 1.1 line-spacing multiplier that body and empty overwrite afterwards.
   */
  static TextView text(android.content.Context c, CharSequence t, float sp, int weight, int color) {
    TextView v = new TextView(c);
    v.setText(t);
    textSize(v, sp);
    v.setTypeface(font(weight));
    v.setTextColor(color);
    v.setLineSpacing(0, 1.1f);
    return v;
  }

  static TextView h1(android.content.Context c, CharSequence t) {
    return text(c, t, 25f, BOLD, P.ink);
  }

  static TextView h2(android.content.Context c, CharSequence t) {
    return text(c, t, 18f, SEMI, P.ink);
  }

  static TextView body(android.content.Context c, CharSequence t) {
    TextView v = text(c, t, 15f, REGULAR, P.ink);
    // setLineSpacing replaces the 1.1 multiplier set by text; the two values do not compound.
    v.setLineSpacing(0, 1.3f);
    return v;
  }

  static TextView small(android.content.Context c, CharSequence t) {
    return text(c, t, 13f, REGULAR, P.muted);
  }

  /**
   * Mutates and returns the same view, so it can wrap any builder call inline.
   */
  static TextView oneLine(TextView v) {
    v.setMaxLines(1);
    v.setEllipsize(TextUtils.TruncateAt.END);
    return v;
  }

  /* ---------- shapes ---------- */

  static GradientDrawable rect(int color, float radiusDp) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    // The radius is given in dp; chip and pill pass 999 to get fully rounded ends.
    d.setCornerRadius(dp(radiusDp));
    return d;
  }

  static GradientDrawable rect(int color, float radiusDp, int strokeColor, float strokeDp) {
    GradientDrawable d = rect(color, radiusDp);
    // The stroke is at least 1 px, so a width that rounds to 0 on a low-density screen still
    // draws.
    d.setStroke(Math.max(1, dp(strokeDp)), strokeColor);
    return d;
  }

  /** Ripple over the content, masked to a rounded rect of the given corner radius. */
  static void press(View v, Drawable content, float cornerDp) {
    // Only the mask's shape matters: the opaque white rounded rect limits the ripple to the
    // content's rounded outline.
    GradientDrawable mask = rect(0xFFFFFFFF, cornerDp);
    RippleDrawable r = new RippleDrawable(ColorStateList.valueOf(P.ripple), content, mask);
    v.setBackground(r);
    // Made clickable and focusable here, so the ripple gets press and focus states even on views
    // without their own listener.
    v.setClickable(true);
    v.setFocusable(true);
  }

  /**
   * This variant takes a ready-made mask; listRow and choose use it with transparent or tinted
   * content and a separate rounded mask.
   */
  static void press(View v, Drawable content, Drawable mask) {
    v.setBackground(new RippleDrawable(ColorStateList.valueOf(P.ripple), content, mask));
    v.setClickable(true);
    v.setFocusable(true);
  }

  /* ---------- icons (drawables named i_<name>) ---------- */

  static int iconRes(android.content.Context c, String name) {
    // Null or empty names give 0, the same value getIdentifier returns for an unknown name.
    if (name == null || name.isEmpty()) return 0;
    // Hyphens become underscores to fit resource naming, so "chevron-left" looks up
    // i_chevron_left.
    return c.getResources().getIdentifier("i_" + name.replace('-', '_'), "drawable", c.getPackageName());
  }

  static Drawable iconDrawable(android.content.Context c, String name, int color) {
    int id = iconRes(c, name);
    if (id == 0) id = iconRes(c, "sparkles"); // unknown name: fall back to a neutral mark
    Drawable d = c.getDrawable(id);
    if (d == null) return new ColorDrawable(Color.TRANSPARENT);
    // mutate() gives this drawable its own state, so the tint does not spread to other users of
    // the same cached drawable.
    d = d.mutate();
    d.setTint(color);
    return d;
  }

  static ImageView icon(android.content.Context c, String name, float sizeDp, int color) {
    ImageView v = new ImageView(c);
    v.setImageDrawable(iconDrawable(c, name, color));
    // The size is rounded to whole dp before lp scales it, so 18.5 becomes 19 dp.
    v.setLayoutParams(lp(Math.round(sizeDp), Math.round(sizeDp)));
    v.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // The icon is decorative; the buttons and fields around it carry the text or
    // contentDescription.
    v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return v;
  }

  /** Icon centred on an Arch-shaped fill. */
  static FrameLayout archIcon(android.content.Context c, String name, float sizeDp, int bg, int fg) {
    FrameLayout f = new FrameLayout(c);
    // For sizeDp 76, the fill gets dp(19.76) px as its third argument and the icon is 38 dp.
    f.setBackground(new Arch.Fill(bg, 0, dp(sizeDp * 0.26f)));
    ImageView i = icon(c, name, sizeDp * 0.5f, fg);
    // Replaces the LinearLayout params set by icon() with FrameLayout params, because the parent
    // here is a FrameLayout.
    i.setLayoutParams(flp(Math.round(sizeDp * 0.5f), Math.round(sizeDp * 0.5f), Gravity.CENTER));
    f.addView(i);
    f.setLayoutParams(lp(Math.round(sizeDp), Math.round(sizeDp)));
    return f;
  }

  /* ---------- widgets ---------- */

  static TextView button(android.content.Context c, String label, int fill, int fg,
                         View.OnClickListener click) {
    // Buttons fill the width and are at least 54 dp tall; the ripple mask uses the same 16 dp
    // radius as the fill, so the press stays inside the shape.
    TextView b = text(c, label, 16f, SEMI, fg);
    b.setGravity(Gravity.CENTER);
    b.setMinHeight(dp(54));
    pad(b, 18, 6, 18, 6);
    press(b, rect(fill, 16), 16);
    b.setOnClickListener(click);
    b.setLayoutParams(lp(MATCH, WRAP));
    return b;
  }

  static TextView primary(android.content.Context c, String label, View.OnClickListener click) {
    return button(c, label, P.primary, P.onPrimary, click);
  }

  static TextView secondary(android.content.Context c, String label, View.OnClickListener click) {
    return button(c, label, P.pool, P.accent, click);
  }

  /** Button with an icon + label; the whole row is tappable. */
  static LinearLayout iconButton(android.content.Context c, String iconName, String label,
                                 int fill, int fg, View.OnClickListener click) {
    // The ripple and listener sit on the row itself, so a tap on the icon or the label reaches
    // click.
    LinearLayout r = row(c);
    r.setGravity(Gravity.CENTER);
    r.setMinimumHeight(dp(54));
    pad(r, 14, 6, 14, 6);
    press(r, rect(fill, 16), 16);
    r.addView(icon(c, iconName, 20f, fg));
    TextView t = text(c, label, 15f, SEMI, fg);
    t.setLayoutParams(lp(WRAP, WRAP, 8, 0, 0, 0));
    r.addView(t);
    r.setOnClickListener(click);
    // The label doubles as the contentDescription for the whole row.
    r.setContentDescription(label);
    return r;
  }

  /** Square icon-only button with a contentDescription (48dp touch target). */
  static FrameLayout square(android.content.Context c, String iconName, String desc,
                            View.OnClickListener click) {
    // A 48 dp square with a 1 px-or-more outline and a centred 22 dp icon; desc is the only
    // accessible text, since the icon is hidden.
    FrameLayout f = new FrameLayout(c);
    press(f, rect(P.surface, 16, P.line, 1), 16);
    ImageView i = icon(c, iconName, 22f, P.ink);
    i.setLayoutParams(flp(22, 22, Gravity.CENTER));
    f.addView(i);
    f.setLayoutParams(lp(48, 48));
    f.setContentDescription(desc);
    f.setOnClickListener(click);
    return f;
  }

  /** Numeric badge (>99 → 99+). */
  static TextView badge(android.content.Context c, int count) {
    // For example, 150 shows "99+" and 7 shows "7"; there is no lower bound, so -3 shows "-3".
    TextView b = text(c, count > 99 ? "99+" : String.valueOf(count), 11f, BOLD, P.onAmber);
    b.setGravity(Gravity.CENTER);
    b.setMinWidth(dp(18));
    b.setPadding(dp(4), 0, dp(4), 0);
    b.setBackground(rect(P.amber, 9));
    b.setIncludeFontPadding(false);
    return b;
  }

  static TextView chip(android.content.Context c, String label, boolean active) {
    // An active chip gets the primary fill and SEMI weight; an inactive one gets a surface fill
    // with an outline and MEDIUM weight.
    TextView chip = text(c, label, 14f, active ? SEMI : MEDIUM, active ? P.onPrimary : P.ink);
    chip.setGravity(Gravity.CENTER);
    chip.setMinHeight(dp(40));
    pad(chip, 16, 0, 16, 0);
    press(chip, active ? rect(P.primary, 999) : rect(P.surface, 999, P.line, 1), 999);
    return chip;
  }

  static TextView pill(android.content.Context c, String label, int bg, int fg) {
    TextView p = text(c, label, 12f, SEMI, fg);
    p.setBackground(rect(bg, 999));
    pad(p, 10, 3, 10, 4);
    p.setIncludeFontPadding(false);
    p.setGravity(Gravity.CENTER);
    return p;
  }

  static TextView tag(android.content.Context c, String label, int bg, int fg) {
    TextView p = text(c, label, 12f, MEDIUM, fg);
    p.setBackground(rect(bg, 8));
    pad(p, 9, 3, 9, 4);
    p.setIncludeFontPadding(false);
    return p;
  }

  static TextView statusPill(android.content.Context c, String status, String label) {
    // The pair from P.status supplies the background in slot 0 and the text colour in slot 1.
    int[] s = P.status(status);
    return pill(c, label, s[0], s[1]);
  }

  static LinearLayout card(android.content.Context c) {
    LinearLayout f = col(c);
    f.setBackground(rect(P.surface, 20, P.line, 1));
    pad(f, 14, 14, 14, 14);
    return f;
  }

  /**
   * Same shape and padding as card, but with a ripple and a click listener.
   */
  static LinearLayout pressCard(android.content.Context c, View.OnClickListener click) {
    LinearLayout f = col(c);
    press(f, rect(P.surface, 20, P.line, 1), 20);
    pad(f, 14, 14, 14, 14);
    f.setOnClickListener(click);
    return f;
  }

  static View divider(android.content.Context c) {
    View v = new View(c);
    v.setBackgroundColor(P.line2);
    v.setLayoutParams(lp(MATCH, 1));
    // Reapplied after lp because dp(1) rounds to 0 below density 0.5; this keeps the line at least
    // 1 px.
    v.getLayoutParams().height = Math.max(1, dp(1));
    return v;
  }

  static LinearLayout header(android.content.Context c, String title, String action, View.OnClickListener click) {
    LinearLayout r = row(c);
    TextView t = h2(c, title);
    t.setLayoutParams(weight(1));
    r.addView(t);
    // The action link is optional, and its padding has no end side, so it sits flush with the
    // row's end edge.
    if (action != null) {
      TextView a = text(c, action, 14f, SEMI, P.accent);
      pad(a, 8, 8, 0, 8);
      a.setOnClickListener(click);
      a.setBackground(null);
      r.addView(a);
    }
    return r;
  }

  static LinearLayout listRow(android.content.Context c, String iconName, String label, View trailing,
                              View.OnClickListener click) {
    LinearLayout r = row(c);
    r.setMinimumHeight(dp(56));
    // Rows without a listener get no ripple and no trailing chevron.
    if (click != null) {
      press(r, new ColorDrawable(Color.TRANSPARENT), rect(0xFFFFFFFF, 12));
      r.setOnClickListener(click);
    }
    FrameLayout sq = new FrameLayout(c);
    sq.setBackground(rect(P.pool, 10));
    ImageView i = icon(c, iconName, 18f, P.accent);
    i.setLayoutParams(flp(18, 18, Gravity.CENTER));
    sq.addView(i);
    sq.setLayoutParams(lp(36, 36));
    r.addView(sq);
    TextView t = text(c, label, 15f, REGULAR, P.ink);
    t.setLayoutParams(weight(1));
    ((LinearLayout.LayoutParams) t.getLayoutParams()).setMarginStart(dp(12));
    r.addView(t);
    if (trailing != null) r.addView(trailing);
    else if (click != null) r.addView(icon(c, "chevron-left", 18f, P.faint));
    return r;
  }

  /* ---------- loading ---------- */

  static View loading(android.content.Context c) {
    // Fixed 220 dp tall placeholder with a 36 dp spinner tinted from the palette.
    FrameLayout f = new FrameLayout(c);
    ProgressBar pb = new ProgressBar(c);
    pb.setIndeterminateTintList(ColorStateList.valueOf(P.accent));
    pb.setLayoutParams(flp(36, 36, Gravity.CENTER));
    f.addView(pb);
    f.setLayoutParams(lp(MATCH, 220));
    return f;
  }

  static LinearLayout empty(android.content.Context c, String iconName, String title, String body,
                            String actionLabel, View.OnClickListener click) {
    // The title is always added; the body only when it is non-empty, and the action button only
    // when actionLabel is non-null.
    LinearLayout f = col(c);
    f.setGravity(Gravity.CENTER_HORIZONTAL);
    pad(f, 32, 40, 32, 40);
    f.addView(archIcon(c, iconName, 76f, P.pool, P.accent));
    TextView t = text(c, title, 18f, SEMI, P.ink);
    t.setGravity(Gravity.CENTER);
    t.setLayoutParams(lp(WRAP, WRAP, 0, 18, 0, 0));
    f.addView(t);
    if (body != null && !body.isEmpty()) {
      TextView b = text(c, body, 14f, REGULAR, P.muted);
      b.setGravity(Gravity.CENTER);
      b.setLineSpacing(0, 1.35f);
      b.setLayoutParams(lp(WRAP, WRAP, 0, 6, 0, 0));
      f.addView(b);
    }
    if (actionLabel != null) {
      TextView a = primary(c, actionLabel, click);
      a.setLayoutParams(lp(WRAP, WRAP, 0, 22, 0, 0));
      // The button keeps its WRAP width but is never narrower than 200 dp.
      a.setMinWidth(dp(200));
      f.addView(a);
    }
    return f;
  }

  /* ---------- bottom sheet ---------- */

  static Dialog sheet(Activity a, String title, View content) {
    Dialog d = new Dialog(a);
    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout f = col(a);
    // The sheet's column is forced RTL whatever the activity's direction.
    f.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(P.surface);
    // The radii are four x/y pairs clockwise from top-left, so only the top two corners get 26 dp.
    bg.setCornerRadii(new float[]{dp(26), dp(26), dp(26), dp(26), 0, 0, 0, 0});
    f.setBackground(bg);
    pad(f, 20, 10, 20, 24);
    View grab = new View(a);
    grab.setBackground(rect(P.line, 3));
    LinearLayout.LayoutParams gp = lp(40, 5, 0, 0, 0, 14);
    gp.gravity = Gravity.CENTER_HORIZONTAL;
    grab.setLayoutParams(gp);
    f.addView(grab);
    if (title != null) {
      TextView t = text(a, title, 18f, BOLD, P.ink);
      t.setLayoutParams(lp(MATCH, WRAP, 0, 0, 0, 12));
      f.addView(t);
    }
    f.addView(content);
    // The dialog is returned unshown; confirm and choose call show themselves.
    d.setContentView(f);
    Window w = d.getWindow();
    if (w != null) {
      // A transparent window background lets only the rounded column show.
      w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      w.setLayout(MATCH, WRAP);
      w.setGravity(Gravity.BOTTOM);
      w.setDimAmount(P.dark ? 0.6f : 0.45f);
      w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      w.setWindowAnimations(android.R.style.Animation_InputMethod);
      // Resize mode shrinks the window when the keyboard opens instead of covering fields inside
      // the sheet.
      w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    return d;
  }

  /* ---------- dialogs: sheet + button rows ---------- */

  interface Done {
    void run();
  }

  /** Reusable confirmation. Non-destructive default; destructive uses the red pair. */
  static Dialog confirm(Activity a, String title, String body, String confirmLabel, boolean destructive,
                        Done yes) {
    LinearLayout f = col(a);
    if (body != null) {
      TextView b = body(a, body);
      b.setTextColor(P.muted);
      b.setLayoutParams(lp(MATCH, WRAP, 0, 0, 0, 18));
      f.addView(b);
    }
    // This one-slot array lets the click lambdas reach a dialog created after the buttons. dh[0]
    // is set before show, so it is filled by the time a tap arrives.
    final Dialog[] dh = new Dialog[1];
    f.addView(button(a, confirmLabel, destructive ? P.redSoft : P.primary,
        destructive ? P.red : P.onPrimary, v -> {
          // The sheet is dismissed before yes runs, so the callback can open another dialog.
          dh[0].dismiss();
          yes.run();
        }));
    // The second button only dismisses; yes is not called.
    TextView back = button(a, "تراجع", P.surface, P.muted, v -> dh[0].dismiss());
    back.setLayoutParams(lp(MATCH, WRAP, 0, 6, 0, 0));
    f.addView(back);
    dh[0] = sheet(a, title, f);
    dh[0].show();
    return dh[0];
  }

  /** Choice list. */
  interface Pick {
    void picked(int index);
  }

  /**
   * Only the row at index selected gets the tint, semibold text and check; a value like -1
   * highlights nothing.
   */
  static Dialog choose(Activity a, String title, String[] items, int selected, Pick pick) {
    LinearLayout f = col(a);
    final Dialog[] dh = new Dialog[1];
    for (int i = 0; i < items.length; i++) {
      LinearLayout r = row(a);
      r.setMinimumHeight(dp(54));
      pad(r, 12, 0, 12, 0);
      press(r, i == selected ? rect(P.pool, 14) : new ColorDrawable(Color.TRANSPARENT),
          rect(0xFFFFFFFF, 14));
      TextView t = text(a, items[i], 16f, i == selected ? SEMI : REGULAR, P.ink);
      t.setLayoutParams(weight(1));
      r.addView(t);
      if (i == selected) r.addView(icon(a, "check", 20f, P.accent));
      // Copies the loop index into a final local so each row's lambda reports its own position.
      final int idx = i;
      r.setOnClickListener(v -> {
        dh[0].dismiss();
        pick.picked(idx);
      });
      f.addView(r);
    }
    dh[0] = sheet(a, title, f);
    dh[0].show();
    return dh[0];
  }

  /* ---------- labeled input ---------- */

  static final int T_NUMBER = InputType.TYPE_CLASS_NUMBER;
  static final int T_PHONE = InputType.TYPE_CLASS_PHONE;
  static final int T_EMAIL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
  static final int T_TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
  static final int T_MULTI = T_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
  static final int T_NAME = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS
      | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
  static final int T_PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

  /**
   * view is the outer column to add to a parent; box is the bordered row holding the optional icon
   * and the EditText; error is the hidden message below.
   */
  static final class Field {
    final LinearLayout view;
    final LinearLayout box;
    final EditText edit;
    private final TextView error;

    Field(android.content.Context c, String label, String hint, String icon, int type) {
      view = col(c);
      if (label != null) {
        TextView l = text(c, label, 14f, SEMI, P.ink);
        l.setLayoutParams(lp(MATCH, WRAP, 0, 0, 0, 8));
        view.addView(l);
      }
      box = row(c);
      box.setMinimumHeight(dp(54));
      pad(box, 16, 0, 12, 0);
      box.setBackground(rect(P.surface, 16, P.line, 1));
      if (icon != null) box.addView(Ui.icon(c, icon, 20f, P.muted));
      edit = new EditText(c);
      edit.setBackground(null);
      textSize(edit, 15f);
      edit.setTextColor(P.ink);
      edit.setHintTextColor(P.faint);
      edit.setHint(hint);
      edit.setInputType(type);
      edit.setTypeface(font(REGULAR));
      // The left padding is 10 dp only when an icon sits before the text, and zero otherwise.
      edit.setPadding(dp(icon != null ? 10 : 0), dp(12), 0, dp(12));
      edit.setLayoutParams(weight(1));
      edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
      int cls = type & InputType.TYPE_MASK_CLASS;
      // Number, phone, email and password types all take the LTR branch; for example, T_EMAIL
      // matches on its variation bits.
      if (cls == InputType.TYPE_CLASS_NUMBER || (type & InputType.TYPE_MASK_VARIATION)
          == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
          || cls == InputType.TYPE_CLASS_PHONE
          || (type & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
        edit.setTextDirection(View.TEXT_DIRECTION_LTR); // digits/codes stay left-to-right in Arabic UI
        // RIGHT is absolute, so these fields keep their text at the right edge whatever the layout
        // direction.
        edit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
      } else {
        edit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      }
      // Each focus change repaints the box: accent 1.5 dp when focused, line colour 1 dp
      // otherwise.
      edit.setOnFocusChangeListener((v, has) -> {
        // Accent ring while focused.
        box.setBackground(rect(P.surface, 16, has ? P.accent : P.line, has ? 1.5f : 1));
      });
      box.addView(edit);
      view.addView(box);
      error = text(c, "", 13f, MEDIUM, P.red);
      error.setVisibility(View.GONE);
      error.setLayoutParams(lp(MATCH, WRAP, 4, 6, 4, 0));
      view.addView(error);
    }

    String value() {
      // Returns trimmed text, so "  a b " gives "a b".
      return edit.getText().toString().trim();
    }

    Field set(String v) {
      // set(null) clears the field; returning this allows chaining after the constructor.
      edit.setText(v == null ? "" : v);
      return this;
    }

    /** Inline field error: red ring + message. Null/empty hides the message. */
    void error(String msg) {
      boolean on = msg != null && !msg.isEmpty();
      error.setText(on ? msg : "");
      error.setVisibility(on ? View.VISIBLE : View.GONE);
      if (on) {
        // Focus first: the focus listener paints the accent ring, and the red ring goes over it.
        edit.requestFocus();
        box.setBackground(rect(P.surface, 16, P.red, 1.5f));
      }
    }

    void clearError() {
      // Hides the message without clearing its text and redraws the ring to match current focus,
      // removing the red one.
      error.setVisibility(View.GONE);
      box.setBackground(rect(P.surface, 16, edit.hasFocus() ? P.accent : P.line,
          edit.hasFocus() ? 1.5f : 1));
    }

    Field lines(int n) {
      edit.setSingleLine(false);
      edit.setMinLines(n);
      // The maximum is at least 6: lines(3) allows 3 to 6 lines, and lines(8) fixes both bounds at
      // 8.
      edit.setMaxLines(Math.max(n, 6));
      edit.setGravity(Gravity.TOP | Gravity.START);
      // Multi-line fields drop the Next action set in the constructor.
      edit.setImeOptions(EditorInfo.IME_ACTION_NONE);
      return this;
    }
  }
}

/*
 * Builds the vacancies tab: a header, a search box with a filter button, a horizontally scrolling
 * strip of category chips and a list of job cards. The job data lives on the activity in a.jobs,
 * so it outlives this screen; load fetches it, and loadedAt lets a revisit within 60 seconds skip
 * the fetch. Four filters (cat, gender, where, query) are held as fields and applied in memory by
 * renderList, which runs on every keystroke and filter change. render rebuilds the chips and then
 * the list, so chip highlighting follows cat.
 */
package com.zensario.app;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** JobsScreen — the vacancies tab. */
final class JobsScreen extends Screen {

  /**
   * Both stay null until build runs, which is why renderList returns early when list is null.
   */
  private LinearLayout chips, list;
  private Page page;
  /**
   * Wall-clock millis of the last successful fetch, used together with a.jobs to decide whether a
   * reload is needed.
   */
  private long loadedAt;
  /**
   * An empty string means no filter on that field; cat holds a category id as decimal text so it
   * can be compared with String.valueOf(optInt(...)).
   */
  private String cat = "", gender = "", where = "";

  @Override View build() {
    page = new Page(false, false, true);
    // Pull-to-refresh passes force=true, which bypasses the 60-second reuse window.
    page.pull.listen(() -> load(true));
    page.add(Ui.h1(a, "الوظائف"), 18, 0);
    page.add(Ui.text(a, "فرص عمل للرجال والسيدات داخل سوريا وخارجها",
        14, Ui.REGULAR, Ui.P.muted), 2, 0);

    // Search box + filter button; filters open a sheet.
    LinearLayout search = Ui.row(a);
    LinearLayout box = Ui.row(a);
    box.setMinimumHeight(Ui.dp(52));
    Ui.pad(box, 16, 0, 12, 0);
    box.setBackground(Ui.rect(Ui.P.surface, 16, Ui.P.line, 1));
    box.addView(Ui.icon(a, "search", 20, Ui.P.muted));
    EditText edit = new EditText(a);
    edit.setBackground(null);
    edit.setHint("ابحث عن وظيفة أو مدينة");
    edit.setHintTextColor(Ui.P.faint);
    edit.setTextColor(Ui.P.ink);
    Ui.textSize(edit, 15);
    edit.setTypeface(Ui.font(Ui.REGULAR));
    edit.setSingleLine(true);
    edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    edit.setPadding(Ui.dp(10), 0, 0, 0);
    edit.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
      public void onTextChanged(CharSequence s, int a, int b, int c) { }
      // Filtering runs on the cached data with no network call; trimming stops surrounding spaces
      // from excluding every job.
      public void afterTextChanged(Editable s) { query = s.toString().trim(); renderList(); }
    });
    // Results are already live, so the search action only hides the keyboard, and returning true
    // consumes the action.
    edit.setOnEditorActionListener((v, id, e) -> { a.hideKeyboard(); return true; });
    box.addView(edit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    search.addView(box, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    FrameLayout filter = new FrameLayout(a);
    Ui.press(filter, Ui.rect(Ui.P.primary, 16), 16);
    filter.addView(Ui.icon(a, "sliders-horizontal", 20, Ui.P.onPrimary),
        Ui.flp(20, 20, Gravity.CENTER));
    // The dot reflects only the gender and place filters; category and search text never show it.
    filterDot = new View(a);
    filterDot.setBackground(Ui.rect(Ui.P.amber, 5, Ui.P.primary, 1.5f));
    FrameLayout.LayoutParams dot = Ui.flp(11, 11, Gravity.TOP | Gravity.END);
    dot.setMargins(0, Ui.dp(10), Ui.dp(10), 0);
    filter.addView(filterDot, dot);
    filterDot.setVisibility(View.GONE);
    filter.setContentDescription("تصفية الوظائف");
    filter.setOnClickListener(v -> filters());
    LinearLayout.LayoutParams fp = Ui.lp(52, 52);
    fp.setMarginStart(Ui.dp(10));
    search.addView(filter, fp);
    page.add(search, 14, 0);

    // Category chips
    chips = Ui.row(a);
    Ui.pad(chips, 20, 0, 20, 0);
    page.body.addView(Ui.hscroll(a, chips),
        Ui.lp(Ui.MATCH, Ui.WRAP, 0, 14, 0, 0));

    list = Ui.col(a);
    page.addFull(list);

    // a.jobs may still be null here, in which case renderList shows the loading placeholder until
    // load completes.
    render();
    return page.root;
  }

  @Override void shown() {
    // Revisits within 60 s reuse the loaded data; pull-to-refresh always reloads.
    load(false);
  }

  private void load(boolean force) {
    // For example, data loaded at t is reused on a visit at t+45s and refetched at t+61s;
    // pull.done still runs so a refresh spinner stops.
    if (!force && a.jobs != null
        && System.currentTimeMillis() - loadedAt < 60_000) { page.pull.done(); return; }
    // The placeholder appears only when nothing is cached; otherwise the old cards stay visible
    // during the refetch.
    if (a.jobs == null) state(list, Ui.loading(a));
    Api.get(a, Api.V + "/jobs", new Api.Cb() {
      @Override public void ok(JSONObject d) {
        page.pull.done();
        // The response is stored on the activity even when this screen is gone, so the next visit
        // can reuse it.
        a.jobs = d; loadedAt = System.currentTimeMillis();
        Api.keep(a, "jobs", d);
        if (alive) render();
      }
      @Override public void fail(Api.Err err) {
        page.pull.done();
        if (!alive) return;
        // The full error view with retry appears only when there is nothing to show; with cached
        // data a toast keeps the stale list.
        if (a.jobs == null) state(list, errorView(err, () -> load(true)));
        else a.toast(err.message);
      }
    });
  }

  /** Rebuild both the chip strip and the filtered card list. */
  private void render() {
    chips.removeAllViews();
    JSONArray cats = a.jobs == null ? null : a.jobs.optJSONArray("cats");
    // If categories are missing or empty, no chips are shown at all; otherwise the first chip has
    // an empty id, which clears the category filter.
    if (cats != null && cats.length() > 0) {
      addChip("", "الكل");
      for (int i = 0; i < cats.length(); i++) {
        JSONObject c = cats.optJSONObject(i);
        addChip(String.valueOf(c.optInt("id")), c.optString("title"));
      }
    }
    renderList();
  }

  private void addChip(String id, String label) {
    TextView c = Ui.chip(a, label, id.equals(cat));
    LinearLayout.LayoutParams lp = Ui.lp(Ui.WRAP, Ui.WRAP);
    // Only chips after the first get a start margin.
    if (chips.getChildCount() > 0) lp.setMarginStart(Ui.dp(8));
    // This calls render rather than renderList so the chip highlights are rebuilt for the new cat.
    c.setOnClickListener(v -> { cat = id; render(); });
    chips.addView(c, lp);
  }

  private View filterDot;
  private String query = "";

  /** The filter sheet — gender and place of work in one place. */
  private void filters() {
    LinearLayout body = Ui.col(a);
    body.addView(Ui.text(a, "الوظيفة لمن", 14, Ui.SEMI, Ui.P.ink));
    String[][] genders = {{"", "الكل"}, {"m", "للرجال"}, {"f", "للسيدات"}};
    String[][] wheres = {{"", "الكل"}, {"in", "داخل سوريا"}, {"out", "خارج سوريا"}};
    // These one-element arrays let the lambdas change the pending choices; they start as copies,
    // so dismissing the sheet leaves the real filters unchanged.
    final String[] g = { gender }, w = { where };
    LinearLayout gr = Ui.row(a), wr = Ui.row(a);
    // The Runnable is kept in an array so the chip listeners inside it can call it again to
    // repaint both rows.
    final Runnable[] paint = new Runnable[1];
    paint[0] = () -> {
      gr.removeAllViews(); wr.removeAllViews();
      for (String[] o : genders) {
        TextView c = Ui.chip(a, o[1], o[0].equals(g[0]));
        c.setOnClickListener(v -> { g[0] = o[0]; paint[0].run(); });
        gr.addView(c, gr.getChildCount() == 0 ? Ui.lp(Ui.WRAP, Ui.WRAP) : lpLeft());
      }
      for (String[] o : wheres) {
        TextView c = Ui.chip(a, o[1], o[0].equals(w[0]));
        c.setOnClickListener(v -> { w[0] = o[0]; paint[0].run(); });
        wr.addView(c, wr.getChildCount() == 0 ? Ui.lp(Ui.WRAP, Ui.WRAP) : lpLeft());
      }
    };
    paint[0].run();
    body.addView(gr, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 10, 0, 0));
    body.addView(Ui.text(a, "مكان العمل", 14, Ui.SEMI, Ui.P.ink),
        Ui.lp(Ui.MATCH, Ui.WRAP, 0, 18, 0, 0));
    body.addView(wr, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 10, 0, 0));
    Dialog[] holder = new Dialog[1];
    body.addView(Ui.primary(a, "عرض النتائج", v -> {
      // The filter choices are committed only by this button.
      gender = g[0]; where = w[0];
      holder[0].dismiss();
      renderList();
    }), Ui.lp(Ui.MATCH, Ui.WRAP, 0, 22, 0, 0));
    // holder[0] is assigned before show, so the click listener, which reads it at click time,
    // never sees null.
    holder[0] = Ui.sheet(a, "تصفية الوظائف", body);
    holder[0].show();
  }

  private static LinearLayout.LayoutParams lpLeft() {
    LinearLayout.LayoutParams lp = Ui.lp(Ui.WRAP, Ui.WRAP);
    lp.setMarginStart(Ui.dp(8));
    return lp;
  }

  private void renderList() {
    if (list == null) return;
    filterDot.setVisibility(gender.isEmpty() && where.isEmpty() ? View.GONE : View.VISIBLE);
    list.removeAllViews();
    if (a.jobs == null) { list.addView(Ui.loading(a)); return; }
    JSONArray jobs = a.jobs.optJSONArray("jobs");
    if (jobs == null || jobs.length() == 0) {
      list.addView(Ui.empty(a, "briefcase",
          "لا توجد وظائف منشورة حالياً", "تابعنا: نضيف فرصاً جديدة باستمرار.", null, null));
      return;
    }
    int shown = 0;
    // Both the query and the haystack are lowercased with Locale.ROOT, so matching does not depend
    // on the device locale.
    String q = query.toLowerCase(Locale.ROOT);
    for (int i = 0; i < jobs.length(); i++) {
      JSONObject j = jobs.optJSONObject(i);
      // A job without "cat" reads as 0, so it matches only a cat value of "0".
      if (!cat.isEmpty() && !cat.equals(String.valueOf(j.optInt("cat")))) continue;
      // A job for neither "m" nor "f" is open to both, so it passes whichever gender filter is
      // set; only a job marked for the other gender is skipped.
      if (!gender.isEmpty() && j.optString("gender").matches("[mf]")
          && !gender.equals(j.optString("gender"))) continue;
      // Unlike gender, a job with no "where" value is excluded by any place filter.
      if (!where.isEmpty() && !where.equals(j.optString("where"))) continue;
      // This is a substring search over five fields joined by spaces, so a query can match across
      // the boundary between two fields.
      if (!q.isEmpty() && (j.optString("title") + " " + j.optString("subtitle") + " "
          + j.optString("place") + " " + j.optString("cat_title") + " "
          + j.optString("body")).toLowerCase(Locale.ROOT).indexOf(q) < 0) continue;
      // The first card gets a 16dp top margin and the rest get 12dp.
      list.addView(card(a, j), Ui.lp(Ui.MATCH, Ui.WRAP, 20, shown == 0 ? 16 : 12, 20, 0));
      shown++;
    }
    if (shown == 0) list.addView(Ui.empty(a, "search",
        "لا وظائف تطابق بحثك", "جرّب كلمة أخرى أو أزل الفلاتر.",
        "إزالة الفلاتر", v -> { cat = ""; gender = ""; where = ""; render(); }));
  }

  /** One vacancy card. */
  static View card(AppActivity activity, JSONObject j) {
    LinearLayout card = Ui.pressCard(activity,
        v -> activity.open(new JobScreen(j)));

    LinearLayout head = Ui.row(activity);
    head.addView(Ui.archIcon(activity, j.optString("icon"), 46, Ui.P.pool,
        Ui.P.accent));
    LinearLayout desc = Ui.col(activity);
    desc.addView(Ui.oneLine(Ui.text(activity, j.optString("title"), 16, Ui.SEMI,
        Ui.P.ink)));
    String sub = j.optString("subtitle"), place = j.optString("place");
    desc.addView(Ui.oneLine(Ui.small(activity,
        sub.isEmpty() ? place : sub + " · " + place)));
    LinearLayout.LayoutParams dp = Ui.weight(1);
    dp.setMarginStart(Ui.dp(12));
    dp.setMarginEnd(Ui.dp(8));
    head.addView(desc, dp);
    String salary = j.optString("salary");
    if (!salary.isEmpty()) {
      // Salary may wrap onto a second line.
      TextView sv = Ui.text(activity, salary, 14, Ui.BOLD, Ui.P.accent);
      sv.setMaxWidth(Ui.dp(110));
      sv.setMaxLines(2);
      sv.setGravity(Gravity.END);
      head.addView(sv);
    }
    card.addView(head);

    LinearLayout tags = Ui.row(activity);
    String g = j.optString("gender");
    // The "f" and "m" values get their own tags, and any other value gets the tag for both.
    tags.addView("f".equals(g) ? Ui.tag(activity, "للسيدات", Ui.P.amberSoft, Ui.P.amberInk)
        : "m".equals(g) ? Ui.tag(activity, "للرجال", Ui.P.blueSoft, Ui.P.blue)
        : Ui.tag(activity, "للرجال والسيدات", Ui.P.greySoft, Ui.P.grey));
    String type = j.optString("type");
    if (!type.isEmpty()) tags.addView(Ui.tag(activity, type, Ui.P.bg, Ui.P.muted), tagLp());
    JSONArray perks = j.optJSONArray("perks");
    // Only the first perk is shown as a tag.
    if (perks != null && perks.length() > 0)
      tags.addView(Ui.tag(activity, perks.optString(0), Ui.P.bg, Ui.P.muted), tagLp());
    // "open" defaults to true when absent; closed jobs get an extra tag and the card is dimmed to
    // 75% alpha.
    if (!j.optBoolean("open", true)) {
      tags.addView(Ui.tag(activity, "التقديم مغلق", Ui.P.redSoft, Ui.P.red), tagLp());
      card.setAlpha(0.75f);
    }
    card.addView(tags, Ui.lp(Ui.MATCH, Ui.WRAP, 0, 12, 0, 0));
    // The accessibility label combines the title and the place.
    card.setContentDescription(j.optString("title") + "، " + place);
    return card;
  }

  private static LinearLayout.LayoutParams tagLp() {
    LinearLayout.LayoutParams lp = Ui.lp(Ui.WRAP, Ui.WRAP);
    lp.setMarginStart(Ui.dp(6));
    return lp;
  }

  @Override boolean nav() { return true; }
  @Override int tab() { return 2; }
}

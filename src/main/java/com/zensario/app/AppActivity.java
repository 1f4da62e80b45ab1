/*
 * Runs the whole app in one activity. onCreate picks the palette from the saved theme mode or the
 * system night flag, builds a body frame over a bottom bar, and shows tab 0 before any restored
 * tab. Screens live on one stack whose bottom entry is the current tab root; open, replace, close
 * and tab change that stack, and show swaps the top screen's view into the body and repaints the
 * bar. The home feed and the unread count are passed to every live screen through their callbacks,
 * and sign-in, sign-out and session end all reload that feed. The remaining methods wrap intents
 * to other apps, the document picker, downloads and the notification permission.
 */
package com.zensario.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The one activity. It hosts the screens as a stack over four tab roots (Home, trips, jobs,
 * account) with a bottom bar, holds the home and jobs feeds, and is the screens' way to the
 * session and to everything outside the app (links, sharing, files, notifications).
 */
public class AppActivity extends Activity {

    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell the picker's
     * result and the permission reply apart from other requests.
     */
    private static final int PICK = 41, ASK_NOTIFY = 42;
    /**
     * Labels and icon names share one index, the tab number 0 to 3 that tab() and roots use.
     */
    private static final String[] TABS = {"الرئيسية", "رحلاتي", "الوظائف", "حسابي"};
    private static final String[] TAB_ICONS = {"home", "luggage", "briefcase", "user"};

    /** The site's home feed, null until it first loads. */
    JSONObject home;
    /** The jobs feed, filled by JobsScreen and SearchScreen. */
    JSONObject jobs;
    /**
     * Last known count of unread notices; setUnread stores it and passes it on to every live
     * screen.
     */
    int unread;

    // The tab roots are built once and kept; the stack holds the current root and what is open
    // above it.
    private final Screen[] roots = new Screen[4];
    /**
     * Once onCreate has run, index 0 always holds the current tab root, and neither close nor
     * replace removes it.
     */
    private final List<Screen> stack = new ArrayList<>();
    /**
     * Index of the tab whose root is at the bottom of the stack; onSaveInstanceState keeps it
     * across recreation, and paintBar uses it to highlight an item.
     */
    private int current;
    private FrameLayout body;
    private LinearLayout bar;
    /**
     * Callback waiting on the document picker; it is cleared before it runs, so one result reaches
     * it at most once.
     */
    private Consumer<List<Uri>> picking;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String mode = themeMode();
        // Dark when the saved mode is "dark", or when it is neither "dark" nor "light" and the
        // system is in night mode; for example, "auto" under a night configuration gives dark.
        boolean dark = "dark".equals(mode) || (!"light".equals(mode)
                && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES);
        // The palette is set before any view is built, so the views below take their colours from
        // Ui.P.
        Ui.init(this, Pal.of(dark));

        LinearLayout root = Ui.col(this);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackgroundColor(Ui.P.bg);
        body = new FrameLayout(this);
        // Height 0 with weight 1 lets the body take all the space the foot leaves.
        root.addView(body, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
        View line = Ui.divider(this);
        line.setBackgroundColor(Ui.P.line);
        bar = Ui.row(this);
        bar.setBackgroundColor(Ui.P.surface);
        LinearLayout foot = Ui.col(this);
        foot.addView(line);
        // The bar is 64 high; paintBar hides the whole foot, divider included, by hiding the bar's
        // parent.
        foot.addView(bar, Ui.lp(Ui.MATCH, 64));
        root.addView(foot, Ui.lp(Ui.MATCH, Ui.WRAP));
        setContentView(root);

        // Home is built first, so its feed loads whatever tab a recreate returns to.
        tab(0);
        // A recreate, for example after setTheme, restores the tab kept by onSaveInstanceState;
        // tab 0 is already showing, so only a different tab needs a switch.
        int back = saved == null ? 0 : saved.getInt("tab", 0);
        if (back != 0) tab(back);
        // Acts on a launch that came from a notification.
        route(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer launch from now on.
        setIntent(intent);
        route(intent);
    }

    /** Notifier's alerts carry a "path"; the notices one opens the notices screen. */
    private void route(Intent intent) {
        String path = intent == null ? null : intent.getStringExtra("path");
        if (path == null) return;
        // The extra is removed so a later route of the same intent, such as after a recreate,
        // finds no path and does nothing.
        intent.removeExtra("path");
        // Only this one path is acted on, and only while signed in; any other path is dropped.
        if ("/account/notifications".equals(path) && Api.signedIn(this)) open(new NoticesScreen());
    }

    @Override protected void onResume() {
        super.onResume();
        // Api.ended is a static flag; when it is set, sessionEnded wipes the local session and
        // resets the flag.
        if (Api.ended) sessionEnded();
        // Background polling and push are scheduled only for a signed-in user, every time the
        // activity comes back to the front.
        if (Api.signedIn(this)) {
            PollJob.schedule(this);
            PushService.sync(this);
        }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("tab", current);
    }

    @Override protected void onDestroy() {
        // live() includes roots that are not on the stack, and each screen is destroyed exactly
        // once.
        for (Screen s : live()) s.destroyed();
        super.onDestroy();
    }

    /* ---------- screens and tabs ---------- */

    void open(Screen s) {
        // The screen gets its activity before build so build can use it, and shown runs only after
        // show has put its view in the body.
        s.a = this;
        s.view = s.build();
        stack.add(s);
        show(s);
        s.shown();
    }

    /** The new screen takes the top one's place. */
    void replace(Screen s) {
        // When only the tab root is on the stack, nothing is removed and replace acts like open,
        // so the root stays.
        if (stack.size() > 1) stack.remove(stack.size() - 1).destroyed();
        open(s);
    }

    /** Drops the top screen and shows the one under it again. A tab root stays. */
    void close() {
        // The tab root is never closed; onBackPressed falls through to switching tabs instead.
        if (stack.size() <= 1) return;
        stack.remove(stack.size() - 1).destroyed();
        Screen under = top();
        show(under);
        under.shown();
    }

    Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Closes what stands above the tab roots and shows tab i. */
    void tab(int i) {
        while (stack.size() > 1) stack.remove(stack.size() - 1).destroyed();
        // After the loop only the old root is left; clear drops it without destroying it, because
        // roots keeps it for reuse and it is pushed again below.
        stack.clear();
        Screen root = roots[i];
        // A root is built the first time its tab is chosen and is then kept in roots, so its view
        // and state survive switching away; tapping tab 2 twice builds one JobsScreen.
        if (root == null) {
            root = i == 0 ? new HomeScreen() : i == 1 ? new TripsScreen() : i == 2 ? new JobsScreen() : new AccountScreen();
            root.a = this;
            root.view = root.build();
            roots[i] = root;
        }
        current = i;
        stack.add(root);
        show(root);
        root.shown();
    }

    private void show(Screen s) {
        hideKeyboard();
        body.removeAllViews();
        // A kept root's view may still be attached to the body; it is detached first, because
        // addView refuses a view that already has a parent.
        if (s.view.getParent() != null) ((FrameLayout) s.view.getParent()).removeView(s.view);
        body.addView(s.view, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
        // Each screen decides whether the bottom bar shows with it.
        paintBar(s.nav());
    }

    /**
     * Rebuilds all four items on every call so the highlight follows current; a tap on any item,
     * the current one included, calls tab and so closes whatever is open above the root.
     */
    private void paintBar(boolean visible) {
        ((View) bar.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
        bar.removeAllViews();
        for (int i = 0; i < 4; i++) {
            boolean on = i == current;
            int color = on ? Ui.P.accent : Ui.P.muted;
            LinearLayout item = Ui.col(this);
            item.setGravity(Gravity.CENTER);
            item.addView(Ui.icon(this, TAB_ICONS[i], 22, color));
            item.addView(Ui.text(this, TABS[i], 11, on ? Ui.SEMI : Ui.REGULAR, color), Ui.lp(Ui.WRAP, Ui.WRAP, 0, 3, 0, 0));
            item.setContentDescription(TABS[i]);
            final int index = i;
            item.setOnClickListener(v -> tab(index));
            bar.addView(item, new LinearLayout.LayoutParams(0, Ui.MATCH, 1));
        }
    }

    /**
     * Back goes first to the top screen, which returns true when it handled it, then closes an
     * open screen, then returns to tab 0, and only on tab 0's root leaves the activity.
     */
    @Override public void onBackPressed() {
        Screen s = top();
        if (s != null && s.back()) return;
        if (stack.size() > 1) close();
        else if (current != 0) tab(0);
        else super.onBackPressed();
    }

    /** Every live screen: the tab roots and whatever is open above them. */
    private List<Screen> live() {
        // The LinkedHashSet lists the roots first and drops the root that is also on the stack, so
        // each screen is called once.
        LinkedHashSet<Screen> all = new LinkedHashSet<>();
        for (Screen r : roots) if (r != null) all.add(r);
        all.addAll(stack);
        return new ArrayList<>(all);
    }

    /* ---------- data ---------- */

    void refreshHome(Runnable done) {
        // The callback gets done on both success and failure, so a caller waiting on the reload is
        // always released.
        Api.get(this, Api.V + "/home", new Api.Cb() {
            @Override public void ok(JSONObject j) {
                home = j;
                JSONObject me = j.optJSONObject("me");
                // The signed-in user's name and unread count come from the feed's me block, and a
                // must_change flag there forces the password screen.
                Api.rememberName(AppActivity.this, me);
                if (me != null) {
                    setUnread(me.optInt("unread", 0));
                    if (me.optBoolean("must_change", false)) forcePassword();
                }
                // Screens get homeData only after home has been replaced, so they read the new
                // feed.
                for (Screen s : live()) s.homeData();
                if (done != null) done.run();
            }

            @Override public void fail(Api.Err e) {
                if (done != null) done.run();
            }
        });
    }

    /** A string from the feed's site block, "" when absent. */
    String site(String key) {
        // With no feed yet or no site block, site("whatsapp") returns "", so hasWhatsapp is false.
        JSONObject site = home == null ? null : home.optJSONObject("site");
        return site == null ? "" : site.optString(key, "");
    }

    String siteName() {
        String name = site("name");
        // Falls back to the app's own name until the feed supplies one.
        return name.isEmpty() ? getString(R.string.app_name) : name;
    }

    boolean flag(String key, boolean def) {
        JSONObject flags = home == null ? null : home.optJSONObject("flags");
        // def is returned both before the feed loads and when the key is missing.
        return flags == null ? def : flags.optBoolean(key, def);
    }

    void setUnread(int n) {
        unread = n;
        for (Screen s : live()) s.unread(n);
    }

    /* ---------- account ---------- */

    void needLogin(String why, Runnable then) {
        open(new LoginScreen(why, then));
    }

    void loggedIn(JSONObject reply, Runnable then) {
        Api.saveSession(this, reply);
        // The sign-in or register screen closes first, so the password screen or then below opens
        // over the screen beneath it.
        if (top() instanceof LoginScreen || top() instanceof RegisterScreen) close();
        JSONObject me = reply.optJSONObject("me");
        // The unread count is taken from the sign-in reply at once; refreshHome later replaces it
        // with the feed's count.
        setUnread(me == null ? 0 : me.optInt("unread", 0));
        refreshHome(null);
        // Screens learn about the new account before then runs.
        for (Screen s : live()) s.account();
        // A required password change takes precedence, and then is not run in that case.
        if (me != null && me.optBoolean("must_change", false)) forcePassword();
        else if (then != null) then.run();
    }

    /** The server no longer knows our session: forget it here too. Sign-in is up to the caller. */
    void sessionEnded() {
        // The flag is cleared first so onResume does not repeat this for the same ending.
        Api.ended = false;
        signedOut();
        toast("انتهت جلستك. سجّل دخولك من جديد.");
    }

    void forcePassword() {
        // Prevents a second password screen when both the feed and a sign-in reply ask for one.
        if (!(top() instanceof PasswordScreen)) open(new PasswordScreen(true));
    }

    void logout() {
        // tab(0) runs first and closes open screens; the session is then cleared and the feed
        // reloaded as a guest.
        setUnread(0);
        tab(0);
        signedOut();
    }

    void accountDeleted() {
        logout();
        toast("حُذف حسابك.");
    }

    private void signedOut() {
        Api.clearSession(this);
        // The stored "requests" entry goes together with the session.
        Api.forget(this, "requests");
        refreshHome(null);
        for (Screen s : live()) s.account();
    }

    String themeMode() {
        return Site.prefs(this).getString("theme", "auto");
    }

    /** "auto", "light" or "dark"; the app is repainted in the new palette. */
    void setTheme(String mode) {
        // apply writes in the background, but prefs read again in this process already see the
        // value, so the recreated activity's themeMode returns it.
        Site.prefs(this).edit().putString("theme", mode).apply();
        // Img's memory is cleared before recreate rebuilds every screen in the new palette.
        Img.clearMemory();
        recreate();
    }

    /* ---------- outside the app ---------- */

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (im != null) im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /** Whether an app took the link. */
    boolean openUrl(String url) {
        // A null url becomes an empty Uri instead of a parse error, and start reports a missing
        // handler with a toast.
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(url == null ? "" : url)));
    }

    /**
     * Returns false and shows a toast when no installed app takes the intent, so the exception
     * never reaches the caller.
     */
    private boolean start(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            toast(getString(R.string.no_app));
            return false;
        }
    }

    void openPrivacy() {
        openUrl(Api.base(this) + "/privacy");
    }

    void share(String text) {
        // Always goes through a chooser, with no title.
        start(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text), null));
    }

    void call(String phone) {
        start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    void email(String address) {
        start(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    boolean hasWhatsapp() {
        return !site("whatsapp").isEmpty();
    }

    /** A chat with the site's WhatsApp number; without one, the site's phone is dialled. */
    void whatsapp(String text) {
        // With no WhatsApp number in the feed, the site's first phone number is dialled instead.
        if (!hasWhatsapp()) {
            call(site("phone1"));
            return;
        }
        // Only the digits of the number are kept and the text is URL-encoded; a null or empty text
        // adds no query.
        openUrl("https://wa.me/" + Fmt.digits(site("whatsapp"))
                + (text == null || text.isEmpty() ? "" : "?text=" + Uri.encode(text)));
    }

    boolean hasTelegram() {
        return !site("support_bot").isEmpty();
    }

    /** The site's support bot, with ref as its start parameter. */
    void telegram(String ref) {
        // ref is encoded, but the bot name is used exactly as the feed gives it.
        openUrl("https://t.me/" + site("support_bot") + "?start=" + Uri.encode(ref));
    }

    /** Hands a site file to the system's downloads, with the session cookie. */
    void download(String url, String name, String mime) {
        try {
            // A path is resolved against the API base; anything starting with "http" is used as
            // given.
            String full = url.startsWith("http") ? url : Api.base(this) + url;
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(full))
                    .setTitle(name)
                    .setMimeType(mime)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            // The downloader's request carries the same session cookie as the app's own requests;
            // for a guest the cookie is empty and no header is added.
            String cookie = Site.session(this);
            if (!cookie.isEmpty()) r.addRequestHeader("Cookie", cookie);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
            toast(getString(R.string.download_started));
        } catch (Exception e) {
            // Any failure here, such as an unparsable url or an enqueue error, ends in the failure
            // toast.
            toast(getString(R.string.download_failed));
        }
    }

    /** Opens the system's document picker; the chosen files reach {@code then}. */
    void pickFiles(String[] mimes, boolean multiple, Consumer<List<Uri>> then) {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimes.length == 1 ? mimes[0] : "*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, mimes)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        // The callback is stored before the picker starts so the result can find it, and it is
        // cleared again if no picker exists.
        picking = then;
        try {
            startActivityForResult(Intent.createChooser(pick, getString(R.string.pick_file)), PICK);
        } catch (ActivityNotFoundException e) {
            picking = null;
            toast(getString(R.string.no_app));
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // picking is read and cleared before the result code is checked, so a cancelled pick also
        // drops the callback without calling it; another request code leaves it alone.
        Consumer<List<Uri>> then = picking;
        if (request != PICK || then == null) return;
        picking = null;
        if (result != RESULT_OK || data == null) return;
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        // Several files come in ClipData and a single one may only be in getData; ClipData is read
        // first, so a reply carrying both does not list the first file twice.
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        then.accept(uris);
    }

    boolean notificationsOn() {
        // Below API 33 there is no runtime permission, so Notifier.allowed alone decides.
        return Notifier.allowed(this) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    /** Asks for the notification permission once (API 33+), then brings the live link up. */
    void askNotifications() {
        // The system prompt is shown at most once: KEY_ASKED is saved before the request, so a
        // refusal is not asked again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationsOn()
                && !Site.prefs(this).getBoolean(Site.KEY_ASKED, false)) {
            Site.prefs(this).edit().putBoolean(Site.KEY_ASKED, true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, ASK_NOTIFY);
        }
        // Push is synced whether or not a prompt was shown, and again when the permission reply
        // arrives.
        PushService.sync(this);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == ASK_NOTIFY) PushService.sync(this);
    }

    void notificationSettings() {
        start(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
    }

    /** Whether the Play store installed this app (it then brings updates itself). */
    static boolean fromPlay(Context c) {
        try {
            PackageManager pm = c.getPackageManager();
            // getInstallSourceInfo exists from API 30; older versions use getInstallerPackageName.
            String by = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? pm.getInstallSourceInfo(c.getPackageName()).getInstallingPackageName()
                    : pm.getInstallerPackageName(c.getPackageName());
            return "com.android.vending".equals(by);
        } catch (Exception e) {
            // Any error, such as the package not being found, counts as not installed from the
            // store.
            return false;
        }
    }
}

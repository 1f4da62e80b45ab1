/*
 * Base for the app tests: each test starts a local site, launches AppActivity under Robolectric
 * and acts like a user, finding views by their visible text, hint or description and clicking or
 * typing into them. Requests run on Api's NET pool and their replies are posted to the main
 * looper. Waiting therefore means draining that pool and then idling the looper (settle), or
 * idling until a condition holds (waitFor). Further helpers read back started intents and toasts
 * and answer the document picker.
 */
package com.zensario.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zensario.stub.StubSite;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as its users run it: AppActivity started under Robolectric, the stand-in site serving
 * on site_url, taps on the views the screens built.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * A fresh site is started before each test.
     */
    StubSite site;
    ActivityController<AppActivity> controller;
    AppActivity app;

    @Before public void startSite() throws Exception {
        site = StubSite.start();
    }

    @After public void stopSite() {
        // The activity is only torn down if the test launched it.
        if (controller != null) controller.pause().stop().destroy();
        site.stop();
    }

    /** Starts the app and waits for the home feed. */
    AppActivity launch() {
        // setup runs create, start and resume, so the home screen is built and its feed requested.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        app = controller.get();
        // A loaded feed does not mean all requests are done, so settle follows.
        waitFor(() -> app.home != null);
        settle();
        return app;
    }

    /** Signs in through the sign-in screen, the way a user does. */
    void signIn(String email, String password) {
        // Opens the sign-in screen directly, with no reason and nothing to run afterwards.
        app.needLogin(null, null);
        submitSignIn(email, password);
        // Done once the session is saved and the sign-in screen has closed, as loggedIn does.
        waitFor(() -> Api.signedIn(app) && !(app.top() instanceof LoginScreen));
        settle();
    }

    /** Waits until every request the app sent has been answered, as a user waits for the screen. */
    void settle() {
        answered();
        idle();
    }

    /** Waits until every request the app sent has been answered; the replies wait on the main thread. */
    void answered() {
        // The pool is Api's static field NET, read by reflection.
        drain(pool(Api.class, "NET"));
    }

    /** The thread pool in the class's static field. */
    static ThreadPoolExecutor pool(Class<?> owner, String field) {
        try {
            Field f = owner.getDeclaredField(field);
            // setAccessible lets a private field be read; any reflective failure becomes an
            // unchecked error, so the test fails at once.
            f.setAccessible(true);
            return (ThreadPoolExecutor) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits until the pool has no task running or queued, twice in a row: a worker that has just
     * taken a task off the queue does not count as active yet.
     */
    static void drain(ThreadPoolExecutor pool) {
        long end = System.currentTimeMillis() + 15000;
        for (int quiet = 0; quiet < 2; ) {
            // quiet counts consecutive idle checks 5 ms apart; any busy check resets it to 0, two
            // idle checks in a row end the wait, and after 15 seconds the test fails.
            quiet = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : quiet + 1;
            if (System.currentTimeMillis() > end) fail("the pool still has work");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Fills in and sends the sign-in screen that is showing. */
    void submitSignIn(String email, String password) {
        type("البريد الإلكتروني", email);
        type("كلمة السر", password);
        tap("تسجيل الدخول");
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies arrive from the site's threads). */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each round idles the main looper first so replies posted by the pool are handled
            // before the condition is tested; on timeout the failure message lists the texts on
            // screen.
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out; the screen shows " + texts());
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The root the user sees: a showing sheet or dialog, else the activity's window. */
    View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing; a dismissed one falls back to the
        // activity's window.
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return app.getWindow().getDecorView();
    }

    List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(root(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Hidden views and their children are skipped, so only what the user can see is collected.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    boolean shows(String text) {
        for (String t : texts()) if (t.contains(text)) return true;
        return false;
    }

    /** The first shown view whose text, hint or description is the given text, else contains it. */
    View find(String text) {
        // An exact match anywhere in the tree wins over a partial one, so a short label is not
        // shadowed by an earlier, longer text that contains it.
        View v = find(root(), text, true);
        if (v == null) v = find(root(), text, false);
        assertNotNull("no «" + text + "» in " + texts(), v);
        return v;
    }

    private static View find(View v, String text, boolean exact) {
        // As in collect, nothing hidden can be found.
        if (!v.isShown()) return null;
        List<CharSequence> says = new ArrayList<>();
        says.add(v.getContentDescription());
        if (v instanceof TextView) {
            says.add(((TextView) v).getText());
            says.add(((TextView) v).getHint());
        }
        for (CharSequence s : says) {
            if (s != null && (exact ? s.toString().equals(text) : s.toString().contains(text))) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text, exact);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Taps the view that shows the text, or the nearest clickable view around it. */
    void tap(String text) {
        View v = find(text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // A text view is often inside a clickable row, so the walk climbs to the first ancestor
        // with a click listener; when none has one, the topmost view reached is clicked.
        v.performClick();
        idle();
    }

    /** Types into the field whose hint, or else whose label, names it. */
    void type(String field, String value) {
        EditText e = edit(root(), field);
        // With no field hinted by that text, its label is found and the search widens one parent
        // at a time until an EditText turns up under it.
        if (e == null) {
            View label = find(field);
            while ((e = findEdit((ViewGroup) label.getParent())) == null) label = (View) label.getParent();
        }
        e.setText(value);
    }

    private static EditText edit(View v, String hint) {
        if (!v.isShown()) return null;
        if (v instanceof EditText && ((EditText) v).getHint() != null && ((EditText) v).getHint().toString().contains(hint)) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText hit = edit(((ViewGroup) v).getChildAt(i), hint);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The activity the app asked the system to start last, if any. */
    Intent started() {
        // Each call takes the next started intent off Robolectric's list, so repeated calls read
        // successive launches.
        return shadowOf(app).getNextStartedActivity();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Answers the document picker the app opened with the given files. */
    void pick(Uri... uris) {
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        // The first file goes in data; with more than one, ClipData holds them all, and
        // onActivityResult reads that first.
        Intent result = new Intent().setData(uris[0]);
        if (uris.length > 1) {
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            result.setClipData(clip);
        }
        // The result is delivered for the exact request the app made.
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, result);
        idle();
    }

    /**
     * Depth-first in child order: a child's whole subtree is searched before its later siblings.
     */
    private static EditText findEdit(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof EditText) return (EditText) c;
            EditText hit = c instanceof ViewGroup ? findEdit((ViewGroup) c) : null;
            if (hit != null) return hit;
        }
        return null;
    }
}

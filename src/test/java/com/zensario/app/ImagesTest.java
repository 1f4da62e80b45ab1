/*
 * Checks image loading with the real decoder. Scene art changes with the theme, a private file on
 * the site needs a live session, and a reply that is not an image is not cached. images() walks
 * the whole view tree for Arch.Image views that have been given a key. loaded() asks whether a
 * view with that key holds a picture.
 */
package com.zensario.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Job 24: scene art from the assets (night in the dark theme) and the site's images over HTTP. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // decodes the bytes for real, as a phone does
public class ImagesTest extends AppTest {

    private List<Arch.Image> images() {
        List<Arch.Image> out = new ArrayList<>();
        collect(app.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<Arch.Image> out) {
        if (v instanceof Arch.Image && ((Arch.Image) v).key != null) out.add((Arch.Image) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private boolean loaded(String key) {
        for (Arch.Image i : images()) if (i.key.equals(key) && !i.empty()) return true;
        return false;
    }

    @Test public void scenesFollowTheThemeAndPrivateFilesNeedTheSession() {
        launch();
        waitFor(() -> loaded("art/c-turkey.jpg"));
        // Changing theme rebuilds the activity, so app is fetched again from the controller before
        // use.
        app.setTheme("dark");
        idle();
        app = controller.get();
        waitFor(() -> app.home != null && loaded("art/c-turkey-night.jpg"));
        app.setTheme("light");
        idle();
        app = controller.get();

        signIn("samer@example.com", "safar2026");
        app.open(new TripScreen(1038, null));
        String visa = "http://localhost:18765/files/n302/visa.png";
        waitFor(() -> loaded(visa));

        // Emptying the memory cache and marking the session dead makes this request go to the site
        // without a usable session; the key is set at once, but the picture must stay empty.
        Img.clearMemory();
        String session = Site.session(app);
        Site.prefs(app).edit().putString(Site.KEY_DEAD, session).apply();
        Arch.Image stranger = new Arch.Image(app, 0);
        Img.url(stranger, "/files/n302/visa.png", true);
        waitFor(() -> { idle(); return stranger.key.equals(visa); });
        // Gives the load time to finish, so an empty view means refused rather than still loading.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        idle();
        assertTrue(stranger.empty());
        assertFalse(images().isEmpty());

        // A 200 reply that is no image is not kept on disk, so the next load asks the site again.
        Img.url(new Arch.Image(app, 0), "/api/app/v1/jobs", false);
        // Drains Img's pool so the load has finished before the cache directory is checked.
        drain(pool(Img.class, "POOL"));
        String[] kept = new File(app.getCacheDir(), "img").list();
        assertTrue(kept == null || kept.length == 0);
    }
}

/*
 * Base for the app's Robolectric tests: before each test it clears the cached config, records each
 * MediaPlayer created and installs the Host helpers. Tests may edit the config maps before
 * launch(), since the app reads the same cached object. The helpers read playback state through
 * the screen's media controller and step the main looper in small increments until a condition
 * holds or a bound is reached.
 */
package com.zenrano.radiogandharvagana;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;

import com.zenrano.radiogandharvagana.host.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The app started from its launcher, with the host stand-ins and a fresh bundled config. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The most recently created MediaPlayer, the one the service made for the latest play.
     */
    protected MediaPlayer player;

    @Before
    public void installHost() {
        // Forces config.json to be parsed again, so edits a previous test made to the cached maps
        // do not carry over.
        ReflectionHelpers.setStaticField(AppConfig.class, "instance", null);
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        Host.install();
    }

    protected Lecture launch() {
        return (Lecture) Host.launch();
    }

    protected static Map<String, Object> config() {
        return AppConfig.getInstance(RuntimeEnvironment.getApplication()).properties;
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> stream(int index) {
        return ((List<Map<String, Object>>) config().get("flux")).get(index);
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> playerTab() {
        return ((List<Map<String, Object>>) config().get("onglets")).get(0);
    }

    protected static Drawable image(String name) {
        return AppConfig.getInstance(RuntimeEnvironment.getApplication()).images.get(name);
    }

    protected static int state(Lecture lecture) {
        // Read through the screen's media controller, so it shows what the session has published.
        return MediaControllerCompat.getMediaController(lecture).getPlaybackState().getState();
    }

    protected void assertPlaying(String url) {
        waitUntil(() -> player != null && player.isPlaying());
        // The shadow records the data source it was given, so this checks which URL plays.
        assertTrue(shadowOf(player).getDataSource().equals(DataSource.toDataSource(url)));
    }

    protected static void waitUntil(BooleanSupplier condition) {
        // At most 300 rounds of Host.idle(10); the final assert fails the test when the condition
        // still does not hold.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Host.idle(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    // The frames that a device would draw, which move the drawer.
    protected static void drawFrames(Activity activity) {
        android.view.View window = activity.getWindow().getDecorView();
        // A bitmap the size of the decor view gives draw a target; 60 frames 16 ms apart advance
        // the main looper by about 960 ms.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            window.draw(canvas);
            idle(16);
        }
    }

    // Runs what is due now, then what falls due within the next millis.
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

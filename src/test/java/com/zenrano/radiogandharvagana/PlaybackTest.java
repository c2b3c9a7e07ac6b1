/*
 * Drives the player screen end to end: play and pause with the screen following the session state,
 * errors shown as toasts, auto play, the stream drawer, HD choice on Wi-Fi, volume, alarms, and
 * pausing on a flux_info signal. Several tests change the cached config or preferences before or
 * after launch, then step the main looper until the screen or the recorded MediaPlayer reaches the
 * expected state.
 */
package com.zenrano.radiogandharvagana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenrano.radiogandharvagana.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class PlaybackTest extends AppTest {

    @Test
    public void playButtonPlaysAndPausesAndTheScreenFollowsTheSession() {
        Lecture lecture = launch();
        lecture.playButton.performClick();
        // The session state reaches the screen's controller asynchronously, hence the wait rather
        // than a direct check.
        waitUntil(() -> state(lecture) == PlaybackStateCompat.STATE_BUFFERING);
        // While buffering, the loader and btn_vide take the play button's place.
        assertEquals(View.VISIBLE, lecture.loader.getVisibility());
        assertEquals(View.VISIBLE, lecture.btn_vide.getVisibility());
        assertEquals(View.INVISIBLE, lecture.playButton.getVisibility());
        // Advances the main looper past the preparation time so the player can start.
        idle(Host.PREPARATION_MS);
        assertPlaying("http://localhost:8089/flux/gana-64.mp3");
        waitUntil(() -> lecture.playButton.getBackground() == image("stop1"));
        assertEquals(View.VISIBLE, lecture.playButton.getVisibility());
        assertEquals(View.INVISIBLE, lecture.loader.getVisibility());

        lecture.playButton.performClick();
        waitUntil(() -> state(lecture) == PlaybackStateCompat.STATE_PAUSED);
        assertSame(image("play1"), lecture.playButton.getBackground());
    }

    @Test
    public void emptyButtonPausesWhileBuffering() {
        Lecture lecture = launch();
        lecture.playButton.performClick();
        waitUntil(() -> state(lecture) == PlaybackStateCompat.STATE_BUFFERING);
        // Pausing before preparation ends must leave the player stopped once the preparation time
        // has passed, since the service releases it on pause.
        lecture.btn_vide.performClick();
        waitUntil(() -> state(lecture) == PlaybackStateCompat.STATE_PAUSED);
        idle(Host.PREPARATION_MS);
        assertFalse(player.isPlaying());
    }

    @Test
    public void anUnplayableStreamShowsTheErrorInAToast() {
        // The edit reaches the app because launch reads the same cached config map.
        stream(0).put("urlFlux", "http://localhost:8089/flux/missing.mp3");
        Lecture lecture = launch();
        lecture.playButton.performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // This text is the one MusicService sets when setDataSource or prepareAsync throws.
        assertEquals("Cannot play http://localhost:8089/flux/missing.mp3", ShadowToast.getTextOfLatestToast());
        assertSame(image("play1"), lecture.playButton.getBackground());
    }

    @Test
    public void autoPlayStartsTheStreamOnceTheCatalogIsReady() {
        // The setting is the string YES; the extra second lets the catalog load before the stream
        // prepares.
        playerTab().put("autoPlay", "YES");
        Lecture lecture = launch();
        idle(1000 + Host.PREPARATION_MS);
        assertPlaying("http://localhost:8089/flux/gana-64.mp3");
        waitUntil(() -> lecture.isPlaying);
    }

    @Test
    public void streamDrawerListsTheStreamsAndPlaysTheOneTapped() {
        Lecture lecture = launch();
        lecture.btn_flux_mini.performClick();
        drawFrames(lecture);
        // Frames must be drawn for the drawer to finish moving before its state is checked.
        assertTrue(lecture.drawer_layout.isDrawerOpen(lecture.right_view));

        ListAdapter adapter = lecture.flux_liste.getAdapter();
        assertEquals(2, adapter.getCount());
        View active = adapter.getView(0, null, lecture.flux_liste);
        View other = adapter.getView(1, null, lecture.flux_liste);
        // The active row shows its stream's logo, a white separator at alpha 77 and a dark tint at
        // alpha 30; the other row has a fully transparent background.
        assertSame(image("logo_flux1"), ((ImageView) active.findViewById(R.id.logoflux)).getDrawable());
        assertEquals(Color.argb(77, 255, 255, 255), ((ColorDrawable) active.findViewById(R.id.flux_separator).getBackground()).getColor());
        assertEquals(Color.argb(30, 0, 0, 0), ((ColorDrawable) active.getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) other.getBackground()).getColor());

        // Tapping the second row switches playback to its stream, swaps the screen logo and closes
        // the drawer.
        other.performClick();
        drawFrames(lecture);
        assertFalse(lecture.drawer_layout.isDrawerOpen(lecture.right_view));
        assertPlaying("http://localhost:8089/flux/bhakti-64.mp3");
        assertSame(image("logo_flux2"), lecture.logo.getDrawable());
        // That stream has no HD URL: no HD button.
        assertEquals(0, lecture.bouton_hd.getLayoutParams().width);

        // A first tap opens the drawer and a second closes it.
        lecture.btn_flux_mini.performClick();
        drawFrames(lecture);
        lecture.btn_flux_mini.performClick();
        drawFrames(lecture);
        assertFalse(lecture.drawer_layout.isDrawerOpen(lecture.right_view));
    }

    @Test
    public void withOneStreamThereIsNoDrawer() {
        ((java.util.List<?>) config().get("flux")).remove(1);
        Lecture lecture = launch();
        // With one stream left the drawer panel is detached, and the contact layout shows instead
        // of the stream button.
        assertNull(lecture.right_view.getParent());
        assertEquals(View.INVISIBLE, lecture.btn_flux_mini.getVisibility());
        assertEquals(View.VISIBLE, lecture.layout_contact_noflux.getVisibility());
    }

    @Test
    public void hdFollowsWifiAndTheManualChoiceReachesThePlayer() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network makes HD the default, so the first play uses the 192 address.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Lecture lecture = launch();
        assertEquals(R.drawable.hd_on, shadowOf(lecture.bouton_hd.getDrawable()).getCreatedFromResId());
        assertTrue(lecture.bouton_hd.getLayoutParams().width > 0);
        lecture.playButton.performClick();
        idle(Host.PREPARATION_MS);
        assertPlaying("http://localhost:8089/flux/gana-192.mp3");

        // Turning HD off takes effect at the next play, after a stop.
        lecture.bouton_hd.performClick();
        assertEquals(R.drawable.hd_off, shadowOf(lecture.bouton_hd.getDrawable()).getCreatedFromResId());
        lecture.playButton.performClick();
        waitUntil(() -> !lecture.isPlaying);
        lecture.playButton.performClick();
        idle(Host.PREPARATION_MS);
        assertPlaying("http://localhost:8089/flux/gana-64.mp3");

        lecture.bouton_hd.performClick();
        assertEquals(R.drawable.hd_on, shadowOf(lecture.bouton_hd.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void volumeSliderAndKeysFollowTheMusicStream() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The slider starts from the music stream volume and writes back to it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        Lecture lecture = launch();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), lecture.volume.getMax());
        assertEquals(4, lecture.volume.getProgress());
        lecture.volume.setProgress(9);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // An outside change is picked up on a volume key only while the radio plays: stopped, the
        // slider keeps 9; playing, it moves to 2.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        lecture.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(9, lecture.volume.getProgress());
        lecture.playButton.performClick();
        idle(Host.PREPARATION_MS);
        waitUntil(() -> lecture.isPlaying);
        lecture.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(2, lecture.volume.getProgress());
    }

    @Test
    public void anAlarmStartsPlaybackAtItsTimeOnAnEnabledDayOnly() {
        TimeZone zone = TimeZone.getDefault();
        // A zone whose clock shows hh:mm:05 now, so that the alarm at hh:mm falls in its window.
        TimeZone.setDefault(new SimpleTimeZone((int) (5000 - System.currentTimeMillis() % 60000), "alarm"));
        try {
            Lecture lecture = launch();
            // The offset is 5000 minus the milliseconds already past the current UTC minute; if
            // 42000 ms are past, the offset is -37000 and the local clock reads 42 - 37 = 5
            // seconds into its minute.
            Calendar now = Calendar.getInstance();
            // Hour and minute are not zero-padded, as in 7:5.
            String time = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);
            int today = now.get(Calendar.DAY_OF_WEEK);
            // Run by hand below instead of waiting for the screen's timer.
            TimerTask alarms = ReflectionHelpers.getField(lecture, "timerTaskReveil");

            // The enabled alarm is for tomorrow (today % 7 + 1, so Saturday, 7, gives Sunday, 1)
            // and today's is disabled, so no player may be created.
            setAlarms(lecture, alarm("0", time, today), alarm("1", time, today % 7 + 1));
            alarms.run();
            idle(Host.PREPARATION_MS);
            assertNull(player);

            setAlarms(lecture, alarm("0", time, today), alarm("1", time, today));
            alarms.run();
            idle(Host.PREPARATION_MS);
            waitUntil(() -> lecture.isPlaying);
            // A second run inside the same window must leave the radio playing.
            alarms.run();
            idle(Host.PREPARATION_MS);
            assertTrue(lecture.isPlaying);

            // 15 s before the alarm time is the first second of its window.
            lecture.playButton.performClick();
            waitUntil(() -> !lecture.isPlaying);
            // The same trick per hour: local time becomes hh:00:45, and the alarm written as hh:1
            // means hh:01:00, 15 s later.
            TimeZone.setDefault(new SimpleTimeZone((int) (45000 - System.currentTimeMillis() % 3600000), "alarm"));
            now = Calendar.getInstance();
            setAlarms(lecture, alarm("1", now.get(Calendar.HOUR_OF_DAY) + ":1", now.get(Calendar.DAY_OF_WEEK)));
            alarms.run();
            idle(Host.PREPARATION_MS);
            waitUntil(() -> lecture.isPlaying);

            // The timer ends with its screen.
            Timer timer = ReflectionHelpers.getField(lecture, "timer_reveil");
            // Recreating the screen must cancel its timer; java.util.Timer rejects scheduling on a
            // cancelled timer with IllegalStateException.
            lecture.recreate();
            idle(10);
            assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0));
        } finally {
            // Restores the zone so later tests keep the real clock.
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Clears every alarm, then stores count and reveil0 through reveil(count - 1) in one
     * synchronous commit.
     */
    private static void setAlarms(Lecture lecture, String... alarms) {
        android.content.SharedPreferences.Editor editor = lecture.getSharedPreferences("reveils", Context.MODE_PRIVATE)
                .edit().clear().putInt("count", alarms.length);
        for (int i = 0; i < alarms.length; i++) {
            editor.putString("reveil" + i, alarms[i]);
        }
        editor.commit();
    }

    private static String alarm(String enabled, String time, int day) {
        // Key 0 holds the enabled flag, 9 the time and 1 to 7 the days of the week, with only day
        // set to 1; alarm("1", "7:5", 2) gives
        // {"0":"1","9":"7:5","1":"0","2":"1","3":"0",...,"7":"0"}.
        StringBuilder alarm = new StringBuilder("{\"0\":\"" + enabled + "\",\"9\":\"" + time + "\"");
        for (int d = 1; d <= 7; d++) {
            alarm.append(",\"").append(d).append("\":\"").append(d == day ? "1" : "0").append('"');
        }
        return alarm.append('}').toString();
    }

    @Test
    public void anotherPlayerPausesThePlayingRadio() {
        Lecture lecture = launch();
        lecture.playButton.performClick();
        idle(Host.PREPARATION_MS);
        waitUntil(() -> lecture.isPlaying);
        // Writing RSSPlay as 1 in flux_info must move the session to paused and clear isPlaying.
        lecture.getSharedPreferences("flux_info", Context.MODE_PRIVATE).edit().putInt("RSSPlay", 1).commit();
        waitUntil(() -> state(lecture) == PlaybackStateCompat.STATE_PAUSED);
        assertNotNull(player);
        assertFalse(lecture.isPlaying);
    }
}

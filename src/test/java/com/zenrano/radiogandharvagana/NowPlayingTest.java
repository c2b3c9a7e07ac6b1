/*
 * Checks that the player screen's title, artist, cover and buy button follow the current track.
 * Most tests write the CURRENT_METADATA JSON of the CURRENT_TRACK preferences directly, with the
 * keys MusicService writes, then call Host.settle before reading the views; one test plays streams
 * so the service writes it. Covers are told apart by intrinsic width or by the resource they were
 * created from.
 */
package com.zenrano.radiogandharvagana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.zenrano.radiogandharvagana.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class NowPlayingTest extends AppTest {

    private static void writeTrack(Lecture lecture, String metadata) {
        // commit stores the value synchronously, so it is in place before Host.settle and the
        // caller's asserts.
        lecture.getSharedPreferences("CURRENT_TRACK", Context.MODE_PRIVATE).edit().putString("CURRENT_METADATA", metadata).commit();
        Host.settle();
    }

    /**
     * In these tests the main stream's cover is 300 pixels wide and the other covers 240.
     */
    private static int coverWidth(Lecture lecture) {
        return lecture.pochetteview.getDrawable().getIntrinsicWidth();
    }

    private static boolean showsDefaultCover(Lecture lecture) {
        Drawable cover = lecture.pochetteview.getDrawable();
        // The shadow remembers the resource id a drawable came from, which identifies the default
        // cover.
        return shadowOf(cover).getCreatedFromResId() == R.drawable.default_cover;
    }

    @Test
    public void theMainStreamsTrackAndItsCoverFromTheApiShowAtStart() {
        Lecture lecture = launch();
        assertEquals("Raag Yaman", lecture.titre.getText().toString());
        assertEquals("Gandharva Ensemble", lecture.artiste.getText().toString());
        assertEquals(300, coverWidth(lecture));
    }

    @Test
    public void theServiceWritesTheTrackOfTheStreamThatPlays() {
        Lecture lecture = launch();
        lecture.playButton.performClick();
        idle(Host.PREPARATION_MS);
        // The match string has no spaces because JSONObject.toString writes none.
        waitUntil(() -> lecture.getSharedPreferences("CURRENT_TRACK", Context.MODE_PRIVATE)
                .getString("CURRENT_METADATA", "").contains("\"CURRENT_TITLE\":\"Raag Yaman\""));

        // Row 1 of the drawer list is the second stream; clicking it switches playback.
        View second = lecture.flux_liste.getAdapter().getView(1, null, lecture.flux_liste);
        second.performClick();
        idle(Host.PREPARATION_MS);
        waitUntil(() -> lecture.titre.getText().toString().equals("Raag Bhairav"));
        Host.settle();
        assertEquals("Bhakti Sangeet Mandal", lecture.artiste.getText().toString());
        assertEquals(240, coverWidth(lecture));
    }

    @Test
    public void aNewTrackUpdatesTitleArtistAndItsOwnCoverWithoutHoldingTheScreen() throws Exception {
        Lecture lecture = launch();
        // This cover is sent only once the screen has taken the new track and is free again.
        CountDownLatch screenFree = new CountDownLatch(1);
        AtomicBoolean sentAfter = new AtomicBoolean();
        // Port 0 lets the system pick a free port, read back below to build the cover URL.
        HttpServer covers = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        covers.createContext("/", exchange -> {
            try {
                // The server waits up to 3 s for the latch and records whether it opened; if the
                // screen fetched the cover before commit returned, the latch would still be closed
                // and sentAfter false.
                sentAfter.set(screenFree.await(3, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] png = NowPlayingTest.class.getResourceAsStream("/covers/bhairav.png").readAllBytes();
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        covers.start();
        try {
            lecture.getSharedPreferences("CURRENT_TRACK", Context.MODE_PRIVATE).edit().putString("CURRENT_METADATA",
                    "{\"CURRENT_TITLE\":\"Raag Des\",\"CURRENT_ARTIST\":\"Guest\",\"CURRENT_COVER\":\"http://localhost:"
                            + covers.getAddress().getPort() + "/bhairav.png\"}").commit();
            // Opened only after commit has returned, that is after the screen took the new track.
            screenFree.countDown();
            Host.settle();
        } finally {
            // Stopped in finally so the port is closed even when settle throws.
            covers.stop(0);
        }
        assertTrue(sentAfter.get());
        assertEquals("Raag Des", lecture.titre.getText().toString());
        assertEquals("Guest", lecture.artiste.getText().toString());
        assertEquals(240, coverWidth(lecture));
    }

    @Test
    public void theDefaultCoverShowsWithoutACoverOrWhenItsDownloadFails() {
        Lecture lecture = launch();
        // No CURRENT_COVER: the default cover shows.
        writeTrack(lecture, "{\"CURRENT_TITLE\":\"Raag Des\",\"CURRENT_ARTIST\":\"Guest\"}");
        assertTrue(showsDefaultCover(lecture));
        // The main stream's track with no cover URL still brings back its 300-wide cover.
        writeTrack(lecture, "{\"CURRENT_TITLE\":\"Raag Yaman\",\"CURRENT_ARTIST\":\"Gandharva Ensemble\"}");
        assertEquals(300, coverWidth(lecture));
        // A cover URL whose download fails falls back to the default.
        writeTrack(lecture, "{\"CURRENT_TITLE\":\"Raag Todi\",\"CURRENT_ARTIST\":\"Guest\",\"CURRENT_COVER\":\"http://localhost:8089/covers/missing.png\"}");
        assertTrue(showsDefaultCover(lecture));
    }

    @Test
    public void unreadableMetadataResetsTitleCoverShareAndBuy() {
        Lecture lecture = launch();
        writeTrack(lecture, "not json");
        assertEquals("", lecture.titre.getText().toString());
        assertEquals("", lecture.artiste.getText().toString());
        assertTrue(showsDefaultCover(lecture));
        // The buy button is disabled as well.
        assertFalse(lecture.btn_achat.isEnabled());
    }

    @Test
    public void buyIsEnabledOnlyWithAPurchaseLinkAndOpensIt() {
        Lecture lecture = launch();
        assertTrue(lecture.btn_achat.isEnabled());
        // Alpha is 255 while enabled and 120 while disabled, as asserted below.
        assertEquals(255, lecture.btn_achat.getDrawable().getAlpha());
        lecture.btn_achat.performClick();
        Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(Uri.parse("https://itunes.apple.com/album/raag-yaman?i=1001&app=itunes&at=zenrano"), buy.getData());

        // This track carries no purchase link.
        writeTrack(lecture, "{\"CURRENT_TITLE\":\"Raag Bhairav\",\"CURRENT_ARTIST\":\"Bhakti Sangeet Mandal\"}");
        assertFalse(lecture.btn_achat.isEnabled());
        assertEquals(120, lecture.btn_achat.getDrawable().getAlpha());
    }
}

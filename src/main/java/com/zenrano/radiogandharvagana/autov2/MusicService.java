/*
 * Exposes the config's radios to media browsers and plays the chosen one with a single MediaPlayer
 * driven by the media session. A play-from-media-id request goes through play(), which releases
 * any previous player and track timer, prepares the stream asynchronously and, once it is ready,
 * starts it and begins polling the metadata service for the current track. Pause, a playback error
 * or a failed start release the player and timer through stopPlayer(), and the new state is
 * published on the session.
 */
package com.zenrano.radiogandharvagana.autov2;

import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.zenrano.radiogandharvagana.API;
import com.zenrano.radiogandharvagana.AppConfig;
import com.zenrano.radiogandharvagana.Song;
import com.zenrano.radiogandharvagana.autov2.model.MusicProvider;
import com.zenrano.radiogandharvagana.autov2.utils.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays the radios through a media session. While a stream plays, its current track is written
 * to the CURRENT_TRACK preferences (CURRENT_METADATA), checked every 30 s.
 */
public class MusicService extends MediaBrowserServiceCompat {
    private static final String TAG = LogHelper.makeLogTag(MusicService.class);
    /**
     * The single browsable node; every radio is listed directly under it.
     */
    private static final String MEDIA_ID_ROOT = "__ROOT__";

    private MediaSessionCompat mSession;
    private MediaPlayer mMediaPlayer;
    private MusicProvider mMusicProvider;
    private API mApi;
    /**
     * Exists only while a stream plays, and is cancelled and cleared together with the player.
     */
    private Timer mTrackTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        mMusicProvider = new MusicProvider(this);
        mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
            @Override
            public void onMusicCatalogReady(boolean success) {
                // Browsers that listed the root before the catalog was built got an empty list, so
                // they are told to ask again; this runs whether or not the catalog is empty.
                notifyChildrenChanged(MEDIA_ID_ROOT);
            }
        });
        Map<String, Object> config = AppConfig.getInstance(this).properties;
        // The bundle sent to the metadata service is the config's bundleId behind the fixed
        // com.zenrano. prefix.
        mApi = new API("com.zenrano." + config.get("bundleId"), String.valueOf(config.get("idapplications")));

        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new MediaSessionCallback());
        // A stopped state is set before the token is published, so the first controller to connect
        // already sees a state.
        setState(PlaybackStateCompat.STATE_STOPPED, null);
        setSessionToken(mSession.getSessionToken());
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(MEDIA_ID_ROOT, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (!MEDIA_ID_ROOT.equals(parentId)) {
            // Only the root has children; any other id gets an empty list.
            result.sendResult(Collections.<MediaBrowserCompat.MediaItem>emptyList());
            return;
        }
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (MediaMetadataCompat radio : mMusicProvider.getAllRadios()) {
            items.add(new MediaBrowserCompat.MediaItem(radio.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }

    private void setState(int state, String errorMessage) {
        // Only play-from-media-id and pause are advertised; a live stream has no position, so it
        // is reported as unknown at normal speed.
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PAUSE)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        if (errorMessage != null) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, errorMessage);
        }
        mSession.setPlaybackState(builder.build());
    }

    /**
     * Cancels the timer before releasing the player so no further track write is scheduled for a
     * stopped stream; both fields are nulled, so a second call does nothing.
     */
    private void stopPlayer() {
        if (mTrackTimer != null) {
            mTrackTimer.cancel();
            mTrackTimer = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Plays a radio's source: the extras are the radio as the screen chose it (its "__SOURCE__"
     * HD or not); without them, the catalog's radio.
     */
    private void play(final String mediaId, Bundle extras) {
        // Releasing first keeps at most one player and one timer alive when a radio is chosen
        // while another plays or buffers.
        stopPlayer();
        String source = extras != null ? extras.getString(MusicProvider.CUSTOM_METADATA_TRACK_SOURCE) : null;
        // Without a source in the extras the catalog's urlFlux is used, so the HD address reaches
        // the player only through the extras.
        if (source == null) {
            MediaMetadataCompat radio = mMusicProvider.getRadio(mediaId);
            if (radio == null) {
                setState(PlaybackStateCompat.STATE_ERROR, "Unknown radio " + mediaId);
                return;
            }
            source = radio.getString(MusicProvider.CUSTOM_METADATA_TRACK_SOURCE);
        }
        setState(PlaybackStateCompat.STATE_BUFFERING, null);
        final MediaPlayer player = new MediaPlayer();
        // Stored before preparing so a pause during buffering finds and releases this player.
        mMediaPlayer = player;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback, session activation and track polling start only once preparation has
                // finished.
                mp.start();
                mSession.setActive(true);
                setState(PlaybackStateCompat.STATE_PLAYING, null);
                // The media id doubles as the flux_id sent to the metadata service.
                startTrackUpdates(mediaId);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopPlayer();
                setState(PlaybackStateCompat.STATE_ERROR, "Playback error " + what + "/" + extra);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            }
        });
        try {
            // setDataSource and prepareAsync can throw for an unreadable address or a player in
            // the wrong state; the error state then names the source, as "Cannot play " followed
            // by the URL.
            player.setDataSource(source);
            player.prepareAsync();
        } catch (Exception e) {
            LogHelper.e(TAG, e, "cannot play ", source);
            stopPlayer();
            setState(PlaybackStateCompat.STATE_ERROR, "Cannot play " + source);
        }
    }

    private void startTrackUpdates(final String fluxId) {
        // A daemon timer whose first run is immediate and then one every 30000 ms; each run waits
        // on the network on the timer's own thread.
        mTrackTimer = new Timer(true);
        mTrackTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                writeCurrentTrack(fluxId);
            }
        }, 0, 30000);
    }

    // Preferences notify their listeners only of a changed value, so an unchanged track is silent.
    private void writeCurrentTrack(String fluxId) {
        Map<String, String> params = Collections.singletonMap("flux_id", fluxId);
        Song song = mApi.getTitrage(params);
        SharedPreferences.Editor editor = getSharedPreferences("CURRENT_TRACK", MODE_PRIVATE).edit();
        // No track, or a failed request, removes the key, so readers see no metadata rather than
        // the previous track.
        if (song == null) {
            editor.remove("CURRENT_METADATA");
        } else {
            try {
                JSONObject metadata = new JSONObject()
                        .put("CURRENT_TITLE", song.titre)
                        .put("CURRENT_ARTIST", song.artiste);
                // The cover key is written only when the service returned one.
                if (song.pochette != null) {
                    metadata.put("CURRENT_COVER", song.pochette);
                }
                editor.putString("CURRENT_METADATA", metadata.toString());
            } catch (JSONException e) {
                editor.remove("CURRENT_METADATA");
            }
        }
        // apply changes the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            play(mediaId, extras);
        }

        @Override
        public void onPause() {
            // Pause releases the player instead of pausing it, so resuming goes through
            // onPlayFromMediaId and prepares the live stream again.
            stopPlayer();
            setState(PlaybackStateCompat.STATE_PAUSED, null);
        }
    }
}

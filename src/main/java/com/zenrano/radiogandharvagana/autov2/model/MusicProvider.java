/*
 * Turns the config's stream list into MediaMetadataCompat entries, one per stream in config order,
 * and answers lookups on them. retrieveMediaAsync builds the list on a new thread and reports on
 * the main thread whether any radio was found; until then the list is empty. MusicService reads it
 * to list radios and to find the source of the one to play.
 */
package com.zenrano.radiogandharvagana.autov2.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;

import com.zenrano.radiogandharvagana.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The radio catalog: one MediaMetadataCompat a stream of the bundled config, in its order.
 */
public class MusicProvider {
    // The stream URL to play, chosen between urlFlux and urlFluxHD.
    public static final String CUSTOM_METADATA_TRACK_SOURCE = "__SOURCE__";

    private final Context context;
    /**
     * Filled only by retrieveMedia and returned as is by getAllRadios, so callers see the live
     * list.
     */
    private final List<MediaMetadataCompat> radios = new ArrayList<>();

    public interface Callback {
        void onMusicCatalogReady(boolean success);
    }

    public MusicProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Builds the catalog off the main thread, then calls back on the main thread.
     */
    public void retrieveMediaAsync(final Callback callback) {
        // Bound to the main looper, so the callback runs on the main thread whichever thread
        // started the load.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                retrieveMedia();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // success is false only when the config lists no stream.
                        callback.onMusicCatalogReady(!radios.isEmpty());
                    }
                });
            }
        }).start();
    }

    @SuppressWarnings("unchecked")
    private void retrieveMedia() {
        List<MediaMetadataCompat> catalog = new ArrayList<>();
        for (Map<String, Object> flux : (List<Map<String, Object>>) AppConfig.getInstance(context).properties.get("flux")) {
            // Each stream needs id, nomFlux and urlFlux, whose toString fails on a missing value;
            // only logoappfield may be absent, giving an empty art URI, while a logo named
            // logo_flux1 becomes an asset path ending in images/logo_flux1.png.
            Object logo = flux.get("logoappfield");
            catalog.add(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, flux.get("id").toString())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, flux.get("nomFlux").toString())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                            logo == null ? "" : "file:///android_asset/images/" + logo + ".png")
                    .putString(CUSTOM_METADATA_TRACK_SOURCE, flux.get("urlFlux").toString())
                    .build());
        }
        // The new catalog replaces the old one only after every stream has been built.
        radios.clear();
        radios.addAll(catalog);
    }

    public MediaMetadataCompat getMainRadio() {
        // Throws IndexOutOfBoundsException while the catalog is empty.
        return radios.get(0);
    }

    public List<MediaMetadataCompat> getAllRadios() {
        return radios;
    }

    public MediaMetadataCompat getRadio(String mediaId) {
        // Linear scan comparing media ids as strings; null when no radio matches.
        for (MediaMetadataCompat radio : radios) {
            if (radio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).equals(mediaId)) {
                return radio;
            }
        }
        return null;
    }
}

/*
 * Builds GET requests to the metadata service and turns their JSON answers into a Song or a single
 * URL string. getTitrage, getPochette and getItunesLink all go through get(), which adds the
 * bundle and app identifiers and runs the request synchronously on the calling thread. The base
 * address is the static urlApi, which AppConfig's constructor fills in, so the config must be
 * loaded before the first request.
 */
package com.zenrano.radiogandharvagana;

import android.net.Uri;

import com.zenrano.radiogandharvagana.autov2.utils.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of the radio's metadata service: GET {urlApi}{action}?bundle=..&app=..&flux_id=..[&titre=..&artiste=..]
 * answers a JSON object, with "titre", "artiste" (and optionally "pochette", "lien_achat") for
 * titrage and "url" for pochette and achat. Any failure gives null.
 */
public class API {
    private static final String TAG = LogHelper.makeLogTag(API.class);
    // Base address of the service, from urlApi of the bundled config (see AppConfig).
    static String urlApi;
    /**
     * Sent with every request as the bundle and app query parameters, ahead of the caller's own
     * parameters.
     */
    private final String bundle;
    private final String idApplication;

    public API(String bundle, String idApplication) {
        this.bundle = bundle;
        this.idApplication = idApplication;
    }

    public Song getTitrage(Map<String, String> params) {
        JSONObject json = get("titrage", params);
        // Without a "titre" key the answer counts as no track; a missing "artiste" becomes an
        // empty string through optString, while a missing cover or purchase link stays null.
        if (json == null || !json.has("titre")) {
            return null;
        }
        Song song = new Song(json.optString("titre"), json.optString("artiste"), json.optString("pochette", null));
        song.lien_achat = json.optString("lien_achat", null);
        return song;
    }

    public String getPochette(Song song, String fluxId) {
        return getUrl("pochette", song, fluxId);
    }

    public String getItunesLink(Song song, String fluxId) {
        return getUrl("achat", song, fluxId);
    }

    /**
     * Both lookups send the stream id with the song's title and artist, and read only the "url"
     * field, which is null when absent.
     */
    private String getUrl(String action, Song song, String fluxId) {
        Map<String, String> params = new HashMap<>();
        params.put("flux_id", fluxId);
        params.put("titre", song.titre);
        params.put("artiste", song.artiste);
        JSONObject json = get(action, params);
        return json == null ? null : json.optString("url", null);
    }

    private JSONObject get(String action, Map<String, String> params) {
        // The action is appended to urlApi as raw text, so urlApi must end where an action name
        // can follow; the Uri builder percent-encodes each value, and the HashMap gives the
        // caller's parameters no fixed order.
        Uri.Builder uri = Uri.parse(urlApi + action).buildUpon()
                .appendQueryParameter("bundle", bundle)
                .appendQueryParameter("app", idApplication);
        for (Map.Entry<String, String> param : params.entrySet()) {
            uri.appendQueryParameter(param.getKey(), param.getValue());
        }
        try {
            // The call blocks until the whole body is read, which Android forbids on the main
            // thread; MusicService makes it from its timer thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // Only a 200 answer is parsed: the body is read to its end and decoded as UTF-8,
                // and a body that is not one JSON object throws JSONException into the catch
                // below.
                return new JSONObject(new String(Utils.getBytes(connection.getInputStream()), "UTF-8"));
            } finally {
                // Runs on both returns above and when reading throws.
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            LogHelper.e(TAG, e, "metadata request failed: ", action);
            return null;
        }
    }
}

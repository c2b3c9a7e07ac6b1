/*
 * Plays radio streams through a media browser connection to MusicService and shows the current
 * track's title, artist, cover and station name, with call, SMS, email, share and purchase
 * buttons. Colours, images and options come from intent extras and the AppConfig singleton. init
 * connects to the service and loads the catalogue asynchronously; once it is ready, initMainRadio
 * picks the main station and its stream quality, and initRightPanel fills the station drawer.
 * Track changes arrive from the API lookup and from the CURRENT_TRACK preferences, and both go
 * through setTitrage on one serial background queue. A 30-second daemon timer reads the alarms
 * stored in the reveils preferences and starts playback when one is due.
 */
package com.zenrano.radiogandharvagana;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.zenrano.radiogandharvagana.autov2.MusicService;
import com.zenrano.radiogandharvagana.autov2.model.MusicProvider;
import com.zenrano.radiogandharvagana.autov2.utils.LogHelper;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SeekBarProgressChange;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_lecture)
public class Lecture extends BaseActivity {

    private static final String TAG = LogHelper.makeLogTag(Lecture.class);
    /**
     * Written only by mMediaControllerCallback (true on PLAYING, false on PAUSED or STOPPED). The
     * alarm task, the volume key handler, the RSSPlay listener and autoplay read it to decide
     * whether to toggle playback.
     */
    protected boolean isPlaying = false;
    /**
     * The track on screen. setTitrage compares each incoming Song against it to skip repeats, and
     * the share and purchase actions read it. init sets it to an empty Song so it is non-null from
     * the start.
     */
    private Song titre_courant;

    /**
     * Built in init from the bundle id and the application id. setTitrageFromApi uses it for track
     * lookups, and setTitrage uses it for cover and purchase-link lookups.
     */
    private API apiRK;
    // recuperation des valeurs
    @Extra
    protected int idonglet;
    /**
     * Option strings are compared with equals against "YES" or "NO", so callOption, smsOption,
     * emailOption, pochette and fondTitrage must be present. Colour strings go through
     * Color.parseColor and must be in a form it accepts. Image names are keys into AppConfig's
     * image map.
     */
    @Extra
    protected String pochette,
            logoappfield,
            backgroundappfield,
            backgroundiphone5appfield,
            nomColor,
            marqueBlancheOption,
            backgroundColor,
            bottomColor,
            artistLabelColor,
            titleLabelColor,
            theme,
            sliderColor,
            boutonPlay,
            pochettedefaut,
            callOption,
            smsOption,
            phoneNumber,
            smsNumber,
            emailOption,
            emailAddress,
            itunesId,
            fondTitrage;
    /**
     * Made visible only in the BUFFERING state, together with btn_vide, in place of the play
     * button.
     */
    @ViewById
    protected ProgressBar loader;
    @ViewById
    protected TextView artiste;
    @ViewById
    protected TextView titre;
    @ViewById
    protected TextView nomflux;
    @ViewById
    protected LinearLayout layout_contact_flux;
    @ViewById
    protected LinearLayout layout_contact_noflux;
    @ViewById
    protected RelativeLayout layout_titrage;
    @ViewById
    protected LinearLayout background_color;
    @ViewById
    protected FrameLayout bottom_color;
    @ViewById
    protected LinearLayout background_image;
    @ViewById
    protected ImageButton playButton;
    /**
     * Covers the play button while buffering, so a tap during buffering lands here and pauses
     * instead of toggling.
     */
    @ViewById
    protected ImageButton btn_vide;
    @ViewById
    protected ImageButton btn_achat;
    @ViewById
    protected ImageButton btn_partager;
    @ViewById
    protected ImageView logo;
    @ViewById
    protected ImageView pochetteview;
    @ViewById
    protected LinearLayout pochettecontainer;
    @ViewById
    protected ImageButton btn_appeler;
    @ViewById
    protected ImageButton btn_appeler_mini;
    @ViewById
    protected ImageButton btn_envoyer_sms;
    @ViewById
    protected ImageButton btn_envoyer_sms_mini;
    @ViewById
    protected ImageButton btn_envoyer_email;
    @ViewById
    protected ImageButton btn_envoyer_email_mini;
    @ViewById
    protected SeekBar volume;
    @ViewById
    protected FrameLayout logo_layout;
    @ViewById
    protected ImageButton btn_zenrano_infos;
    /**
     * Its width is set to 0 when the selected station has no HD URL, and set back to
     * initialHDWidth when it has one.
     */
    @ViewById
    protected ImageButton bouton_hd;
    @Extra
    protected String achatOption;
    @ViewById
    protected ImageButton btn_flux_mini;
    @Extra
    protected String partage;
    @Extra
    protected String autoPlay;
    /**
     * Injected by the annotation processor, then assigned again in init from getSystemService.
     * Both give the same audio service.
     */
    @SystemService
    protected AudioManager audioManager;
    /**
     * A daemon timer that runs timerTaskReveil every 30 s. Both quitter and onDestroy cancel it.
     */
    private Timer timer_reveil;
    /**
     * Turns media-session playback states into the play, loader and btn_vide visibility and into
     * isPlaying. It is registered in connectToSession and unregistered in onDestroy.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
                    // FAST_FORWARDING and REWINDING are ignored on purpose. Any state not listed,
                    // such as NONE or CONNECTING, also leaves the UI unchanged.
                    switch (state.getState()) {
                        case PlaybackStateCompat.STATE_FAST_FORWARDING:
                            break;
                        case PlaybackStateCompat.STATE_REWINDING:
                            break;
                        case PlaybackStateCompat.STATE_PLAYING:
                            // BUFFERING does not touch isPlaying, so the flag keeps its last
                            // PLAYING or PAUSED value until buffering ends.
                            isPlaying = true;
                            loader.setVisibility(View.INVISIBLE);
                            btn_vide.setVisibility(View.INVISIBLE);
                            playButton.setVisibility(View.VISIBLE);
                            // The image key is the state name plus the boutonPlay suffix, e.g.
                            // boutonPlay "2" gives "stop2" here and "play2" below. AppConfig must
                            // hold both variants.
                            playButton.setBackground(AppConfig.getInstance(Lecture.this).images.get("stop" + boutonPlay));
                            break;
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_STOPPED:
                            isPlaying = false;
                            loader.setVisibility(View.INVISIBLE);
                            btn_vide.setVisibility(View.INVISIBLE);
                            playButton.setVisibility(View.VISIBLE);
                            playButton.setBackground(AppConfig.getInstance(Lecture.this).images.get("play" + boutonPlay));
                            break;
                        case PlaybackStateCompat.STATE_BUFFERING:
                            // The loader and btn_vide replace the play button until the session
                            // reports PLAYING or PAUSED/STOPPED.
                            loader.setVisibility(View.VISIBLE);
                            btn_vide.setVisibility(View.VISIBLE);
                            playButton.setVisibility(View.INVISIBLE);
                            break;
                        case PlaybackStateCompat.STATE_ERROR:
                            LogHelper.e(TAG, "error playbackstate: ", state.getErrorMessage());
                            // Only the message is shown. The buttons keep whatever visibility the
                            // previous state gave them.
                            Toast.makeText(Lecture.this, state.getErrorMessage(), Toast.LENGTH_LONG)
                                    .show();
                            break;
                    }
                }

            };
    /**
     * URI of the last downloaded cover, passed as the image of a Facebook share. It is reset to
     * null whenever the default cover is shown.
     */
    private Uri currentCover;
    /**
     * AppConfig properties. statsOption, marqueBlancheOption, bundleId, idapplications, nomRadio
     * and urlGooglePlay are read directly, so they must exist.
     */
    private Map<String, Object> configGenerale;
    /**
     * True until the user taps bouton_hd. While true, setFluxQuality picks HD on Wi-Fi and
     * standard otherwise.
     */
    private boolean modeAuto;
    /**
     * The user's manual HD choice. setFluxQuality reads it only when modeAuto is false.
     */
    private boolean isHD;
    /**
     * Layout width captured in init, so setFluxQuality can restore the button after collapsing it
     * to 0.
     */
    protected int initialHDWidth;
    /**
     * Stream details of the selected station: urlFlux, urlFluxHD, id and more. Its index in
     * listStreamsDetails matches the station's position in the drawer list.
     */
    private Map<String, Object> streamDetailsForHD;
    ShareDialog shareDialog;
    private MediaBrowserCompat mMediaBrowser;
    /**
     * Station catalogue. It supplies the main radio for initMainRadio and the full list for the
     * drawer adapter.
     */
    private MusicProvider mMusicProvider;
    /**
     * Metadata of the selected station. Its "__SOURCE__" entry holds the chosen stream URL, and
     * setQuality rebuilds the whole object through a Builder to change that entry.
     */
    private MediaMetadataCompat activeRadio;
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    LogHelper.d(TAG, "onConnected");

                    try {
                        // Once the browser is connected, its session token is used to attach a
                        // MediaControllerCompat to this activity. Until that happens, every
                        // getMediaController call here returns null.
                        connectToSession(mMediaBrowser.getSessionToken());
                    } catch (RemoteException e) {
                        LogHelper.e(TAG, e, "could not connect media controller");
                    }
                }
            };
    /**
     * Drawable shown in pochetteview. It is set to null while a cover downloads, and
     * changePochetteCourante ignores null.
     */
    private Drawable pochetteCourante;
    /**
     * Wraps the URL chosen by setQuality. bouton_hd compares its URL with the HD URL to work out
     * the toggle.
     */
    private Flux flux_courant;
    // Verifie toutes les 30 secondes si un reveil actif doit lancer la lecture
    private final TimerTask timerTaskReveil = new TimerTask() {
        @Override
        public void run() {
            // Alarms are JSON strings stored under reveil0, reveil1 and so on. "count" only
            // decides whether to look at all, and the loop walks the keys until one is missing, so
            // the indices must have no gaps.
            SharedPreferences prefReveils = getSharedPreferences("reveils", Context.MODE_PRIVATE);
            boolean reveilExiste;
            int nbReveils = prefReveils.getInt("count", 0);
            if (nbReveils > 0) {
                String jsonReveil = prefReveils.getString("reveil0", "");
                Calendar currentTime = Calendar.getInstance();
                int currentSeconds = currentTime.get(Calendar.SECOND);
                int currentMins = currentTime.get(Calendar.MINUTE);
                int currentHours = currentTime.get(Calendar.HOUR_OF_DAY);
                int currentDay = currentTime.get(Calendar.DAY_OF_WEEK);
                // Fields are not zero-padded, e.g. 7:05:09 becomes "7:5:9". Both this string and
                // the alarm time are parsed with the same pattern below, so the two Dates fall on
                // the same day and subtract to a difference in seconds.
                String currentTimeStr = currentHours + ":" + currentMins + ":" + currentSeconds;
                for (int i = 1; jsonReveil != ""; i++) {
                    reveilExiste = false;
                    String dayReveil = "";
                    String heureReveil = "";
                    String enabledReveil = "";
                    try {
                        JSONObject objetJsonReveil = new JSONObject(jsonReveil);
                        // The value under key "9" gets ":00" appended so it parses as HH:mm:ss.
                        // Key "0" must equal "1" for the alarm to be on. The key named by today's
                        // DAY_OF_WEEK number (1 Sunday to 7 Saturday) must equal "1" for the alarm
                        // to apply today.
                        heureReveil = objetJsonReveil.getString("9");
                        heureReveil += ":00";
                        enabledReveil = objetJsonReveil.getString("0");
                        dayReveil = objetJsonReveil.getString(String.valueOf(currentDay));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    if (enabledReveil.equals("1") && dayReveil.equals("1")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        try {
                            Date currentHour = sdf.parse(currentTimeStr);
                            Date heureReveilDate = sdf.parse(heureReveil);
                            // get diff in secs
                            long diff = (currentHour.getTime() - heureReveilDate.getTime()) / 1000;
                            // The window runs from 15 s before the alarm time to just under 15 s
                            // after it: 30 s, the timer period, so one tick falls inside it. For
                            // example, an alarm at 07:30 checked at 07:30:12 gives diff = 12 and
                            // starts playback.
                            if (diff < 15 && diff >= -15) {
                                reveilExiste = true;
                            }
                            // The isPlaying guard matters because playButton toggles, so without
                            // it a due alarm would pause a stream that is already running.
                            if (reveilExiste && !isPlaying) {
                                playButton();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // Loads the next alarm, i.e. reveil1 after reveil0. A missing key returns ""
                    // and ends the loop.
                    jsonReveil = prefReveils.getString("reveil" + i, "");
                }
            }
        }
    };
    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly. A listener held
     * only by a local variable could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedListener;
    private SharedPreferences preferences;
    /**
     * Turns the CURRENT_METADATA JSON in the CURRENT_TRACK preferences into a Song for setTitrage.
     * It is registered at the end of init.
     */
    SharedPreferences.OnSharedPreferenceChangeListener currentTrackListener;

    private SharedPreferences prefCurrentTrack;

    /**
     * Runs the setup in this order: start the async catalogue load, connect to MusicService, then
     * style and show or hide views from the extras and config, start the alarm timer and register
     * the two preference listeners.
     */
    @Override
    protected void init() {
        // Copies the tab index into the base class field currentItem.
        currentItem = idonglet;

        mMusicProvider = new MusicProvider(this);

        // Both steps run whatever the success flag is. They need the catalogue, so they cannot run
        // before this callback.
        mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
            @Override
            public void onMusicCatalogReady(boolean success) {
                initMainRadio();
                initRightPanel();
            }
        });

        // Connects to MusicService. mConnectionCallback attaches the controller once the
        // connection is up, and until then playButton and btn_vide do nothing.
        mMediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class),
                mConnectionCallback, null);

        mMediaBrowser.connect();

        pochetteCourante = null;
        titre_courant = new Song();
        configGenerale = AppConfig.getInstance(this).properties;

        // Initialisation analytics si besoin
        if (configGenerale.get("statsOption").equals("YES")) { // on verifie que l'option est active
            if (configGenerale.get("statsProvider").equals("flurry")) { // on Switch la partie Cle API
                new FlurryAgent.Builder()
                        .withLogEnabled(false)
                        .build(this, (String) configGenerale.get("flurryApiKey"));
            }
        }

        // On set la couleur de fond
        background_color.setBackgroundColor(Color.parseColor(this.backgroundColor));
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, which
        // would abort init.
        bottom_color.setBackgroundColor(Color.parseColor(this.bottomColor));

        // On set la couleur texte artiste
        artiste.setTextColor(Color.parseColor(this.artistLabelColor));

        // On set la couleur texte titre
        titre.setTextColor(Color.parseColor(this.titleLabelColor));

        // On set l'image du bouton play
        playButton.setBackground(AppConfig.getInstance(this).images.get("play" + boutonPlay));
        // btn_vide uses the "vide" image variant with the same boutonPlay suffix as the play and
        // stop images.
        btn_vide.setBackground(AppConfig.getInstance(this).images.get("vide" + boutonPlay));
        // On affiche ou pas le fond du titre
        if (fondTitrage.equals("NO")) layout_titrage.setBackground(null);

        // On active ou pas la pochette
        if (pochette.equals("NO")) {
            // INVISIBLE rather than GONE, so the cover keeps its space in the layout.
            pochettecontainer.setVisibility(View.INVISIBLE);
        } else {
            if (pochettedefaut != null) {
                // pochettedefaut names an image in AppConfig. Without it, the bundled
                // default_cover is used. setPochetteDefaut repeats this same choice later.
                pochetteCourante = AppConfig.getInstance(this).images.get(pochettedefaut);
            } else {
                pochetteCourante = getResources().getDrawable(R.drawable.default_cover);
            }
            changePochetteCourante();
        }

        // Checker iphone 5
        if (backgroundiphone5appfield != null && backgroundiphone5appfield.length() > 0) {
            // Set before the theme check below, so the theme image is applied only when no
            // background is set by this point.
            background_image.setBackground(AppConfig.getInstance(this).images.get(backgroundiphone5appfield));
        }

        // On set l'image de fond
        if (background_image.getBackground() == null) {
            background_image.setBackground(AppConfig.getInstance(this).images.get(theme));
        }

        // Si pas d'appel disponible
        if (callOption.equals("NO")) {
            btn_appeler.setVisibility(View.INVISIBLE);
            btn_appeler_mini.setVisibility(View.INVISIBLE);
        }

        // Si pas de SMS disponible
        if (smsOption.equals("NO")) {
            btn_envoyer_sms.setVisibility(View.INVISIBLE);
            btn_envoyer_sms_mini.setVisibility(View.INVISIBLE);
        }

        // Si pas d'email disponible
        if (emailOption.equals("NO")) {
            btn_envoyer_email.setVisibility(View.INVISIBLE);
            btn_envoyer_email_mini.setVisibility(View.INVISIBLE);
        }

        // Si on cache le bouton partage
        if (partage.equals("NO")) {
            btn_partager.setVisibility(View.INVISIBLE);
        }

        // En marque blanche on cache le bouton infos
        if (configGenerale.get("marqueBlancheOption").equals("YES")) {
            btn_zenrano_infos.setVisibility(View.INVISIBLE);
        }

        // Si le bouton achat est desactive
        if (achatOption.equals("NO")) {
            btn_achat.setVisibility(View.INVISIBLE);
        } else {
            // The buy button stays visible but disabled and dimmed (alpha 120 of 255) until
            // setTitrage finds a purchase link.
            btn_achat.setEnabled(false);
            btn_achat.getDrawable().setAlpha(120);
            btn_achat.refreshDrawableState();
        }

        // Integration du controlleur de volume
        LayerDrawable layer = (LayerDrawable) volume.getProgressDrawable();
        // seekbar progress layer
        ClipDrawable progress = (ClipDrawable) layer.findDrawableByLayerId(R.id.progress);
        // The seek bar's progress drawable must be a LayerDrawable with a ClipDrawable layer whose
        // id is progress, otherwise the casts above throw.
        progress.setColorFilter(Color.parseColor(sliderColor), PorterDuff.Mode.LIGHTEN);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume_level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The bar's range matches the music stream, e.g. a maximum of 15 gives steps 0 to 15, so
        // each step is one system volume step.
        volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(volume_level);
        // Fond noir
        pochetteview.setBackgroundColor(getResources().getColor(R.color.noir));

        initialHDWidth = bouton_hd.getLayoutParams().width;
        // The API gets the package name "com.zenrano." plus bundleId, and the application id as a
        // string.
        apiRK = new API("com.zenrano." + configGenerale.get("bundleId"), String.valueOf(configGenerale.get("idapplications")));
        // A first value so the fields below have a station. initMainRadio assigns it again once
        // the catalogue is ready.
        streamDetailsForHD = listStreamsDetails.get(0);

        modeAuto = true;

        // Attribution Logo si besoin
        if (logoappfield != null) {
            logo.setImageDrawable(AppConfig.getInstance(this).images.get(logoappfield));
            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }


        // With more than one stream, the contact layout for multi-stream mode replaces the plain
        // one.
        if (listStreamsDetails.size() > 1) {
            layout_contact_noflux.setVisibility(View.INVISIBLE);
            layout_contact_flux.setVisibility(View.VISIBLE);
        }

        // When the first stream has no logo, fluxlogo becomes false and the station name is shown
        // as text. The drawer rows and the station-switch click read the same flag.
        if (listStreamsDetails.get(0).get("logoappfield") == null) {
            fluxlogo = false;
            nomflux.setVisibility(View.VISIBLE);
            nomflux.setText(listStreamsDetails.get(0).get("nomFlux").toString());
            nomflux.setTextColor(Color.parseColor(nomColor));
            if (logoappfield == null) {
                logo.setVisibility(View.GONE);
                logo_layout.setVisibility(View.GONE);
                // With neither a stream logo nor an app logo, the logo area is removed and the
                // name gets padding of its own.
                nomflux.setPadding(15, 15, 15, 15);
            }
        } else {
            logo.setImageDrawable(AppConfig.getInstance(this).images.get(listStreamsDetails.get(0).get("logoappfield")));
            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            logo.setPadding(0, 10, 0, 0);
        }
        // The daemon timer does not keep the process alive. The first check runs at once and then
        // every 30000 ms, which matches the 30-second window in timerTaskReveil.
        timer_reveil = new Timer(true);
        timer_reveil.scheduleAtFixedRate(timerTaskReveil, 0, 30000);

        // The Facebook SDK is initialised before the ShareDialog is built on the next step.
        FacebookSdk.sdkInitialize(getApplicationContext());

        shareDialog = new ShareDialog(this);


        sharedListener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                        // Any change to the flux_info preferences triggers this. When RSSPlay is 1
                        // and a stream is playing, playButton is called, which pauses it.
                        int nextAction = prefs.getInt("RSSPlay", 0);
                        if (nextAction == 1) {
                            if (isPlaying) {
                                playButton();
                            }
                        }
                    }
                };

        preferences = getSharedPreferences("flux_info", Context.MODE_PRIVATE);

        preferences.registerOnSharedPreferenceChangeListener(sharedListener);

        currentTrackListener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                        try {
                            // A missing CURRENT_METADATA gives "", which throws JSONException and
                            // resets the display through setTitrage(null). Missing fields become
                            // "" and a missing cover becomes null, so setTitrage then looks the
                            // cover up through the API.
                            JSONObject jsonTitrage = new JSONObject(prefs.getString("CURRENT_METADATA", ""));
                            Song newSong = new Song(
                                    jsonTitrage.has("CURRENT_TITLE") ? jsonTitrage.getString("CURRENT_TITLE") : "",
                                    jsonTitrage.has("CURRENT_ARTIST") ? jsonTitrage.getString("CURRENT_ARTIST") : "",
                                    jsonTitrage.has("CURRENT_COVER") ? jsonTitrage.getString("CURRENT_COVER") : null
                            );
                            setTitrage(newSong);
                        } catch (JSONException e) {
                            setTitrage(null);
                        }
                    }
                };

        prefCurrentTrack = getSharedPreferences("CURRENT_TRACK", Context.MODE_PRIVATE);
        // Track data left over from an earlier run is cleared before the listener is registered.
        prefCurrentTrack.edit().clear().apply();
        prefCurrentTrack.registerOnSharedPreferenceChangeListener(currentTrackListener);
    }

    /**
     * Called from the catalogue callback. It selects the main radio, asks the API for its current
     * track, shows its logo or name, sets its stream quality and schedules autoplay.
     */
    private void initMainRadio() {
        streamDetailsForHD = listStreamsDetails.get(0);
        activeRadio = mMusicProvider.getMainRadio();

        Map<String, String> params = new HashMap<>();
        // The API request is keyed by the station's media id, and the answer arrives later on the
        // titrage queue.
        params.put("flux_id", activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        setTitrageFromApi(params);

        // An empty album-art URI means the station has no logo, so its title is shown as text
        // instead.
        if (activeRadio.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).equals("")) {
            fluxlogo = false;
            nomflux.setVisibility(View.VISIBLE);
            nomflux.setText(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        } else {
            logo.setImageDrawable(getDrawableFromMetadata(activeRadio));
        }
        // Must run after activeRadio is set, because setQuality copies activeRadio to write its
        // "__SOURCE__".
        setFluxQuality();
        // GESTION DE LA LECTURE AUTO

        if (autoPlay.equals("YES") && !isPlaying) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playButton();
                }
            }, 1000);
        }
    }

    /**
     * With fewer than two streams, the drawer view and its toggle button are removed. Otherwise
     * the drawer list gets an adapter over the catalogue's radios.
     */
    private void initRightPanel() {
        if (listStreamsDetails.size() < 2) {
            drawer_layout.removeView(right_view);
            btn_flux_mini.setVisibility(View.INVISIBLE);
        } else {
            flux_liste.setAdapter(new FluxItemAdapter(this, R.layout.flux_item));
        }
    }


    /**
     * The volume is written only when it differs from the stream's volume, so the setProgress
     * calls made from onKeyUp, which already match, do not set it again. Flag 0 shows no system
     * volume UI.
     */
    @SeekBarProgressChange(R.id.volume)
    protected void onProgressChangeOnSeekBar(SeekBar seekbar, int progress) {
        if (progress != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
    }

    // On tente d'écouter les boutons Volume Up et Down
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int volumeValue = 0;
        if (isPlaying) {
            volumeValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    volume.setProgress(volumeValue);
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    volume.setProgress(volumeValue);
                    break;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    // Toutes les fonctions UI de Lecture
    @UiThread
    protected void disableBtnAchat() {
        btn_achat.setEnabled(false);
        btn_achat.getDrawable().setAlpha(120);
    }

    @UiThread
    protected void enableBtnAchat() {
        btn_achat.setEnabled(true);
        btn_achat.getDrawable().setAlpha(255);
    }

    @UiThread
    protected void disableBtnPartage() {
        btn_partager.setEnabled(false);
        btn_partager.getDrawable().setAlpha(120);
    }

    @UiThread
    protected void enableBtnPartage() {
        btn_partager.setEnabled(true);
        btn_partager.getDrawable().setAlpha(255);
    }

    @UiThread
    protected void changePochetteCourante() {
        if (pochetteCourante != null) {
            pochetteview.setImageDrawable(pochetteCourante);
        }
    }

    @UiThread
    protected void setPochetteDefaut() {
        currentCover = null;
        if (pochettedefaut != null) {
            pochetteCourante = AppConfig.getInstance(this).images.get(pochettedefaut);
        } else {
            pochetteCourante = getResources().getDrawable(R.drawable.default_cover);
        }
        changePochetteCourante();
    }

    @UiThread
    protected void changeTitreCourant() {
        if (titre_courant != null) {
            enableBtnPartage();
            if (titre_courant.artiste != null && !titre_courant.artiste.equals("null")) {
                this.artiste.setText(titre_courant.artiste);
            }
            if (titre_courant.titre != null) {
                this.titre.setText(titre_courant.titre);
            }
        } else {
            disableBtnPartage();
        }
    }


    /**
     * Turns an art URI into an AppConfig image key, e.g. ".../logos/radio1.png" gives "radio1".
     * The URI must contain ".png" after its last '/', or substring throws.
     */
    private Drawable getDrawableFromMetadata(MediaMetadataCompat radio) {
        String logoMetas = radio.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        String fileName = logoMetas.substring(logoMetas.lastIndexOf('/') + 1, logoMetas.lastIndexOf(".png"));
        return AppConfig.getInstance(this).images.get(fileName);
    }


    @Click
    @UiThread
    protected void playButton() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            if (controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING || controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_BUFFERING) {
                controller.getTransportControls().pause();
            } else {
                controller.getTransportControls().seekTo(Integer.MAX_VALUE);
                controller.getTransportControls().playFromMediaId(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), activeRadio.getBundle());
            }
        }
    }

    @Click
    @UiThread
    protected void btn_vide() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null)
            controller.getTransportControls().pause();
    }

    @Click
    protected void bouton_hd() {
        modeAuto = false;
        isHD = !flux_courant.getUrl().equals(streamDetailsForHD.get("urlFluxHD"));
        changeQualityManual();
    }

    /**
     * Only activeRadio's "__SOURCE__" and the icon change here. The new URL is sent with the next
     * playFromMediaId call.
     */
    protected void changeQualityManual() {
        if (!isHD) {
            setQuality("urlFlux");
            bouton_hd.setImageResource(R.drawable.hd_off);
        } else {
            setQuality("urlFluxHD");
            bouton_hd.setImageResource(R.drawable.hd_on);
        }
    }

    /**
     * Picks the stream for the selected station. With no HD URL it uses standard quality and
     * collapses the button to width 0. Otherwise it restores the width and picks HD in auto mode
     * when on Wi-Fi, or uses isHD in manual mode. The icon then reflects whether "__SOURCE__"
     * equals the HD URL.
     */
    protected void setFluxQuality() {

        ViewGroup.LayoutParams params = bouton_hd.getLayoutParams();

        if (streamDetailsForHD.get("urlFluxHD") == null) {
            setQuality("urlFlux");
            params.width = 0;
        } else {
            params.width = this.initialHDWidth;
            if (modeAuto) {
                if (isOnWifiNetwork()) {
                    setQuality("urlFluxHD");
                } else {
                    setQuality("urlFlux");
                }
            } else {
                setQuality(isHD ? "urlFluxHD" : "urlFlux");
            }
        }
        bouton_hd.setLayoutParams(params);

        if (activeRadio.getString("__SOURCE__").equals(streamDetailsForHD.get("urlFluxHD"))) {
            bouton_hd.setImageResource(R.drawable.hd_on);
        } else {
            bouton_hd.setImageResource(R.drawable.hd_off);
        }
        bouton_hd.setLayoutParams(params);
    }

    /**
     * Any quality other than "urlFluxHD" or "urlFlux" is ignored. The matching URL must be present
     * in streamDetailsForHD, because toString is called on it.
     */
    public void setQuality(String quality) {
        if (quality.equals("urlFluxHD") || quality.equals("urlFlux")) {
            MediaMetadataCompat.Builder bld = new MediaMetadataCompat.Builder(activeRadio);
            bld.putString("__SOURCE__", streamDetailsForHD.get(quality).toString());
            activeRadio = bld.build();
            flux_courant = new Flux(streamDetailsForHD.get(quality).toString());
        }
    }

    /**
     * Opens the station drawer when it is closed and closes it when it is open.
     */
    @Click
    protected void btn_flux_mini() {
        if (drawer_layout.isDrawerOpen(right_view)) {
            drawer_layout.closeDrawer(right_view);
        } else {
            drawer_layout.openDrawer(right_view);
        }
    }

    @Click
    protected void btn_zenrano_infos() {
        startActivity(new Intent(this, ZenranoInformationsActivity_.class));
    }

    // The API and the cover are fetched off the main thread, in the order the tracks came.
    @Background(serial = "titrage")
    protected void setTitrageFromApi(Map<String, String> params) {
        // setTitrage goes onto the same "titrage" serial queue, so it runs after this task, and
        // the result may be null.
        setTitrage(apiRK.getTitrage(params));
    }

    @Background(serial = "titrage")
    protected void setTitrage(Song titrage) {
        // Does network work, so it runs on the serial background queue. The UI steps it calls are
        // @UiThread methods that get posted to the main thread.
        if (titrage == null) {
            // A blank Song keeps titre_courant non-null for the equals check below and for
            // btn_achat.
            titre_courant = new Song("", "", "");
            changeTitreCourant();
            setPochetteDefaut();
            disableBtnPartage();
            disableBtnAchat();
        } else if (!titre_courant.equals(titrage)) {
            titre_courant = titrage;

            changeTitreCourant();
            if (pochette.equals("YES")) {
                if (titre_courant != null) {
                    String linkCover = null;
                    if (titre_courant.pochette != null) {
                        linkCover = titre_courant.pochette;
                    } else {
                        // Without a cover in the Song, the API is asked for one using the selected
                        // station's id.
                        linkCover = apiRK.getPochette(titre_courant, String.valueOf(streamDetailsForHD.get("id")));
                    }
                    if (linkCover != null) {
                        try {
                            URL url = new URL(linkCover);
                            currentCover = Uri.parse(linkCover);
                            InputStream stream = url.openConnection().getInputStream();
                            // Cleared before the download, so a failure falls through to
                            // setPochetteDefaut rather than keeping the old cover.
                            pochetteCourante = null;
                            byte[] buffer;
                            try {
                                // The whole image is read into memory, and the stream is closed
                                // even if reading fails.
                                buffer = Utils.getBytes(stream);
                            } finally {
                                stream.close();
                            }
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The first decode only reads the image size, with no pixels. The
                            // sample size for a 200 by 200 target is computed from it before the
                            // real decode.
                            options.inJustDecodeBounds = true;
                            Bitmap btp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
                            options.inSampleSize = Utils.calculateInSampleSize(options, 200, 200);
                            options.inJustDecodeBounds = false;
                            btp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
                            pochetteCourante = new BitmapDrawable(getResources(), btp);
                            changePochetteCourante();
                        } catch (Exception e) {
                            // Any failure, whether a bad URL, a network error or a decode error,
                            // falls back to the default cover.
                            setPochetteDefaut();
                        }
                    } else {
                        setPochetteDefaut();
                    }
                }
            }
            if (achatOption.equals("YES")) {
                if (titre_courant != null) {
                    String urlAchat = null;
                    if (titre_courant.lien_achat != null) {
                        urlAchat = titre_courant.lien_achat;
                    } else {
                        urlAchat = apiRK.getItunesLink(titre_courant, String.valueOf(streamDetailsForHD.get("id")));
                        // The looked-up link is cached on the Song, so btn_achat can use it
                        // without another lookup.
                        titre_courant.lien_achat = urlAchat;
                    }
                    if (urlAchat != null) {
                        enableBtnAchat();
                    } else {
                        disableBtnAchat();
                    }
                }
            }
        }
    }

    /**
     * Finds activities that match a text/plain intent and returns the intent pinned to the first
     * package starting with one of the listed prefixes, trying the prefixes in list order. It
     * returns null when none match.
     */
    public Intent findTwitterClient() {
        final String[] twitterApps = {
                "com.twitter.android",
                "com.twidroid",
                "com.handmark.tweetcaster",
                "com.thedeck.android"};
        Intent tweetIntent = new Intent();
        tweetIntent.setType("text/plain");
        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(
                tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (int i = 0; i < twitterApps.length; i++) {

            for (ResolveInfo resolveInfo : list) {
                String p = resolveInfo.activityInfo.packageName;
                if (p != null && p.startsWith(twitterApps[i])) {
                    tweetIntent.setPackage(p);
                    return tweetIntent;
                }
            }
        }
        return null;
    }

    @Click
    protected void btn_partager() {
        // The item order must match the switch cases below: 0 Facebook, 1 Twitter, 2 Email.
        final CharSequence[] items = {"Facebook", "Twitter", "Email"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.share_with));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        shareOnFacebook();
                        break;
                    }
                    case 1: {
                        shareOnTwitter();
                        break;
                    }
                    case 2: {
                        shareOnMail();
                        break;
                    }
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void shareOnFacebook() {
        if (titre_courant != null) {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                String nomRadio = (String) configGenerale.get("nomRadio");
                final ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                        .setContentTitle(nomRadio)
                        .setContentUrl(Uri.parse(configGenerale.get("urlGooglePlay").toString()))
                        .setContentDescription(String.format(getString(R.string.listening), titre_courant.toString(), nomRadio));
                if (currentCover != null) builder.setImageUrl(currentCover);
                final ShareLinkContent content = builder.build();
                shareDialog.show(content);
            }
        }
    }

    private void shareOnMail() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/html");
        String nomRadio = (String) configGenerale.get("nomRadio");
        i.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.on_android_app), nomRadio, titre_courant.toString()));
        // The string-resource text is joined with the store URL before formatting, then filled
        // with the track and the radio name.
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p>" + getString(R.string.hello) + ",</p>" + "<p>" + String.format(getString(R.string.listening) + " " + configGenerale.get("urlGooglePlay").toString(), titre_courant.toString(), nomRadio) + "</p>"));
        startActivity(Intent.createChooser(i, getString(R.string.send_mail)));
    }

    private void shareOnTwitter() {
        Intent tweetCli = findTwitterClient();
        if (tweetCli != null) {
            tweetCli.setType("text/plain");
            String nomRadio = (String) configGenerale.get("nomRadio");
            // Uses the same text as the email body, without the HTML, in the matched client.
            tweetCli.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.listening) + " " + configGenerale.get("urlGooglePlay").toString(), titre_courant.toString(), nomRadio));
            startActivity(tweetCli);
        } else {
            Toast.makeText(this, getString(R.string.no_twitter), Toast.LENGTH_SHORT).show();
        }
    }

    @Click({R.id.btn_envoyer_sms, R.id.btn_envoyer_sms_mini})
    protected void sendSMS() {
        // smsto: opens an SMS app addressed to smsNumber without sending anything.
        Uri uri = Uri.parse("smsto:" + smsNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        startActivity(intent);
    }

    @Click({R.id.btn_envoyer_email, R.id.btn_envoyer_email_mini})
    protected void sendMail() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");
        i.putExtra(Intent.EXTRA_EMAIL,
                new String[]{emailAddress});
        i.putExtra(Intent.EXTRA_SUBJECT, "");
        startActivity(Intent
                .createChooser(i, getString(R.string.send_mail)));
    }

    @Click({R.id.btn_appeler, R.id.btn_appeler_mini})
    protected void sendCall() {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call is placed and no
        // call permission is needed.
        Uri uri = Uri.parse("tel:" + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        startActivity(intent);
    }

    @Click
    protected void btn_achat() {
        if (titre_courant.lien_achat != null) {
            // The parameters are appended with '&', so lien_achat is expected to already carry a
            // query string.
            String urlToDisplay = titre_courant.lien_achat + "&app=itunes&at=" + itunesId;
            Uri uri = Uri.parse(urlToDisplay);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Not cancelable, so only the two buttons close it. The negative button just dismisses,
        // and the positive one calls quitter.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.leave_app))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.leave),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                quitter();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }


    /**
     * This disconnects from the media service, cancels the alarm timer and ends the process. If
     * cleanup throws, the process exits at once.
     */
    private void quitter() {
        mMediaBrowser.disconnect();
        try {
            if (timer_reveil != null) timer_reveil.cancel();
            mMediaBrowser.disconnect();
        } catch (Exception e) {
            System.exit(0);
        }
        // Because the process exits right after finish, the cleanup in onDestroy cannot be relied
        // on, so the browser and timer are handled here.
        finish();
        System.exit(0);
    }


    @Override
    public void onDestroy() {
        // Undoes each registration made in init and connectToSession: browser connection, alarm
        // timer, both preference listeners and the controller callback.
        super.onDestroy();
        mMediaBrowser.disconnect();
        if (timer_reveil != null) timer_reveil.cancel();
        preferences.unregisterOnSharedPreferenceChangeListener(sharedListener);
        prefCurrentTrack.unregisterOnSharedPreferenceChangeListener(currentTrackListener);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) controller.unregisterCallback(mMediaControllerCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the drawer rows, so the highlight follows activeRadio.
        flux_liste.invalidateViews();
    }

    /**
     * True only when the Wi-Fi network reports connected. Mobile data and other networks give
     * false, so setFluxQuality picks standard quality.
     */
    private boolean isOnWifiNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Returns false without a controller, metadata or playback state, or in ERROR, NONE or
     * STOPPED. Any other state, including PAUSED and BUFFERING, returns true.
     */
    protected boolean shouldShowControls() {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController == null ||
                mediaController.getMetadata() == null ||
                mediaController.getPlaybackState() == null) {
            return false;
        }
        switch (mediaController.getPlaybackState().getState()) {
            case PlaybackStateCompat.STATE_ERROR:
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
                return false;
            default:
                return true;
        }
    }

    /**
     * Reuses a controller already attached to the activity and creates one from the token
     * otherwise. Either way mMediaControllerCallback is registered on it.
     */
    private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController == null) {
            mediaController = new MediaControllerCompat(this, token);
            MediaControllerCompat.setMediaController(this, mediaController);
        }


        mediaController.registerCallback(mMediaControllerCallback);
    }


    /**
     * Row cache stored as the view's tag. position lets onClick find which station was tapped.
     */
    static class ViewHolderFlux {
        String idFlux;
        ImageView logoflux;
        TextView titreflux;
        View flux_separator;
        LinearLayout content_flux_cell;
        int position;
    }

    /**
     * Drawer adapter over the catalogue's radios. Each position indexes both streamList and
     * listStreamsDetails, so the two lists must have the same length and order. It keeps its own
     * list, which is why getCount and getItem are overridden.
     */
    private class FluxItemAdapter extends ArrayAdapter<MediaMetadataCompat> implements View.OnClickListener {
        private final int textViewLayoutId;
        private final List<MediaMetadataCompat> streamList;

        public FluxItemAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            textViewLayoutId = textViewResourceId;
            streamList = mMusicProvider.getAllRadios();
        }


        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolderFlux viewHolder;
            if (v == null) {

                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The row is inflated without a parent, and only on first use. Recycled rows reuse
                // their tagged holder.
                v = vi.inflate(textViewLayoutId, null);
                // On recupere les objets qui nous intéressent dans la vue
                viewHolder = new ViewHolderFlux();
                viewHolder.titreflux = (TextView) v.findViewById(R.id.titreflux);
                viewHolder.logoflux = (ImageView) v.findViewById(R.id.logoflux);
                viewHolder.flux_separator = v.findViewById(R.id.flux_separator);
                viewHolder.content_flux_cell = (LinearLayout) v.findViewById(R.id.content_flux_cell);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderFlux) v.getTag();
            }

            // The whole row is clickable and shares this adapter's onClick.
            v.setOnClickListener(this);

            MediaMetadataCompat currentStream = streamList.get(position);
            String nomCourantFlux = currentStream.getString(MediaMetadataCompat.METADATA_KEY_TITLE);

            // Mise en cache de la position et l'idFlux
            viewHolder.idFlux = currentStream.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

            viewHolder.titreflux.setTextColor(Color.parseColor(menuColor));
            // The separator is menuColor at 30 % of its alpha, e.g. #FF336699 gives alpha
            // round(255 × 0.3) = 77, i.e. #4D336699.
            int menuColorInt = Color.parseColor(menuColor);
            int red = Color.red(menuColorInt);
            int green = Color.green(menuColorInt);
            int blue = Color.blue(menuColorInt);
            float alpha = Color.alpha(menuColorInt);
            int color = Color.argb(Math.round(alpha * 0.3f), red, green, blue);
            viewHolder.flux_separator.setBackgroundColor(color);
            viewHolder.position = position;

            // Logo rows read logoappfield from the matching listStreamsDetails entry, so every
            // stream must have one when fluxlogo is true.
            if (fluxlogo) {
                viewHolder.logoflux.setImageDrawable(AppConfig.getInstance(Lecture.this).images.get(listStreamsDetails.get(position).get("logoappfield").toString()));
            } else {
                viewHolder.titreflux.setText(nomCourantFlux);
            }

            // The active station's row gets a light black tint (alpha 30), and every other row is
            // reset to transparent because rows are recycled.
            if (activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).equals(currentStream.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
                viewHolder.content_flux_cell.setBackgroundColor(Color.argb(30, 0, 0, 0));
            } else {
                viewHolder.content_flux_cell.setBackgroundColor(Color.TRANSPARENT);
            }

            return v;
        }

        @Override
        public void onClick(View v) {
            // The order matters: the selection fields are updated first, then setFluxQuality
            // writes "__SOURCE__", then the play request sends activeRadio's bundle with the
            // chosen URL. btn_vide is shown until the session reports the new state.
            drawer_layout.closeDrawer(right_view);
            ViewHolderFlux viewHolder = (ViewHolderFlux) v.getTag();
            int position = viewHolder.position;
            streamDetailsForHD = listStreamsDetails.get(position);
            activeRadio = streamList.get(position);
            notifyDataSetChanged();
            btn_vide.setVisibility(View.VISIBLE);
            setFluxQuality();
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(Lecture.this);
            if (controller != null) {
                controller.getTransportControls().playFromMediaId(activeRadio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), activeRadio.getBundle());
            }
            if (fluxlogo) {
                logo.setImageDrawable(getDrawableFromMetadata(activeRadio));
            } else {
                // When names are shown as text, the header takes the name from the tapped row.
                nomflux.setText(viewHolder.titreflux.getText());
            }
        }

        @Override
        public int getCount() {
            return streamList.size();
        }

        @Override
        public MediaMetadataCompat getItem(int position) {
            return streamList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, matching the index used for both lists.
            return position;
        }

    }
}

package com.zenrano.radiogandharvagana;

import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.util.List;
import java.util.Map;

/**
 * Parent of the app's screens: the stream drawer (drawer_layout, its right_view panel holding
 * flux_liste) and the config's streams. init() runs once the views are injected.
 */
@EActivity
public abstract class BaseActivity extends FragmentActivity {
    @ViewById
    protected DrawerLayout drawer_layout;
    @ViewById
    protected View right_view;
    @ViewById
    protected ListView flux_liste;
    protected String menuColor;
    // True until a stream without logo is found: the streams are then shown by name.
    protected boolean fluxlogo = true;
    // The config's streams (id, nomFlux, urlFlux, urlFluxHD, logoappfield), in MusicProvider's order.
    protected List<Map<String, Object>> listStreamsDetails;
    protected int currentItem;

    /**
     * Runs after AndroidAnnotations has injected the views. The config is read before init(), so
     * subclasses already have menuColor and the streams there.
     */
    @AfterViews
    @SuppressWarnings("unchecked")
    protected void afterViews() {
        Map<String, Object> config = AppConfig.getInstance(this).properties;
        menuColor = (String) config.get("menuColor");
        // This is the config's own list, not a copy, so edits to it show in AppConfig.properties
        // too.
        listStreamsDetails = (List<Map<String, Object>>) config.get("flux");
        init();
    }

    protected abstract void init();

    protected abstract void shareOnFacebook();
}

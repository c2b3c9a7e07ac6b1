/*
 * Checks that the player screen takes its colours, images, texts and button visibility from the
 * app config. The default test verifies the screen built from the unchanged config. The other
 * tests edit config entries before calling launch(), so the screen that launch() builds reflects
 * those edits.
 */
package com.zenrano.radiogandharvagana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;

public class PlayerScreenTest extends AppTest {

    @Test
    public void launcherOpensThePlayerScreenThatTheConfigDescribes() {
        Lecture lecture = launch();
        // The ColorDrawable cast expects a plain colour background. Colours are compared as packed
        // ARGB ints, so "#311B92" must match exactly, alpha included.
        assertEquals(Color.parseColor("#311B92"), ((ColorDrawable) lecture.background_color.getBackground()).getColor());
        assertEquals(Color.parseColor("#1A1033"), ((ColorDrawable) lecture.bottom_color.getBackground()).getColor());
        // assertSame checks object identity rather than pixels. It passes only if the view holds
        // the very drawable that image() returns.
        assertSame(image("theme1"), lecture.background_image.getBackground());
        assertEquals(Color.parseColor("#FFD54F"), lecture.artiste.getCurrentTextColor());
        assertEquals(Color.parseColor("#FFFFFF"), lecture.titre.getCurrentTextColor());
        assertSame(image("play1"), lecture.playButton.getBackground());
        assertSame(image("logo_flux1"), lecture.logo.getDrawable());
        // With the default config, every one of these views is expected to be visible.
        for (View shown : new View[]{lecture.btn_appeler_mini, lecture.btn_envoyer_sms_mini, lecture.btn_envoyer_email_mini,
                lecture.btn_partager, lecture.btn_achat, lecture.btn_zenrano_infos, lecture.layout_contact_flux,
                lecture.btn_flux_mini, lecture.pochettecontainer}) {
            assertEquals(View.VISIBLE, shown.getVisibility());
        }
        // The no-stream contact layout stays invisible while the stream contact layout is shown.
        assertEquals(View.INVISIBLE, lecture.layout_contact_noflux.getVisibility());
    }

    @Test
    public void optionsSetToNoHideTheirButtons() {
        // Seven player options are switched off together, so one launch covers all of them.
        for (String option : new String[]{"callOption", "smsOption", "emailOption", "partage", "achatOption", "pochette", "fondTitrage"}) {
            playerTab().put(option, "NO");
        }
        config().put("marqueBlancheOption", "YES");
        Lecture lecture = launch();
        for (View hidden : new View[]{lecture.btn_appeler, lecture.btn_appeler_mini, lecture.btn_envoyer_sms,
                lecture.btn_envoyer_sms_mini, lecture.btn_envoyer_email, lecture.btn_envoyer_email_mini,
                lecture.btn_partager, lecture.btn_achat, lecture.pochettecontainer, lecture.btn_zenrano_infos}) {
            assertEquals(View.INVISIBLE, hidden.getVisibility());
        }
        // With fondTitrage set to "NO", the track-title area is expected to have no background at
        // all.
        assertNull(lecture.layout_titrage.getBackground());
    }

    @Test
    public void withoutLogosTheStationNameShowsAndTheLogoAreaIsGone() {
        // The logo field is removed from the player tab and from both streams, so no logo source
        // is left.
        playerTab().remove("logoappfield");
        stream(0).remove("logoappfield");
        stream(1).remove("logoappfield");
        Lecture lecture = launch();
        assertEquals(View.VISIBLE, lecture.nomflux.getVisibility());
        assertEquals("Gandharva Gana", lecture.nomflux.getText().toString());
        // GONE rather than INVISIBLE, so the logo area takes no space in the layout.
        assertEquals(View.GONE, lecture.logo_layout.getVisibility());
    }
}

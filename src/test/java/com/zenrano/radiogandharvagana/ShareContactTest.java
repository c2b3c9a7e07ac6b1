/*
 * Exercises the player screen's share menu, contact buttons, info button, back-press dialog and
 * analytics, and checks the intents, toasts and dialogs that result. Started activities are read
 * from the application's shadow queue, so each nextActivity() call takes the oldest intent not yet
 * read. share() opens the share dialog and clicks an item by index: 0 is Facebook, 1 is Twitter
 * and 2 is Email.
 */
package com.zenrano.radiogandharvagana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareContactTest extends AppTest {
    /**
     * Expected share sentence, reused by the Twitter and email tests.
     */
    private static final String LISTENING = "I am listening to Raag Yaman - Gandharva Ensemble on Radio Gandharva Gana";

    /**
     * Returns null when no activity start is waiting in the queue.
     */
    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void share(Lecture lecture, int choice) {
        lecture.btn_partager.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Guards the index order that the tests rely on: if the list changed, a choice number
        // would pick the wrong item.
        assertEquals("Email", dialog.getListView().getItemAtPosition(2));
        shadowOf(dialog).clickOnItem(choice);
        // Runs the work the click posted to the main thread, so the started activity or the toast
        // exists before the asserts.
        idle(0);
    }

    @Test
    public void facebookSharesTheStoreLinkThroughItsShareDialog() {
        Lecture lecture = launch();
        share(lecture, 0);
        Intent dialog = nextActivity();
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        // Matched loosely against the extras' string form, which holds the share content's link.
        assertTrue(dialog.getExtras().toString().contains("link=" + config().get("urlGooglePlay")));
    }

    @Test
    public void twitterGoesToTheFirstInstalledClientOrSaysThereIsNone() {
        Lecture lecture = launch();
        share(lecture, 1);
        // No activity resolves a text/plain intent yet, so a toast is expected instead of a
        // started activity.
        assertEquals("No Twitter application is installed", ShadowToast.getTextOfLatestToast());

        ResolveInfo client = new ResolveInfo();
        client.activityInfo = new ActivityInfo();
        client.activityInfo.packageName = "com.twidroid.pro";
        client.activityInfo.name = "Composer";
        // Registers one client for text/plain. The second share should then address that package
        // directly.
        shadowOf(lecture.getPackageManager()).addResolveInfoForIntent(new Intent().setType("text/plain"), client);
        share(lecture, 1);
        Intent tweet = nextActivity();
        assertEquals("com.twidroid.pro", tweet.getPackage());
        assertEquals(LISTENING + " " + config().get("urlGooglePlay"), tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emailSharesAnHtmlMailThroughAChooser() {
        Lecture lecture = launch();
        share(lecture, 2);
        // The email goes through a chooser, whose EXTRA_INTENT extra wraps the actual mail intent.
        Intent mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", mail.getType());
        assertEquals("Radio Gandharva Gana on Android: Raag Yaman - Gandharva Ensemble", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Hello,\n\n" + LISTENING));
    }

    @Test
    public void fullAndMiniContactButtonsCallTextAndMailTheRadio() {
        Lecture lecture = launch();
        // The full-size and mini buttons must produce identical intents.
        for (View call : new View[]{lecture.btn_appeler, lecture.btn_appeler_mini}) {
            call.performClick();
            Intent dial = nextActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(Uri.parse("tel:+912000000000"), dial.getData());
        }
        for (View sms : new View[]{lecture.btn_envoyer_sms, lecture.btn_envoyer_sms_mini}) {
            sms.performClick();
            Intent text = nextActivity();
            assertEquals(Intent.ACTION_SENDTO, text.getAction());
            assertEquals(Uri.parse("smsto:+912000000001"), text.getData());
        }
        for (View email : new View[]{lecture.btn_envoyer_email, lecture.btn_envoyer_email_mini}) {
            email.performClick();
            Intent mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertArrayEquals(new String[]{"contact@radiogandharvagana.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }
    }

    @Test
    public void infoButtonOpensTheInformationScreen() {
        Lecture lecture = launch();
        lecture.btn_zenrano_infos.performClick();
        Intent info = nextActivity();
        assertEquals(ZenranoInformationsActivity_.class.getName(), info.getComponent().getClassName());
        // Builds the info screen from the captured intent and reads the text of the first child of
        // its content view.
        android.view.ViewGroup content = Robolectric.buildActivity(ZenranoInformationsActivity_.class, info).setup().get()
                .findViewById(android.R.id.content);
        assertEquals("Radio Gandharva Gana, an app made with Zenrano.", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void backAsksBeforeLeavingAndCancelStays() {
        Lecture lecture = launch();
        lecture.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Do you want to leave the app?", shadowOf(dialog).getMessage());
        // The negative button cancels; the dialog must close and the activity must not finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertFalse(lecture.isFinishing());
    }

    @Test
    public void analyticsStartTheFlurryAgent() {
        launch();
        // The session is polled for rather than checked once right after launch.
        waitUntil(FlurryAgent::isSessionActive);
    }
}

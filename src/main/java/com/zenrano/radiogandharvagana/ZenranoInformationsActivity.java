package com.zenrano.radiogandharvagana;

import android.app.Activity;

import org.androidannotations.annotations.EActivity;

// The information screen about the app's maker, opened from the player's info button.
@EActivity(R.layout.activity_zenrano_informations)
public class ZenranoInformationsActivity extends Activity {
}

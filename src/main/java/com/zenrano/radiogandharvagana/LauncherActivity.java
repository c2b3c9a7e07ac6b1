/*
 * Starts the player screen for the first config tab whose type is lecture, passing that tab's
 * position as idonglet and each of its settings as an extra. It then finishes itself, even when no
 * such tab exists.
 */
package com.zenrano.radiogandharvagana;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

/**
 * The launcher: opens the player tab ("type" lecture) of the bundled config, its settings as
 * Lecture's extras.
 */
public class LauncherActivity extends Activity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Map<String, Object>> onglets = (List<Map<String, Object>>) AppConfig.getInstance(this).properties.get("onglets");
        for (int i = 0; i < onglets.size(); i++) {
            if ("lecture".equals(onglets.get(i).get("type"))) {
                Intent intent = new Intent(this, Lecture_.class).putExtra("idonglet", i);
                for (Map.Entry<String, Object> setting : onglets.get(i).entrySet()) {
                    // toString turns every value into text, so a number or flag arrives as a
                    // string extra.
                    intent.putExtra(setting.getKey(), setting.getValue().toString());
                }
                startActivity(intent);
                break;
            }
        }
        finish();
    }
}

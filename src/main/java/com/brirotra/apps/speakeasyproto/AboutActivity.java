/*
 * Shows the about screen, filling the label_about text with the app name and the version name that
 * Utils reports.
 */
package com.brirotra.apps.speakeasyproto;

import android.os.Bundle;
import android.widget.TextView;

import com.brirotra.apps.speakeasyproto.util.Utils;

public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.label_about)).setText(getString(R.string.label_about,
                getString(R.string.app_name), Utils.getVersionName(this)));
    }
}

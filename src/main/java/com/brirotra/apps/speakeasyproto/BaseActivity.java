/*
 * Common AppCompatActivity base that the app's screens extend; it adds no behaviour of its own.
 */
package com.brirotra.apps.speakeasyproto;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}

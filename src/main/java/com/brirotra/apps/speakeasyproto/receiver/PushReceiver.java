/*
 * Passes each broadcast that carries a "sinch" string extra to the app-wide Sinch client as a
 * remote push payload, and ignores broadcasts without that extra.
 */
package com.brirotra.apps.speakeasyproto.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brirotra.apps.speakeasyproto.App;

public class PushReceiver extends BroadcastReceiver {

    public static final String INTENT_EXTRA_SINCH_KEY = "sinch";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(INTENT_EXTRA_SINCH_KEY)) {
            App.getInstance().getSinchClient().relayRemotePushNotificationPayload(intent.getStringExtra(INTENT_EXTRA_SINCH_KEY));
        }
    }
}

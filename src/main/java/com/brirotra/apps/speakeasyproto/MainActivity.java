/*
 * Drives the call screen from CallService events. The activity binds to the service from onStart
 * to onStop, adds itself as an observer once connected, and maps each call phase to a
 * CircleCallView state. Clicks send commands through CallService's static helpers, so they do not
 * wait for the binding. When an ended call reports overtime, a dialog offers more time, and its
 * positive button opens PeriodEndActivity.
 */
package com.brirotra.apps.speakeasyproto;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.brirotra.apps.speakeasyproto.services.CallService;
import com.brirotra.apps.speakeasyproto.widgets.CircleCallView;
import com.brirotra.apps.speakeasyproto.widgets.CircleToggleView;
import com.brirotra.apps.speakeasyproto.widgets.MessageDialogFragment;

/**
 * The call screen: one button starts or ends the call and shows its state and remaining time.
 */
public class MainActivity extends BaseActivity implements CallService.CallObserver,
        MessageDialogFragment.DialogResultListener, ServiceConnection, View.OnClickListener {
    /**
     * The tag shared by showMessageDialog and onResult, used to pick out the overtime dialog's
     * answer.
     */
    private static final String DIALOG_OVERTIME = "DIALOG_OVERTIME";

    private CircleCallView callButton;
    private CircleToggleView speakerButton;
    /**
     * Non-null only from onServiceConnected until onStop or a disconnect.
     */
    private CallService.LocalBinder binder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        callButton = (CircleCallView) findViewById(R.id.btn_call);
        callButton.setOnClickListener(this);
        speakerButton = (CircleToggleView) findViewById(R.id.btn_speaker);
        speakerButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed. The observer is added later, in
        // onServiceConnected.
        bindService(new Intent(this, CallService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // The observer is removed before unbinding so the service stops calling into a stopped
        // activity. The binder is null if the connection never came up.
        if (binder != null) {
            binder.removeObserver(this);
            binder = null;
        }
        unbindService(this);
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = (CallService.LocalBinder) service;
        binder.addObserver(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only clears the reference; with the service gone there is no observer to remove.
        binder = null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_call) {
            CallService.startCall(this);
        } else if (view.getId() == R.id.btn_speaker) {
            CallService.toggleSpeaker(this);
        }
    }

    @Override
    public void onDownloading(CallService.CallSnapshot callInfo) {
        // Downloading, init, ringing and retry all show the same progress state; only connected
        // and ended change it.
        callButton.setState(CircleCallView.State.PROGRESS);
    }

    @Override
    public void onInit(CallService.CallSnapshot callInfo) {
        callButton.setState(CircleCallView.State.PROGRESS);
    }

    @Override
    public void onRinging(CallService.CallSnapshot callInfo) {
        callButton.setState(CircleCallView.State.PROGRESS);
    }

    @Override
    public void onRetry(CallService.CallSnapshot callInfo) {
        callButton.setState(CircleCallView.State.PROGRESS);
    }

    @Override
    public void onConnected(CallService.CallSnapshot callInfo) {
        callButton.setState(CircleCallView.State.ACTIVE);
    }

    @Override
    public void onEnded(CallService.CallSnapshot callInfo) {
        callButton.setState(CircleCallView.State.NORMAL);
        // The dialog's answer comes back through onResult, carrying this tag.
        if (callInfo.isOvertime()) {
            MessageDialogFragment.showMessageDialog(getSupportFragmentManager(), DIALOG_OVERTIME,
                    getString(R.string.dialog_title_overtime), getString(R.string.dialog_msg_overtime),
                    R.string.btn_more_time, android.R.string.cancel, true);
        }
    }

    @Override
    public void onProgress(long callLimit, long remainingTime, long connectedDuration) {
        // Remaining time is shown against the call limit, for example 90000 of 180000 ms.
        callButton.setProgress(remainingTime, callLimit);
    }

    @Override
    public void onSpeakerChanged(boolean isOn) {
        speakerButton.setActive(isOn);
    }

    @Override
    public void onResult(String tag, int result) {
        // Cancel or any other button only closes the dialog.
        if (DIALOG_OVERTIME.equals(tag) && result == DialogInterface.BUTTON_POSITIVE) {
            startActivity(new Intent(this, PeriodEndActivity.class));
        }
    }
}

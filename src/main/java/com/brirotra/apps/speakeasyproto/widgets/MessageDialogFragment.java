/*
 * Shows a simple alert dialog with an optional icon, title, message and up to two buttons. It
 * reports the button pressed, or a cancel, to the hosting activity and to the parent fragment when
 * either implements DialogResultListener. The static showMessageDialog methods pack the options
 * into the fragment's arguments, and onCreateDialog reads them back, so the settings survive the
 * fragment being recreated. Each result carries the tag the dialog was shown with, which lets one
 * listener tell several dialogs apart.
 */
package com.brirotra.apps.speakeasyproto.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.brirotra.apps.speakeasyproto.util.Utils;

public class MessageDialogFragment extends DialogFragment {
	/**
	 * Argument keys shared by showMessageDialog, which writes them, and onCreateDialog, which
	 * reads them.
	 */
	private static final String EXTRA_ICON_RES ="EXTRA_ICON_RES";
	private static final String EXTRA_TITLE ="EXTRA_TITLE";
	private static final String EXTRA_MESSAGE ="EXTRA_MESSAGE";
	private static final String EXTRA_POSITIVE_BTN_RES ="EXTRA_POSITIVE_BTN_RES";
    private static final String EXTRA_NEGATIVE_BTN_RES ="EXTRA_NEGATIVE_BTN_RES";
	private static final String EXTRA_CANCELABLE ="EXTRA_CANCELABLE";

	// result callback for the hosting activity or parent fragment
	public interface DialogResultListener {
		void onResult(String tag, int result);
	}

	/**
	 * Set in onCreate from the parent fragment and in onAttach from the activity; either or both
	 * may stay null.
	 */
	private DialogResultListener parentListener;
	private DialogResultListener activityListener;

    private int iconRes;
    private String title;
    private String message;
    private int positiveButtonRes;
    private int negativeButtonRes;
    /**
     * Overwritten from the arguments, which always hold this flag when showMessageDialog built
     * them.
     */
    private boolean cancelable = true;

    /**
     * Same as the full variant, without an icon.
     */
    public static void showMessageDialog(FragmentManager fm, String tag, String title, String message, Integer positiveButton,
                                         Integer negativeButton, boolean cancelable){
        showMessageDialog(fm, tag, null, title, message, positiveButton, negativeButton, cancelable);
    }

    public static void showMessageDialog(FragmentManager fm, String tag, Integer icon, String title, String message, Integer positiveButton,
                                         Integer negativeButton, boolean cancelable){
        try {
            DialogFragment f = new MessageDialogFragment();
            Bundle b = new Bundle();
            // Null or blank values are left out of the bundle. On reading, a missing int comes
            // back as 0 and a missing string as null, and onCreateDialog treats both as not set.
            if(icon != null){
                b.putInt(EXTRA_ICON_RES, icon);
            }
            if(Utils.isNotBlank(title)){
                b.putString(EXTRA_TITLE, title);
            }
            if(Utils.isNotBlank(message)){
                b.putString(EXTRA_MESSAGE, message);
            }
            if(positiveButton != null){
                b.putInt(EXTRA_POSITIVE_BTN_RES, positiveButton);
            }
            if(negativeButton != null){
                b.putInt(EXTRA_NEGATIVE_BTN_RES, negativeButton);
            }

            b.putBoolean(EXTRA_CANCELABLE, cancelable);

            f.setArguments(b);
            f.show(fm, tag);
        } catch (IllegalStateException e) {
            // the dialog cannot be shown right now; it is silently skipped
        }

    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getParentFragment() instanceof DialogResultListener) {
			parentListener = (DialogResultListener) getParentFragment();
		}
	}
	
	@Override
    public void onAttach(Activity activity) {
		if (activity instanceof DialogResultListener) {
			activityListener = (DialogResultListener) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Without arguments every field keeps its default: no icon, no text, no buttons, and
		// cancelable.
		if(getArguments() != null){
			iconRes = getArguments().getInt(EXTRA_ICON_RES);
            title = getArguments().getString(EXTRA_TITLE);
			message = getArguments().getString(EXTRA_MESSAGE);
            positiveButtonRes = getArguments().getInt(EXTRA_POSITIVE_BTN_RES);
            negativeButtonRes = getArguments().getInt(EXTRA_NEGATIVE_BTN_RES);
            cancelable = getArguments().getBoolean(EXTRA_CANCELABLE);
        }

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(cancelable);
		// the fragment applies its own flag to the dialog once it is shown
		setCancelable(cancelable);

        // Resource ids are compared with 0 because getInt returns 0 for keys that were never put.
        if(iconRes > 0){
	 		builder.setIcon(ContextCompat.getDrawable(getContext(), iconRes));
        }

		if(positiveButtonRes > 0){
			builder.setPositiveButton(positiveButtonRes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is DialogInterface.BUTTON_POSITIVE here and BUTTON_NEGATIVE for the
					// other button, so listeners compare the result with those constants.
					notifyResult(getTag(), which);
				}
			});
		}

        if(negativeButtonRes > 0){
            builder.setNegativeButton(negativeButtonRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyResult(getTag(), which);
                }
            });
        }

        if(Utils.isNotBlank(title)){
            builder.setTitle(title);
        }

        if(Utils.isNotBlank(message)){
            builder.setMessage(message);
        }

		AlertDialog dialog = builder.create();
		// Ties dismissal by touching outside the dialog to the same cancelable flag.
		dialog.setCanceledOnTouchOutside(cancelable);

		return dialog;
	}

	// The fragment sets itself as the dialog's cancel listener, so a cancel arrives here.
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A cancel is reported the same way as the negative button, so listeners cannot tell the
		// two apart.
		notifyResult(getTag(), DialogInterface.BUTTON_NEGATIVE);
	}

	private void notifyResult(String tag, int result) {
		// The activity is notified before the parent fragment; when neither is set, the result
		// goes nowhere.
		if (activityListener != null) {
			activityListener.onResult(tag, result);
		}
		if (parentListener != null) {
			parentListener.onResult(tag, result);
		}
	}
}

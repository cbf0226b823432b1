/*
 * Wraps a platform ProgressDialog in a DialogFragment shown through the fragment manager.
 * onCreateDialog reads the optional message from the arguments bundle. dismiss may be called from
 * a worker thread and reposts itself to the main looper. checkDialogExists finds a shown instance
 * by TAG so callers can skip showing a second one.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A non-cancelable spinner dialog showing the text of its "message" argument. Shown under the
 * tag {@link #TAG}, so checkDialogExists can keep a second one from stacking on top.
 */
public class AlvaVexProgressDialog extends DialogFragment {

    public static final String TAG = "AlvaVexProgressDialog";
    public static final String MESSAGE_KEY = "message";

    public AlvaVexProgressDialog() {
        // Set on the fragment as well as on the dialog, because a DialogFragment applies its own
        // cancelable flag to the dialog it shows; with both set, back presses cannot close it.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        Bundle args = getArguments();
        // Without arguments, or without a message in them, the spinner shows no text.
        if (args != null && args.getString(MESSAGE_KEY) != null) {
            dialog.setMessage(args.getString(MESSAGE_KEY));
        }
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Closes the dialog if it was shown; may be called from any thread.
     */
    @Override
    public void dismiss() {
        // Fragment transactions must run on the main thread, so a call from elsewhere posts itself
        // there and returns; the reposted call then takes the branch below.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
            return;
        }
        // Skips fragments that were never shown or are already removed; state loss is allowed so
        // that a dismiss after onSaveInstanceState does not throw.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * True when the activity already shows a progress dialog under {@link #TAG}.
     */
    public static boolean checkDialogExists(Activity activity) {
        // Plain activities have no support fragment manager, so for them this always reports that
        // no dialog exists.
        if (!(activity instanceof FragmentActivity)) {
            return false;
        }
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(TAG);
        return fragment != null && fragment.isAdded();
    }
}

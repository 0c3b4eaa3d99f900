/*
 * Modal download progress dialog shown as a fragment. onCreateDialog builds a horizontal
 * ProgressDialog scaled 0 to 100, setProgress pushes values into it, and its Cancel button reports
 * to the hosting RecordedSessionDownload activity.
 */
package com.zalronia.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zalronia.ecg.R;
import com.zalronia.ecg.activities.RecordedSessionDownload;

public class ProgressFileSessionDialogue extends DialogFragment {
    
    public static ProgressFileSessionDialogue newInstance() {
        return new ProgressFileSessionDialogue();
    }
    
    public void showDialog() {
        
        // Shows a fresh instance rather than this one, so this instance's own dialog is never
        // created by this call and progress must go to the instance actually shown.
        DialogFragment newFragment = ProgressFileSessionDialogue.newInstance();
        newFragment.show(getFragmentManager(), "dialog");
    }
    
    public void setProgress(int myProgress) {
        
        // The dialog exists only after onCreateDialog has run, so values set earlier are dropped
        // rather than stored.
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(myProgress);
        }
    }
    
    public static final int DIALOG_DOWNLOAD_PROGRESS  = 0;
    private ProgressDialog mProgressDialog;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.pfsd_downloading_in_progress));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress values are percentages: 0 shows an empty bar, 100 a full one.
        mProgressDialog.setMax(100);
        // Back and outside touches are blocked, so the Cancel button is the only way out. The
        // fragment's own flag is what it applies to its dialog.
        setCancelable(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialogCancel),
                new DialogInterface.OnClickListener() {
            
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((RecordedSessionDownload) getActivity()).doProgressFileSessionDialogueCancel();
                        
                    }
                });
        return mProgressDialog;
    }
}

/*
 * Asks whether to save unsaved ECG graph data and passes the answer to the hosting EcgActivity.
 * YES calls the activity's positive handler and NO its negative one, and each then dismisses the
 * dialog.
 */
package com.zalronia.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zalronia.ecg.R;
import com.zalronia.ecg.activities.EcgActivity;

public class SaveECGGraphDataDialog extends DialogFragment {
    
    public static SaveECGGraphDataDialog newInstance() {
        return new SaveECGGraphDataDialog();
    }
    
    public void showDialog() {
        
        // Shows a new instance, not this one, under the fragment tag "dialog".
        DialogFragment newFragment = SaveECGGraphDataDialog.newInstance();
        newFragment.show(getFragmentManager(), "dialog");
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // The dialog is cancelable, so Back dismisses it without calling either activity method.
        // Each button casts the host to EcgActivity, which throws ClassCastException for any other
        // host.
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity()).setMessage(R.string.dialogUnsavedData)
                .setCancelable(true).setPositiveButton(R.string.dialogYES, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        
                        ((EcgActivity) getActivity()).doSaveDataDialoguePositiveClick();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.dialogNO, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        
                        ((EcgActivity) getActivity()).doSaveDataDialogueNegativeClick();
                        dialog.dismiss();
                    }
                });
        return b.create();
    }
}

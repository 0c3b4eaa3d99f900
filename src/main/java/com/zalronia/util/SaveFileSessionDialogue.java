/*
 * A DialogFragment that asks a yes/no question and hands the answer to RecordedSessionDownload
 * through one of two callbacks, finding the activity only at click time.
 */
package com.zalronia.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zalronia.ecg.R;
import com.zalronia.ecg.activities.RecordedSessionDownload;

/**
 * Asks whether to save the session download under a name the user picks. The host activity must
 * be RecordedSessionDownload, because both buttons cast getActivity() to it.
 */
public class SaveFileSessionDialogue extends DialogFragment {

	/**
	 * Takes no arguments, so the framework can recreate the fragment with its default constructor.
	 */
	public static SaveFileSessionDialogue newInstance() {
		return new SaveFileSessionDialogue();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Back and outside touches are blocked, so one of the two buttons answers.
		setCancelable(false);
		// The listeners call getActivity() when clicked rather than when built, so after the
		// activity is recreated they reach the current one.
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity()).setMessage(R.string.sfsd_saveSessionAs)
				.setPositiveButton(R.string.dialogYES, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						((RecordedSessionDownload) getActivity()).doSaveFileSessionDialoguePositiveClick();
					}
				}).setNegativeButton(R.string.dialogNO, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						((RecordedSessionDownload) getActivity()).doSaveFileSessionDialogueNegativeClick();
					}
				});
		return b.create();
	}
}

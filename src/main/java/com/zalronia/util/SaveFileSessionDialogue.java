package com.zalronia.util;

import android.support.v4.app.DialogFragment;

public class SaveFileSessionDialogue extends DialogFragment {

	public static SaveFileSessionDialogue newInstance() {
		return new SaveFileSessionDialogue();
	}
}

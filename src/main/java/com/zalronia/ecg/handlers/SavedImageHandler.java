/*
 * Turns a message about a saved ECG image into user feedback: a toast when the image was only
 * saved, otherwise an ACTION_SEND intent that attaches the image and adds text built from the
 * shared AppState. The message's obj must be an ImageMessage, whose action picks the branch and
 * whose filename locates the file. Patient name and coordinates are read from AppState when the
 * message is handled, not when the image was saved.
 */
package com.zalronia.ecg.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zalronia.ecg.Constants;
import com.zalronia.ecg.R;
import com.zalronia.ecg.handlers.util.ImageMessage;
import com.zalronia.ecg.helpers.AppState;

import java.io.File;
import java.util.Date;

public class SavedImageHandler extends Handler {
	private final Activity activity;
	private final Context context;
	private final AppState appState;
	private final Resources resources;
	
	public SavedImageHandler(AppState pAppState, Resources pResources, Context pContext, Activity pActivity) {
		this.appState = pAppState;
		this.resources	= pResources;
		this.context 		= pContext;
		this.activity     = pActivity;
	}
	
	public void handleMessage(Message msg) {
		// The cast throws ClassCastException if a sender puts anything other than an ImageMessage
		// in obj.
		final ImageMessage savedImageMessage = (ImageMessage) msg.obj;
		
		// Action 4: image only saved, no sharing
		if (savedImageMessage.getAction() == 4) {

			Toast.makeText(context, resources.getString(R.string.screenshotSaved), Toast.LENGTH_LONG).show();

		} else {
			
			// Every action other than 4 reaches this branch; an action that is neither SEND_EMAIL
			// nor SEND_MMS still sends the image, just with no subject or text extras.
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
			
			// Attach the saved image
			emailIntent.setType("image/jpg");
		    // The path becomes a file URI by prefixing it, so the filename must be an absolute
		    // path for the receiving app to find the image.
		    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + savedImageMessage.getFilename()));
			
		    String mailMsgBody = "";
		    
		    // Include patient's name in the message
		    if (appState.getPatientName() != null) {
		    	mailMsgBody += (resources.getString(R.string.messageMainPatient)+" "+appState.getPatientName());
		    } else {
		    	mailMsgBody += (resources.getString(R.string.messageMainNoPatient));
		    }
		    // Include current date in the message
		    mailMsgBody += ("\n"+resources.getString(R.string.messageMainDate)+" "+new Date().toString());
		    
		    // Action 0: e-mail, action 1: SMS
		    if (savedImageMessage.getAction() == Constants.SEND_EMAIL) {
		    	
		    	// Set patient's name as email's subject
		    	if (appState.getPatientName() != null) {
		    		String mSubj = resources.getString(R.string.emailSubjectWithPatient);
		    		mSubj += appState.getPatientName();
		    		emailIntent.putExtra(Intent.EXTRA_SUBJECT, mSubj);
		    	} else {
		    		String mSubj = resources.getString(R.string.emailSubjectWithoutPatient);
		    		emailIntent.putExtra(Intent.EXTRA_SUBJECT, mSubj);
		    	}
		    	
		    	// Include current device's coordinates (if known) in the email
		    	if (appState.getLatitude() != 0.0 && appState.getLongitude() != 0.0) {
		    		mailMsgBody += ("\n"+resources.getString(R.string.userLocationMapsLink)+appState.getLatitude()+","+appState.getLongitude());
		    	}
		    	
		    	emailIntent.putExtra(Intent.EXTRA_TEXT, mailMsgBody);
		    	
		    } else if (savedImageMessage.getAction() == Constants.SEND_MMS) {
		    	emailIntent.putExtra("sms_body", mailMsgBody); 
		    }
		    
		    activity.startActivity(emailIntent);
			
			// If screenshot then delete it (if possible)
			if (savedImageMessage.getFilename().endsWith(File.separator + "ecgScreenShot.jpg")) {
				File f = new File (savedImageMessage.getFilename());
				f.deleteOnExit();
			}
		
		}
	}

}

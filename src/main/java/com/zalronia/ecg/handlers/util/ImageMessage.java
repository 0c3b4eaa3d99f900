package com.zalronia.ecg.handlers.util;

/**
 * A wrapper around a filename and an action so that they can be passed
 * back to the screen capture handler together.
 *
 */
public class ImageMessage {
	final String filename;
	/**
	 * Read by SavedImageHandler: 0 e-mail, 1 SMS, 4 save only.
	 */
	final int action;
	
	public ImageMessage(String filename, int action) {
		this.filename=filename;
		this.action = action;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public int getAction() {
		return action;
	}
}

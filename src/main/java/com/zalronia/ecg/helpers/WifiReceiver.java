package com.zalronia.ecg.helpers;

import android.content.BroadcastReceiver;

/**
 * Receiver of the Wi-Fi connectivity broadcasts; the activity that registers it supplies
 * onReceive.
 */
public abstract class WifiReceiver extends BroadcastReceiver {
}

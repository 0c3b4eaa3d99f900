/*
 * Callback that receives the list of client scan results once a scan finishes.
 */
package com.zalronia.util;

import java.util.ArrayList;

public interface FinishScanListener {
    void onFinishScan(final ArrayList<ClientScanResult> clients);
}

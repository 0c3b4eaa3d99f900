package com.zalronia.util;

/**
 * A client found by a scan of the access point's clients, as FinishScanListener receives them.
 */
public class ClientScanResult {
}

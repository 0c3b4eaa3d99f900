package com.zalronia.util;

public class ClientScanResult {
}

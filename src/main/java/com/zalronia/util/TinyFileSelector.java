package com.zalronia.util;

import android.app.Activity;

public class TinyFileSelector extends Activity {
}

package com.fendador.runscribe.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by a tap on the firmware update notification. It closes at once, so the tap brings back
 * the app's task as the user left it (the firmware upgrade screen shows the progress).
 */
public class DfuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

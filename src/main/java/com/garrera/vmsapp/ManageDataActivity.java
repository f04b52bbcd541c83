/*
 * An activity that calls finish() straight away in onCreate, so it closes without showing
 * anything.
 */
package com.garrera.vmsapp;

import android.app.Activity;
import android.os.Bundle;

public class ManageDataActivity extends Activity {
    private static final String TAG = "ManageDataActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

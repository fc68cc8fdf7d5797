/*
 * Activity that finishes itself right after creation, so starting it leaves nothing on screen.
 */
package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.os.Bundle;

public class AutoCloseActivity extends Activity {

    /**
     * Закрываем себя при старте.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

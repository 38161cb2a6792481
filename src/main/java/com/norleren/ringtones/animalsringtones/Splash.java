package com.norleren.ringtones.animalsringtones;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

/**
 * Splash screen main activity.
 */
public class Splash extends Activity {

    private static final int SPLASH_TIME = 3000 /* millis */;

    // Points to the main activity that needs to be launched.
    private static final String MAIN_ACTIVITY = "action.ACTION_MAIN";

    // Runs the delayed start of the main activity; onDestroy drops it when the user leaves first.
    private final Handler handler = new Handler();

    /** Called when the activity is first created. */
    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; asking for one afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.splash);
        setProgressBarIndeterminateVisibility(true);

        // Add a time delay.
        handler.postDelayed(new Runnable(){
            public void run() {
                startMainActivity();
            }
        }, SPLASH_TIME);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startMainActivity() {
        setProgressBarIndeterminateVisibility(false);
        startActivity(new Intent(this, MainActivity.class));
        // Finishing drops the splash from the back stack, so Back in the main activity leaves the
        // app instead of returning here.
        finish();
    }
}

package com.fenrevo.druginventory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;

public class SplashScreen extends Activity{
    Thread splashScreenStarter;

    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);

        splashScreenStarter = new Thread(){
            public void run(){
                try{
                    int waitingTime = 0;
                    // Each pass sleeps 350 ms but adds only 100, so the loop runs 15 times, about
                    // 5.25 s, before the next screen starts.
                    while(waitingTime < 1500){
                        sleep(350);
                        waitingTime = waitingTime + 100;
                    }

                    // A remembered login goes straight to the home screen, with the push payload.
                    if ("true".equals(getSharedPreferences(Constant.PREFERENCE_NAME, MODE_PRIVATE).getString("Remember_me", null))) {
                        Intent intent = new Intent(SplashScreen.this, MasterActivity.class);
                        intent.putExtra("payload", getIntent().getStringExtra("payload"));
                        startActivity(intent);
                    } else {
                        Utilities.StartActivity(SplashScreen.this,Login.class);
                    }
                }
                catch(InterruptedException e){
                    e.printStackTrace();
                }
                finally{
                    // Runs even after an interrupt, so the splash always closes, with or without
                    // the next screen having started.
                    finish();
                }

            }
        };
        splashScreenStarter.start();
    }

    // Leaving the splash (back, rotation) ends its wait, so no next screen starts for it.
    @Override
    protected void onDestroy(){
        splashScreenStarter.interrupt();
        super.onDestroy();
    }
}

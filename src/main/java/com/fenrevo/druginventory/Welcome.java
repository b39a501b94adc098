package com.fenrevo.druginventory;

import android.app.Activity;
import android.os.Bundle;

import com.fenrevo.druginventory.Library.Utilities;

public class Welcome extends Activity{

    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);

        Thread splashScreenStarter = new Thread(){
            public void run(){
                try{
                    int waitingTime = 0;
                    // Each pass sleeps 350 ms but adds only 100, so the loop runs 15 times, about
                    // 5.25 s, before Login starts.
                    while(waitingTime < 1500){
                        sleep(350);
                        waitingTime = waitingTime + 100;
                    }

                    Utilities.StartActivity(Welcome.this,Login.class);
                }
                catch(InterruptedException e){
                    e.printStackTrace();
                }
                finally{
                    // Runs even after an interrupt, so the splash always closes, with or without
                    // Login having started.
                    finish();
                }

            }
        };
        splashScreenStarter.start();
    }
}

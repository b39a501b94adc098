/*
 * Reacts to connectivity broadcasts in two steps. It first works out how long ago the last sync
 * happened, from a date string stored in the app preferences. It then checks the active network
 * and reports online or offline to MasterActivity through its static Networkresult call.
 */
package com.fenrevo.druginventory.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.MasterActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NetworkListener extends BroadcastReceiver {




    /**
     * Elapsed time since the stored sync, filled by onReceive; each unit is the one above it
     * divided with truncation, so a 90,061,000 ms gap gives 90061 s, 1501 min, 25 h and 1 day.
     */
    long diff = 0;
    long seconds = 0;
    long minutes = 0;
    long hours = 0;
    long  days = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(Constant.PREFERENCE_NAME,Context.MODE_PRIVATE);

        Date time = Calendar.getInstance().getTime();
        String Sync_date = prefs.getString("Sync_date", null);

        try
        {
            // KK is the hour 0–11 and a the AM/PM marker, the same pattern MyService writes sale
            // dates with; a missing Sync_date makes parse throw, and the catch below swallows it,
            // leaving these fields as they were.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy KK:mm a");

            Date date_sync = df.parse(Sync_date);

             diff =  time.getTime() - date_sync.getTime();
             seconds = diff / 1000;
             minutes = seconds / 60;
             hours = minutes / 60;
             days = hours / 24;
        }

        catch (Exception e){
            System.out.print("error");

        }

        try {
            // The network check runs whether or not the date step succeeded.
            if (isOnline(context)) {


                MasterActivity.Networkresult(true);

                Log.e("jordan", "Online Connect Intenet ");

            } else {

                MasterActivity.Networkresult(false);
                Log.e("jordan", "Conectivity Failure !!! ");

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * True only when an active network exists and is connected or connecting; a null service from
     * getSystemService ends in the catch and returns false.
     */
    private boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            //should check null because there may be no active network
            return (netInfo != null && netInfo.isConnectedOrConnecting());
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }
}

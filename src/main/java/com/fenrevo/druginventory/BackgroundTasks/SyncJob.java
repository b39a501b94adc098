/*
 * Runs as a periodic background job that starts SyncService when the device is online and shows a
 * toast otherwise. scheduleJob registers it under TAG every 15 minutes, replacing any earlier
 * schedule, and cancelJob removes all jobs with that tag. DemoJobCreator maps TAG to this class.
 * Each run rebuilds the data sources, reads StoreId and StoreLocationId from preferences, and
 * opens a Volley queue that is stopped before returning. SUCCESS means only that the service was
 * started or the device was offline. The sync work itself runs inside SyncService.
 */
package com.fenrevo.druginventory.BackgroundTasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.DataSource.LocationDataSource;
import com.fenrevo.druginventory.DataSource.SaleDataSource;
import com.fenrevo.druginventory.DataSource.SaleItemDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Services.SyncService;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

public class SyncJob extends Job {
    public static final String TAG = "sync_job_tag";
    /**
     * The job's own context, set when the job runs.
     */
    static Context context;
    SharedPreferences prefs;
    String StoreId,StoreLocationId;
    SaleDataSource saleDataSource;
    SaleItemDataSource saleItemDataSource;
    InventoryDataSource inventoryDataSource;
    LocationDataSource locationDataSource;
    boolean success;
    String status;
    SharedPreferences.Editor editor;
    RequestQueue queue;

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        // Each run refreshes the static context from the job before anything uses it.
        context = getContext();

        locationDataSource =new LocationDataSource(context);
        saleDataSource=new SaleDataSource(context);
        saleItemDataSource=new SaleItemDataSource(context);
        inventoryDataSource=new InventoryDataSource(context);

        prefs = context.getSharedPreferences(Constant.PREFERENCE_NAME,Context.MODE_PRIVATE);
        editor=prefs.edit();
        StoreId=prefs.getString("StoreId",null);
        StoreLocationId=prefs.getString("StoreLocationId",null);
        // A new queue is created on every run and stopped on both return paths, so its threads do
        // not outlive the job.
        queue = Volley.newRequestQueue(context);
        if (Utilities.isDeviceOnline(context)) {
            try {
                Intent intent=new Intent(context, SyncService.class);
                // If the service can't be started, the job is run again later.
                context.startService(intent);
            } catch (Exception e){
                queue.stop();
                return Result.RESCHEDULE;
            }
        }
        else{
            // The job runs on a worker thread: the toast is shown on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "You have no active internet connection", Toast.LENGTH_SHORT).show();
                }
            });

        }

        queue.stop();
        // SUCCESS is also returned when offline, so that run is not retried and the next periodic
        // run tries again.
        return Result.SUCCESS;
    }


    /**
     * Schedules the sync every 15 minutes (the shortest period the job library allows), replacing
     * an earlier schedule.
     */
    public static void scheduleJob() {
        new JobRequest.Builder(SyncJob.TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    public static void cancelJob() {
        // Cancels every scheduled run for TAG, including the periodic one set up by scheduleJob.
        JobManager.instance().cancelAllForTag(TAG);

    }
}

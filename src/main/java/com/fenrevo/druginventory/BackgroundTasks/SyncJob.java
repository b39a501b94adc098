package com.fenrevo.druginventory.BackgroundTasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class SyncJob extends Job {
    public static final String TAG = "sync_job_tag";
    /**
     * This static context must be assigned before the job runs. Every call in onRunJob except the
     * offline toast depends on it.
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

        locationDataSource =new LocationDataSource(context);
        saleDataSource=new SaleDataSource(context);
        saleItemDataSource=new SaleItemDataSource(context);
        inventoryDataSource=new InventoryDataSource(context);

        prefs = context.getSharedPreferences(Constant.PREFERENCE_NAME,Context.MODE_PRIVATE);
        editor=prefs.edit();
        StoreId=prefs.getString("StoreId",null);
        StoreLocationId=prefs.getString("StoreLocationId",null);
        queue = Volley.newRequestQueue(context);
        // The sync work itself happens in SyncService. This job only starts the service when the
        // device is online.
        if (Utilities.isDeviceOnline(context)) {
            try {
                Intent intent=new Intent(context, SyncService.class);
                // Any exception from startService is swallowed.
                context.startService(intent);
            } catch (Exception e){}
        }
        else{
            Toast.makeText(getContext(), "You have no active internet connection", Toast.LENGTH_SHORT).show();

        }

        // The job always reports SUCCESS, whether or not the service was started.
        return Result.SUCCESS;
    }


    public static void cancelJob() {
        // Cancels every pending or scheduled job that carries this tag.
        JobManager.instance().cancelAllForTag(TAG);

    }
}

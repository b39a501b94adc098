package com.fenrevo.druginventory;

import android.app.Application;

import com.evernote.android.job.JobManager;
import com.fenrevo.druginventory.BackgroundTasks.DemoJobCreator;

/**
 * Creates android-job's JobManager and registers the app's job creator, so that the jobs the app
 * schedules (ReorderNotifierJob's low-stock notification) find their class and run.
 */
public class InventoryApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        JobManager.create(this).addJobCreator(new DemoJobCreator());
    }
}

package com.fenrevo.druginventory.BackgroundTasks;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class DemoJobCreator implements JobCreator {

    @Override
    @Nullable
    public Job create(@NonNull String tag) {
        // Any other tag returns null, so the job manager has no job to run for it.
        Job job = null;

        switch (tag) {
            case ReorderNotifierJob.TAG:
                job = new ReorderNotifierJob();
                break;
            case SyncJob.TAG:
                job = new SyncJob();
                break;

        }

        return job;
    }
}

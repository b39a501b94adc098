package com.fenrevo.druginventory.BackgroundTasks;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PersistableBundle;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v21.PlatformJobService;
import com.fenrevo.druginventory.Services.SyncService;
import com.fenrevo.druginventory.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12: the periodic SyncJob, run by the platform's job service as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestServer.freshDatabase();
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the scheduled sync job through the job service, on the service's worker thread. */
    private void runScheduledSyncJob() throws Exception {
        SyncJob.scheduleJob();
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(SyncJob.TAG).iterator().next();
        assertTrue(request.isPeriodic());
        PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
        service.onStartJob(new JobParameters(null, "", request.getJobId(), new PersistableBundle(), null, null,
                0, false, false, false, null, null, null));
    }

    /** Online, the job starts SyncService. */
    @Test
    public void onlineJobStartsTheSync() throws Exception {
        runScheduledSyncJob();
        TestServer.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
    }

    /** Offline, it starts nothing and says so on the main thread; cancelling removes the schedule. */
    @Test
    public void offlineJobOnlyToasts() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        runScheduledSyncJob();
        TestServer.await(() -> "You have no active internet connection".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedService());
        SyncJob.cancelJob();
        assertTrue(JobManager.instance().getAllJobRequestsForTag(SyncJob.TAG).isEmpty());
    }
}

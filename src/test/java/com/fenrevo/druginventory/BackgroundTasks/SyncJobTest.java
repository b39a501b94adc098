/*
 * Each test seeds the preferences with an account type, a store id and a last sync date. It then
 * opens MasterActivity, which schedules SyncJob through JobManager, and feeds the scheduled
 * request to PlatformJobService.onStartJob. With a network, the job must start SyncService.
 * Without one, it must show the no-connection toast and start nothing, and logging out from the
 * drawer must then leave no request under the job's tag.
 */
package com.fenrevo.druginventory.BackgroundTasks;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.support.design.widget.NavigationView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v21.PlatformJobService;
import com.fenrevo.druginventory.Services.SyncService;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.MasterActivity;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12: the periodic SyncJob, run by the platform's job service as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    private Application app;
    private StubServer server;
    private MasterActivity home;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so these values are in place before the activity reads
        // them.
        app.getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString("AccountType", "1")
                .putString("StoreId", "1").putString("Sync_date", "01/01/2026 09:00 AM").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the home screen, which schedules the sync, and runs the job through the job service on its worker thread. */
    private void runScheduledSyncJob() throws Exception {
        // The activity is kept in a field so the offline test can reach its drawer afterwards.
        home = Robolectric.buildActivity(MasterActivity.class).setup().get();
        // Idling runs whatever the home screen posted to the main looper during setup, before the
        // job request is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Empties the queue of started services, so a later peek or get sees only what the job
        // starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // the home screen's own binding to SyncService
        }
        // next() throws NoSuchElementException if nothing was scheduled under the tag. If there
        // are several requests, only the first is run.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(SyncJob.TAG).iterator().next();
        assertTrue(request.isPeriodic());
        PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
        // The parameters carry only the request's job id; every other argument is empty, zero,
        // false or null.
        service.onStartJob(new JobParameters(null, "", request.getJobId(), new PersistableBundle(), null, null,
                0, false, false, false, null, null, null));
    }

    /** Online, the job starts SyncService. */
    @Test
    public void onlineJobStartsTheSync() throws Exception {
        runScheduledSyncJob();
        // The job's work does not finish on the test thread, so the test polls until a service
        // start is queued.
        TestServer.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
    }

    /** Offline, it starts nothing and says so on the main thread; logging out cancels the schedule. */
    @Test
    public void offlineJobOnlyToasts() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadowed ConnectivityManager reports that the device is
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        runScheduledSyncJob();
        TestServer.await(() -> "You have no active internet connection".equals(ShadowToast.getTextOfLatestToast()));
        // After the toast, no service start may have been queued.
        assertNull(shadowOf(app).getNextStartedService());
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // The log-out item is invoked directly on the activity, and it must cancel every request
        // for SyncJob's tag.
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_log_out));
        assertTrue(JobManager.instance().getAllJobRequestsForTag(SyncJob.TAG).isEmpty());
    }
}

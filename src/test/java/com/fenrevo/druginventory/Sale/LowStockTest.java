/*
 * Checks the stock alerts a sale raises: activity-log entries when a batch drops low or runs out,
 * and the reorder notification produced when the scheduled job runs. Each test stocks the fixture
 * store and starts a stub server. It then clears the job library's singleton and re-runs the
 * application's onCreate, so the job manager is built on this test's application. Sales go through
 * CheckoutTest's checkout and finished helpers, and log() flattens the activity log so entries can
 * be matched as text.
 */
package com.fenrevo.druginventory.Sale;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.v14.PlatformAlarmService;
import com.fenrevo.druginventory.BackgroundTasks.ReorderNotifierJob;
import com.fenrevo.druginventory.DataSource.ActivityLogDataSource;
import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.Model.StoreActivity;
import com.fenrevo.druginventory.TestServer;
import com.fenrevo.druginventory.User.StoreActivityLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static com.fenrevo.druginventory.Sale.CheckoutTest.checkout;
import static com.fenrevo.druginventory.Sale.CheckoutTest.finished;
import static com.fenrevo.druginventory.Sale.SaleFixture.AMOXICILLIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LowStockTest {
    private Context ctx;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        ctx = SaleFixture.store();
        server = TestServer.start();
        // The job manager keeps the application it was created with; start it again with this test's.
        Field instance = JobManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ((Application) ctx).onCreate();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<String> log() {
        // Each entry becomes "category: event", the same form the assertions build.
        List<String> events = new ArrayList<>();
        for (StoreActivity a : new ActivityLogDataSource(ctx).getAllActivity()) events.add(a.category + ": " + a.event);
        return events;
    }

    @Test
    public void saleUnderTheReorderLevelNotifies() throws Exception {
        // Selling 4 of the 8 Amoxicillin units leaves 4, and the low-stock entry names that count.
        finished(checkout("Amox", "4"));
        assertTrue(log().contains("Low Batch Stocks: You have 4 " + AMOXICILLIN + " items left"));
        // The sale asked for the job to start now: the platform hands its work to the job library's
        // service, which runs it.
        int id = JobManager.instance().getAllJobRequestsForTag(ReorderNotifierJob.TAG).iterator().next().getJobId();
        // onHandleWork is not public, so it is called by reflection. It runs on a service
        // Robolectric sets up, with the job id passed as EXTRA_JOB_ID.
        Method onHandleWork = PlatformAlarmService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(Robolectric.setupService(PlatformAlarmService.class), new Intent().putExtra("EXTRA_JOB_ID", id));
        NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The job posts its notification off the test thread, so the test waits until at least one
        // exists.
        TestServer.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Low Stock Batch", shadowOf(shown).getContentTitle());
        assertEquals("You have 4 " + AMOXICILLIN + " items left", shadowOf(shown).getContentText());
        // Tapping the notification opens the store activity log.
        assertEquals(StoreActivityLog.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void sellingTheLastOfABatchEmptiesIt() throws Exception {
        // All 8 units of the batch are sold; its inventory row is then gone, so the lookup by id
        // returns null.
        finished(checkout("Amox", "8"));
        assertTrue(log().contains("Batch Empty: You have exhausted this batch of " + AMOXICILLIN));
        assertNull(new InventoryDataSource(ctx).getInventoryByServerId(2));
        // Above the reorder level: only the sale is logged.
        finished(checkout("Para", "5"));
        // Selling 5 of 50 leaves 45.
        assertEquals(45, new InventoryDataSource(ctx).getInventoryByServerId(1).quantity);
        // Three entries: the first sale and its batch-empty entry, then the second sale with no
        // stock alert.
        assertEquals(3, log().size());
    }
}

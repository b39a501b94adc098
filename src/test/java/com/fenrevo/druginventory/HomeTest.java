/*
 * Each test starts the stub server and seeds the shared preferences with a logged-in store
 * session, then builds MasterActivity with Robolectric and reads what it shows or starts. Helpers
 * open the screen and idle the main looper, return the class name of the next started activity,
 * and fire drawer items through the NavigationView menu. The tests cover the header and last-sync
 * line, drawer and tile routes, what account type 2 is refused or not shown, logging out, and how
 * a payload in a launch intent or a new intent opens VirtualRx.
 */
package com.fenrevo.druginventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.fenrevo.druginventory.CustomerModule.CustomerActivity;
import com.fenrevo.druginventory.Inventory.InventoryList;
import com.fenrevo.druginventory.Inventory.ReorderList;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Location.ManageLocation;
import com.fenrevo.druginventory.Product.ViewProducts;
import com.fenrevo.druginventory.Reporting.SalesReport;
import com.fenrevo.druginventory.Sale.QuickSale;
import com.fenrevo.druginventory.Sale.SalesLog;
import com.fenrevo.druginventory.Sale.VirtualRx;
import com.fenrevo.druginventory.User.MyProfile;
import com.fenrevo.druginventory.User.StoreActivityLog;
import com.fenrevo.druginventory.User.UserList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4, job 5: the home screen (drawer, last sync, log out, tiles), and issue 10's second push payload. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private StubServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // The sync date is stored as text in the pattern dd/MM/yyyy KK:mm a. It is set 2 ×
        // 86,400,000 + 60,000 ms back, so the count of whole days stays 2 even if a few seconds
        // pass before the screen reads it.
        String twoDaysAgo = new SimpleDateFormat("dd/MM/yyyy KK:mm a")
                .format(new Date(System.currentTimeMillis() - 2L * 24 * 3600 * 1000 - 60000));
        // AccountType 1 is shown as Admin. Passwords and Remember_me are set so that the log-out
        // test can check that both are removed.
        prefs.edit().putString("StoreId", "1").putString("StoreLocationId", "1").putString("ContactName", "Ada Obi")
                .putString("AccountType", "1").putString("StoreLocationName", "Ikeja Branch")
                .putString("Sync_date", twoDaysAgo).putString("Passwords", "admin123").putString("Remember_me", "true")
                .commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MasterActivity open() {
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        // Idling runs whatever MasterActivity posted to the main looper during setup, before a
        // test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return master;
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so inside a loop each call sees
     * only the start caused by the latest click. A null result means nothing was started.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Fires the drawer item by its id with no flags, which sends it through the NavigationView
     * menu to MasterActivity.
     */
    private static void drawer(MasterActivity master, int item) {
        ((NavigationView) master.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void drawerShowsLocationRoleAndLastSyncAndOpensItsScreens() {
        MasterActivity master = open();
        View header = ((NavigationView) master.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ikeja Branch", ((TextView) header.findViewById(R.id.location_name)).getText().toString());
        assertEquals("Admin", ((TextView) header.findViewById(R.id.account_type)).getText().toString());
        // The date seeded two days and a minute back gives 2 whole days.
        assertEquals("Last Sync: 2 day(s) ago", ((TextView) master.findViewById(R.id.sync_status)).getText().toString());

        // Each pair is a drawer item and the activity class it must start. The quick-sale item
        // opens SalesLog, not QuickSale.
        Object[][] routes = {{R.id.nav_profile, MyProfile.class}, {R.id.nav_customers, CustomerActivity.class},
                {R.id.nav_inventory, InventoryList.class}, {R.id.nav_notification, StoreActivityLog.class},
                {R.id.nav_report, SalesReport.class}, {R.id.nav_quick_sale, SalesLog.class}};
        // Each click is checked before the next one, because started() consumes the queued intent.
        for (Object[] route : routes) {
            drawer(master, (Integer) route[0]);
            assertEquals(((Class<?>) route[1]).getName(), started(master));
        }
    }

    @Test
    public void staffUserIsRefusedReportsAndDoesNotSeeTheAdminTiles() {
        // The type is changed before open() so that MasterActivity reads it when it builds its
        // views.
        prefs.edit().putString("AccountType", "2").commit();
        MasterActivity master = open();
        View header = ((NavigationView) master.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("User", ((TextView) header.findViewById(R.id.account_type)).getText().toString());

        drawer(master, R.id.nav_report);
        // Reports are refused with a toast, and no activity is started.
        assertNull(started(master));
        assertEquals("Sorry, you are not authorized to view reports", ShadowToast.getTextOfLatestToast());

        // The location, user, report and reorder tiles must be GONE for this type, while the other
        // four tiles stay VISIBLE.
        for (int tile : new int[]{R.id.txtLocation, R.id.txtUser, R.id.txtReport, R.id.txtInventoryReorder}) {
            assertEquals(View.GONE, master.findViewById(tile).getVisibility());
        }
        for (int tile : new int[]{R.id.txtProducts, R.id.txtInventory, R.id.txtQuickSale, R.id.txtCustomer}) {
            assertEquals(View.VISIBLE, master.findViewById(tile).getVisibility());
        }
    }

    @Test
    public void dashboardHasTwoTabsAndItsTilesOpenTheirScreens() {
        MasterActivity master = open();
        TabLayout tabs = (TabLayout) master.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        // The text of tab index 1 is compared through String.valueOf because getText returns a
        // CharSequence.
        assertEquals("Orders", String.valueOf(tabs.getTabAt(1).getText()));

        // The quick-sale tile opens SalesLog, while the separate fab tile opens QuickSale.
        Object[][] routes = {{R.id.txtCustomer, CustomerActivity.class}, {R.id.txtInventory, InventoryList.class},
                {R.id.txtInventoryReorder, ReorderList.class}, {R.id.txtLocation, ManageLocation.class},
                {R.id.txtProducts, ViewProducts.class}, {R.id.txtQuickSale, SalesLog.class},
                {R.id.txtQuickSaleFab, QuickSale.class}, {R.id.txtReport, SalesReport.class}, {R.id.txtUser, UserList.class}};
        for (Object[] route : routes) {
            master.findViewById((Integer) route[0]).performClick();
            assertEquals(((Class<?>) route[1]).getName(), started(master));
        }
    }

    @Test
    public void logOutForgetsTheLoginAndReturnsToLogin() {
        MasterActivity master = open();
        drawer(master, R.id.nav_log_out);
        // Log out must start Login and finish the home screen.
        assertEquals(Login.class.getName(), started(master));
        assertTrue(master.isFinishing());
        // Both stored login values must be removed, not just blanked.
        assertNull(prefs.getString("Remember_me", null));
        assertNull(prefs.getString("Passwords", null));
    }

    @Test
    public void eachPushOpensVirtualRxWithItsOwnPayload() {
        // A payload extra on the launch intent makes MasterActivity start VirtualRx carrying the
        // same payload.
        Intent first = new Intent(RuntimeEnvironment.getApplication(), MasterActivity.class).putExtra("payload", "first");
        ActivityController<MasterActivity> controller = Robolectric.buildActivity(MasterActivity.class, first).setup();
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(VirtualRx.class.getName(), opened.getComponent().getClassName());
        assertEquals("first", opened.getStringExtra("payload"));
        // recreate rebuilds the activity with the same intent, as a rotation does, and the new
        // instance must not open VirtualRx a second time.
        controller.recreate();
        assertNull("a rotation opens no second VirtualRx", shadowOf(controller.get()).getNextStartedActivity());

        // newIntent delivers a second payload to the running activity, which must open VirtualRx
        // with that payload rather than the first.
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MasterActivity.class).putExtra("payload", "second"));
        opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(VirtualRx.class.getName(), opened.getComponent().getClassName());
        assertEquals("second", opened.getStringExtra("payload"));
    }
}

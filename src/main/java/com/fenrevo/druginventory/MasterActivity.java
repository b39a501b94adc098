/*
 * Main screen after login: it shows the dashboard fragment, a navigation drawer that opens the
 * other screens, and how long ago the last sync ran. While started it binds to SyncService and
 * registers itself as the callback target, so the service can replace the sync text through
 * updateSyncStatus. A "payload" string from the launching or a later intent is held in a field and
 * handed to VirtualRx once by checkVx, which runs on resume and on new intents. onCreate registers
 * a connectivity receiver and schedules SyncJob; onDestroy unregisters it, clears the
 * store-connect flags and disconnects both Wroup singletons.
 */
package com.fenrevo.druginventory;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevo.druginventory.BackgroundTasks.SyncJob;
import com.fenrevo.druginventory.CustomerModule.CustomerActivity;
import com.fenrevo.druginventory.Fragment.FragmentDashboard;
import com.fenrevo.druginventory.Inventory.InventoryList;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Reporting.SalesReport;
import com.fenrevo.druginventory.Sale.SalesLog;
import com.fenrevo.druginventory.Sale.VirtualRx;
import com.fenrevo.druginventory.Services.NetworkListener;
import com.fenrevo.druginventory.Services.SyncInterface;
import com.fenrevo.druginventory.Services.SyncService;
import com.fenrevo.druginventory.Store_Connect.WroupClient;
import com.fenrevo.druginventory.Store_Connect.WroupService;
import com.fenrevo.druginventory.User.MyProfile;
import com.fenrevo.druginventory.User.StoreActivityLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Also acts as the drawer's item listener and as SyncService's status callback.
 */
public class MasterActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SyncInterface {

    private BroadcastReceiver mNetworkReceiver;
    private DrawerLayout mDrawerLayout;
    LinearLayout lblSignal;
    TextView txtGps,sync_status;
    public static final String mypreference = "tax_percentage";
    String Name = "User";
    Location mCurrentLocation;
    String mLastUpdateTime;
    NavigationView navigationView;
    Date date_sync;
    /**
     * prefs_Login holds the signed-in user's data read here (ContactName, AccountType,
     * StoreLocationName, Sync_date) and the Passwords and Remember_me entries cleared on log out.
     */
    SharedPreferences prefs_Login,prefs,settings,prefs_store_connect;
    SharedPreferences.Editor editor_Login,editor_store_connect;
    /**
     * Pending push payload; non-null means VirtualRx still has to be opened for it.
     */
    String payload;
    SyncService syncService;
    /**
     * Set up once for the activity's life and reused by each onStart/onStop bind pair.
     */
    private final ServiceConnection syncConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            syncService = ((SyncService.LocalBinder) service).getService();
            // From here on the service can call updateSyncStatus on this activity until onStop
            // clears it.
            syncService.setCallbacks(MasterActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            syncService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);

        prefs_Login = getSharedPreferences(Constant.PREFERENCE_NAME, MODE_PRIVATE);
        Name = prefs_Login.getString("ContactName", null);
        sync_status = (TextView) findViewById(R.id.sync_status);
        editor_Login = prefs_Login.edit();
        // A recreated screen (e.g. after rotation) has already handed its launch payload on.
        payload = savedInstanceState == null ? getIntent().getStringExtra("payload") : null;
        Log.d("payload_m","Payload: "+payload);

        prefs_store_connect = getSharedPreferences(Constant.PREFERENCE_CONNECT, MODE_PRIVATE);
        editor_store_connect = prefs_store_connect.edit();
        // tax_percentage in the default preferences is reset to "0" on every creation; commit
        // writes it synchronously before the screen is built.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("tax_percentage", "0");
        editor.commit();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
            }
        };
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        View hView =  navigationView.getHeaderView(0);
        final TextView locationName = (TextView) hView.findViewById(R.id.location_name);
        final TextView roleType = (TextView) hView.findViewById(R.id.account_type);
        navigationView.setNavigationItemSelectedListener(this);
        String StoreLocationName = prefs_Login.getString("StoreLocationName", null);

        String AccountType = prefs_Login.getString("AccountType", null);
        // Only AccountType "2" is labelled User; any other value is shown as Admin.
        if(AccountType.equals("2")){
            roleType.setText("User");
        }
        else{
            roleType.setText("Admin");
        }
        locationName.setText(StoreLocationName);


        navigationView.getHeaderView(0);


        // Create a new Fragment to be placed in the activity layout
        Class fragmentClass;
        // The dashboard replaces whatever is in flContent and is not put on the back stack, so
        // back from it goes to the exit prompt.
        fragmentClass = FragmentDashboard.class;
        Fragment fragment = null;
        try {
            fragment = (Fragment) fragmentClass.newInstance();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.flContent, fragment).commit();
            drawer.closeDrawer(GravityCompat.START);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs again in onResume, so returning from another screen refreshes the elapsed time.
        showLastSync();
        mNetworkReceiver = new NetworkListener();
        // Registered once per creation and matched by unregisterReceiver in onDestroy.
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Scheduled on each creation; the log-out item is where it is cancelled.
        SyncJob.scheduleJob();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound in onStart and unbound in onStop, so the service only reports while this screen is
        // visible.
        bindService(new Intent(this, SyncService.class), syncConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // The activity stops being the service's callback target before unbinding, so later status
        // calls no longer reach this stopped screen.
        if (syncService != null) {
            syncService.setCallbacks(null);
            syncService = null;
        }
        unbindService(syncConnection);
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {

        // A new intent replaces any held payload, even with null; onResume follows and calls
        // checkVx again, but by then the payload has been cleared, so VirtualRx opens once.
        payload = intent.getStringExtra("payload");
        if(payload != null){
            Log.d("payload_mm","Payload: "+payload);
            checkVx();
        }
    }

    /**
     * Turns the stored "Sync_date" into a coarse age: for a sync 90 minutes ago, diff is 5400000
     * ms, giving 5400 s, 90 min, 1 h and 0 days, so it shows "1 hour(s) ago". A month counts as 30
     * days, and a gap of one second or less shows "now".
     */
    public void showLastSync(){
        Date c = Calendar.getInstance().getTime();
        String Sync_date = prefs_Login.getString("Sync_date", null);
        try {
            // KK reads hours 0–11, paired with the AM/PM marker from a.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy KK:mm a");
            date_sync = df.parse(Sync_date);
        } catch (Exception e){
            System.out.print("error");
        }
        long diff = c.getTime() - date_sync.getTime();
        long seconds = diff / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        long months = days / 30;
        if(months > 0){
            sync_status.setText("Last Sync: "+months + " month(s) ago");
        }

        else if(days > 0){
            sync_status.setText("Last Sync: "+days + " day(s) ago");
        }
        else if(hours > 0){
            sync_status.setText("Last Sync: "+hours + " hour(s) ago");
        }
        else if(minutes > 0){
            sync_status.setText("Last Sync: "+minutes + " minute(s) ago");
        }
        else if(seconds > 1){
            sync_status.setText("Last Sync: "+seconds + " second(s) ago");
        }
        else{
            sync_status.setText("Last Sync: now");
        }

    }

    /**
     * Only logs the connectivity result and changes no UI.
     */
    public static void Networkresult(boolean result){
        if(result)
            Log.d("Network Activity", "THis is network Broadcast");
        else
            Log.d("Network Activity", "No network Broadcast");
    }

    @Override
    public void onBackPressed() {


            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Back first closes an open drawer, then pops fragment history, and only then asks
            // about leaving.
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
                drawer.setFocusableInTouchMode(false);          // disable the focus for all view
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                } else {
                    new AlertDialog.Builder(this)
                        .setMessage("Are you sure you want to exit?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                    // The home screen comes to the front and this activity
                                    // finishes, leaving its task in the background.
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_HOME);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
                }
                }

    }

    /**
     * Store-connect state is reset to disconnected and non-admin before both peers disconnect.
     */
    public void onDestroy(){
        unregisterReceiver(mNetworkReceiver);
        WroupClient wroupClient = WroupClient.getInstance(this);
        WroupService wroupService = WroupService.getInstance(this);
        editor_store_connect.putBoolean("Connected", false);
        editor_store_connect.putBoolean("Admin", false);
        editor_store_connect.commit();

        if(wroupService!=null)
            wroupService.disconnect();
        if(wroupClient!=null)
            wroupClient.disconnect();
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        String AccountType = prefs_Login.getString("AccountType", null);
        int id = item.getItemId();

        switch (id){
            case R.id.nav_profile:
                Utilities.StartActivity(this, MyProfile.class);
                break;

            case R.id.nav_customers:
                Utilities.StartActivity(this, CustomerActivity.class);
                break;

            case R.id.nav_inventory:
                Utilities.StartActivity(this, InventoryList.class);
                break;

            case R.id.nav_notification:
                Utilities.StartActivity(this,StoreActivityLog.class);
                break;

            case R.id.nav_report:
                if(AccountType.equals("1")) {
                    Utilities.StartActivity(this, SalesReport.class);
                }
                else{
                    Toast.makeText(this,"Sorry, you are not authorized to view reports",Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.nav_log_out:
                // Clearing Remember_me means the splash screen sends the next launch to Login
                // instead of here.
                editor_Login.putString("Passwords", null);
                editor_Login.putString("Remember_me", null);
                editor_Login.commit();
                SyncJob.cancelJob();
                // This screen finishes before Login starts, so back from Login does not return to
                // it.
                finish();
                Intent intent = new Intent(MasterActivity.this, Login.class);
                startActivity(intent);
                break;
            case R.id.nav_quick_sale:
                Utilities.StartActivity(this,SalesLog.class);
                break;
        }


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);



            // Runs after every item, including ones that opened another screen.
            drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    @Override
    public void onResume(){
        super.onResume();
        showLastSync();
        checkVx();
    }

    /**
     * The payload is cleared after handing it on, so later resumes do not reopen VirtualRx.
     */
    public void checkVx(){
        if(payload != null){
            Intent intent = new Intent(this, VirtualRx.class);
            intent.putExtra("payload",payload);
            startActivity(intent);
            payload = null;
        }

    }

    /**
     * SyncInterface callback. The text stays until the next showLastSync call on resume replaces
     * it.
     */
    @Override
    public void updateSyncStatus(String Status) {
        sync_status.setText(Status);
    }
}

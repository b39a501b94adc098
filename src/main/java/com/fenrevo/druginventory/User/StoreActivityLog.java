/*
 * Shows every entry from ActivityLogDataSource in a vertical RecyclerView. onCreate builds the
 * adapter once from the first read. onResume then passes a fresh read to that same adapter through
 * setData instead of creating a new one.
 */
package com.fenrevo.druginventory.User;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.fenrevo.druginventory.Adapter.ActivityAdapter;
import com.fenrevo.druginventory.DataSource.ActivityLogDataSource;
import com.fenrevo.druginventory.R;

/**
 * The store's activity log, newest first. A tap routes as ActivityAdapter decides; the list is read again on every
 * resume, so a Virtual Rx request closed meanwhile is no longer offered.
 */
public class StoreActivityLog extends AppCompatActivity {
    /**
     * Both are kept as fields because onResume reuses them to refresh the list.
     */
    ActivityAdapter adapter;
    ActivityLogDataSource activityLogDataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_activity_log);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        activityLogDataSource = new ActivityLogDataSource(this);
        RecyclerView activityList = (RecyclerView) findViewById(R.id.activityList);
        activityList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ActivityAdapter(this, activityLogDataSource.getAllActivity());
        activityList.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs straight after onCreate, so the log is read twice when the screen
        // first opens.
        adapter.setData(activityLogDataSource.getAllActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Calling overridePendingTransition after finish replaces the default exit animation
            // with the back animations. The event still falls through to the superclass.
            finish();
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
        }
        return super.onOptionsItemSelected(item);
    }
}

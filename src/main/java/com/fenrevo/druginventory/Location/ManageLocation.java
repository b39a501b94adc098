/*
 * Reads every location once in onCreate and hands the rows to LocationAdapter, so the list is a
 * snapshot that is never refreshed while this activity lives. The floating button and the Up arrow
 * both finish this screen, and only Up plays the back animation.
 */
package com.fenrevo.druginventory.Location;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.fenrevo.druginventory.Adapter.LocationAdapter;
import com.fenrevo.druginventory.DataSource.LocationDataSource;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.R;

/**
 * Lists the store's locations (LocationAdapter marks the user's own as the default). The button opens AddLocation,
 * which comes back here once the location is added, so this screen closes itself when it opens the form.
 */
public class ManageLocation extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_location);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ListView locationList = (ListView) findViewById(R.id.locationList);
        // The adapter gets the rows as they stand now, so a location added later shows up only in
        // a new ManageLocation. That is why the button below finishes this one.
        locationList.setAdapter(new LocationAdapter(this, R.layout.cell_location,
                new LocationDataSource(this).getAllLocation()));

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.StartActivity(ManageLocation.this, AddLocation.class);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Called right after finish so that the back_in/back_out pair replaces the default
            // exit transition.
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
        }
        // Home is handled above, yet the superclass result is still returned, so this method never
        // reports the item as consumed on its own.
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Builds the user list once in onCreate from UserDataSource.getAllUsers and never refreshes it on
 * resume. The toolbar's up arrow finishes the screen with the back animations.
 */
package com.fenrevo.druginventory.User;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.fenrevo.druginventory.Adapter.UserAdapter;
import com.fenrevo.druginventory.DataSource.UserDataSource;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.R;

/**
 * Lists the store's users, each with its delete action (UserAdapter). The button opens AddUser, which comes back
 * here once the user is created, so this screen closes itself when it opens the form.
 */
public class UserList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RecyclerView userList = (RecyclerView) findViewById(R.id.userList);
        userList.setLayoutManager(new LinearLayoutManager(this));
        userList.setAdapter(new UserAdapter(new UserDataSource(this).getAllUsers(), this));

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AddUser is started before finish, so the new screen is already queued on top
                // when this one closes.
                Utilities.StartActivity(UserList.this, AddUser.class);
                // This list is never re-read, so finishing here means the next UserList that is
                // started is a new instance that reads the users again, including the one just
                // added.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing with the back animations mirrors the exit used by the other up-navigating
            // screens in this document.
            finish();
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Tests the store's user and location screens against the stub server. UserList is checked for
 * deleting users, AddUser and AddLocation for their form checks and creation, and ManageLocation
 * for its listing. Each test signs in with SignIn.as, drives views and dialogs, then checks toasts
 * or dialog text, the stub's tables and the local data sources. Lists are measured and laid out by
 * hand so their rows exist as child views, and the latest dialog is read or confirmed through
 * Robolectric's ShadowDialog.
 */
package com.fenrevo.druginventory.User;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenrevo.druginventory.DataSource.LocationDataSource;
import com.fenrevo.druginventory.DataSource.UserDataSource;
import com.fenrevo.druginventory.Location.AddLocation;
import com.fenrevo.druginventory.Location.ManageLocation;
import com.fenrevo.druginventory.Model.Location;
import com.fenrevo.druginventory.Model.User;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.TestServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, jobs 1-3: the store's users and locations, through the list screens and their forms. */
@RunWith(RobolectricTestRunner.class)
public class UsersAndLocationsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Searches only rows that exist as laid-out children and throws AssertionError when no row has
     * the given name.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txtName)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private RecyclerView userList() {
        UserList screen = Robolectric.buildActivity(UserList.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.userList);
        // A RecyclerView makes its row views only on layout, so the list is measured and laid out
        // at 480 by 1600 px to create them.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static void confirm() {
        // Presses the positive button of the latest dialog, which is the delete confirmation here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anAdminDeletesAStaffUserButNotTheStoreOwner() throws Exception {
        SignIn.as(server, 1);
        RecyclerView list = userList();
        View ada = row(list, "Ada Obi");
        View tunde = row(list, "Tunde Bello");
        // The store owner's row has its delete button gone.
        assertEquals(View.GONE, ada.findViewById(R.id.delect_loc).getVisibility());
        assertEquals("Staff (Basic Rights)", ((TextView) tunde.findViewById(R.id.txtRole)).getText().toString());
        assertEquals("Yaba Branch", ((TextView) tunde.findViewById(R.id.txtBranch)).getText().toString());

        tunde.findViewById(R.id.delect_loc).performClick();
        confirm();
        TestServer.await(() -> "User successfully deleted".equals(ShadowToast.getTextOfLatestToast()));
        // The deletion reaches the stub, the local users table and the adapter: two users become
        // one.
        assertNull(server.find("users", "Id", 2));
        List<User> left = new UserDataSource(RuntimeEnvironment.getApplication()).getAllUsers();
        assertEquals(1, left.size());
        assertEquals(1, list.getAdapter().getItemCount());

        // a second admin may not delete the admin the store was registered with
        JsonObject second = server.find("users", "Id", 1).deepCopy();
        second.addProperty("Id", 3);
        second.addProperty("ContactName", "Bola Ade");
        second.addProperty("Email", "bola@greenleaf.test");
        server.table("users").add(second);
        // Signing in again refills the local users from the changed stub table, so the new admin's
        // list shows the owner row.
        SignIn.as(server, 3);
        list = userList();
        row(list, "Ada Obi").findViewById(R.id.delect_loc).performClick();
        confirm();
        // The refusal arrives as dialog text, and the owner stays on the stub.
        TestServer.await(() -> "This user cannot be deleted".equals(message()));
        assertNotNull(server.find("users", "Id", 1));
    }

    @Test
    public void twoDeletionsInFlightEachRemoveTheirOwnRow() throws Exception {
        // A copy of staff user 2 with Id 3, so there are two deletable rows.
        JsonObject kemi = server.find("users", "Id", 2).deepCopy();
        kemi.addProperty("Id", 3);
        kemi.addProperty("ContactName", "Kemi Ojo");
        server.table("users").add(kemi);
        SignIn.as(server, 1);
        RecyclerView list = userList();
        row(list, "Tunde Bello").findViewById(R.id.delect_loc).performClick();
        confirm();
        synchronized (server) { // no answer arrives before Kemi's deletion is confirmed
            shadowOf(android.os.Looper.getMainLooper()).idle();
            row(list, "Kemi Ojo").findViewById(R.id.delect_loc).performClick();
            confirm();
        }
        // Polls up to 500 times at 20 ms, about ten seconds, until the stub has removed user 2.
        // The main looper is not idled, so the screen has not yet handled either reply.
        for (int i = 0; i < 500 && server.find("users", "Id", 2) != null; i++) Thread.sleep(20);
        synchronized (server) { // Kemi's deletion is sent and Tunde's answer comes first
            // Idling now handles the first reply, which removes only that row: three rows become
            // two.
            TestServer.await(() -> list.getAdapter().getItemCount() == 2);
        }
        // The second reply then removes its own row, leaving one.
        TestServer.await(() -> server.find("users", "Id", 3) == null && list.getAdapter().getItemCount() == 1);
        // Only the signed-in admin is left locally.
        assertEquals("Ada Obi", new UserDataSource(RuntimeEnvironment.getApplication()).getAllUsers().get(0).getName());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void choose(Activity screen, String location) {
        // The location radio buttons sit in the first child of linearLayout2, and each label
        // starts with a space, hence the " " + location match.
        RadioGroup group = (RadioGroup) ((LinearLayout) screen.findViewById(R.id.linearLayout2)).getChildAt(0);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().equals(" " + location)) button.performClick();
        }
    }

    /**
     * Every field is valid and Yaba Branch is chosen; only the e-mail varies between tests.
     */
    private AddUser filledUserForm(String email) {
        AddUser form = Robolectric.buildActivity(AddUser.class).setup().get();
        type(form, R.id.edtName, "Kemi Ojo");
        type(form, R.id.edtEmail, email);
        type(form, R.id.edtPhone, "08030000009");
        type(form, R.id.edtRole, "Cashier");
        type(form, R.id.edtPassword, "secret1");
        type(form, R.id.edtPasswordConfirm, "secret1");
        choose(form, "Yaba Branch");
        return form;
    }

    @Test
    public void anAdminAddsAUserWhoIsStoredAndListed() throws Exception {
        SignIn.as(server, 1);
        AddUser form = filledUserForm("kemi@greenleaf.test");
        form.findViewById(R.id.button).performClick();
        // Waits for the form to finish, which happens once the server's answer has been handled.
        TestServer.await(form::isFinishing);

        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(UserList.class.getName(), next.getComponent().getClassName());
        assertEquals("User Created", ShadowToast.getTextOfLatestToast());
        JsonObject onServer = server.find("users", "Email", "kemi@greenleaf.test");
        // Choosing Yaba Branch sends LocationId 2.
        assertEquals(2, onServer.get("LocationId").getAsInt());
        assertEquals(2, onServer.get("AccountType").getAsInt());
        // Index 2 is the third user, after the two seeded ones.
        User stored = new UserDataSource(RuntimeEnvironment.getApplication()).getAllUsers().get(2);
        assertEquals("Kemi Ojo", stored.getName());
        assertEquals("Cashier", stored.getRole());
        assertEquals("2", stored.getLocationId());
        // The local row keeps the Id the stub assigned.
        assertEquals(onServer.get("Id").getAsString(), stored.userServerId);
    }

    @Test
    public void theUserFormRefusesBadFieldsAndShowsTheServersRefusal() throws Exception {
        SignIn.as(server, 1);
        AddUser form = Robolectric.buildActivity(AddUser.class).setup().get();
        type(form, R.id.edtName, "Kemi Ojo");
        // Each field fails one rule: the e-mail has no domain suffix, the phone has 10 digits
        // where the valid form uses 11, the passwords differ, and no location is chosen.
        type(form, R.id.edtEmail, "kemi@greenleaf");
        type(form, R.id.edtPhone, "0803000000");
        type(form, R.id.edtRole, "Cashier");
        type(form, R.id.edtPassword, "secret");
        type(form, R.id.edtPasswordConfirm, "secret2");
        form.findViewById(R.id.button).performClick();
        assertEquals("Valid Email is required", ((EditText) form.findViewById(R.id.edtEmail)).getError().toString());
        assertEquals("Invalid Phone Number", ((EditText) form.findViewById(R.id.edtPhone)).getError().toString());
        assertEquals("Password Mismatch", ((EditText) form.findViewById(R.id.edtPasswordConfirm)).getError().toString());
        // No location chosen shows a dialog with this title.
        assertEquals("No Location selected!", title());
        // The stub still holds two users, so nothing was sent.
        assertEquals(2, server.table("users").size());

        // an e-mail the server already has: its Status shows and the form stays
        form = filledUserForm("staff@greenleaf.test");
        form.findViewById(R.id.button).performClick();
        // The server's Status text appears in a dialog, and nothing is added locally.
        TestServer.await(() -> "Email already exists".equals(message()));
        assertFalse(form.isFinishing());
        assertEquals(2, new UserDataSource(RuntimeEnvironment.getApplication()).getAllUsers().size());
    }

    private static List<String> rows(ListView list) {
        // A ListView also creates its rows only on layout; the names are read from each laid-out
        // row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return out;
    }

    @Test
    public void anAdminAddsALocationThatIsStoredAndListed() throws Exception {
        SignIn.as(server, 1);
        ManageLocation locations = Robolectric.buildActivity(ManageLocation.class).setup().get();
        // The location list marks the store's default location with "(Default)".
        assertEquals("[Ikeja Branch (Default), Yaba Branch]",
                rows((ListView) locations.findViewById(R.id.locationList)).toString());
        locations.findViewById(R.id.fab).performClick();
        // The fab finishes ManageLocation and starts AddLocation. Robolectric only records that
        // start, so the form is built by hand below.
        assertTrue(locations.isFinishing());
        assertEquals(AddLocation.class.getName(), shadowOf(locations).getNextStartedActivity().getComponent().getClassName());

        AddLocation form = Robolectric.buildActivity(AddLocation.class).setup().get();
        type(form, R.id.edtName, "Surulere Branch");
        type(form, R.id.edtAddress, "7 Adeniran Ogunsanya Street");
        form.findViewById(R.id.button).performClick();
        TestServer.await(form::isFinishing);
        assertEquals("Location Added", ShadowToast.getTextOfLatestToast());
        assertEquals(ManageLocation.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        JsonObject onServer = server.find("locations", "Name", "Surulere Branch");
        assertEquals("7 Adeniran Ogunsanya Street", onServer.get("Address").getAsString());
        List<Location> stored = new LocationDataSource(RuntimeEnvironment.getApplication()).getAllLocation();
        // The new location is third locally and carries the StoreLocationId the stub assigned.
        assertEquals(onServer.get("StoreLocationId").getAsString(), stored.get(2).getServerId());
        // A rebuilt list screen reads the stored locations, now three.
        locations = Robolectric.buildActivity(ManageLocation.class).setup().get();
        assertEquals("[Ikeja Branch (Default), Yaba Branch, Surulere Branch]",
                rows((ListView) locations.findViewById(R.id.locationList)).toString());
    }

    @Test
    public void theLocationFormNeedsNameAndAddressAndShowsTheServersRefusal() throws Exception {
        SignIn.as(server, 1);
        AddLocation form = Robolectric.buildActivity(AddLocation.class).setup().get();
        // An empty submit marks both fields and sends nothing.
        form.findViewById(R.id.button).performClick();
        assertEquals("Name field is required", ((EditText) form.findViewById(R.id.edtName)).getError().toString());
        assertEquals("Address field is required", ((EditText) form.findViewById(R.id.edtAddress)).getError().toString());

        type(form, R.id.edtName, "Yaba Branch");
        type(form, R.id.edtAddress, "9 Other Road");
        form.findViewById(R.id.button).performClick();
        // A name already in use is refused by the server, and both the stub and the local table
        // keep two locations.
        TestServer.await(() -> "Location already exists".equals(message()));
        assertEquals(2, server.table("locations").size());
        assertEquals(2, new LocationDataSource(RuntimeEnvironment.getApplication()).getAllLocation().size());
    }

    private static String title() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title view is found by the appcompat alertTitle id, since the support AlertDialog is
        // used.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String message() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or no message view yet, so polling inside await
        // keeps going instead of throwing.
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }
}

/*
 * Drives the MyProfile screen against the stub server. Each test signs in as a stub user with
 * SignIn.as, opens the screen, toggles edit mode, types, then checks both the stub's users, stores
 * and locations tables and the local preferences. Fine location permission is granted in setUp,
 * and only the first test simulates a GPS fix; without one, capturing the position fails. The same
 * button both enters edit mode and saves.
 */
package com.fenrevo.druginventory.User;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, job 4: the profile, its edit and save, and the store's position. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Stub server for this test, restarted in setUp.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // Granting the permission lets the screen's location code run. Whether a position is
        // captured then depends only on a fix being simulated.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(MyProfile screen, int id) {
        // Reads any TextView on the screen (EditText included) as a plain string.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(MyProfile screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static MyProfile open() {
        // setup runs create, start and resume; idling then completes the work those steps posted,
        // such as filling the fields.
        MyProfile screen = Robolectric.buildActivity(MyProfile.class).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void anAdminSavesTheProfileWithTheStoresPosition() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and given a fix at 6.6018, 3.3515, stamped with the current time, before
        // the screen opens.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(6.6018);
        fix.setLongitude(3.3515);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        // Signs in as user 1, the admin, and keeps the preferences to check what saving writes.
        SharedPreferences prefs = SignIn.as(server, 1);

        MyProfile screen = open();
        assertEquals("Ada Obi", text(screen, R.id.txtName));
        assertEquals("Ikeja Branch", text(screen, R.id.txtLocationName));
        assertEquals("Enugu", ((Spinner) screen.findViewById(R.id.txtState)).getSelectedItem().toString());
        assertEquals("First Bank of Nigeria", ((Spinner) screen.findViewById(R.id.txtBank)).getSelectedItem().toString());

        // The first click enters edit mode and relabels the button "Save"; the second click saves.
        screen.findViewById(R.id.editProfile).performClick();
        assertEquals("Save", text(screen, R.id.editProfile));
        type(screen, R.id.txt_num, "08039999999");
        type(screen, R.id.txtLocationAddress, "15 Market Road, Ikeja");
        ((Spinner) screen.findViewById(R.id.txtState)).setSelection(3);
        type(screen, R.id.oldpass, "admin123");
        type(screen, R.id.newpass, "admin456");
        type(screen, R.id.confirmnewpass, "admin456");
        CheckBox geo = screen.findViewById(R.id.update_geo);
        // With a fix available the box stays checked, so the position is sent with the save.
        geo.performClick();
        assertTrue(geo.isChecked());
        screen.findViewById(R.id.editProfile).performClick();
        TestServer.await(() -> "Profile Updated".equals(ShadowToast.getTextOfLatestToast()));

        JsonObject user = server.find("users", "Id", 1);
        assertEquals("08039999999", user.get("PhoneNumber").getAsString());
        assertEquals("admin456", user.get("Password").getAsString());
        JsonObject store = server.find("stores", "StoreId", 1);
        assertEquals("3", store.get("StateId").getAsString());
        JsonObject location = server.find("locations", "StoreLocationId", 1);
        assertEquals("15 Market Road, Ikeja", location.get("Address").getAsString());
        assertEquals(6.6018, location.get("Latitude").getAsDouble(), 1e-9);
        // The local preferences are updated as well as the stub: the phone number, the state and
        // the position as a string.
        assertEquals("08039999999", prefs.getString("PhoneNumber", null));
        assertEquals("3", prefs.getString("StateId", null));
        // Passwords keeps the hash of the new password, not the password itself.
        assertEquals("bec220b8357502d1c962b1e2ff071039ee2f93de7c9fec08adb5c4b76c4fd50b", prefs.getString("Passwords", null));
        assertEquals("3.3515", prefs.getString("Longitude", null));
    }

    @Test
    public void aStaffUserChangesThePasswordAndTheNewOneIsKept() throws Exception {
        // User 2 is the staff account.
        SharedPreferences prefs = SignIn.as(server, 2);
        MyProfile screen = open();
        screen.findViewById(R.id.editProfile).performClick();
        type(screen, R.id.oldpass, "staff123");
        type(screen, R.id.newpass, "staff456");
        type(screen, R.id.confirmnewpass, "staff456");
        screen.findViewById(R.id.editProfile).performClick();
        TestServer.await(() -> "Profile Updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("staff456", server.find("users", "Id", 2).get("Password").getAsString());
        // The new password is stored on the stub in plain text and in the preferences as a hash.
        assertEquals("8f5a56bb71a29aefd67205a7dbfb56cf600cf867130fdf118e28b5ff1330f3ec", prefs.getString("Passwords", null));
    }

    @Test
    public void leavingBeforeTheLocationClientConnectsClosesQuietly() {
        SignIn.as(server, 1);
        // Runs the full lifecycle through destroy without idling, so the screen closes before its
        // location client can connect; the test passes if nothing throws.
        Robolectric.buildActivity(MyProfile.class).create().start().resume().pause().stop().destroy();
    }

    @Test
    public void aWrongOldPasswordOrNoFixKeepsTheProfileAsItWas() throws Exception {
        SignIn.as(server, 1);
        MyProfile screen = open();
        screen.findViewById(R.id.editProfile).performClick();

        CheckBox geo = screen.findViewById(R.id.update_geo);
        // With no simulated fix the box unchecks itself and a toast explains why.
        geo.performClick();
        assertFalse(geo.isChecked());
        assertEquals("Unable to capture your location", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.txt_num, "08039999999");
        // A wrong old password is caught on the screen: an error on the field, and the screen
        // stays in edit mode.
        type(screen, R.id.oldpass, "wrong-password");
        type(screen, R.id.newpass, "admin456");
        type(screen, R.id.confirmnewpass, "admin456");
        screen.findViewById(R.id.editProfile).performClick();
        assertEquals("Incorrect Password", ((EditText) screen.findViewById(R.id.oldpass)).getError().toString());
        assertEquals("Save", text(screen, R.id.editProfile));
        // Idling first ensures that a request, had one been sent, would have reached the stub
        // before the phone number is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("08030000001", server.find("users", "Id", 1).get("PhoneNumber").getAsString());
    }
}

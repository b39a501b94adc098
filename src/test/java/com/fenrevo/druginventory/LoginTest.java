/*
 * Tests the splash screen's routing, the login flow, the login form's validation and the password
 * reset, all under Robolectric against a stub API server. Network work finishes off the test
 * thread, so tests poll with TestServer.await before asserting. The login test seeds sales and an
 * unsent stock change. It then checks the stored preferences and the downloaded stock, locations,
 * users and sales, and that the seeded local rows remain. The reset tests read the stub's tables
 * to see the password change and mail. Two of them repoint Constant.API_URL to make the reply
 * unreadable or the request fail.
 */
package com.fenrevo.druginventory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.DataSource.LocationDataSource;
import com.fenrevo.druginventory.DataSource.SaleDataSource;
import com.fenrevo.druginventory.DataSource.SaleItemDataSource;
import com.fenrevo.druginventory.DataSource.UserDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.Model.Sale;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4, jobs 1-4: the splash's two routes, logging in, the login form's errors and the password reset. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Besides being stopped after each test, the stub is queried and altered by the reset tests
     * through find, route and table.
     */
    private StubServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // These are the same preferences the app writes on login, read back to check what it
        // stored.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns null when no dialog has been shown. Otherwise it reads the standard message TextView
     * of the latest dialog.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Waits with peek, which leaves the intent queued, then consumes it with getNext. A later
     * getNext call then sees only a further start.
     */
    private static Intent awaitStarted(Activity activity) throws Exception {
        TestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void splashOpensLoginOrTheRememberedHomeScreenWithThePayload() throws Exception {
        // With nothing remembered, the splash opens Login and then finishes.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(Login.class.getName(), awaitStarted(splash).getComponent().getClassName());
        TestServer.await(splash::isFinishing);

        // The remembered flag is the string "true", as login stores it.
        prefs.edit().putString("Remember_me", "true").commit();
        // The payload extra reaches the home screen unchanged.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class).putExtra("payload", "{\"Id\":7}");
        splash = Robolectric.buildActivity(SplashScreen.class, push).setup().get();
        Intent next = awaitStarted(splash);
        assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("{\"Id\":7}", next.getStringExtra("payload"));
    }

    @Test
    public void logInLoadsTheStoreDataAndOpensTheHomeScreenOnce() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.login_emailid)).setText("admin@greenleaf.test");
        ((EditText) login.findViewById(R.id.login_password)).setText("admin123");
        ((CheckBox) login.findViewById(R.id.remember_me)).setChecked(true);
        // work left from an earlier log-in: a posted sale, and a sale and a stock change not yet sent
        for (int online = 0; online < 2; online++) {
            Sale sale = new Sale();
            sale.setInvoiceNo("IKE-EARLIER-" + online);
            sale.setCreated_online(online);
            // Loop index 0 marks the sale as created offline, and 1 as already online.
            new SaleDataSource(login).createSale(sale);
        }
        // Server id 1 with quantity 44. The twelfth argument, 0, marks this stock change as not
        // yet sent.
        new InventoryDataSource(login).createInventory(1, 44, 1, 1, "200", "150", "", "10", 1, 1, 1, 0, "30-Jun-30", "PCM-01", "Paracetamol Emzor 500mg");
        login.findViewById(R.id.loginBtn).performClick();

        // awaitStarted has already consumed the first start, so the next assertion checks for a
        // second one.
        Intent next = awaitStarted(login);
        assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());
        assertNull("one home screen for two sales", shadowOf(login).getNextStartedActivity());
        assertTrue(login.isFinishing());
        // The button ends with the text LOADED once loading has finished.
        assertEquals("LOADED", ((Button) login.findViewById(R.id.loginBtn)).getText().toString());

        assertEquals("1", prefs.getString("StoreId", null));
        assertEquals("1", prefs.getString("StoreLocationId", null));
        assertEquals("1", prefs.getString("AccountType", null));
        assertEquals("Ikeja Branch", prefs.getString("StoreLocationName", null));
        assertEquals(3, prefs.getInt("BankId", 0));
        assertEquals("true", prefs.getString("Remember_me", null));
        assertEquals("admin@greenleaf.test", prefs.getString("Emails", null));
        // the password is kept as its SHA-256, never as typed
        assertEquals("240bff88a6ff34883ae21fbb3cde07044f1cfed2773a759f3054490c1c993f7c", prefs.getString("Passwords", null));
        // Only the presence of a sync date is checked, not its value.
        assertTrue(prefs.getString("Sync_date", null) != null);

        // the location's stock rows, named from the downloaded product file
        assertEquals(2, new InventoryDataSource(login).getAllInventory().size());
        Inventory amoxicillin = new InventoryDataSource(login).getInventoryByServerId(2);
        // The downloaded row's name is built from the product file, not taken from the server row.
        assertEquals("Amoxicillin Fidson 250mg", amoxicillin.name);
        assertEquals(8, amoxicillin.getQuantity());
        assertEquals("31-Jan-30", amoxicillin.getExpiryDate());
        assertEquals("AMX-07", amoxicillin.getBatchName());
        assertEquals(2, new LocationDataSource(login).getAllLocation().size());
        assertEquals(2, new UserDataSource(login).getAllUsers().size());
        // The unsent local quantity of 44 survives the download.
        assertEquals(44, new InventoryDataSource(login).getInventoryByServerId(1).getQuantity());
        // Three sales and three sale items after the two seeded sales. The offline one is still
        // what getOfflineCreatedSales(0) returns first.
        assertEquals(3, new SaleDataSource(login).getAllSale().size());
        assertEquals("IKE-EARLIER-0", new SaleDataSource(login).getOfflineCreatedSales(0).get(0).getInvoiceNo());
        assertEquals(3, new SaleItemDataSource(login).getAllSaleItem().size());
    }

    @Test
    public void wrongPasswordStaysOnLoginWithTheServersStatus() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.login_emailid)).setText("admin@greenleaf.test");
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.loginBtn).performClick();

        // The rejection comes back as a dialog, so the test waits for one.
        TestServer.await(() -> dialogMessage() != null);
        assertEquals("Invalid e-mail or password", dialogMessage());
        // The button text returns to LOGIN, no screen is started and no store id is saved.
        assertEquals("LOGIN", ((Button) login.findViewById(R.id.loginBtn)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(prefs.getString("StoreId", null));
    }

    @Test
    public void emptyOrMalformedFieldsShowTheirErrors() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText email = (EditText) login.findViewById(R.id.login_emailid);
        EditText password = (EditText) login.findViewById(R.id.login_password);
        Button loginBtn = (Button) login.findViewById(R.id.loginBtn);

        // With both fields empty, the error is placed on the email field first.
        loginBtn.performClick();
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(email.getError()));

        email.setText("admin.greenleaf.test");
        loginBtn.performClick();
        // A value without "@" shows this message, with its leading space.
        assertEquals(" Email is required", String.valueOf(email.getError()));

        email.setText("admin@greenleaf.test");
        loginBtn.performClick();
        // A valid email clears its error, and the check moves on to the empty password.
        assertNull(email.getError());
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(password.getError()));

        assertEquals("LOGIN", loginBtn.getText().toString());
        // No dialog appears, so validation stops the form before any request is sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void passwordResetShowsEachServerAnswer() throws Exception {
        Forgot_Password reset = Robolectric.buildActivity(Forgot_Password.class).setup().get();
        EditText email = (EditText) reset.findViewById(R.id.login_emailid);
        TextView status = (TextView) reset.findViewById(R.id.status_update);

        email.setText("nobody@greenleaf.test");
        reset.findViewById(R.id.resetBtn).performClick();
        // Each status message is in capitals; this one ends with "!", so the wait ends once the
        // reply is shown.
        TestServer.await(() -> status.getText().toString().endsWith("!"));
        assertEquals("ACCOUNT DOES NOT EXIST!", status.getText().toString());

        // find returns the stub's stored user object, and changing it alters what the stub answers
        // for that account.
        JsonObject staff = server.find("users", "Email", "staff@greenleaf.test");
        staff.addProperty("Active", false);
        email.setText("staff@greenleaf.test");
        reset.findViewById(R.id.resetBtn).performClick();
        TestServer.await(() -> status.getText().toString().startsWith("UNAUTHORIZED"));
        assertEquals("UNAUTHORIZED ACCESS!", status.getText().toString());
        // The inactive account's stored password is left unchanged.
        assertEquals("staff123", staff.get("Password").getAsString());

        email.setText("admin@greenleaf.test");
        reset.findViewById(R.id.resetBtn).performClick();
        // A successful reset finishes the screen, which ends the wait.
        TestServer.await(reset::isFinishing);
        assertEquals("A NEW PASSWORD HAS BEEN SENT TO YOUR MAIL", status.getText().toString());
        // The new password is read from the stub, which must differ from the old one and appear in
        // the body of the first recorded mail.
        String newPassword = server.find("users", "Email", "admin@greenleaf.test").get("Password").getAsString();
        assertFalse(newPassword.equals("admin123"));
        assertTrue(server.table("mails").get(0).getAsJsonObject().get("Body").getAsString().contains(newPassword));
    }

    @Test
    public void passwordResetWithAnUnreadableReplyGivesTheFormBack() throws Exception {
        // The constant is reassigned, so the screen posts to this path, whose route answers with
        // plain text instead of JSON.
        Constant.API_URL = server.apiUrl() + "moved/";
        server.route("POST", "/api/moved/", r -> StubServer.Response.text("Service moved"));
        Forgot_Password reset = Robolectric.buildActivity(Forgot_Password.class).setup().get();
        ((EditText) reset.findViewById(R.id.login_emailid)).setText("admin@greenleaf.test");
        reset.findViewById(R.id.resetBtn).performClick();
        TestServer.await(() -> dialogMessage() != null);
        // After the unreadable reply, the form is shown again and the progress view hidden.
        assertEquals(android.view.View.VISIBLE, reset.findViewById(R.id.login_layout).getVisibility());
        assertEquals(android.view.View.GONE, reset.findViewById(R.id.pgrGen).getVisibility());
    }

    @Test
    public void passwordResetWithoutTheServerShowsTheNetworkError() throws Exception {
        // Repointed to a loopback address where the request fails, so the network error dialog is
        // shown and the form comes back.
        Constant.API_URL = "http://127.0.0.1:1/api/";
        Forgot_Password reset = Robolectric.buildActivity(Forgot_Password.class).setup().get();
        ((EditText) reset.findViewById(R.id.login_emailid)).setText("admin@greenleaf.test");
        reset.findViewById(R.id.resetBtn).performClick();
        TestServer.await(() -> dialogMessage() != null);
        assertEquals("Network Error, Please try again later", dialogMessage());
        assertEquals(android.view.View.VISIBLE, reset.findViewById(R.id.login_layout).getVisibility());
    }
}

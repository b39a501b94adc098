/*
 * Robolectric tests drive the three sign-up screens (Register, StepTwo, StepThree) through their
 * views. They check what each screen saves to the "mypref" preferences, which activity it starts
 * next, and which rows a stub HTTP server records when the sign-up is posted. The screens pass
 * data forward only through those preferences, so each test either walks the earlier screens or
 * seeds the keys they would have saved. Posting is asynchronous, so TestServer.await polls a
 * condition before anything is asserted.
 */
package com.fenrevo.druginventory.Registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.fenrevo.druginventory.Login;
import com.fenrevo.druginventory.PhamaData.Activity.Start;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.TestServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreSignUpTest {
    /**
     * Stub HTTP server created in setUp and stopped in tearDown, so each test has its own.
     */
    private StubServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // Same file and keys the screens write, so tests can both read their results and seed
        // earlier steps.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Throws ClassCastException if the id is not an EditText.
     */
    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Class<?> next(android.app.Activity a) {
        // Robolectric queues started intents and this call removes the one it returns, so two
        // calls see two successive starts; null means nothing was started.
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : shadowOf(intent).getIntentClass();
    }

    /** The i-th EditText of block b among the blocks added to lnAdd (name, email or address fields, in order). */
    private static EditText field(android.app.Activity a, int block, int i) {
        LinearLayout b = (LinearLayout) ((LinearLayout) a.findViewById(R.id.lnAdd)).getChildAt(block);
        int seen = 0;
        for (int c = 0; c < b.getChildCount(); c++) {
            // seen++ == i compares before counting, so i = 0 matches the first EditText;
            // non-EditText children such as the spinner's RelativeLayout are skipped. In StepThree
            // blocks, 0, 1 and 2 are the name, e-mail and password.
            if (b.getChildAt(c) instanceof EditText && seen++ == i) return (EditText) b.getChildAt(c);
        }
        // Null when the block has fewer than i + 1 EditTexts; callers would then fail on setText.
        return null;
    }

    private static Spinner spinner(android.app.Activity a, int block) {
        LinearLayout b = (LinearLayout) ((LinearLayout) a.findViewById(R.id.lnAdd)).getChildAt(block);
        // Assumes the block's last child is a RelativeLayout holding the Spinner first; another
        // layout breaks the casts.
        return (Spinner) ((RelativeLayout) b.getChildAt(b.getChildCount() - 1)).getChildAt(0);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown; String.valueOf turns the CharSequence into a String
        // that assertEquals can compare.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void storeNameGoesToStepTwoAndBack() {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        type(register, R.id.txtStoreName, "Green Cross Pharmacy");
        // Next saves the name under "txtStoreName" before starting StepTwo.
        register.findViewById(R.id.btnNext).performClick();
        assertEquals("Green Cross Pharmacy", prefs.getString("txtStoreName", null));
        assertEquals(StepTwo.class, next(register));

        // Robolectric does not launch started intents, so the next screen is built directly.
        StepTwo stepTwo = Robolectric.buildActivity(StepTwo.class).setup().get();
        stepTwo.findViewById(R.id.btnBack).performClick();
        assertEquals(Register.class, next(stepTwo));
        // Register shows the saved name again.
        Register again = Robolectric.buildActivity(Register.class).setup().get();
        assertEquals("Green Cross Pharmacy", ((EditText) again.findViewById(R.id.txtStoreName)).getText().toString());
    }

    @Test
    public void registerOpensThePharmaDataRegistration() {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        register.findViewById(R.id.txtPharmaData).performClick();
        assertEquals(Start.class, next(register));
    }

    @Test
    public void locationAndUserBlocksAreKeptAcrossBackAndNext() {
        // Seeds the name step one would have saved.
        prefs.edit().putString("txtStoreName", "Green Cross").commit();
        StepTwo stepTwo = Robolectric.buildActivity(StepTwo.class).setup().get();
        type(stepTwo, R.id.txtLocationName, "Main");
        type(stepTwo, R.id.txtLocationAddress, "1 Main Road");
        // Adds three extra location blocks at indexes 0 to 2.
        for (int i = 0; i < 3; i++) stepTwo.findViewById(R.id.btnAdd).performClick();
        field(stepTwo, 0, 0).setText("Annex");
        field(stepTwo, 0, 1).setText("2 Side Street");
        // Block 1 keeps an empty name and is dropped on Next.
        field(stepTwo, 1, 0).setText("");
        field(stepTwo, 2, 0).setText("Removed");
        // Clear takes away the last block, the "Removed" one, so only "Annex" and its address are
        // saved.
        stepTwo.findViewById(R.id.btnClear).performClick();
        stepTwo.findViewById(R.id.btnNext).performClick();
        assertEquals(StepThree.class, next(stepTwo));
        // Names and addresses are saved as JSON string arrays under two keys, aligned by index.
        assertEquals("[\"Annex\"]", prefs.getString("locations", null));
        assertEquals("[\"2 Side Street\"]", prefs.getString("locationsAdd", null));

        // Rebuilding StepTwo restores the top fields and one block per saved location.
        StepTwo back = Robolectric.buildActivity(StepTwo.class).setup().get();
        assertEquals("Main", ((EditText) back.findViewById(R.id.txtLocationName)).getText().toString());
        assertEquals(1, ((LinearLayout) back.findViewById(R.id.lnAdd)).getChildCount());
        assertEquals("2 Side Street", field(back, 0, 1).getText().toString());

        // Users: a block left without an e-mail and one removed keep the saved lists aligned.
        StepThree stepThree = Robolectric.buildActivity(StepThree.class).setup().get();
        // Preferences still hold "Main" and ["Annex"] from above, which fill the spinners:
        // position 1 is "Main" and position 2 is "Annex".
        type(stepThree, R.id.txtAdminName, "Ada Admin");
        for (int i = 0; i < 3; i++) stepThree.findViewById(R.id.btnAdd).performClick();
        field(stepThree, 0, 0).setText("Bola");
        // Block 0 gets no e-mail.
        field(stepThree, 0, 2).setText("secret1");
        spinner(stepThree, 0).setSelection(1);
        field(stepThree, 1, 0).setText("Chidi");
        field(stepThree, 1, 1).setText("chidi@example.com");
        field(stepThree, 1, 2).setText("secret2");
        spinner(stepThree, 1).setSelection(2);
        // Clear removes block 2, and the next Add makes a new block at the same index.
        stepThree.findViewById(R.id.btnClear).performClick();
        stepThree.findViewById(R.id.btnAdd).performClick();
        field(stepThree, 2, 0).setText("Dayo");
        field(stepThree, 2, 1).setText("dayo@example.com");
        field(stepThree, 2, 2).setText("secret3");
        spinner(stepThree, 2).setSelection(2);
        // Back saves the user blocks as well, before returning to StepTwo.
        stepThree.findViewById(R.id.btnBack).performClick();
        assertEquals(StepTwo.class, next(stepThree));
        // The block with no e-mail is still saved, so all lists keep the same length; positions
        // are spinner indexes as strings: 1, 2, 2.
        assertEquals("[\"Bola\",\"Chidi\",\"Dayo\"]", prefs.getString("names", null));
        assertEquals("[\"1\",\"2\",\"2\"]", prefs.getString("positions", null));

        StepThree restored = Robolectric.buildActivity(StepThree.class).setup().get();
        assertEquals("Ada Admin", ((EditText) restored.findViewById(R.id.txtAdminName)).getText().toString());
        assertEquals(3, ((LinearLayout) restored.findViewById(R.id.lnAdd)).getChildCount());
        // The empty e-mail comes back empty rather than shifting Chidi's address into block 0.
        assertEquals("", field(restored, 0, 1).getText().toString());
        // Saved position 1 restores "Main"; position 2 restores "Annex".
        assertEquals("Main", spinner(restored, 0).getSelectedItem());
        assertEquals("Annex", spinner(restored, 2).getSelectedItem());
        assertEquals("dayo@example.com", field(restored, 2, 1).getText().toString());
    }

    /**
     * Seeds every step-two key, fills the admin fields, and adds one user placed at spinner
     * position 2 ("Annex").
     */
    private StepThree filledStepThree(String adminEmail) {
        prefs.edit().putString("txtStoreName", "Green Cross").putString("txtLocationName", "Main")
                .putString("txtLocationAddress", "1 Main Road").putString("locations", "[\"Annex\"]")
                .putString("locationsAdd", "[\"2 Side Street\"]").commit();
        StepThree stepThree = Robolectric.buildActivity(StepThree.class).setup().get();
        type(stepThree, R.id.txtAdminName, "Ada Admin");
        type(stepThree, R.id.txtAdminEmail, adminEmail);
        type(stepThree, R.id.txtAdminPassword, "pass123");
        type(stepThree, R.id.txtConfirmPassword, "pass123");
        stepThree.findViewById(R.id.btnAdd).performClick();
        field(stepThree, 0, 0).setText("Bola");
        field(stepThree, 0, 1).setText("bola@example.com");
        field(stepThree, 0, 2).setText("secret1");
        spinner(stepThree, 0).setSelection(2);
        return stepThree;
    }

    @Test
    public void nextPostsTheSignUpAndReturnsToLogin() throws Exception {
        final StepThree stepThree = filledStepThree("ada@example.com");
        // Next validates the fields and then posts; the reply arrives on another thread.
        stepThree.findViewById(R.id.btnNext).performClick();
        // Poll until the screen finishes instead of asserting at once.
        TestServer.await(() -> stepThree.isFinishing());
        Intent login = shadowOf(stepThree).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertEquals("Your store has been registered, please log in", ShadowToast.getTextOfLatestToast());

        // find returns the row of a table whose field equals the value.
        JsonObject store = server.find("stores", "StoreName", "Green Cross");
        assertNotNull(store);
        JsonObject main = server.find("locations", "Name", "Main");
        JsonObject annex = server.find("locations", "Name", "Annex");
        // Both locations share the new store's id, so the main location and the extras are posted
        // together.
        assertEquals(store.get("StoreId"), main.get("StoreId"));
        assertEquals("2 Side Street", annex.get("Address").getAsString());
        JsonObject admin = server.find("users", "Email", "ada@example.com");
        assertEquals("pass123", admin.get("Password").getAsString());
        // AccountType 1 marks the admin; the extra user gets 2 from spinner position 2.
        assertEquals(1, admin.get("AccountType").getAsInt());
        // The admin is tied to the main location, and Bola to "Annex", the location chosen by
        // position 2.
        assertEquals(main.get("StoreLocationId"), admin.get("LocationId"));
        JsonObject bola = server.find("users", "Email", "bola@example.com");
        assertEquals(2, bola.get("AccountType").getAsInt());
        assertEquals(annex.get("StoreLocationId"), bola.get("LocationId"));

        // The new admin can log in: account/login answers with the new store and its first location.
        JsonObject reply = post("account/login", "{\"Email\":\"ada@example.com\",\"Password\":\"pass123\"}");
        assertEquals(1, reply.get("Value").getAsInt());
        assertEquals("Green Cross", reply.get("StoreName").getAsString());
        assertEquals("Main", reply.get("StoreLocationName").getAsString());
        // Login returns AccountType as a string, although the users table stores a number.
        assertEquals("1", reply.get("AccountType").getAsString());
    }

    private JsonObject post(String path, String body) throws Exception {
        // Path is relative to the stub's API base.
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // No Content-Type is set; the body is sent as raw UTF-8 JSON.
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // HttpURLConnection throws IOException here for an error status, so the test fails rather
        // than parsing an error body.
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    public void nextRefusesBadInputAndShowsTheServersRefusal() throws Exception {
        // Baseline count, since the table is not assumed empty.
        int stores = server.table("stores").size();
        StepThree stepThree = filledStepThree("not-an-email");
        stepThree.findViewById(R.id.btnNext).performClick();
        // Each click shows only the first failing check, so the fields are fixed one at a time:
        // e-mail, then the password match, then the name.
        assertEquals("Invalid Email address ", ((EditText) stepThree.findViewById(R.id.txtAdminEmail)).getError().toString());
        type(stepThree, R.id.txtAdminEmail, "ada@example.com");
        type(stepThree, R.id.txtConfirmPassword, "other");
        stepThree.findViewById(R.id.btnNext).performClick();
        assertEquals("Password mismatched", ((EditText) stepThree.findViewById(R.id.txtConfirmPassword)).getError().toString());
        type(stepThree, R.id.txtAdminName, "");
        stepThree.findViewById(R.id.btnNext).performClick();
        assertEquals("Admin name is required", ((EditText) stepThree.findViewById(R.id.txtAdminName)).getError().toString());
        // With invalid input no request is sent: no dialog appears and no store is added.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(stores, server.table("stores").size());

        // The same e-mail signed up twice: the second is refused with the server's Status and stays here.
        final StepThree first = filledStepThree("ada@example.com");
        first.findViewById(R.id.btnNext).performClick();
        TestServer.await(() -> first.isFinishing());
        final StepThree second = filledStepThree("ada@example.com");
        second.findViewById(R.id.btnNext).performClick();
        // The refusal comes back asynchronously as a dialog showing the server's Status text.
        TestServer.await(() -> dialogMessage() != null);
        assertEquals("Email already exists", dialogMessage());
        // A refused sign-up keeps the screen open with Next enabled, so the user can try again.
        assertFalse(second.isFinishing());
        assertTrue(second.findViewById(R.id.btnNext).isEnabled());
        // Only the first of the two sign-ups created a store.
        assertEquals(stores + 1, server.table("stores").size());
    }
}

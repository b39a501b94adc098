/*
 * Drives the PharmaData registration flow under Robolectric against a stub server that is started
 * and stopped around each test. Start checks a PIN and a chosen state and fills the shared
 * preferences. CameraActivity adds a photo and a GPS fix. The Registration pager then validates
 * its pages and posts the registration. Tests that begin at the wizard skip the first two screens
 * by writing the same preferences through afterStartAndCamera. The helpers read dialogs, field
 * errors and started activities through Robolectric shadows, and idle drains the main looper so
 * that posted listeners have run before a test asserts.
 */
package com.fenrevo.druginventory.PhamaData;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.fenrevo.druginventory.PhamaData.Activity.CameraActivity;
import com.fenrevo.druginventory.PhamaData.Activity.Registration;
import com.fenrevo.druginventory.PhamaData.Activity.Start;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.TestServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PharmaDataRegistrationTest {
    /**
     * Stub backend, started in setUp and stopped in tearDown; tests seed and inspect its tables
     * through table and find.
     */
    private StubServer server;
    /**
     * The "mypref" preferences file; the asserts show Start and CameraActivity writing it and the
     * wizard reading it.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE);
        // Enables GPS and plants a last known fix for CameraActivity to store. Its 6.6018/3.3515
        // coordinates and its 12 m accuracy come back as the Latitude, Longitude and Accuracy
        // preferences and as the wizard's map marker.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(6.6018);
        fix.setLongitude(3.3515);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs everything queued on the main looper, so listeners and handlers posted by a click or a
     * selection have fired before the test reads state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Selects the entry whose string form equals name. The loop goes on after a match, so with
     * duplicate names the last one wins, and with no match the selection stays as it was. Idling
     * afterwards lets the selection listener run.
     */
    private static void select(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(name)) spinner.setSelection(i);
        }
        idle();
    }

    /**
     * Message of the most recent alert dialog, or null when none has been shown. A dialog left
     * from an earlier step still counts, so waiting for the same message twice in a row would pass
     * at once.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Passes TestServer.await a check on the latest dialog's message, for refusals that come back
     * from the stub server.
     */
    private static void awaitDialog(String message) throws Exception {
        TestServer.await(() -> message.equals(dialogMessage()));
    }

    /**
     * Takes the next started activity intent off the shadow's queue and returns its target class,
     * or null when nothing was started; each call consumes one intent.
     */
    private static Class<?> next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : shadowOf(intent).getIntentClass();
    }

    @Test
    public void startChecksThePinAndOpensTheCamera() throws Exception {
        final Start start = Robolectric.buildActivity(Start.class).setup().get();
        EditText pin = start.findViewById(R.id.txtPin);
        // Lagos is picked first, so the three refusals below differ only in the PIN that is sent.
        select((Spinner) start.findViewById(R.id.spnState), "Lagos");
        // Each pair is a PIN and the dialog it should bring up. Each message differs from the one
        // before, so a stale dialog cannot satisfy the wait.
        String[][] refusals = {
                {"PD0503", "Oh sorry! This pin has already been used."},
                {"NOPIN", "Invalid Pin."},
                {"PD0101", "Unable to verify pin, Please contact administrator."},
        };
        for (String[] refusal : refusals) {
            pin.setText(refusal[0]);
            start.findViewById(R.id.btnContinue).performClick();
            awaitDialog(refusal[1]);
        }
        // The PIN field still holds the last refused PIN. With a state the stub does not serve,
        // Continue is refused and no Pin preference is written.
        select((Spinner) start.findViewById(R.id.spnState), "Enugu");
        start.findViewById(R.id.btnContinue).performClick();
        awaitDialog("PharmaData is currently not in your State.");
        assertFalse(prefs.contains("Pin"));

        select((Spinner) start.findViewById(R.id.spnState), "Lagos");
        pin.setText("PD0501");
        start.findViewById(R.id.btnContinue).performClick();
        // peekNextStartedActivity leaves the intent queued, so next can still consume it for the
        // assertion that follows.
        final ShadowActivity shadow = shadowOf(start);
        TestServer.await(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(CameraActivity.class, next(start));
        assertEquals("PD0501", prefs.getString("Pin", null));
        // StateId is text, as Login and MyProfile write and read it.
        assertEquals("5", prefs.getString("StateId", null));
        assertEquals("Lagos", prefs.getString("selectedState", null));
        // Start stores each list for the wizard's spinners as one string; these checks only look
        // for one known entry in each list.
        assertTrue(prefs.getString("Zones", "").contains("Ikeja Zone"));
        assertTrue(prefs.getString("Institution", "").contains("University of Lagos"));
        assertTrue(prefs.getString("PremiseType", "").contains("Community Pharmacy"));
        assertTrue(prefs.getString("LocalGovts", "").contains("Surulere"));
    }

    @Test
    public void cameraStoresThePhotoAndTheFixThenOpensTheWizard() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Continue stays disabled until a photo comes back from the capture request.
        assertFalse(camera.findViewById(R.id.btnContinue).isEnabled());
        camera.findViewById(R.id.btnCapture).performClick();
        // Capture must launch an image-capture intent for result; receiveResult then delivers a
        // 64x48 bitmap back to the activity.
        ShadowActivity.IntentForResult request = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The camera app hands back its thumbnail in the "data" extra.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shadowOf(camera).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        camera.findViewById(R.id.btnContinue).performClick();
        assertEquals(Registration.class, next(camera));

        // The stored image is Base64 text of bytes that BitmapFactory can decode; a width of 64
        // shows the photo was kept at its captured size.
        byte[] jpeg = Base64.decode(prefs.getString("Image", null), Base64.DEFAULT);
        Bitmap stored = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(64, stored.getWidth());
        // Coordinates are stored as strings and the accuracy as a float, all taken from the fix
        // planted in setUp.
        assertEquals("6.6018", prefs.getString("Latitude", null));
        assertEquals("3.3515", prefs.getString("Longitude", null));
        assertEquals(12f, prefs.getFloat("Accuracy", 0), 0);
    }

    /** The preferences Start and CameraActivity leave for the wizard, from the stub's seed. */
    private void afterStartAndCamera(String pin) {
        // Zones come from the seed's state row with id 5, and premise types and universities come
        // from whole seed tables, so the spinners list what the stub serves. The image is three
        // arbitrary bytes, which the submission is later checked to carry unchanged. commit writes
        // at once, so a wizard built right after sees the values.
        prefs.edit().putString("Pin", pin).putString("StateId", "5")
                .putString("Zones", server.find("pdStates", "StateId", 5).get("Zones").toString())
                .putString("PremiseType", server.table("pdPremiseTypes").toString())
                .putString("Institution", server.table("pdUniversities").toString())
                .putString("Image", Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP))
                .putString("Latitude", "6.6018").putString("Longitude", "3.3515").putFloat("Accuracy", 12f).commit();
    }

    /**
     * Finds a wizard page by the tag FragmentPagerAdapter gives its fragments:
     * "android:switcher:", the pager id and the position. If the pager has not created that page
     * yet, the lookup returns null and getView throws.
     */
    private static View page(Registration wizard, int i) {
        Fragment f = wizard.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
        return f.getView();
    }

    private static void text(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /**
     * The EditText's error text, or null when no error is set.
     */
    private static String error(View page, int id) {
        CharSequence e = ((EditText) page.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * The current page index, read from the pager itself, shows whether Next actually advanced.
     */
    private static android.support.v4.view.ViewPager pager(Registration wizard) {
        return wizard.findViewById(R.id.pager);
    }

    @Test
    public void wizardValidatesEachPageShowsThePositionAndRegisters() throws Exception {
        afterStartAndCamera("PD0501");
        final Registration wizard = Robolectric.buildActivity(Registration.class).setup().get();
        // Graduation and licence dates are set relative to the current year, so the test keeps
        // passing as years go by.
        int year = Calendar.getInstance().get(Calendar.YEAR);

        View one = page(wizard, 0);
        // Back on the first page returns to the camera screen.
        one.findViewById(R.id.btnBack).performClick();
        assertEquals(CameraActivity.class, next(wizard));
        one.findViewById(R.id.btnNext).performClick();
        assertEquals("Pharmacist name is required", error(one, R.id.txtPharmaName));
        text(one, R.id.txtPharmaName, "Ngozi Obi");
        text(one, R.id.txtPharmacistAddress, "4 Allen Avenue");
        // A five-digit licence number is refused here; the six-digit one entered below passes.
        text(one, R.id.txtPharmaLicence, "12345");
        one.findViewById(R.id.btnNext).performClick();
        assertEquals("License number not valid", error(one, R.id.txtPharmaLicence));
        text(one, R.id.txtPharmaLicence, "123456");
        text(one, R.id.txtPharmaPhone, "08031234567");
        text(one, R.id.txtEmail, "ngozi@example.com");
        // Choosing the abroad option reveals the school field and makes it required. Its error
        // text ends with a space, which the assertion matches exactly.
        select((Spinner) one.findViewById(R.id.spnInstitution), "Other_Schooled Abroad");
        assertEquals(View.VISIBLE, one.findViewById(R.id.txtSchoolAttended).getVisibility());
        one.findViewById(R.id.btnNext).performClick();
        assertEquals("Institution field cannot be empty ", error(one, R.id.txtSchoolAttended));
        text(one, R.id.txtSchoolAttended, "University of Ghana");
        // Once the text fields are valid, a missing graduation year is reported by a dialog rather
        // than as a field error.
        one.findViewById(R.id.btnNext).performClick();
        awaitDialog("Please choose year of graduation");
        select((Spinner) one.findViewById(R.id.spnGradYear), String.valueOf(year - 10));
        one.findViewById(R.id.btnNext).performClick();
        assertEquals(1, pager(wizard).getCurrentItem());

        View two = page(wizard, 1);
        text(two, R.id.txtPremiseName, "Obi Pharmacy");
        select((Spinner) two.findViewById(R.id.spnPremiseType), "Community Pharmacy");
        text(two, R.id.txtPremiseAddress, "9 Awolowo Way");
        two.findViewById(R.id.btnNext).performClick();
        // Name, type and address are not enough on their own: the local govt must also be chosen,
        // and this is reported by a dialog.
        awaitDialog("Please choose a local govt.");
        // The LGAs of the state Start stored, from state_lga.
        select((Spinner) two.findViewById(R.id.spnLocalGovt), "Ikeja");
        select((Spinner) two.findViewById(R.id.spnZone), "Ikeja Zone");
        two.findViewById(R.id.btnNext).performClick();
        assertEquals(2, pager(wizard).getCurrentItem());

        View three = page(wizard, 2);
        ((RadioButton) three.findViewById(R.id.rndNew)).setChecked(true);
        // Reusing the page-one pharmacist licence as the premise licence is refused.
        text(three, R.id.txtLicenNoPrev, "123456");
        three.findViewById(R.id.btnNext).performClick();
        assertEquals("Premise License No. cannot be same as Pharmacist License No.", error(three, R.id.txtLicenNoPrev));
        text(three, R.id.txtLicenNoPrev, "PL-7781");
        // Tapping the date field opens a DatePickerDialog, and idling lets it show before
        // ShadowDialog fetches it. DatePicker months are zero-based, so 2 here is March.
        three.findViewById(R.id.txtLicenceDatePrev).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year - 1, 2, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A date from last year keeps the pager on page 2 and puts an error on the date field.
        three.findViewById(R.id.btnNext).performClick();
        assertEquals(2, pager(wizard).getCurrentItem());
        assertEquals("License date must be this year",
                String.valueOf(((android.widget.TextView) three.findViewById(R.id.txtLicenceDatePrev)).getError()));
        three.findViewById(R.id.txtLicenceDatePrev).performClick();
        idle();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // 15 January of the current year (month 0) passes, and the submitted row later carries it
        // as year-01-15.
        picker.updateDate(year, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        three.findViewById(R.id.btnNext).performClick();
        assertEquals(3, pager(wizard).getCurrentItem());

        // Idling lets the page-3 map fragment finish setting up before its marker and camera are
        // read.
        idle();
        Fragment verify = wizard.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
        // Expects one marker titled Position at the planted fix, with the camera centred there at
        // zoom 16.
        GoogleMap map = ((SupportMapFragment) verify.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(1, map.getMarkers().size());
        assertEquals("Position", map.getMarkers().get(0).getTitle());
        assertEquals(6.6018, map.getMarkers().get(0).getPosition().latitude, 0);
        assertEquals(3.3515, map.getCameraTarget().longitude, 0);
        assertEquals(16f, map.getZoom(), 0);
        page(wizard, 3).findViewById(R.id.btnNext).performClick();
        assertEquals(4, pager(wizard).getCurrentItem());

        View five = page(wizard, 4);
        // Submitting without accepting the terms is refused by a dialog.
        five.findViewById(R.id.btnNext).performClick();
        awaitDialog("You must accept the terms & conditions before submission");
        ((CheckBox) five.findViewById(R.id.chkAccept)).setChecked(true);
        five.findViewById(R.id.btnNext).performClick();
        // A successful submission finishes the wizard and shows a toast.
        TestServer.await(() -> wizard.isFinishing());
        assertEquals("Your registration has been received", ShadowToast.getTextOfLatestToast());

        // The stored row holds the ids the wizard sent for its choices; the expected values come
        // from the stub's seed tables. The photo passes through unchanged as PremisesCapture.
        JsonObject row = server.find("pharmacies", "PremiseLicenceNumber", "PL-7781");
        assertNotNull(row);
        assertEquals(5, row.get("StateId").getAsInt());
        assertEquals(13, row.get("LGAId").getAsInt());
        assertEquals(51, row.get("ZoneId").getAsInt());
        assertEquals(9, row.get("UniversityId").getAsInt());
        assertEquals("University of Ghana", row.get("OtherInstitution").getAsString());
        assertEquals(year + "-01-15", row.get("CurrentLicenseDate").getAsString());
        assertEquals(prefs.getString("Image", null), row.get("PremisesCapture").getAsString());
        // The submission also marks the PIN as used on the stub.
        assertTrue(server.find("pdPins", "Pin", "PD0501").get("Used").getAsBoolean());

        // The first page, built again, shows the school it saved.
        Registration again = Robolectric.buildActivity(Registration.class).setup().get();
        assertEquals("University of Ghana",
                ((EditText) page(again, 0).findViewById(R.id.txtSchoolAttended)).getText().toString());
    }

    /**
     * Fills the page-one text fields with values that pass validation, and leaves institution and
     * graduation year to each test.
     */
    private static void pharmacist(View one) {
        text(one, R.id.txtPharmaName, "Ngozi Obi");
        text(one, R.id.txtPharmacistAddress, "4 Allen Avenue");
        text(one, R.id.txtPharmaLicence, "123456");
        text(one, R.id.txtPharmaPhone, "08031234567");
        text(one, R.id.txtEmail, "ngozi@example.com");
    }

    @Test
    public void anOtherInstitutionNotAbroadNeedsNoSchoolName() {
        // The entry goes into the seed table before afterStartAndCamera copies that table into the
        // Institution preference, so the spinner lists it.
        JsonObject other = new JsonObject();
        other.addProperty("Name", "Other Nigerian University");
        other.addProperty("UniversityId", 10);
        server.table("pdUniversities").add(other);
        afterStartAndCamera("PD0501");
        Registration wizard = Robolectric.buildActivity(Registration.class).setup().get();
        View one = page(wizard, 0);
        pharmacist(one);
        select((Spinner) one.findViewById(R.id.spnInstitution), "Other Nigerian University");
        // Unlike the abroad option, this choice keeps the school field hidden, and Next advances
        // without it.
        assertEquals(View.GONE, one.findViewById(R.id.txtSchoolAttended).getVisibility());
        select((Spinner) one.findViewById(R.id.spnGradYear), String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 10));
        one.findViewById(R.id.btnNext).performClick();
        assertEquals(1, pager(wizard).getCurrentItem());
    }

    @Test
    public void pagesWithoutTheirListAskForTheChoiceOnNext() throws Exception {
        afterStartAndCamera("PD0501");
        // An institution entry without its id, and no state stored.
        prefs.edit().putString("Institution", "[{\"Name\":\"University of Lagos\"}]").putString("StateId", "0").commit();
        Registration wizard = Robolectric.buildActivity(Registration.class).setup().get();
        View one = page(wizard, 0);
        pharmacist(one);
        // With the only institution lacking an id, page one treats the institution as not chosen.
        one.findViewById(R.id.btnNext).performClick();
        awaitDialog("Please choose universtiy attended");
        // selectPage moves the pager to page two directly. With StateId 0, no local govt can be
        // chosen there.
        wizard.selectPage(1);
        View two = page(wizard, 1);
        text(two, R.id.txtPremiseName, "Obi Pharmacy");
        select((Spinner) two.findViewById(R.id.spnPremiseType), "Community Pharmacy");
        text(two, R.id.txtPremiseAddress, "9 Awolowo Way");
        two.findViewById(R.id.btnNext).performClick();
        awaitDialog("Please choose a local govt.");
    }

    @Test
    public void submissionRefusalsShowTheirMessagesAndKeepTheWizard() throws Exception {
        // Both cases submit licence PL-7781, which a seeded pharmacy already holds, and each PIN
        // draws its own refusal message.
        JsonObject taken = new JsonObject();
        taken.addProperty("PremiseLicenceNumber", "PL-7781");
        server.table("pharmacies").add(taken);
        String[][] cases = {
                {"PD0502", "This registration number has already been used to register a premises. If this is an Error please contact 08012345678 or your zonal coordinator immediately"},
                {"PD0503", "Unable to submit your data.Please try again"},
        };
        for (String[] c : cases) {
            afterStartAndCamera(c[0]);
            // The premise licence is stored under the key named after its page-three field, so the
            // wizard has it without that page being filled in.
            prefs.edit().putString("txtLicenNoPrev", "PL-7781").commit();
            Registration wizard = Robolectric.buildActivity(Registration.class).setup().get();
            // Jumps straight to the last page, where only the terms box is ticked before
            // submitting.
            wizard.selectPage(4);
            View five = page(wizard, 4);
            ((CheckBox) five.findViewById(R.id.chkAccept)).setChecked(true);
            five.findViewById(R.id.btnNext).performClick();
            awaitDialog(c[1]);
            // A refusal leaves the wizard open and hides the progress bar again.
            assertFalse(wizard.isFinishing());
            assertEquals(View.GONE, five.findViewById(R.id.pgrGen).getVisibility());
        }
        // Neither refusal added a row: the table still holds only the seeded pharmacy.
        assertEquals(1, server.table("pharmacies").size());
    }

    @Test
    public void leavingTheWizardWhileTheSubmissionIsPendingDoesNotCrash() throws Exception {
        afterStartAndCamera("PD0501");
        ActivityController<Registration> controller = Robolectric.buildActivity(Registration.class).setup();
        // The submission starts and the activity is torn down at once, before the stub's reply is
        // delivered.
        controller.get().selectPage(4);
        idle();
        View five = page(controller.get(), 4);
        ((CheckBox) five.findViewById(R.id.chkAccept)).setChecked(true);
        five.findViewById(R.id.btnNext).performClick();
        controller.pause().stop().destroy();
        // Waits until the stub has processed the submission, then a further second so the reply's
        // callback meets the destroyed activity; the test passes as long as nothing throws.
        TestServer.await(() -> server.find("pdPins", "Pin", "PD0501").get("Used").getAsBoolean());
        // The reply reaches the main looper after the server has answered.
        final long answered = System.currentTimeMillis();
        TestServer.await(() -> System.currentTimeMillis() - answered > 1000);
    }
}

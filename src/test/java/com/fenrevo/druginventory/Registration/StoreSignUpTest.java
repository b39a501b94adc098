package com.fenrevo.druginventory.Registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.fenrevo.druginventory.PhamaData.Activity.Start;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreSignUpTest {
    private StubServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Class<?> next(android.app.Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : shadowOf(intent).getIntentClass();
    }

    /** The i-th EditText of block b among the blocks added to lnAdd (name, email or address fields, in order). */
    private static EditText field(android.app.Activity a, int block, int i) {
        LinearLayout b = (LinearLayout) ((LinearLayout) a.findViewById(R.id.lnAdd)).getChildAt(block);
        int seen = 0;
        for (int c = 0; c < b.getChildCount(); c++) {
            if (b.getChildAt(c) instanceof EditText && seen++ == i) return (EditText) b.getChildAt(c);
        }
        return null;
    }

    private static Spinner spinner(android.app.Activity a, int block) {
        LinearLayout b = (LinearLayout) ((LinearLayout) a.findViewById(R.id.lnAdd)).getChildAt(block);
        return (Spinner) ((RelativeLayout) b.getChildAt(b.getChildCount() - 1)).getChildAt(0);
    }

    @Test
    public void storeNameGoesToStepTwoAndBack() {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        type(register, R.id.txtStoreName, "Green Cross Pharmacy");
        register.findViewById(R.id.btnNext).performClick();
        assertEquals("Green Cross Pharmacy", prefs.getString("txtStoreName", null));
        assertEquals(StepTwo.class, next(register));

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
        prefs.edit().putString("txtStoreName", "Green Cross").commit();
        StepTwo stepTwo = Robolectric.buildActivity(StepTwo.class).setup().get();
        type(stepTwo, R.id.txtLocationName, "Main");
        type(stepTwo, R.id.txtLocationAddress, "1 Main Road");
        for (int i = 0; i < 3; i++) stepTwo.findViewById(R.id.btnAdd).performClick();
        field(stepTwo, 0, 0).setText("Annex");
        field(stepTwo, 0, 1).setText("2 Side Street");
        field(stepTwo, 1, 0).setText("");
        field(stepTwo, 2, 0).setText("Removed");
        stepTwo.findViewById(R.id.btnClear).performClick();
        stepTwo.findViewById(R.id.btnNext).performClick();
        assertEquals(StepThree.class, next(stepTwo));
        assertEquals("[\"Annex\"]", prefs.getString("locations", null));
        assertEquals("[\"2 Side Street\"]", prefs.getString("locationsAdd", null));

        StepTwo back = Robolectric.buildActivity(StepTwo.class).setup().get();
        assertEquals("Main", ((EditText) back.findViewById(R.id.txtLocationName)).getText().toString());
        assertEquals(1, ((LinearLayout) back.findViewById(R.id.lnAdd)).getChildCount());
        assertEquals("2 Side Street", field(back, 0, 1).getText().toString());

        // Users: a block left without an e-mail and one removed keep the saved lists aligned.
        StepThree stepThree = Robolectric.buildActivity(StepThree.class).setup().get();
        type(stepThree, R.id.txtAdminName, "Ada Admin");
        for (int i = 0; i < 3; i++) stepThree.findViewById(R.id.btnAdd).performClick();
        field(stepThree, 0, 0).setText("Bola");
        field(stepThree, 0, 2).setText("secret1");
        spinner(stepThree, 0).setSelection(1);
        field(stepThree, 1, 0).setText("Chidi");
        field(stepThree, 1, 1).setText("chidi@example.com");
        field(stepThree, 1, 2).setText("secret2");
        spinner(stepThree, 1).setSelection(2);
        stepThree.findViewById(R.id.btnClear).performClick();
        stepThree.findViewById(R.id.btnAdd).performClick();
        field(stepThree, 2, 0).setText("Dayo");
        field(stepThree, 2, 1).setText("dayo@example.com");
        field(stepThree, 2, 2).setText("secret3");
        spinner(stepThree, 2).setSelection(2);
        stepThree.findViewById(R.id.btnBack).performClick();
        assertEquals(StepTwo.class, next(stepThree));
        assertEquals("[\"Bola\",\"Chidi\",\"Dayo\"]", prefs.getString("names", null));
        assertEquals("[\"1\",\"2\",\"2\"]", prefs.getString("positions", null));

        StepThree restored = Robolectric.buildActivity(StepThree.class).setup().get();
        assertEquals("Ada Admin", ((EditText) restored.findViewById(R.id.txtAdminName)).getText().toString());
        assertEquals(3, ((LinearLayout) restored.findViewById(R.id.lnAdd)).getChildCount());
        assertEquals("", field(restored, 0, 1).getText().toString());
        assertEquals("Main", spinner(restored, 0).getSelectedItem());
        assertEquals("Annex", spinner(restored, 2).getSelectedItem());
        assertEquals("dayo@example.com", field(restored, 2, 1).getText().toString());
    }
}

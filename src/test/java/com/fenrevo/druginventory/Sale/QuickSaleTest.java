/*
 * Tests how the QuickSale cart is built and priced, and holds the helpers the other sale tests use
 * to drive the screen. idle runs queued main-looper work, addByName picks a product through the
 * search drop-down, type edits a field in a cart row, and totals reads the subtotal, tax and total
 * line. The single test sets a tax rate, adds rows by name and by barcode, edits quantity and
 * discount, deletes a row, clears the cart and re-adds a product. It checks the rows and the
 * totals after each step.
 */
package com.fenrevo.druginventory.Sale;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScanner;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.fenrevo.druginventory.Sale.SaleFixture.AMOXICILLIN;
import static com.fenrevo.druginventory.Sale.SaleFixture.PARACETAMOL;
import static com.fenrevo.druginventory.Sale.SaleFixture.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickSaleTest {

    @Before
    public void setUp() throws Exception {
        SaleFixture.store();
    }

    static void idle() {
        // Runs everything posted to the main looper, so adapters, text watchers and dialogs have
        // caught up before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types in the name search and picks the only match from the drop-down. */
    static void addByName(QuickSale screen, String typed) throws Exception {
        AutoCompleteTextView edtProduct = screen.findViewById(R.id.edtProduct);
        edtProduct.setText(typed);
        // Filtering runs in the background, so the test waits until exactly one suggestion is
        // listed; the typed text must therefore match only one product.
        TestServer.await(() -> edtProduct.getAdapter().getCount() == 1);
        edtProduct.showDropDown();
        idle();
        // Selecting suggestion 0 and completing it is what adds the product to the cart.
        edtProduct.setListSelection(0);
        edtProduct.performCompletion();
        idle();
    }

    /** The screen's totals (the rows have a txtTotal of their own). */
    static String totals(QuickSale screen) {
        View totals = screen.findViewById(R.id.lnTotal);
        return text(totals, R.id.txtSubTotal) + " " + text(totals, R.id.txtTax) + " " + text(totals, R.id.txtTotal);
    }

    static void type(View row, int id, String text) {
        ((EditText) row.findViewById(id)).setText(text);
        // Idles after each edit so the row's listeners have recomputed its total and the screen's
        // totals.
        idle();
    }

    @Test
    public void buildCart() throws Exception {
        QuickSale screen = Robolectric.buildActivity(QuickSale.class).setup().get();
        ListView cart = screen.findViewById(R.id.listQuickSale);

        screen.findViewById(R.id.taxedit).performClick();
        AlertDialog taxDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) taxDialog.findViewById(R.id.edit1)).setText("5");
        // Sets tax at 5% for the rest of the test.
        taxDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A cleared tax is refused; the 5 stays.
        screen.findViewById(R.id.taxedit).performClick();
        taxDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) taxDialog.findViewById(R.id.edit1)).setText("");
        taxDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        addByName(screen, "Para");
        assertEquals(1, cart.getChildCount());
        assertEquals(PARACETAMOL, text(cart.getChildAt(0), R.id.txtName));
        // 5% tax on 200 is 10.00, for a total of 210.0.
        assertEquals("₦200.0 ₦10.00 ₦210.0", totals(screen));

        // The next scan returns the second fixture product's barcode, so pressing the barcode
        // button adds that product as a row.
        MaterialBarcodeScanner.setNextCode("6151100022222");
        screen.findViewById(R.id.imgBarcode).performClick();
        idle();
        assertEquals(2, cart.getChildCount());
        // New rows go on top, so the scanned product is at index 0.
        assertEquals(AMOXICILLIN, text(cart.getChildAt(0), R.id.txtName));
        // 500 + 200 = 700; 5% of it is 35.00, giving 735.0.
        assertEquals("₦700.0 ₦35.00 ₦735.0", totals(screen));

        // 3 × 200 less 10% is 540, plus the 500 of the other row.
        type(cart.getChildAt(1), R.id.txtQuantity, "3");
        type(cart.getChildAt(1), R.id.txtDiscount, "10");
        assertEquals("540.0", text(cart.getChildAt(1), R.id.txtTotal));
        // 5% of 1040 is 52, giving 1092.
        assertEquals("₦1040.0 ₦52.00 ₦1092.0", totals(screen));

        // Deletes the top row, which is the scanned product.
        cart.getChildAt(0).findViewById(R.id.imgDelete).performClick();
        idle();
        assertEquals(1, cart.getChildCount());
        assertEquals(PARACETAMOL, text(cart.getChildAt(0), R.id.txtName));
        // The other row keeps its edits.
        assertEquals("3 10 540.0", text(cart.getChildAt(0), R.id.txtQuantity) + " "
                + text(cart.getChildAt(0), R.id.txtDiscount) + " " + text(cart.getChildAt(0), R.id.txtTotal));

        screen.findViewById(R.id.btnClear).performClick();
        idle();
        assertEquals(0, cart.getChildCount());
        assertEquals("₦0.00 ₦0.00 ₦0.00", totals(screen));

        // The same product added again: one row, its quantity and total up.
        addByName(screen, "Para");
        addByName(screen, "Para");
        assertEquals(1, cart.getChildCount());
        assertEquals("2", text(cart.getChildAt(0), R.id.txtQuantity));
        assertEquals("400.0", text(cart.getChildAt(0), R.id.txtTotal));
        // The 5% rate set at the start survives the clear: 400 plus 20 tax.
        assertEquals("₦400.0 ₦20.00 ₦420.0", totals(screen));
    }
}

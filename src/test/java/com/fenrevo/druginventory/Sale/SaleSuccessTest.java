/*
 * Tests the screen shown after a sale: its total and invoice number, emailing the receipt, opening
 * the receipt and starting a new sale. The first two tests reach it through CheckoutTest's
 * checkout and finished helpers and build SaleSuccess from the intent the checkout started. The
 * third builds the intent by hand, for a sale id that matches no stored sale. Sent emails are read
 * back from the stub server's sentReceipts table.
 */
package com.fenrevo.druginventory.Sale;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.TestServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static com.fenrevo.druginventory.Sale.CheckoutTest.checkout;
import static com.fenrevo.druginventory.Sale.CheckoutTest.finished;
import static com.fenrevo.druginventory.Sale.SaleFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaleSuccessTest {
    private Context ctx;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        ctx = SaleFixture.store();
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void emailAndOpenTheReceiptThenStartANewSale() throws Exception {
        // 2 units at 200 make the ₦400.0 total.
        SaleSuccess screen = Robolectric.buildActivity(SaleSuccess.class, finished(checkout("Para", "2"))).setup().get();
        View page = screen.getWindow().getDecorView();
        assertEquals("₦400.0", text(page, R.id.txtTotalAmount));
        assertEquals("Invoice Number: #IKE000001", text(page, R.id.txtInvoiceId));
        // The email form is shown for a sale that was sent to the server.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.send_recipt_lay).getVisibility());

        ((EditText) screen.findViewById(R.id.edtEmail)).setText("chidi@example.test");
        screen.findViewById(R.id.send_recipt).performClick();
        // The send is asynchronous; the sent marker becoming visible shows it has completed.
        TestServer.await(() -> screen.findViewById(R.id.sent_recipt).getVisibility() == View.VISIBLE);
        assertEquals("Reciept Sent", ShadowToast.getTextOfLatestToast());
        JsonObject sent = server.find("sentReceipts", "InvoiceNo", "IKE000001");
        assertEquals("chidi@example.test", sent.get("EmailAddress").getAsString());

        screen.findViewById(R.id.print_reciept).performClick();
        Intent receipt = shadowOf(screen).getNextStartedActivity();
        SalesReciept shown = Robolectric.buildActivity(SalesReciept.class, receipt).setup().get();
        assertEquals("Invoice No: IKE000001", text(shown.getWindow().getDecorView(), R.id.txtInvoice));
        assertEquals("Total Qty:  2", text(shown.getWindow().getDecorView(), R.id.txtTotalQuantity));

        // New order closes this screen and opens QuickSale.
        screen.findViewById(R.id.new_order).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(QuickSale.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void receiptIsNotSentForAnOfflineSaleOrABadAddress() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network at checkout, the sale is saved offline and this screen is opened with
        // sentRecipt 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SaleSuccess offline = Robolectric.buildActivity(SaleSuccess.class, finished(checkout("Para", "1"))).setup().get();
        ((EditText) offline.findViewById(R.id.edtEmail)).setText("chidi@example.test");
        offline.findViewById(R.id.send_recipt).performClick();
        // A sale created offline refuses to email its receipt.
        assertEquals("Cannot sent reciept for sale created offline", ShadowToast.getTextOfLatestToast());

        // The same intent, marked as posted, so the email-address check can be reached.
        Intent online = new Intent(offline.getIntent()).putExtra("sentRecipt", 1).putExtra("sentReciptID", "1");
        SaleSuccess screen = Robolectric.buildActivity(SaleSuccess.class, online).setup().get();
        EditText email = screen.findViewById(R.id.edtEmail);
        email.setText("chidi@");
        screen.findViewById(R.id.send_recipt).performClick();
        // The address is rejected on the field, and nothing reaches the server.
        assertEquals(" Valid Email is required", email.getError().toString());
        assertTrue(server.table("sentReceipts").size() == 0);
    }

    @Test
    public void aSaleNotFoundHereShowsTheEmailForm() throws Exception {
        // Id 99 matches no stored sale; with sentRecipt 1 the form is shown anyway.
        Intent intent = new Intent(ctx, SaleSuccess.class).putExtra("sentRecipt", 1).putExtra("saleId", 99L);
        SaleSuccess screen = Robolectric.buildActivity(SaleSuccess.class, intent).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.send_recipt_lay).getVisibility());
    }
}

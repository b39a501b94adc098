/*
 * Checks that a stored sale is shown item by item on its invoice screen and laid out on the
 * receipt the invoice opens. saleOfTwoItems writes a sale and its two items straight through the
 * data sources, without going through checkout. The test then opens SalesInvoice with the extras
 * it needs, picks the receipt menu entry and builds SalesReciept from the intent that entry
 * starts. Store details on the receipt come from the fixture's preferences.
 */
package com.fenrevo.druginventory.Sale;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrevo.druginventory.DataSource.SaleDataSource;
import com.fenrevo.druginventory.DataSource.SaleItemDataSource;
import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.Model.SaleItem;
import com.fenrevo.druginventory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.fenrevo.druginventory.Sale.SaleFixture.AMOXICILLIN;
import static com.fenrevo.druginventory.Sale.SaleFixture.PARACETAMOL;
import static com.fenrevo.druginventory.Sale.SaleFixture.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {

    /**
     * Returns the new sale's row id, which ties each item to the sale. The totals agree with the
     * items: 3 × 200 less 10% is 540, plus 1 × 500 makes 1040, over 4 units.
     */
    static long saleOfTwoItems(Context ctx) {
        Sale sale = new Sale();
        sale.invoiceNo = "IKE000001";
        sale.totalAmount = "1040.0";
        sale.totalQuantity = 4;
        sale.dateCreated = "18/12/2026 09:15 AM";
        sale.customerId = "Chidi Eze";
        sale.soldby = "Ada Obi";
        sale.created_online = 1;
        long id = new SaleDataSource(ctx).createSale(sale);
        SaleItemDataSource items = new SaleItemDataSource(ctx);
        // Each line holds name, quantity, unit price, discount percent and package type, in the
        // order the fields are set below.
        for (String[] line : new String[][]{{PARACETAMOL, "3", "200", "10.0", "1"}, {AMOXICILLIN, "1", "500", "0.0", "2"}}) {
            SaleItem item = new SaleItem();
            item.saleId = id;
            item.name = line[0];
            item.quantity = line[1];
            item.sold_cost = line[2];
            item.discount = line[3];
            item.package_type = line[4];
            items.createSaleItem(item);
        }
        return id;
    }

    @Test
    public void receiptOfASaleFromItsInvoice() throws Exception {
        Context ctx = SaleFixture.store();
        long id = saleOfTwoItems(ctx);
        // The extras a sales-log row opens the invoice with.
        Intent open = new Intent(ctx, SalesInvoice.class).putExtra("salesid", (int) id).putExtra("totalamount", "1040.0")
                .putExtra("totalquantity", "4").putExtra("invoice", "IKE000001").putExtra("Date", "18/12/2026 09:15 AM")
                .putExtra("soldby", "Ada Obi").putExtra("createdonline", 1).putExtra("Customer", "Chidi Eze - ");
        // setup() creates the invoice from these extras; idling then lets its item list fill
        // before the rows are counted.
        SalesInvoice invoice = Robolectric.buildActivity(SalesInvoice.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = invoice.findViewById(R.id.listViewItems);
        assertEquals(2, items.getChildCount());
        // 10% of 3 × 200 is the 60 shown as discount, leaving 540.
        assertEquals("₦60.0 discounted", text(items.getChildAt(0), R.id.product_dsc));
        assertEquals("₦540.0", text(items.getChildAt(0), R.id.product_amount));
        assertEquals("Attendant : Ada Obi", text(invoice.getWindow().getDecorView(), R.id.txtSoldby));

        // The receipt menu entry starts SalesReciept; the started intent is captured and used to
        // build that screen.
        shadowOf(invoice).clickMenuItem(R.id.receipt);
        Intent next = shadowOf(invoice).getNextStartedActivity();
        SalesReciept receipt = Robolectric.buildActivity(SalesReciept.class, next).setup().get();
        View page = receipt.getWindow().getDecorView();
        assertEquals("Ikeja Branch", text(page, R.id.txtStoreName));
        assertEquals("12 Market Road, Ikeja", text(page, R.id.txtStoreAddress));
        assertEquals("08030000001", text(page, R.id.txtStorePhone));
        assertEquals("Invoice No: IKE000001", text(page, R.id.txtInvoice));
        assertEquals("Attendant : Ada Obi", text(page, R.id.txtSoldby));
        assertEquals("Chidi Eze - ", text(page, R.id.txtCustomer));
        LinearLayout lines = receipt.findViewById(R.id.lnItems);
        assertEquals(2, lines.getChildCount());
        // A receipt line is the name, a newline, then quantity, unit price and line total.
        assertEquals(PARACETAMOL + "\n3           200      540.0", ((TextView) lines.getChildAt(0)).getText().toString());
        assertEquals("Total Qty:  4", text(page, R.id.txtTotalQuantity));
        assertEquals("Total Value:  ₦1040.0", text(page, R.id.txtTotalValue));
    }
}

/*
 * Checks CustomerActivity against a store set up by SaleFixture. Two customers are inserted
 * directly, and the list must show both, with the first row's name, email and phone. Each tap on a
 * row's delete control then removes one customer from the list and from CustomerDataSource, until
 * the empty-state text becomes visible.
 */
package com.fenrevo.druginventory.CustomerModule;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.fenrevo.druginventory.DataSource.CustomerDataSource;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.Sale.SaleFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.fenrevo.druginventory.Sale.SaleFixture.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomerActivityTest {

    @Test
    public void listAndDeleteCustomers() throws Exception {
        Context ctx = SaleFixture.store();
        CustomerDataSource customers = new CustomerDataSource(ctx);
        customers.createCustomer("Chidi Eze", "chidi@example.test", "08031112222", null);
        customers.createCustomer("Bola Ade", "", "08034445555", null);

        CustomerActivity screen = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listCustomer);
        // Idling the main looper lets the ListView lay out its rows, so getChildCount counts rows
        // that have actually been rendered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
        assertEquals("Chidi Eze", text(list.getChildAt(0), R.id.txtName));
        // Email and phone are displayed with a leading space, so the expected strings include it.
        assertEquals(" chidi@example.test", text(list.getChildAt(0), R.id.txtEmail));
        assertEquals(" 08031112222", text(list.getChildAt(0), R.id.txtPhone));

        // Deleting row 0 shifts Bola Ade up to position 0. That is checked both on screen and in
        // the database.
        list.getChildAt(0).findViewById(R.id.delect_loc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getChildCount());
        assertEquals("Bola Ade", text(list.getChildAt(0), R.id.txtName));
        assertEquals("Bola Ade", customers.getAllCustomer().get(0).name);

        // The second delete empties the table, which must make the no-customer text VISIBLE.
        list.getChildAt(0).findViewById(R.id.delect_loc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, customers.getAllCustomer().size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtNoCustomer).getVisibility());
    }
}

package com.fenrevo.druginventory.Sale;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrevo.druginventory.DataSource.ActivityLogDataSource;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Issue 10: Virtual Rx requests, as pushed messages, in the activity log and on their own screen. */
@RunWith(RobolectricTestRunner.class)
public class VirtualRxTest {
    static final String PAYLOAD = "{\"PushSaleIn\":{\"StoreId\":1,\"CustomerName\":\"Ngozi Okafor\","
            + "\"CustomerPhone\":\"08051234567\",\"UserId\":\"1\"},\"PushProductIn\":["
            + "{\"ProductName\":\"Vitamin C\",\"Quantity\":\"2\"},{\"ProductName\":\"Insulin\",\"Quantity\":\"1\"}]}";

    private Context context;
    private ActivityLogDataSource log;

    @Before
    public void setUp() throws Exception {
        TestServer.freshDatabase();
        context = RuntimeEnvironment.getApplication();
        log = new ActivityLogDataSource(context);
    }

    private static String text(VirtualRx screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aPushedRequestShowsItsCustomerAndProductsAndClosesItsLogRow() {
        int id = (int) log.createActivity("Virtual Rx", "You received a new product request", "01/03/2024 10:15 AM",
                "unread", PAYLOAD);

        // from the notification (MasterActivity hands on the payload only): the log row stays unread
        VirtualRx screen = Robolectric.buildActivity(VirtualRx.class,
                new Intent(context, VirtualRx.class).putExtra("payload", PAYLOAD)).setup().get();
        assertEquals("Ngozi Okafor", text(screen, R.id.txtCustomerName));
        assertEquals("08051234567", text(screen, R.id.txtCustomerPhone));
        LinearLayout products = screen.findViewById(R.id.productList);
        assertEquals(2, products.getChildCount());
        assertEquals("2 x Vitamin C", ((TextView) products.getChildAt(0)).getText().toString());
        assertEquals("1 x Insulin", ((TextView) products.getChildAt(1)).getText().toString());
        assertEquals("unread", log.getAllActivity().get(0).read);

        // from the log, with the row's id: the row is closed
        Robolectric.buildActivity(VirtualRx.class, new Intent(context, VirtualRx.class)
                .putExtra("payload", PAYLOAD).putExtra("payloadId", id)).setup();
        assertEquals("closed", log.getAllActivity().get(0).read);
    }
}

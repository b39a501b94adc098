package com.fenrevo.druginventory.Sale;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrevo.druginventory.DataSource.ActivityLogDataSource;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.TestServer;
import com.fenrevo.druginventory.User.StoreActivityLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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
    public void aPushedRequestShowsItsCustomerAndProducts() {
        log.createActivity("Virtual Rx", "You received a new product request", "01/03/2024 10:15 AM",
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
    }

    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    @Test
    public void theLogListsNewestFirstAndRoutesATapUntilTheRequestIsClosed() {
        log.createActivity("New Sales Added", "3 item(s) sold", "01/03/2024 09:00 AM", null, null);
        int id = (int) log.createActivity("Virtual Rx", "You received a new product request", "01/03/2024 10:15 AM",
                "unread", PAYLOAD);
        ActivityController<StoreActivityLog> controller = Robolectric.buildActivity(StoreActivityLog.class).setup();
        StoreActivityLog screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.activityList);
        assertEquals("Virtual Rx", ((TextView) row(list, 0).findViewById(R.id.txtCategory)).getText().toString());
        assertEquals("3 item(s) sold", ((TextView) row(list, 1).findViewById(R.id.txtContent)).getText().toString());

        row(list, 1).findViewById(R.id.content_frame).performClick();
        assertEquals(SalesLog.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        row(list, 0).findViewById(R.id.content_frame).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(VirtualRx.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getIntExtra("payloadId", 0));

        Robolectric.buildActivity(VirtualRx.class, open).setup();
        assertEquals("closed", log.getAllActivity().get(0).read);
        controller.pause().resume();
        row(list, 0).findViewById(R.id.content_frame).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}

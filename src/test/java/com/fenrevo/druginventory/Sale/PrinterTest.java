/*
 * Follows a receipt from connecting a Bluetooth printer to the bytes printed for a sale. The
 * printer exists only as a Robolectric shadow device bonded to an enabled adapter. The QuickSale
 * screen prompts for a printer and starts DeviceListActivity for a result, and the pick is handed
 * back so the screen saves the address and connects. Two checkouts then run on one cart, the first
 * refused for want of stock. The slip is read back from the shadow socket's output sink until its
 * footer arrives.
 */
package com.fenrevo.druginventory.Sale;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.fenrevo.druginventory.BluetoothPrinter.DeviceListActivity;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import stubserver.StubServer;

import static com.fenrevo.druginventory.Sale.QuickSaleTest.addByName;
import static com.fenrevo.druginventory.Sale.QuickSaleTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    /**
     * A well-formed Bluetooth address. The same string is expected as the saved address and as the
     * second line of the paired-device entry.
     */
    private static final String PRINTER = "00:11:22:33:44:55";
    private StubServer server;
    private SharedPreferences printerPrefs;

    @Before
    public void setUp() throws Exception {
        Context ctx = SaleFixture.store();
        server = TestServer.start();
        printerPrefs = ctx.getSharedPreferences("PrinterAddress", Context.MODE_PRIVATE);
        // Setting false undoes the fixture's true, so opening QuickSale shows the connect prompt.
        printerPrefs.edit().putBoolean("Show_Prompt", false).commit();
        // The paired printer.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(printer).setName("PT-210");
        // The one bonded device is what DeviceListActivity lists as paired.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void connectThePairedPrinterAndPrintTheReceipt() throws Exception {
        QuickSale screen = Robolectric.buildActivity(QuickSale.class).setup().get();
        // The prompt is a support-library dialog, so it is cast to that class rather than the
        // framework AlertDialog.
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts the device list for a result; the request intent is kept so
        // the result can be paired with it.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());

        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView paired = devices.findViewById(R.id.paired_devices);
        idle();
        // Each paired entry reads the device name, a newline, then the address.
        assertEquals("PT-210\n" + PRINTER, paired.getAdapter().getItem(0));
        shadowOf(paired).performItemClick(0);
        assertTrue(devices.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());

        // Delivers the list's result intent to QuickSale as the answer to its request. The address
        // reaches the preferences asynchronously, hence the wait.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(devices).getResultIntent());
        TestServer.await(() -> PRINTER.equals(printerPrefs.getString("Device_Address", null)));
        assertEquals("Printer Connected", ShadowToast.getTextOfLatestToast());

        addByName(screen, "Para");
        // First a checkout refused for want of stock: none of its lines is printed later.
        View row = ((ListView) screen.findViewById(R.id.listQuickSale)).getChildAt(0);
        // 60 exceeds the 50 in stock and is refused; 1 then goes through and finishes the screen.
        for (String quantity : new String[]{"60", "1"}) {
            QuickSaleTest.type(row, R.id.txtQuantity, quantity);
            screen.findViewById(R.id.btnFulfil).performClick();
            idle();
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnCheckout).performClick();
            idle();
        }
        TestServer.await(screen::isFinishing);

        // The socket is a private field of QuickSale, read by reflection; its shadow collects
        // every byte written to it.
        Field socket = QuickSale.class.getDeclaredField("mBluetoothSocket");
        socket.setAccessible(true);
        InputStream printed = shadowOf((BluetoothSocket) socket.get(screen)).getOutputStreamSink();
        StringBuilder slip = new StringBuilder();
        // On each poll, drains whatever bytes are available and appends them, stopping once the
        // footer text has arrived.
        TestServer.await(() -> {
            byte[] chunk = new byte[printed.available()];
            slip.append(new String(chunk, 0, printed.read(chunk, 0, chunk.length), StandardCharsets.UTF_8));
            return slip.indexOf("Powered by SIMI") > 0;
        });
        // The header is the branch name, phone and address from the fixture's preferences,
        // followed by the invoice number.
        assertTrue(slip.toString().startsWith("\nIkeja Branch\n08030000001\n12 Market Road, Ikeja\nIKE000001\n"));
        // One unit at 200 gives a line total of 200.0.
        assertTrue(slip.toString().contains(SaleFixture.PARACETAMOL + "\n 1           200      200.0"));
        assertTrue(slip.toString().contains("Total Value:  N200.0"));
        // The product name appears only once, so no line of the refused checkout was printed.
        assertEquals(slip.indexOf(SaleFixture.PARACETAMOL), slip.lastIndexOf(SaleFixture.PARACETAMOL));
    }
}

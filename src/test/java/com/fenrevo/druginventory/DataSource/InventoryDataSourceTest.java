/*
 * Exercises InventoryDataSource against a fresh SQLite database before each test. It checks the
 * schema's table count, create, read, update and delete keyed by server id, and the offline flags.
 * As these tests use createInventory, the tenth argument is the server id, the thirteenth the
 * expiry date, the fourteenth the batch and the fifteenth the name. With the eleventh and twelfth
 * both 0, a row appears in both offline lists.
 */
package com.fenrevo.druginventory.DataSource;

import android.content.Context;
import android.database.Cursor;

import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InventoryDataSourceTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private InventoryDataSource inventory;

    @Before
    public void freshDatabase() throws Exception {
        TestServer.freshDatabase();
        inventory = new InventoryDataSource(ctx);
    }

    @Test
    public void firstUseCreatesAllTwelveTables() {
        // Lists user tables from sqlite_master, leaving out android_metadata, which Android adds,
        // and sqlite_sequence, which SQLite adds for AUTOINCREMENT.
        Cursor c = MySqLiteHelper.getInstance(ctx).getReadableDatabase().rawQuery(
                "select name from sqlite_master where type='table' and name not in ('android_metadata','sqlite_sequence')", null);
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        // Twelve is the full count; only four of the table names are checked by name.
        assertEquals(12, names.size());
        assertTrue(names.containsAll(Arrays.asList(InventoryDataSource.TBL_INVENTORY, UserDataSource.TBL_USER,
                CustomerDataSource.TBL_CUSTOMER, ActivityLogDataSource.TBL_ACTIVITY)));
    }

    @Test
    public void createdUpdatedCountedAndDeletedByServerId() {
        long local = inventory.createInventory(4, 20, 1, 1, "250", "200", "", "5", 1, 70, 1, 1, "01-Mar-30", "B12", "Amoxil 500mg");
        inventory.createInventory(4, 9, 1, 1, "260", "210", "", "5", 2, 71, 1, 1, "01-Apr-30", "B13", "Amoxil 500mg");

        // Looks the row up by the local id that createInventory returned, not by its server id.
        Inventory row = inventory.getInventoryById((int) local);
        assertEquals(70, row.getServerId());
        assertEquals("Amoxil 500mg", row.name);
        assertEquals("01-Mar-30", row.getExpiryDate());
        // toString joins the name and the batch with one space.
        assertEquals("Amoxil 500mg B12", row.toString());

        // updateInventory is keyed by server id and returns the number of rows changed: 1 here,
        // and 0 for the unknown server id 99 below.
        assertEquals(1, inventory.updateInventory(70L, 15, "300", "220", "6", 3, 0, "02-Mar-30"));
        // updateInventoryCount changes only the quantity of server id 71, from 9 to 4.
        inventory.updateInventoryCount(71, 4);
        row = inventory.getInventoryByServerId(70);
        assertEquals(15, row.getQuantity());
        assertEquals("300", row.getSellingPrice());
        assertEquals(3, row.getPacketType());
        assertEquals("02-Mar-30", row.getExpiryDate());
        // The batch is not among updateInventory's arguments, so B12 survives the update.
        assertEquals("B12", row.getBatchName());
        assertEquals(4, inventory.getInventoryByServerId(71).getQuantity());
        assertEquals(0, inventory.updateInventory(99L, 1, "1", "1", "1", 1, 0, null));

        // deleteEntry reports whether a row was removed, so the second delete of 70 returns false.
        assertTrue(inventory.deleteEntry(70L));
        assertFalse(inventory.deleteEntry(70L));
        assertNull(inventory.getInventoryByServerId(70));
        // Only server id 71 remains.
        assertEquals(1, inventory.getAllInventory().size());
    }

    @Test
    public void offlineFlagsFoundAndCleared() {
        int created = (int) inventory.createInventory(1, 5, 1, 1, "10", "8", "", "2", 1, 80, 0, 0, null, null, "Panadol");
        inventory.createInventory(2, 5, 1, 1, "10", "8", "", "2", 1, 81, 1, 1, null, null, "Vitamin C");
        // Only row 80 was created with both flags at 0; row 81 had them at 1.
        assertEquals(Arrays.asList(80), serverIds(inventory.getItemsCreatedOffline(0)));
        assertEquals(Arrays.asList(80), serverIds(inventory.getItemsUpdatedOffline(0)));

        // Passing 0 as updateInventory's seventh argument adds row 81 to the updated-offline list.
        inventory.updateInventory(81L, 4, "10", "8", "2", 1, 0, null);
        assertEquals(Arrays.asList(80, 81), serverIds(inventory.getItemsUpdatedOffline(0)));

        // Both calls take the local id, not the server id. Setting 1 clears row 80 from both
        // lists, while 81 stays updated offline.
        inventory.updateCreatedOnline(created, 1);
        inventory.updateUpdatedOnline(created, 1);
        assertTrue(inventory.getItemsCreatedOffline(0).isEmpty());
        assertEquals(Arrays.asList(81), serverIds(inventory.getItemsUpdatedOffline(0)));
    }

    /**
     * Maps rows to their server ids so that the order of the lists can be compared.
     */
    private static List<Integer> serverIds(List<Inventory> rows) {
        List<Integer> ids = new ArrayList<>();
        for (Inventory row : rows) ids.add(row.getServerId());
        return ids;
    }
}

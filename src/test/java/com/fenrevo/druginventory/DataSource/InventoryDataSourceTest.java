package com.fenrevo.druginventory.DataSource;

import android.content.Context;
import android.database.Cursor;

import com.fenrevo.druginventory.Model.Inventory;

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

    @Test
    public void firstUseCreatesAllTwelveTables() {
        new InventoryDataSource(ctx);
        Cursor c = MySqLiteHelper.getInstance(ctx).getReadableDatabase().rawQuery(
                "select name from sqlite_master where type='table' and name not in ('android_metadata','sqlite_sequence')", null);
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        assertEquals(12, names.size());
        assertTrue(names.containsAll(Arrays.asList(InventoryDataSource.TBL_INVENTORY, UserDataSource.TBL_USER,
                CustomerDataSource.TBL_CUSTOMER, ActivityLogDataSource.TBL_ACTIVITY)));
    }
}

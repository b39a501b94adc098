/*
 * Tests the Utilities helpers that read and rewrite the product file, look up inventory, map
 * packet types and build invoice numbers. setUp writes a two-record, colon-separated product file
 * into external storage: a blank line separates the records and the last has no trailing newline.
 * It also empties the database. The first test reads, adds, edits and deletes records in sequence,
 * so each step sees the file the previous one left, then compares the final bytes. The other tests
 * check inventory lookups and pure mapping functions.
 */
package com.fenrevo.druginventory.Library;

import android.content.Context;
import android.os.Environment;

import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * This is the path the final byte comparison reads, so the helpers must write the same file.
     */
    private final File file = new File(Environment.getExternalStorageDirectory(), "/SIMI/Product/product.txt");

    /** A downloaded product file (no newline after its last line) and a fresh database. */
    @Before
    public void setUp() throws Exception {
        // The directories under external storage must exist before the FileWriter opens the file.
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            // The first field is the id, the third is the scan code (empty for id 5), and the
            // fourth is the manufacturer.
            w.write("3:Panadol Extra GSK 500mg:6154000:GSK:paracetamol:500mg\n\n5:Amoxil Beecham 250mg::Beecham:amoxicillin:250mg");
        }
        TestServer.freshDatabase();
    }

    @Test
    public void productFileReadWrittenReplacedAndDeleted() throws Exception {
        // The count of 2 shows the blank line between the records is skipped.
        assertEquals(2, Utilities.getProduct(ctx).size());
        Product byCode = Utilities.getProduct(ctx, "6154000");
        assertEquals(3, byCode.getProductId());
        assertEquals("GSK", byCode.getManufacturer());
        assertEquals("Amoxil Beecham 250mg", Utilities.getProductById(ctx, "5").name);
        assertEquals("amoxicillin", Utilities.getProductByName(ctx, "Amoxil Beecham 250mg").activeIng);
        // Misses give a Product with no name, never null; a product without a code matches no scan.
        assertNull(Utilities.getProductById(ctx, "9").name);
        assertNull(Utilities.getProduct(ctx, "").name);

        assertTrue(Utilities.addProduct(ctx, "8:Flagyl Sanofi 200mg:777:Sanofi:metronidazole:200mg"));
        assertEquals("Flagyl Sanofi 200mg", Utilities.getProduct(ctx, "777").name);
        assertEquals("Amoxil Beecham 250mg", Utilities.getProductById(ctx, "5").getName());

        // Editing by id replaces the whole record, including its code, so the product is then
        // found by its new code 888.
        assertTrue(Utilities.EditProduct(ctx, "5", "5:Amoxil Forte:888:Beecham:amoxicillin:500mg"));
        assertEquals("Amoxil Forte", Utilities.getProduct(ctx, "888").name);
        // Editing an id not in the file returns false.
        assertFalse(Utilities.EditProduct(ctx, "9", "9:Nothing::::"));

        assertTrue(Utilities.DeleteProduct(ctx, "3"));
        // A second delete of the same id finds nothing and returns false.
        assertFalse(Utilities.DeleteProduct(ctx, "3"));
        // After the edits the file holds the edited record and then the added one. Each ends with
        // a newline, and the blank line is gone.
        assertEquals("5:Amoxil Forte:888:Beecham:amoxicillin:500mg\n8:Flagyl Sanofi 200mg:777:Sanofi:metronidazole:200mg\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void inventoryFoundByBarcodeProductIdAndName() {
        new InventoryDataSource(ctx).createInventory(3, 12, 1, 1, "150", "100", "", "4", 1, 40, 1, 1, null, "B1", "Panadol Extra GSK 500mg");
        // The code leads to product 3 and then to its inventory row. 40 is the server id passed as
        // the tenth argument above.
        assertEquals(40, Utilities.getInventory(ctx, "6154000").getServerId());
        assertEquals(12, Utilities.getInventoryByProductID(ctx, "3").getQuantity());
        assertEquals(40, Utilities.getInventoryByProductName(ctx, "Panadol Extra GSK 500mg").getServerId());
        // A product with no stock, and a code no product has.
        assertNull(Utilities.getInventoryByProductID(ctx, "5"));
        assertNull(Utilities.getInventory(ctx, "000"));
    }

    @Test
    public void packetTypesBothWays() {
        // Ids 1 to 3 map to names and back to the same id.
        for (int id = 1; id <= 3; id++) {
            assertEquals(String.valueOf(id), Utilities.getPacketTypeById(Utilities.getPacketType(id)));
        }
        assertEquals("Satchet", Utilities.getPacketType(3));
        // Id 0 maps to "Unit", and a name outside the mapping gives "0".
        assertEquals("Unit", Utilities.getPacketType(0));
        assertEquals("0", Utilities.getPacketTypeById("Box"));
    }

    @Test
    public void invoiceNumbers() {
        // As asserted, the location name's letters, with dots dropped, up to three and
        // upper-cased, prefix the number padded to six digits. With no name there is no prefix,
        // and a seven-digit number is not cut.
        assertEquals("IKE000012", Utilities.GenerateInvoice(12, "Ikeja Branch"));
        assertEquals("VI1234567", Utilities.GenerateInvoice(1234567, "V.I."));
        assertEquals("000003", Utilities.GenerateInvoice(3, null));
    }
}

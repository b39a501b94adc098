package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the inventory API's sale endpoints: PostSalesItems stores a sale and its items in
 * the "sales" and "saleItems" tables (which GetSalesByStoreIdLocationId serves) and takes the sold
 * quantities off the store's stock; SendSalesReceipt records the receipt e-mail of a stored sale
 * in "sentReceipts" instead of mailing it.
 */
public class SalesApi {

    static void register(StubServer s) {
        s.route("POST", "/api/PostSalesItems", r -> postSale(s, r.json()));
        s.route("POST", "/api/SendSalesReceipt", r -> sendReceipt(s, r.json()));
    }

    private static StubServer.Response postSale(StubServer s, JsonObject body) {
        JsonObject posted = body.getAsJsonObject("Sale");
        int salesId = s.nextId("sales", "SalesId");
        JsonObject sale = new JsonObject();
        sale.addProperty("SalesId", salesId);
        for (String field : new String[]{"InvoiceNo", "SoldBy", "DateCreated", "CustomerName",
                "CustomerEmail", "StoreId", "StoreLocationId"}) {
            if (posted.has(field)) sale.add(field, posted.get(field));
        }
        // Served back as the API's decimal column gives it (1825.0), whatever form it was posted in.
        if (posted.has("SalesTotal")) sale.addProperty("SalesTotal", posted.get("SalesTotal").getAsDouble());
        s.table("sales").add(sale);
        for (JsonElement e : body.getAsJsonArray("SalesItem")) {
            JsonObject postedItem = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("SalesItemId", s.nextId("saleItems", "SalesItemId"));
            item.addProperty("SalesId", salesId);
            for (String field : new String[]{"InventoryId", "Quantity", "Tax", "Discount"}) {
                item.add(field, postedItem.get(field));
            }
            JsonObject inventory = s.find("inventory", "InventoryId", postedItem.get("InventoryId").getAsString());
            if (inventory != null) {
                // The price the item was sold at, and the stock left after the sale.
                item.add("SellingPrice", inventory.get("SellingPrice"));
                inventory.addProperty("Quantity", inventory.get("Quantity").getAsInt() - postedItem.get("Quantity").getAsInt());
            }
            s.table("saleItems").add(item);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("Value", salesId);
        reply.addProperty("Status", "Successful");
        return StubServer.Response.json(reply);
    }

    private static StubServer.Response sendReceipt(StubServer s, JsonObject body) {
        JsonObject reply = new JsonObject();
        JsonElement salesId = body.get("SalesId");
        JsonObject sale = salesId == null || salesId.isJsonNull() ? null : s.find("sales", "SalesId", salesId.getAsString());
        if (sale == null) {
            reply.addProperty("Value", 0);
            reply.addProperty("Status", "Sale not found");
            return StubServer.Response.json(reply);
        }
        JsonObject receipt = new JsonObject();
        receipt.add("SalesId", sale.get("SalesId"));
        receipt.add("InvoiceNo", sale.get("InvoiceNo"));
        receipt.add("EmailAddress", body.get("EmailAddress"));
        s.table("sentReceipts").add(receipt);
        reply.add("Value", sale.get("SalesId"));
        reply.addProperty("Status", "Successful");
        return StubServer.Response.json(reply);
    }
}

package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

/**
 * Stand-in for the inventory API's stock endpoints: postinventory (a new stock row), PUT Inventories (change one) and
 * DELETE Inventories/{id}. They work on the server's "inventory" table, whose rows the inventory file download serves,
 * and a row that a sale item names can't be deleted.
 */
final class InventoryApi {
    private InventoryApi() {
    }

    static void register(final StubServer s) {
        s.route("POST", "/api/postinventory", r -> create(s, r.json()));
        s.route("PUT", "/api/Inventories", r -> update(s, r.json()));
        s.route("DELETE", "/api/Inventories/", r -> delete(s, r.rest));
    }

    /** A new row from the posted fields, under the next InventoryId, which the reply's Value carries. */
    private static StubServer.Response create(StubServer s, JsonObject body) {
        JsonObject row = new JsonObject();
        int id = s.nextId("inventory", "InventoryId");
        row.addProperty("InventoryId", id);
        row.addProperty("ProductId", number(body, "ProductId"));
        row.addProperty("StoreId", number(body, "StoreId"));
        row.addProperty("StoreLocationId", number(body, "StoreLocationId"));
        copy(body, row);
        s.table("inventory").add(row);
        return reply(id, "Successful");
    }

    /** Changes the fields the body holds on the row of its InventoryId. */
    private static StubServer.Response update(StubServer s, JsonObject body) {
        JsonObject row = s.find("inventory", "InventoryId", text(body, "InventoryId"));
        if (row == null) return reply(0, "Inventory not found");
        copy(body, row);
        return reply(row.get("InventoryId").getAsInt(), "Successful");
    }

    /** Value 1 when the row is gone, 2 when a sale item uses it (the row stays), 0 when there is no such row. */
    private static StubServer.Response delete(StubServer s, String id) {
        JsonObject row = s.find("inventory", "InventoryId", id);
        if (row == null) return reply(0, "Inventory not found");
        if (s.find("saleItems", "InventoryId", id) != null) return reply(2, "Cannot Delete Item");
        for (Iterator<JsonElement> it = s.table("inventory").iterator(); it.hasNext(); ) {
            if (it.next() == row) it.remove();
        }
        return reply(1, "Successful");
    }

    private static void copy(JsonObject body, JsonObject row) {
        for (String field : new String[]{"SellingPrice", "CostPrice", "ReorderLevel", "ExpiryDate", "BatchName"}) {
            if (body.has(field) && !body.get(field).isJsonNull()) row.addProperty(field, text(body, field));
        }
        for (String field : new String[]{"Quantity", "PackingType"}) {
            if (body.has(field) && !body.get(field).isJsonNull()) row.addProperty(field, number(body, field));
        }
    }

    private static StubServer.Response reply(int value, String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Value", value);
        reply.addProperty("Status", status);
        return StubServer.Response.json(reply);
    }

    private static int number(JsonObject body, String field) {
        return Integer.parseInt(text(body, field).trim());
    }

    private static String text(JsonObject row, String field) {
        if (row == null || !row.has(field) || row.get(field).isJsonNull()) return "";
        return row.get(field).getAsString();
    }
}

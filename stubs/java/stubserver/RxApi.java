package stubserver;

import com.google.gson.JsonObject;

/**
 * Stand-in for the inventory API's Virtual Rx endpoints: a store's wallet balance (table "wallets", rows StoreId and
 * Amount; a store without a row has 0) and the customer requests stores push (table "pushSales", each row the body
 * the app posted, with its PushSaleId).
 */
final class RxApi {
    private RxApi() {
    }

    static void register(final StubServer s) {
        s.route("GET", "/api/wallets/", r -> wallet(s, r.rest));
        s.route("POST", "/api/PushSaleIn", r -> pushSale(s, r.json()));
    }

    private static StubServer.Response wallet(StubServer s, String storeId) {
        JsonObject reply = new JsonObject();
        if (s.find("stores", "StoreId", storeId) == null) {
            reply.addProperty("Status", "Store not found");
            return StubServer.Response.json(reply);
        }
        JsonObject wallet = s.find("wallets", "StoreId", storeId);
        reply.addProperty("Amount", wallet == null ? "0" : wallet.get("Amount").getAsString());
        reply.addProperty("Status", "Successful");
        return StubServer.Response.json(reply);
    }

    private static StubServer.Response pushSale(StubServer s, JsonObject body) {
        JsonObject reply = new JsonObject();
        JsonObject sale = body.getAsJsonObject("PushSaleIn");
        if (sale == null || s.find("stores", "StoreId", sale.get("StoreId").getAsString()) == null) {
            reply.addProperty("Status", "Store not found");
        } else if (body.getAsJsonArray("PushProductIn") == null || body.getAsJsonArray("PushProductIn").size() == 0) {
            reply.addProperty("Status", "No product in the request");
        } else {
            JsonObject row = body.deepCopy();
            row.addProperty("PushSaleId", s.nextId("pushSales", "PushSaleId"));
            s.table("pushSales").add(row);
            reply.addProperty("Status", "Successful");
        }
        return StubServer.Response.json(reply);
    }
}

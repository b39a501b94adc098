package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The inventory API's product endpoints: register a product, update it, delete it. They change the server's
 * "products" table, which the product file download (products/{StoreId}.txt) serves.
 */
final class ProductsApi {
    private ProductsApi() {
    }

    static void register(StubServer s) {
        // a new product: "Duplicate" when the store already has one of that name, else its new ProductId
        s.route("POST", "/api/RegisterProduct", request -> {
            JsonObject body = request.json();
            String storeId = text(body, "StoreId");
            String name = text(body, "ProductName");
            for (JsonElement row : s.table("products")) {
                JsonObject p = row.getAsJsonObject();
                if (storeId.equals(text(p, "StoreId")) && name.equalsIgnoreCase(text(p, "ProductName"))) {
                    return StubServer.Response.json(answer(0, "Duplicate Product"));
                }
            }
            int id = s.nextId("products", "ProductId");
            JsonObject product = fields(body);
            product.addProperty("ProductId", id);
            s.table("products").add(product);
            JsonObject answer = answer(id, "Successful");
            answer.addProperty("ProductId", id);
            return StubServer.Response.json(answer);
        });

        s.route("PUT", "/api/Products", request -> {
            JsonObject body = request.json();
            JsonObject product = s.find("products", "ProductId", text(body, "ProductId"));
            if (product == null) return StubServer.Response.json(answer(0, "Product not found"));
            JsonObject fields = fields(body);
            for (String field : fields.keySet()) product.add(field, fields.get(field));
            return StubServer.Response.json(answer(1, "Successful"));
        });

        // Value 1 when deleted, 2 while inventory rows still use the product
        s.route("DELETE", "/api/Products/", request -> {
            JsonObject product = s.find("products", "ProductId", request.rest);
            if (product == null) return StubServer.Response.json(answer(0, "Product not found"));
            if (s.find("inventory", "ProductId", request.rest) != null) {
                return StubServer.Response.json(answer(2, "Product has inventories"));
            }
            s.table("products").remove(product);
            return StubServer.Response.json(answer(1, "Successful"));
        });
    }

    /** The product fields the app sends, as a product row holds them. */
    private static JsonObject fields(JsonObject body) {
        JsonObject row = new JsonObject();
        for (String field : new String[]{"StoreId", "ProductName", "ProductCode", "Manufacturer", "ActiveIngredient", "Weight"}) {
            row.addProperty(field, text(body, field));
        }
        return row;
    }

    private static JsonObject answer(int value, String status) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Value", value);
        answer.addProperty("Status", status);
        return answer;
    }

    private static String text(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }
}

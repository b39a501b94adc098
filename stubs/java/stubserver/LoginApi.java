package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the inventory API's log-in, password reset and download endpoints, and for the file host's product and
 * inventory files. Everything is computed from the server's tables: "stores", "locations", "users", "products",
 * "inventory", "sales" and "saleItems" (see stubs/seed.json for their rows).
 */
final class LoginApi {
    private LoginApi() {
    }

    static void register(final StubServer s) {
        s.route("POST", "/api/account/login", r -> login(s, r.json()));
        s.route("POST", "/api/account/resetpassword", r -> resetPassword(s, r.json()));
        s.route("GET", "/products/", r -> productsFile(s, r.rest));
        s.route("GET", "/inventories/", r -> inventoryFile(s, r.rest));
        s.route("GET", "/api/GetStoreLocationsByStoreId", r -> locations(s, r.query.get("storeId")));
        s.route("GET", "/api/Users", r -> users(s, r.query.get("storeId")));
        s.route("GET", "/api/GetSalesByStoreIdLocationId", r -> sales(s, r));
    }

    /** The user whose e-mail matches, ignoring case and surrounding blanks, or null. */
    static JsonObject userByEmail(StubServer s, String email) {
        for (JsonElement e : s.table("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.has("Email") && text(u, "Email").trim().equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private static boolean active(JsonObject user) {
        return !user.has("Active") || user.get("Active").getAsBoolean();
    }

    private static StubServer.Response login(StubServer s, JsonObject body) {
        JsonObject reply = new JsonObject();
        JsonObject user = userByEmail(s, text(body, "Email"));
        if (user == null || !text(user, "Password").equals(text(body, "Password"))) {
            reply.addProperty("Value", 2);
            reply.addProperty("Status", "Invalid e-mail or password");
            return StubServer.Response.json(reply);
        }
        if (!active(user)) {
            reply.addProperty("Value", 6);
            reply.addProperty("Status", "Unauthorized access");
            return StubServer.Response.json(reply);
        }
        if (body.has("Token")) user.addProperty("Token", text(body, "Token"));
        JsonObject store = s.find("stores", "StoreId", text(user, "StoreId"));
        JsonObject location = s.find("locations", "StoreLocationId", text(user, "LocationId"));
        reply.addProperty("Value", 1);
        reply.addProperty("Status", "Successful");
        reply.addProperty("StoreId", text(user, "StoreId"));
        reply.addProperty("StoreLocationId", text(user, "LocationId"));
        reply.addProperty("ContactName", text(user, "ContactName"));
        reply.addProperty("PhoneNumber", text(user, "PhoneNumber"));
        reply.addProperty("EmailAddress", text(user, "Email"));
        reply.addProperty("StoreName", text(store, "StoreName"));
        reply.addProperty("StoreAddress", text(store, "StoreAddress"));
        reply.addProperty("AccountType", text(user, "AccountType"));
        reply.addProperty("StoreLocationName", text(location, "Name"));
        reply.addProperty("StoreLocationAddress", text(location, "Address"));
        reply.addProperty("UserId", text(user, "Id"));
        reply.addProperty("StateId", text(store, "StateId"));
        reply.addProperty("AccountName", text(store, "AccountName"));
        reply.addProperty("AccountNumber", text(store, "AccountNumber"));
        reply.addProperty("BankId", text(store, "BankId"));
        return StubServer.Response.json(reply);
    }

    /** 26: no such account; 6: the account is not active; 22: a new password is set and mailed (kept in "mails"). */
    private static StubServer.Response resetPassword(StubServer s, JsonObject body) {
        JsonObject reply = new JsonObject();
        JsonObject user = userByEmail(s, text(body, "Email"));
        if (user == null) {
            reply.addProperty("Value", 26);
        } else if (!active(user)) {
            reply.addProperty("Value", 6);
        } else {
            String letters = "abcdefghjkmnpqrstuvwxyz23456789";
            SecureRandom random = new SecureRandom();
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < 8; i++) password.append(letters.charAt(random.nextInt(letters.length())));
            user.addProperty("Password", password.toString());
            JsonObject mail = new JsonObject();
            mail.addProperty("To", text(user, "Email"));
            mail.addProperty("Subject", "Password reset");
            mail.addProperty("Body", "Your new password is " + password);
            s.table("mails").add(mail);
            reply.addProperty("Value", 22);
        }
        return StubServer.Response.json(reply);
    }

    /** products/{StoreId}.txt: one line per product, ProductId:ProductName:ProductCode:Manufacturer:ActiveIngredient:Weight. */
    private static StubServer.Response productsFile(StubServer s, String rest) {
        String storeId = rest.replace(".txt", "");
        StringBuilder out = new StringBuilder();
        for (JsonObject p : rows(s, "products", "StoreId", storeId)) {
            out.append(text(p, "ProductId")).append(':').append(text(p, "ProductName")).append(':')
                    .append(text(p, "ProductCode")).append(':').append(text(p, "Manufacturer")).append(':')
                    .append(text(p, "ActiveIngredient")).append(':').append(text(p, "Weight")).append('\n');
        }
        return StubServer.Response.text(out.toString());
    }

    /**
     * inventories/{StoreId}/{StoreLocationId}.txt: one line per stock row, InventoryId:ProductId:SellingPrice:CostPrice:
     * (unused):ReorderLevel:Quantity:PackingType:ExpiryDate:BatchName, the expiry date as dd-MMM-yy (the file's fields
     * are colon-separated, so a date with a time can't stand in it).
     */
    private static StubServer.Response inventoryFile(StubServer s, String rest) {
        String[] ids = rest.replace(".txt", "").split("/");
        StringBuilder out = new StringBuilder();
        for (JsonObject i : rows(s, "inventory", "StoreId", ids[0])) {
            if (!text(i, "StoreLocationId").equals(ids[1])) continue;
            out.append(text(i, "InventoryId")).append(':').append(text(i, "ProductId")).append(':')
                    .append(text(i, "SellingPrice")).append(':').append(text(i, "CostPrice")).append("::")
                    .append(text(i, "ReorderLevel")).append(':').append(text(i, "Quantity")).append(':')
                    .append(text(i, "PackingType")).append(':').append(fileDate(text(i, "ExpiryDate"))).append(':')
                    .append(text(i, "BatchName")).append('\n');
        }
        return StubServer.Response.text(out.toString());
    }

    private static String fileDate(String date) {
        try {
            return new SimpleDateFormat("dd-MMM-yy", Locale.US)
                    .format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    private static StubServer.Response locations(StubServer s, String storeId) {
        JsonArray out = new JsonArray();
        for (JsonObject l : rows(s, "locations", "StoreId", storeId)) {
            JsonObject o = new JsonObject();
            o.addProperty("StoreLocationId", text(l, "StoreLocationId"));
            o.addProperty("Name", text(l, "Name"));
            o.addProperty("Address", text(l, "Address"));
            out.add(o);
        }
        return StubServer.Response.json(out);
    }

    private static StubServer.Response users(StubServer s, String storeId) {
        JsonArray out = new JsonArray();
        for (JsonObject u : rows(s, "users", "StoreId", storeId)) {
            JsonObject o = new JsonObject();
            o.addProperty("Id", text(u, "Id"));
            o.addProperty("ContactName", text(u, "ContactName"));
            o.addProperty("Email", text(u, "Email"));
            o.addProperty("PhoneNumber", text(u, "PhoneNumber"));
            o.addProperty("AccountType", u.get("AccountType").getAsInt());
            o.addProperty("LocationId", u.get("LocationId").getAsInt());
            out.add(o);
        }
        return StubServer.Response.json(out);
    }

    /** The location's sales, newest first, page (from 1) of count, each with its items as the app reads them. */
    private static StubServer.Response sales(StubServer s, StubServer.Request r) {
        List<JsonObject> sales = new ArrayList<>();
        for (JsonObject sale : rows(s, "sales", "StoreId", r.query.get("storeId"))) {
            if (text(sale, "StoreLocationId").equals(r.query.get("storeLocationId"))) sales.add(sale);
        }
        sales.sort((a, b) -> {
            int byDate = text(b, "DateCreated").compareTo(text(a, "DateCreated"));
            return byDate != 0 ? byDate : b.get("SalesId").getAsInt() - a.get("SalesId").getAsInt();
        });
        int count = Integer.parseInt(r.query.get("count"));
        int from = (Integer.parseInt(r.query.get("page")) - 1) * count;
        JsonArray out = new JsonArray();
        for (int n = from; n >= 0 && n < sales.size() && n < from + count; n++) {
            JsonObject sale = sales.get(n).deepCopy();
            JsonArray items = new JsonArray();
            int quantity = 0;
            for (JsonObject item : rows(s, "saleItems", "SalesId", text(sale, "SalesId"))) {
                JsonObject inventory = s.find("inventory", "InventoryId", text(item, "InventoryId"));
                JsonObject product = inventory == null ? null : s.find("products", "ProductId", text(inventory, "ProductId"));
                JsonObject o = new JsonObject();
                o.addProperty("Quantity", text(item, "Quantity"));
                o.addProperty("Tax", text(item, "Tax"));
                o.addProperty("Discount", text(item, "Discount"));
                o.addProperty("ProductName", text(product, "ProductName"));
                o.addProperty("PackingType", text(inventory, "PackingType"));
                o.addProperty("SellingPrice", item.has("SellingPrice") ? text(item, "SellingPrice") : text(inventory, "SellingPrice"));
                items.add(o);
                quantity += item.get("Quantity").getAsInt();
            }
            sale.addProperty("TotalQuantity", quantity);
            JsonObject entry = new JsonObject();
            entry.add("Sale", sale);
            entry.add("SalesItem", items);
            out.add(entry);
        }
        return StubServer.Response.json(out);
    }

    /** The rows of a table whose field equals value (compared as text), in table order. */
    static List<JsonObject> rows(StubServer s, String table, String field, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) out.add(o);
        }
        return out;
    }

    /** A field as text; "" when the row or the field is missing or null. */
    static String text(JsonObject row, String field) {
        if (row == null || !row.has(field) || row.get(field).isJsonNull()) return "";
        return row.get(field).getAsString();
    }
}

package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The inventory API's store sign-up (account/register): makes the store, its locations, its admin and its users in the
 * stores, locations and users tables that account/login and the downloads read.
 */
final class SignupApi {
    private SignupApi() {
    }

    static void register(final StubServer s) {
        s.route("POST", "/api/account/register", r -> {
            JsonObject body = r.json();
            String storeName = text(body, "StoreName");
            JsonArray locations = body.has("Locations") ? body.getAsJsonArray("Locations") : new JsonArray();
            JsonArray users = body.has("Users") ? body.getAsJsonArray("Users") : new JsonArray();
            if (storeName.isEmpty()) return reply(2, "Store name is required");
            if (locations.size() == 0) return reply(2, "At least one store location is required");
            if (text(body, "Email").isEmpty() || text(body, "Password").isEmpty()) {
                return reply(2, "Admin email and password are required");
            }
            if (LoginApi.userByEmail(s, text(body, "Email")) != null) return reply(2, "Email already exists");
            for (JsonElement u : users) {
                String email = text(u.getAsJsonObject(), "Email");
                if (email.isEmpty() || LoginApi.userByEmail(s, email) != null || email.equalsIgnoreCase(text(body, "Email"))) {
                    return reply(2, "Email already exists or is empty: " + email);
                }
            }

            int storeId = s.nextId("stores", "StoreId");
            JsonObject store = new JsonObject();
            store.addProperty("StoreId", storeId);
            store.addProperty("StoreName", storeName);
            store.addProperty("StoreAddress", text(locations.get(0).getAsJsonObject(), "Address"));
            store.addProperty("StateId", "0");
            store.addProperty("AccountName", "");
            store.addProperty("AccountNumber", "");
            store.addProperty("BankId", 0);
            s.table("stores").add(store);

            JsonArray made = new JsonArray();
            for (JsonElement l : locations) {
                JsonObject location = new JsonObject();
                location.addProperty("StoreLocationId", s.nextId("locations", "StoreLocationId"));
                location.addProperty("StoreId", storeId);
                location.addProperty("Name", text(l.getAsJsonObject(), "Name"));
                location.addProperty("Address", text(l.getAsJsonObject(), "Address"));
                s.table("locations").add(location);
                made.add(location);
            }
            int first = made.get(0).getAsJsonObject().get("StoreLocationId").getAsInt();

            addUser(s, storeId, body, 1, first);
            for (JsonElement u : users) {
                // A user's Location is the name chosen in the sign-up's list; the store's own name, first in that
                // list, stands for the store's first location.
                int locationId = first;
                for (JsonElement l : made) {
                    if (text(l.getAsJsonObject(), "Name").equals(text(u.getAsJsonObject(), "Location"))) {
                        locationId = l.getAsJsonObject().get("StoreLocationId").getAsInt();
                        break;
                    }
                }
                addUser(s, storeId, u.getAsJsonObject(), 2, locationId);
            }
            return reply(1, "Registration successful");
        });
    }

    private static void addUser(StubServer s, int storeId, JsonObject from, int accountType, int locationId) {
        JsonObject user = new JsonObject();
        user.addProperty("Id", s.nextId("users", "Id"));
        user.addProperty("StoreId", storeId);
        user.addProperty("ContactName", text(from, "ContactName"));
        user.addProperty("Email", text(from, "Email"));
        user.addProperty("Password", text(from, "Password"));
        user.addProperty("PhoneNumber", "");
        user.addProperty("AccountType", accountType);
        user.addProperty("LocationId", locationId);
        s.table("users").add(user);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString().trim() : "";
    }

    private static StubServer.Response reply(int value, String status) {
        JsonObject o = new JsonObject();
        o.addProperty("Value", value);
        o.addProperty("Status", status);
        return StubServer.Response.json(o);
    }
}

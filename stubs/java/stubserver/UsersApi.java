package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the inventory API's store-user, store-location and profile endpoints, over the server's "users",
 * "locations" and "stores" tables (rows as in stubs/seed.json). What they change is what the next log-in and its
 * downloads return.
 */
final class UsersApi {
    private UsersApi() {
    }

    static void register(final StubServer s) {
        s.route("POST", "/api/account/registerstoreuser", r -> registerUser(s, r.json()));
        s.route("DELETE", "/api/Users/", r -> deleteUser(s, r.rest));
        s.route("POST", "/api/RegisterStoreLocation", r -> registerLocation(s, r.json()));
        s.route("POST", "/api/account/UpdateUser", r -> updateUser(s, r.json()));
    }

    private static StubServer.Response reply(int value, String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Value", value);
        reply.addProperty("Status", status);
        return StubServer.Response.json(reply);
    }

    /** A new user of the store at one of its locations; the e-mail must be new. */
    private static StubServer.Response registerUser(StubServer s, JsonObject body) {
        String storeId = text(body, "StoreId");
        String email = text(body, "Email").trim();
        JsonObject location = s.find("locations", "StoreLocationId", text(body, "StoreLocationId"));
        if (s.find("stores", "StoreId", storeId) == null) return reply(0, "Store not found");
        if (location == null || !text(location, "StoreId").equals(storeId)) return reply(0, "Location not found");
        for (JsonElement e : s.table("users")) {
            if (text(e.getAsJsonObject(), "Email").trim().equalsIgnoreCase(email)) return reply(0, "Email already exists");
        }
        int id = s.nextId("users", "Id");
        JsonObject user = new JsonObject();
        user.addProperty("Id", id);
        user.addProperty("StoreId", Integer.parseInt(storeId));
        user.addProperty("ContactName", text(body, "ContactName"));
        user.addProperty("Email", email);
        user.addProperty("PhoneNumber", text(body, "ContactPhone"));
        user.addProperty("Password", text(body, "Password"));
        user.addProperty("AccountType", body.get("AccountType").getAsInt());
        user.addProperty("LocationId", location.get("StoreLocationId").getAsInt());
        s.table("users").add(user);
        JsonObject reply = new JsonObject();
        reply.addProperty("Value", 1);
        reply.addProperty("Status", "Successful");
        reply.addProperty("UserId", String.valueOf(id));
        return StubServer.Response.json(reply);
    }

    /** Value 1: deleted; 2: the store's own admin (its first admin user), who stays. */
    private static StubServer.Response deleteUser(StubServer s, String id) {
        JsonObject user = s.find("users", "Id", id);
        if (user == null) return reply(0, "User not found");
        if (user == owner(s, text(user, "StoreId"))) return reply(2, "This user cannot be deleted");
        s.table("users").remove(user);
        return reply(1, "Successful");
    }

    private static JsonObject owner(StubServer s, String storeId) {
        JsonObject owner = null;
        for (JsonElement e : s.table("users")) {
            JsonObject u = e.getAsJsonObject();
            if (text(u, "StoreId").equals(storeId) && text(u, "AccountType").equals("1")
                    && (owner == null || u.get("Id").getAsInt() < owner.get("Id").getAsInt())) owner = u;
        }
        return owner;
    }

    /** A new location of the store; its id is the reply's Value. Names are unique within a store. */
    private static StubServer.Response registerLocation(StubServer s, JsonObject body) {
        String storeId = text(body, "StoreId");
        String name = text(body, "Name").trim();
        if (s.find("stores", "StoreId", storeId) == null) return reply(0, "Store not found");
        for (JsonElement e : s.table("locations")) {
            JsonObject l = e.getAsJsonObject();
            if (text(l, "StoreId").equals(storeId) && text(l, "Name").trim().equalsIgnoreCase(name)) {
                return reply(0, "Location already exists");
            }
        }
        int id = s.nextId("locations", "StoreLocationId");
        JsonObject location = new JsonObject();
        location.addProperty("StoreLocationId", id);
        location.addProperty("StoreId", Integer.parseInt(storeId));
        location.addProperty("Name", name);
        location.addProperty("Address", text(body, "Address"));
        s.table("locations").add(location);
        return reply(id, "Successful");
    }

    /**
     * The user's phone and, when the old password matches, the new password. An admin's reply also carries the
     * store's details (state, bank account) and the address and position of the admin's location.
     */
    private static StubServer.Response updateUser(StubServer s, JsonObject body) {
        JsonObject user = s.find("users", "Id", text(body, "UserId"));
        if (user == null) return reply(0, "User not found");
        if (body.has("Password") && !text(user, "Password").equals(text(body, "OldPassword"))) {
            return reply(0, "Old password is incorrect");
        }
        user.addProperty("PhoneNumber", text(body, "PhoneNumber"));
        if (body.has("Password")) user.addProperty("Password", text(body, "Password"));
        if (text(user, "AccountType").equals("1")) {
            JsonObject store = s.find("stores", "StoreId", text(user, "StoreId"));
            JsonObject location = s.find("locations", "StoreLocationId", text(user, "LocationId"));
            copy(body, "State", store, "StateId");
            copy(body, "AccountName", store, "AccountName");
            copy(body, "AccountNumber", store, "AccountNumber");
            copy(body, "BankId", store, "BankId");
            copy(body, "StoreLocationAddress", location, "Address");
            copy(body, "Latitude", location, "Latitude");
            copy(body, "Longitude", location, "Longitude");
        }
        return reply(1, "Successful");
    }

    private static void copy(JsonObject from, String field, JsonObject to, String toField) {
        if (to != null && from.has(field)) to.addProperty(toField, text(from, field));
    }

    private static String text(JsonObject row, String field) {
        if (row == null || !row.has(field) || row.get(field).isJsonNull()) return "";
        return row.get(field).getAsString();
    }
}

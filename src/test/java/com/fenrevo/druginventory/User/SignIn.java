/*
 * Rebuilds the state a login leaves, without the login screen, for a stub user given by id. The
 * user's store and location rows are found through its StoreId and LocationId, and their fields
 * are written to the app's preferences, with the password hashed. The local locations and users
 * tables are then emptied and refilled from every row of the stub's tables. The preferences are
 * returned so tests can check what later screens write there.
 */
package com.fenrevo.druginventory.User;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenrevo.druginventory.DataSource.LocationDataSource;
import com.fenrevo.druginventory.DataSource.UserDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The state a log-in leaves (Login's preferences and its downloaded locations and users), for a stub's user. */
final class SignIn {
    private SignIn() {
    }

    /**
     * Looks the user up by Id.
     */
    static SharedPreferences as(StubServer server, int userId) {
        Context context = RuntimeEnvironment.getApplication();
        JsonObject user = server.find("users", "Id", userId);
        // The store and location are looked up by the user's foreign keys, read as strings.
        JsonObject store = server.find("stores", "StoreId", user.get("StoreId").getAsString());
        JsonObject location = server.find("locations", "StoreLocationId", user.get("LocationId").getAsString());
        SharedPreferences prefs = context.getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // commit is synchronous, so screens opened right after see every key.
        prefs.edit()
                .putString("StoreId", store.get("StoreId").getAsString())
                .putString("StoreLocationId", location.get("StoreLocationId").getAsString())
                .putString("StoreLocationName", location.get("Name").getAsString())
                .putString("StoreLocationAddress", location.get("Address").getAsString())
                .putString("StoreName", store.get("StoreName").getAsString())
                .putString("StateId", store.get("StateId").getAsString())
                .putString("AccountName", store.get("AccountName").getAsString())
                .putString("AccountNumber", store.get("AccountNumber").getAsString())
                .putInt("BankId", store.get("BankId").getAsInt())
                .putString("UserId", user.get("Id").getAsString())
                .putString("ContactName", user.get("ContactName").getAsString())
                .putString("EmailAddress", user.get("Email").getAsString())
                .putString("PhoneNumber", user.get("PhoneNumber").getAsString())
                .putString("AccountType", user.get("AccountType").getAsString())
                .putString("Passwords", Utilities.hashPassword(user.get("Password").getAsString()))
                .commit();
        LocationDataSource locations = new LocationDataSource(context);
        // Emptying the table first means a second sign-in in the same test, after the stub's
        // tables change, leaves no duplicate rows.
        locations.deleteAllLocations();
        for (JsonElement e : server.table("locations")) {
            JsonObject l = e.getAsJsonObject();
            locations.createLocation(l.get("Name").getAsString(), l.get("Address").getAsString(),
                    l.get("StoreLocationId").getAsString());
        }
        UserDataSource users = new UserDataSource(context);
        users.deleteAllUsers();
        for (JsonElement e : server.table("users")) {
            JsonObject u = e.getAsJsonObject();
            // Every downloaded user gets the role "Staff"; the account type comes from the stub
            // row.
            users.createUser(u.get("ContactName").getAsString(), u.get("Email").getAsString(),
                    u.get("PhoneNumber").getAsString(), "Staff", u.get("AccountType").getAsString(),
                    u.get("LocationId").getAsString(), u.get("Id").getAsString());
        }
        // The same SharedPreferences the screens read.
        return prefs;
    }
}

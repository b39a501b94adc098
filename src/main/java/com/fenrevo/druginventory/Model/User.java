package com.fenrevo.druginventory.Model;

/**
 * A store user. userId is the local row id, userServerId the server's id; locationId is the
 * server id of the user's location, as text.
 */
public class User {

    public int userId;
    public String name;
    public String email;
    public String phone;
    public String role;
    public String rights;
    public String locationId;
    public String userServerId;

    public int getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getRole() {
        return role;
    }

    /**
     * "1" for admin rights, "2" for basic.
     */
    public String getRights() {
        return rights;
    }

    public String getLocationId() {
        return locationId;
    }
}

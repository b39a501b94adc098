/*
 * Holds one user-location link row, with its own id and both linked ids as ints; locationId is an
 * int here, whereas User.locationId holds a server id as text.
 */
package com.fenrevo.druginventory.Model;

/**
 * Links a user to a store location.
 */
public class UserLocation {

    private int userLocationId;
    private int userId;
    private int locationId;

    public void setUserLocationId(int userLocationId) {
        this.userLocationId = userLocationId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }
}

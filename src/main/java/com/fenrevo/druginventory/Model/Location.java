package com.fenrevo.druginventory.Model;

/**
 * A store location. locationId is the local row id; serverId is the server's id, kept as text.
 */
public class Location {

    private int locationId;
    private String name;
    private String address;
    private String serverId;

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}

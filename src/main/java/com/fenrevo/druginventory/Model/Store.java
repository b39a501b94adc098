/*
 * A plain holder for one Store row: each setter writes one column (id, name or address) into its
 * private field.
 */
package com.fenrevo.druginventory.Model;

/**
 * A store row of the Store table.
 */
public class Store {

    private int storeId;
    private String name;
    private String address;

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}

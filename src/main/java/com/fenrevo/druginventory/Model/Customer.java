package com.fenrevo.druginventory.Model;

/**
 * A customer kept on this device. customerId is the local row id.
 */
public class Customer {

    public int customerId;
    public String name;
    public String email;
    public String phone;

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * The name is what the customer spinner shows.
     */
    @Override
    public String toString() {
        return name;
    }
}

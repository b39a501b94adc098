package com.fenrevo.druginventory.Model;

/**
 * A name shown in a spinner with the id it stands for.
 */
public class NameValue {

    private String name;
    private int value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * The spinners show, and getSpinnerIndex matches, the name.
     */
    @Override
    public String toString() {
        return name;
    }
}

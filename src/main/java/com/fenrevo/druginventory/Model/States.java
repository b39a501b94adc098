package com.fenrevo.druginventory.Model;

/**
 * A state of the state_lga file, shown in the profile's state spinner.
 */
public class States {

    public String stateId;
    public String stateName;

    public String getStateId() {
        return stateId;
    }

    public void setStateId(String stateId) {
        this.stateId = stateId;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    /**
     * The profile fills stateName from a whole state_lga line split on ':', which leaves
     * "<name>;<first lga id>" there: the spinner shows the part before the ';'.
     */
    @Override
    public String toString() {
        return stateName.split(";")[0];
    }
}

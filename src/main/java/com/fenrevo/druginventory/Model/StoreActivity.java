package com.fenrevo.druginventory.Model;

/**
 * One row of the activity log. read is null, "unread" or "closed"; data holds a Virtual Rx
 * payload when there is one. id is the local row id.
 */
public class StoreActivity {

    public int id;
    public String category;
    public String event;
    public String dateCreated;
    public String read;
    public String data;

    public String getCategory() {
        return category;
    }

    public String getEvent() {
        return event;
    }

    public String getDateCreated() {
        return dateCreated;
    }
}

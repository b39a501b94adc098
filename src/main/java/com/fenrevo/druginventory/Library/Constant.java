/*
 * Holds app-wide settings that a static initializer sets once: service base addresses, shared
 * preference names, and the local database name and version.
 */
package com.fenrevo.druginventory.Library;

public class Constant {
    public static String API_URL;
    public static String API_URL_PD;
    public static String PREFERENCE_NAME;
    public static String PREFERENCE_CONNECT;
    public static String DATABASE_NAME;
    public static int DATABASE_VERSION;
    public static final String USERNAME = "" ;
    public static final String PASSWORD = "" ;


    static {
        API_URL = "https://inventory.example/api/";
        API_URL_PD="https://api.drugdata.example/api/";
        PREFERENCE_NAME = "mypref";
        PREFERENCE_CONNECT = "StoreConnect";

        DATABASE_NAME = "SIMI";
        DATABASE_VERSION = 5;
    }
}

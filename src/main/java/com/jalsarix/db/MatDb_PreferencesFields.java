/*
 * Schema constants for a key-value preferences table with three columns at positions 0 to 2.
 */
package com.jalsarix.db;

public class MatDb_PreferencesFields {

    public final static String TABLE_NAME = "preferences";

    public final static String KEY = "key";
    public final static String VALUE = "value";
    public final static String TYPE = "type";

    public final static int key = 0;
    public final static int value = 1;
    public final static int type = 2;

    /**
     * KEY is the primary key, so a second insert of the same key fails unless the statement names
     * a conflict resolution; VALUE is TEXT, so numbers written there are stored as text.
     */
    public final static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    KEY + " TEXT PRIMARY KEY NOT NULL UNIQUE," +
                    VALUE + " TEXT," +
                    TYPE + " INTEGER" +
                    ");";

}

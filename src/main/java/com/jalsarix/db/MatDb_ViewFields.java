/*
 * Schema constants for the views table, whose three INTEGER columns sit at positions 0 to 2, with
 * _id assigned by AUTOINCREMENT and the CREATE TABLE statement built from the names.
 */
package com.jalsarix.db;

public class MatDb_ViewFields {

    public final static String TABLE_NAME = "views";

    public final static String _ID = "_id";
    public final static String VIEWID = "viewid";
    public final static String BINDINGNR= "bindingnr";

    public final static int _id = 0;
    public final static int viewid = 1;
    public final static int bindingnr = 2;

    public final static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    VIEWID + " INTEGER," +
                    BINDINGNR + " INTEGER" +
                ");";

}

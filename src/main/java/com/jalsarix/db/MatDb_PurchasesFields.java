/*
 * Schema constants for the purchases table: eight column names, their positions 0 to 7 in
 * declaration order, and the matching CREATE TABLE statement.
 */
package com.jalsarix.db;

public class MatDb_PurchasesFields {

    public final static String TABLE_NAME = "purchases";

    public final static String TOKEN = "token";
    public final static String SKU = "sku";
    public final static String PURCHASE = "purchase";
    public final static String VERIFIED = "verified";
    public final static String PURCHASE_TIME = "purchase_time";
    public final static String RELEASE_TIME = "release_time";
    public final static String UPDATE_TIME = "update_time";
    public final static String SYNC_TIME = "sync_time";

    /**
     * These positions line up with CREATE_TABLE only for a projection of every column in table
     * order.
     */
    public final static int token = 0;
    public final static int sku = 1;
    public final static int purchase = 2;
    public final static int verified = 3;
    public final static int purchase_time = 4;
    public final static int release_time = 5;
    public final static int update_time = 6;
    public final static int sync_time = 7;

    /**
     * TOKEN is a TEXT primary key, so each token appears at most once and SQLite keeps its
     * implicit rowid beside it; the four time columns are INTEGER.
     */
    public final static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    TOKEN + " TEXT PRIMARY KEY," +
                    SKU + " TEXT," +
                    PURCHASE + " TEXT," +
                    VERIFIED + " INTEGER," +
                    PURCHASE_TIME + " INTEGER," +
                    RELEASE_TIME + " INTEGER," +
                    UPDATE_TIME + " INTEGER," +
                    SYNC_TIME + " INTEGER" +
                    ");";

}

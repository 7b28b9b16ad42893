/*
 * Wraps SQLiteDatabase insert, update and delete so that all three share one lock on the
 * SyncDatabase class. Only one of these writes runs at a time across threads in the process,
 * whatever database object is passed. Each returns the underlying call's result unchanged: the
 * affected row count, or for insert the new row id, or -1 on failure.
 */
package com.fenvitra.tipsupport.common;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class SyncDatabase {

    public static int update(SQLiteDatabase db, String tableName, ContentValues args, String whereClause, String [] whereArgs) {
        int rowsUpdated;
        // Update the records and Sync with other instances
        synchronized (SyncDatabase.class) {
            rowsUpdated = db.update(tableName, args, whereClause, whereArgs);
        }
        return rowsUpdated;
    }
    
    public static long insert(SQLiteDatabase db, String tableName, ContentValues valuesMap) {
        long newRowId;
        // Insert the records and Sync with other instances
        synchronized (SyncDatabase.class) {
            newRowId = db.insert(tableName, null, valuesMap);
        }
        return newRowId;
    }
    
    public static int delete(SQLiteDatabase db, String tableName, String whereClause, String [] whereArgs) {
        int numRows;
        synchronized (SyncDatabase.class) {
            numRows = db.delete(tableName, whereClause, whereArgs);
        }
        return numRows;
    }
    
}

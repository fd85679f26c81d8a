/*
 * Builds the ticked-clips table once, when the database is first opened, at schema version 1;
 * onUpgrade is empty, so onCreate is the only place the table is made.
 */
package com.valrarix.livewallpaper.Functional;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of ticked clips. Its name is also the name of its one table, which holds the
 * raw entry name of each ticked clip in column nameRaw.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Serves as both the file name and, through getDatabaseName, the table name that the tests
     * query.
     */
    public static final String Selected = "Selected";

    public DBHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A helper opened under another name gets a table of that other name.
        db.execSQL("CREATE TABLE " + getDatabaseName() + " (id INTEGER PRIMARY KEY AUTOINCREMENT, nameRaw TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

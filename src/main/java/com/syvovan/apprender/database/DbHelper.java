/*
 * Opens the local SQLite store holding the parameter table and two message and attachment table
 * pairs, built from the Tbl* schema strings. Any version change, up or down, drops every table and
 * rebuilds it empty.
 */
package com.syvovan.apprender.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "Apprender.sqlite";
    /**
     * Raising this number makes the next open run onUpgrade, which discards all local rows.
     */
    private static final int DATABASE_VERSION = 11;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite keeps foreign key enforcement off per connection; enabling it lets the ON DELETE
        // CASCADE rules of the attachment tables act.
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TblParametros.CREATE_TABLE);
        db.execSQL(TblAdjuntos.CREATE_TABLE);
        db.execSQL(TblMensajes.CREATE_TABLE);
        db.execSQL(TblAdjuntos.CREATE_TABLE2);
        db.execSQL(TblMensajes.CREATE_TABLE2);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(TblParametros.DELETE_TABLE);
        db.execSQL(TblAdjuntos.DELETE_TABLE);
        db.execSQL(TblMensajes.DELETE_TABLE);
        db.execSQL(TblAdjuntos.DELETE_TABLE2);
        db.execSQL(TblMensajes.DELETE_TABLE2);
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(TblParametros.DELETE_TABLE);
        db.execSQL(TblAdjuntos.DELETE_TABLE);
        db.execSQL(TblMensajes.DELETE_TABLE);
        db.execSQL(TblAdjuntos.DELETE_TABLE2);
        db.execSQL(TblMensajes.DELETE_TABLE2);
        onCreate(db);
    }
}

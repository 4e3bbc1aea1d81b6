/*
 * Holds the column names and SQL for the parametros table, description and value text pairs keyed
 * by an AUTOINCREMENT id, so deleted ids are never reused.
 */
package com.syvovan.apprender.database;

public class TblParametros {
    public static final String TABLE_NAME = "parametros";
    public static final String CN_ID = "id";
    public static final String CN_DESCRIPCION = "descripcion";
    public static final String CN_VALOR = "valor";
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
            CN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            CN_DESCRIPCION + " TEXT," +
            CN_VALOR + " TEXT " +
            ");";
    static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
}

/*
 * Defines the schema SQL for two parallel attachment tables, adjuntos tied to mensajes and
 * adjuntos2 tied to mensajes2, each row holding a link for one message.
 */
package com.syvovan.apprender.database;

public class TblAdjuntos {
    public static final String TABLE_NAME = "adjuntos";
    public static final String TABLE_NAME2 = "adjuntos2";
    private static final String CN_ID = "id";
    public static final String CN_MENSAJE = "mensaje";
    public static final String CN_ENLACE = "enlace";
    /**
     * mensaje is both the primary key and a foreign key to the message serverid, so a message has
     * at most one attachment row, and deleting the message deletes it when foreign keys are
     * enabled, as DbHelper.onOpen does.
     */
    static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + "(" +
                    CN_MENSAJE + " INTEGER," +
                    CN_ENLACE + " TEXT, " +
                    "CONSTRAINT fk_mensajes," +
                    "PRIMARY KEY (" + CN_MENSAJE + ") " +
                    "FOREIGN KEY (" + CN_MENSAJE + ") " +
                    "REFERENCES " + TblMensajes.TABLE_NAME + "(" + TblMensajes.CN_SERVERID + ") " +
                    "ON DELETE CASCADE " +
                    ");";
    static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
    /**
     * Same layout as CREATE_TABLE, pointed at mensajes2 instead.
     */
    static final String CREATE_TABLE2 =
            "CREATE TABLE " + TABLE_NAME2 + "(" +
                    CN_MENSAJE + " INTEGER," +
                    CN_ENLACE + " TEXT, " +
                    "CONSTRAINT fk_mensajes2," +
                    "PRIMARY KEY (" + CN_MENSAJE + ") " +
                    "FOREIGN KEY (" + CN_MENSAJE + ") " +
                    "REFERENCES " + TblMensajes.TABLE_NAME2 + "(" + TblMensajes.CN_SERVERID + ") " +
                    "ON DELETE CASCADE " +
                    ");";
    static final String DELETE_TABLE2 = "DROP TABLE IF EXISTS " + TABLE_NAME2 + ";";
}

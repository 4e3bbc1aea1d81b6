/*
 * Holds the column names and schema SQL for two tables with identical layout, mensajes and
 * mensajes2; the CN_ constants are public so callers can refer to the same column names.
 */
package com.syvovan.apprender.database;

public class TblMensajes {
    public static final String TABLE_NAME = "mensajes";
    public static final String TABLE_NAME2 = "mensajes2";
    public static final String CN_FECHA = "fecha";
    public static final String CN_ALUMNO = "alumno";
    public static final String CN_TIPO = "tipo";
    public static final String CN_TITULO = "titulo";
    public static final String CN_CONTENIDO = "contenido";
    public static final String CN_SERVERID = "serverid";
    public static final String CN_ADJUNTO = "adjunto";
    public static final String CN_LEIDO = "leido";
    public static final String CN_SERVERLEIDO = "serverleido";
    public static final String CN_FECHAENTREGA = "fecha_entrega";
    /**
     * serverid is the primary key, so each server message id appears at most once per table, and
     * the attachment tables reference it. The adjunto, leido and serverleido flags default to 0
     * when an insert leaves them out.
     */
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
            CN_FECHA + " TEXT," +
            CN_ALUMNO + " TEXT," +
            CN_TIPO + " TEXT," +
            CN_TITULO + " TEXT," +
            CN_CONTENIDO + " TEXT," +
            CN_SERVERID + " INTEGER," +
            CN_ADJUNTO + " INTEGER DEFAULT 0," +
            CN_LEIDO  + " INTEGER DEFAULT 0," +
            CN_SERVERLEIDO + " INTEGER DEFAULT 0," +
            CN_FECHAENTREGA + " TEXT," +
            " PRIMARY KEY (" + CN_SERVERID + ") " +
            ");";
    static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
    /**
     * Same columns and key as CREATE_TABLE; adjuntos2 references this table's serverid.
     */
    static final String CREATE_TABLE2 = "CREATE TABLE " + TABLE_NAME2 + "(" +
            CN_FECHA + " TEXT," +
            CN_ALUMNO + " TEXT," +
            CN_TIPO + " TEXT," +
            CN_TITULO + " TEXT," +
            CN_CONTENIDO + " TEXT," +
            CN_SERVERID + " INTEGER," +
            CN_ADJUNTO + " INTEGER DEFAULT 0," +
            CN_LEIDO  + " INTEGER DEFAULT 0," +
            CN_SERVERLEIDO + " INTEGER DEFAULT 0," +
            CN_FECHAENTREGA + " TEXT," +
            " PRIMARY KEY (" + CN_SERVERID + ") " +
            ");";
    static final String DELETE_TABLE2 = "DROP TABLE IF EXISTS " + TABLE_NAME2 + ";";
}

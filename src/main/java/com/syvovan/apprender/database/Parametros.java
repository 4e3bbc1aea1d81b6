/*
 * Holds one row of the parametros table as an id plus a description and value pair; the text
 * getters return an empty string for null and trim otherwise.
 */
package com.syvovan.apprender.database;

public class Parametros {
    private int id;
    private String descripcion;
    private String valor;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescripcion() {
        return (descripcion == null) ? "" : descripcion.trim();
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getValor() {
        return (valor == null) ? "" : valor.trim();
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}

/*
 * Pairs an id with a nombre; toString returns nombre, so lists show it.
 */
package com.syvovan.apprender.tags;

public class ProfesorTAG {

    public String id = "";
    public String nombre = "";

    public ProfesorTAG(String id, String nombre)
    {
        this.id = id;
        this.nombre = nombre;
    }

    @Override
    public String toString() {
        return nombre;
    }
}

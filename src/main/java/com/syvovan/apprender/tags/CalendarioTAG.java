/*
 * Holds either id and grupo, or fecha and tipo; unset strings stay empty and fecha stays null.
 */
package com.syvovan.apprender.tags;

import java.util.Date;

public class CalendarioTAG {

    public String tipo ="";
    public Date fecha;
    public String grupo ="";
    public String id ="";


    public CalendarioTAG(String id, String grupo)
    {
        this.id = id;
        this.grupo = grupo;
    }

    public CalendarioTAG(Date fecha, String tipo)
    {
        this.fecha = fecha;
        this.tipo = tipo;
    }

}

/*
 * Either an attention record (id, date, teacher) or a plain list item; toString picks which label
 * to show.
 */
package com.syvovan.apprender.tags;

public class AtencionTAG
{

    public String id = "";
    public String fecha = "";
    public String profesor = "";
    public  String item = "";

    public AtencionTAG(String item)
    {
        this.item = item;
    }

    public AtencionTAG(String id, String fecha, String profesor)
    {
        this.id = id;
        this.fecha = fecha;
        this.profesor = profesor;
    }

    @Override
    public String toString() {
        // A non-empty item wins and is shown trimmed. Otherwise, fecha "F" with profesor "P" gives
        // "F con P", and an empty profesor gives just "F".
        if(!item.isEmpty())
        {
            return item.trim();
        } else {
            if(profesor.isEmpty())
                return fecha;
            else
                return fecha+" con "+profesor;
        }
    }
}

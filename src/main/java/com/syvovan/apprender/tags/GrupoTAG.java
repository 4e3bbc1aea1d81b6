/*
 * A group entry used as a list label. Depending on the constructor, it holds full group data, only
 * an id, or an id with a date stored in nivel.
 */
package com.syvovan.apprender.tags;

public class GrupoTAG {

    public String nivel="";
    public String grado="";
    public String grupo="";
    public String turno="";
    public String alumnos="";
    public String id ="";
    /**
     * Set only by the two-argument constructor; it makes toString show nivel, which then holds the
     * date text.
     */
    boolean esFecha = false;

    public GrupoTAG(String id, String nivel, String grado, String grupo, String turno, String alumnos)
    {
        this.esFecha = false;
        this.id = id;
        this.nivel = nivel;
        this.grado = grado;
        this.grupo = grupo;
        this.turno = turno;
        this.alumnos = alumnos;

    }

    public GrupoTAG(String item)
    {
        this.id = item;
    }

    public GrupoTAG(String id, String fecha)
    {
        this.id = id;
        this.nivel = fecha;
        this.esFecha = true;
    }


    @Override
    public String toString() {
        if(esFecha)
        {
            return  nivel;
        }else {
            // The id "Seleccionar..." matches in any case and is shown as-is. Otherwise, nivel
            // "P", grado "2", grupo "B" and turno "M" give "P - 2 B - M".
            if (id.equalsIgnoreCase("Seleccionar..."))
                return id;
            else
                return nivel + " - " + grado + " " + grupo + " - " + turno;
        }
    }

}

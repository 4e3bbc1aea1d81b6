/*
 * Holds one student's six text fields as public strings and supplies the label shown for the
 * student through toString.
 */
package com.syvovan.apprender.tags;

public class AlumnoTAG {


    public String nombre;
    public String matricula;
    public String nivel;
    public String grado;
    public String grupo;
    public String codigo;

    public AlumnoTAG(String nombre, String matricula, String nivel, String grado, String grupo, String codigo)
    {
        this.nombre = nombre;
        this.matricula = matricula;
        this.nivel = nivel;
        this.grado = grado;
        this.grupo = grupo;
        this.codigo = codigo;

    }


    @Override
    public String toString() {
        // A grupo containing "*" goes before the name; for example, grupo "3A*" with nombre "N"
        // gives "3A* N". A null grupo throws here.
        if(grupo.contains("*")) {
            return grupo+ " " +nombre ;
        }else{
            return nombre;
        }
    }

}

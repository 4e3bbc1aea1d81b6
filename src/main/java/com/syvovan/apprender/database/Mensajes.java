/*
 * Holds one message row in memory, with fields matching the TblMensajes columns. The string
 * getters never return null: they give an empty string for a missing value and trim the rest, and
 * the two date getters also cut the value to its first 16 characters.
 */
package com.syvovan.apprender.database;

public class Mensajes {
    private String fecha;
    private String alumno;
    private String tipo;
    private String titulo;
    private String contenido;
    private int serverid;
    private int adjunto;
    private int leido;
    private int serverleido;
    private String fecha_entrega;

    public String getFecha_entrega() {
        if (fecha_entrega == null){
            return "";
        }else {
            // Assumes the stored value has at least 16 characters after trimming; a shorter
            // non-null value makes substring throw StringIndexOutOfBoundsException.
            return fecha_entrega.trim().substring(0, 16);
        }
    }

    public void setFecha_entrega(String fecha_entrega) {
        this.fecha_entrega = fecha_entrega;
    }

    public String getFecha() {
        if (fecha == null){
            return "";
        }else {
            // Same 16-character cut as getFecha_entrega, with the same minimum-length requirement.
            return fecha.trim().substring(0, 16);
        }
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getAlumno() {
        if (alumno == null){
            return "";
        }else {
            return alumno.trim();
        }
    }

    public void setAlumno(String alumno) {
        this.alumno = alumno;
    }

    public String getTipo() {
        if (tipo == null){
            return "";
        }else {
            return tipo.trim();
        }
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getTitulo() {
        if (titulo == null){
            return "";
        }else {
            return titulo.trim();
        }
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getContenido() {
        if (contenido == null){
            return "";
        }else {
            return contenido.trim();
        }
    }

    public void setContenido(String contenido) {
        this.contenido = contenido;
    }

    /**
     * Shortens the trimmed content for previews: with content "abcdefgh" and limite 5 the result
     * is "abcde...", eight characters, so the output can exceed limite by three. Content no longer
     * than limite comes back whole; a negative limite with non-empty content makes substring
     * throw.
     */
    public String getContenidoCorto(int limite) {
        String cad = getContenido();
        int longitud = cad.length();
        if (longitud > limite){
            return cad.substring(0, limite) + "...";
        }else {
            return cad;
        }
    }

    public int getServerid() {
        return serverid;
    }

    public void setServerid(int serverid) {
        this.serverid = serverid;
    }

    public int getAdjunto() {
        return adjunto;
    }

    public void setAdjunto(int adjunto) {
        this.adjunto = adjunto;
    }

    public int getLeido() {
        return leido;
    }

    public void setLeido(int leido) {
        this.leido = leido;
    }

    public int getServerleido() {
        return serverleido;
    }

    public void setServerleido(int serverleido) {
        this.serverleido = serverleido;
    }
}

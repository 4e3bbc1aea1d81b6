/*
 * Holds one module's numeric identifier, its name and its configuration text; both string getters
 * return an empty string instead of null, so comparisons on them need no null check.
 */
package com.syvovan.apprender;

public class appConfiguracion {
    private int identificador;
    private String modulo;

    public String getModulo() {
        return this.modulo == null ? "" : modulo;
    }

    public void setModulo(String modulo) {
        this.modulo = modulo;
    }

    private String configuracion;

    public String getConfiguracion() {
        return configuracion == null ? "" : configuracion;
    }

    public void setConfiguracion(String configuracion) {
        this.configuracion = configuracion;
    }

    public int getIdentificador() {
        return identificador;
    }

    public void setIdentificador(int identificador) {
        this.identificador = identificador;
    }
}

/*
 * A notice built either from a JSON object or from a plain title; it displays its title.
 */
package com.syvovan.apprender.tags;

import com.google.gson.JsonObject;

public class AvisoTAG {

    public String titulo = "";
    public int id = -1;
    public int enviar = 0;

    public AvisoTAG(JsonObject aviso)
    {
        // Gson get returns null for a missing key, so each of these three keys must be present or
        // the call throws.
        id = aviso.get("id").getAsInt();
        titulo = aviso.get("titulo").getAsString();
        enviar = aviso.get("enviar").getAsInt();
    }

    public AvisoTAG(String item)
    {
        titulo = item;
    }

    @Override
    public String toString() {
        return titulo;
    }
}

/*
 * Stand-in for the school's web service (the real one can't be had here): one "accion" of
 * getServicio. It gets the instance's state and the request's options object (the JSON the app
 * sent in "opciones") and returns the JSON reply the app reads. Each area class registers its
 * actions with a static registrar(Map<String, Accion>) listed in Servidor.acciones().
 */
package standin;

import com.google.gson.JsonObject;

public interface Accion {
    JsonObject ejecutar(Datos d, JsonObject req);
}

/*
 * Stand-in for the school's web service (the real one can't be had here): one "accion" of
 * getServicio. It gets the instance's state and the request's options object (the JSON the app
 * sent in "opciones") and returns the JSON reply the app reads. Each area class registers its
 * actions with a static registrar(Map<String, Accion>) listed in Servidor.acciones().
 * An accion several areas answer (getQRAlumno by origen, ...) is registered with compartida.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.function.Predicate;

public interface Accion {
    JsonObject ejecutar(Datos d, JsonObject req);

    /** Registers a for the requests propia accepts; any other request goes to what was registered before. */
    static void compartida(Map<String, Accion> m, String accion, Predicate<JsonObject> propia, Accion a) {
        Accion previa = m.get(accion);
        m.put(accion, (d, req) -> propia.test(req) ? a.ejecutar(d, req)
                : previa != null ? previa.ejecutar(d, req) : Datos.error("Acción no soportada: " + accion));
    }
}

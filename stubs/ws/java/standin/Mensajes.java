/*
 * Stand-in for the school's web service (the real one can't be had here): the messages area.
 * getMensajes and getMensajesLeer, worked out from the app's frmMensajes and frmMensajesDetalles
 * (getMensajesActualizar, shared with the login, is in Login). Messages live in the seed's
 * "mensajes" list (see Datos.agregarMensajesPendientes for their fields).
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class Mensajes {
    static void registrar(Map<String, Accion> m) {
        m.put("getMensajes", Mensajes::getMensajes);
        m.put("getMensajesLeer", Mensajes::getMensajesLeer);
    }

    /**
     * usuarioApp's messages not yet delivered, with their ids; an empty reply when there are none.
     * They stay undelivered until the app acknowledges them with getMensajesActualizar.
     */
    static JsonObject getMensajes(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        JsonObject r = new JsonObject();
        d.agregarMensajesPendientes(Datos.texto(u, "email"), r);
        return r;
    }

    /** Marks usuarioApp's message id read (and delivered). */
    static JsonObject getMensajesLeer(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        String id = Datos.texto(req, "id").trim();
        for (JsonElement e : d.lista("mensajes")) {
            JsonObject m = e.getAsJsonObject();
            if (!Datos.texto(m, "destinatario").equalsIgnoreCase(Datos.texto(u, "email")) || !Datos.texto(m, "id").equals(id)) continue;
            m.addProperty("leido", true);
            m.addProperty("entregado", true);
            return Datos.ok("Mensaje " + id + " leído.");
        }
        return Datos.error("El mensaje " + id + " no existe.");
    }
}

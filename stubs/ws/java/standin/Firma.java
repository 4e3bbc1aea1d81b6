/*
 * Stand-in for the school's web service (the real one can't be had here): the signature area.
 * getFirmaConfigurar, worked out from the app's frmFirmaDigital. Each user's signature image is
 * stored (served at /files/firma_<id>.jpg) and its address kept on the user as "firma", which the
 * documents and the school filter then require before anything is signed.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.Map;

final class Firma {
    static void registrar(Map<String, Accion> m) {
        m.put("getFirmaConfigurar", Firma::getFirmaConfigurar);
    }

    /** Stores the Base64 image sent in "imagen" as usuarioApp's signature, replacing the previous one. */
    static JsonObject getFirmaConfigurar(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        byte[] imagen;
        try {
            imagen = Datos.base64(Datos.texto(req, "imagen"));
        } catch (IllegalArgumentException e) {
            return Datos.error("La imagen de la firma no es válida.");
        }
        if (imagen.length == 0) return Datos.error("No se recibió la imagen de la firma.");
        u.addProperty("firma", d.guardarArchivo("firma_" + u.get("id").getAsInt() + ".jpg", imagen));
        return Datos.ok("La firma se configuró correctamente.");
    }

    /** The user's stored signature address, or "" when none was configured. */
    static String firma(JsonObject u) {
        return Datos.texto(u, "firma");
    }
}

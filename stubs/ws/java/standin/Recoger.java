/*
 * Stand-in for the school's web service (the real one can't be had here): the picking-up area,
 * worked out from the app's frmRecogerAlumnos. A tutor's notice that they are coming for some of
 * their students is kept in the "recogidas" list, one item per student: id, tutor (email),
 * alumno, nombre, ubicacion (where the tutor waits; the app sends it as "comentarios"), fecha.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Recoger {
    static void registrar(Map<String, Accion> m) {
        m.put("getRecogerAlumnos", Recoger::getRecogerAlumnos);
    }

    /** Stores the notice for each of the tutor's students in alumnoCode (",C1,C2"). */
    static JsonObject getRecogerAlumnos(Datos d, JsonObject req) {
        JsonObject tutor = d.usuario(Datos.texto(req, "usuarioApp"));
        if (tutor == null || !Datos.texto(tutor, "nivel").equalsIgnoreCase("tutor"))
            return Datos.error("El usuario " + Datos.texto(req, "usuarioApp") + " no es tutor.");
        List<JsonObject> alumnos = new ArrayList<>();
        for (String codigo : Datos.texto(req, "alumnoCode").split(",")) {
            if (codigo.trim().isEmpty()) continue;
            JsonObject a = d.alumnoDe(tutor, codigo.trim(), false);
            if (a == null) return Datos.error("El alumno " + codigo.trim() + " no está registrado con este tutor.");
            alumnos.add(a);
        }
        if (alumnos.isEmpty()) return Datos.error("No se indicó ningún alumno.");
        List<String> nombres = new ArrayList<>();
        String fecha = d.ahora();
        for (JsonObject a : alumnos) {
            JsonObject r = new JsonObject();
            r.addProperty("id", d.siguienteId("recogidas"));
            r.addProperty("tutor", Datos.texto(tutor, "email"));
            r.addProperty("alumno", Datos.texto(a, "codigo"));
            r.addProperty("nombre", Datos.texto(a, "nombre"));
            r.addProperty("ubicacion", Datos.texto(req, "comentarios"));
            r.addProperty("fecha", fecha);
            d.lista("recogidas").add(r);
            nombres.add(Datos.texto(a, "nombre"));
        }
        String ubicacion = Datos.texto(req, "comentarios").isEmpty() ? "" : " Te esperan en: " + Datos.texto(req, "comentarios") + ".";
        return Datos.ok("La escuela recibió tu aviso para recoger a " + String.join(", ", nombres) + "." + ubicacion);
    }
}

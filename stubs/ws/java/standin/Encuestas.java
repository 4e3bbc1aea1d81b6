/*
 * Stand-in for the school's web service (the real one can't be had here): surveys. getEncuestas
 * and getEncuestasRegistrar, worked out from the app's frmEncuestas and frmEncuestasDetalles.
 *
 * Seed "encuestas" items: muestraid, titulo, descripcion, aplicaciones_maximas, niveles (school
 * levels it is for; all when absent), preguntas [{id, pregunta, respuestas [{opcion, tipo}]}]. A
 * question with one option is answered with free text (the option is its hint); with more, one
 * option is chosen, and an option of tipo "A" lets the answer be the text the person specifies.
 * Seed/stored "encuestasAplicaciones" items: muestraid, alumno, usuario, fecha, respuestas
 * [{pregunta, respuesta}].
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

final class Encuestas {
    static void registrar(Map<String, Accion> m) {
        m.put("getEncuestas", Encuestas::getEncuestas);
        m.put("getEncuestasRegistrar", Encuestas::getEncuestasRegistrar);
    }

    /** The surveys for the student's level, each with how many times he has answered it. */
    static JsonObject getEncuestas(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        JsonObject alumno = d.alumnoDe(u, Datos.texto(req, "alumnoCode"), true);
        if (alumno == null) return Datos.error("El alumno no corresponde al usuario.");
        JsonArray lista = new JsonArray();
        for (JsonElement e : d.lista("encuestas")) {
            JsonObject en = e.getAsJsonObject();
            if (!paraAlumno(d, en, alumno)) continue;
            JsonObject x = en.deepCopy();
            x.remove("niveles");
            x.addProperty("aplicadas", aplicadas(d, Datos.texto(en, "muestraid"), Datos.texto(alumno, "codigo")));
            lista.add(x);
        }
        JsonObject r = new JsonObject();
        r.add("encuestas", lista);
        return r;
    }

    /** Stores one application of the survey when every question has a valid answer and the limit is not reached. */
    static JsonObject getEncuestasRegistrar(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        JsonObject alumno = d.alumnoDe(u, Datos.texto(req, "alumnoCode"), true);
        if (alumno == null) return Datos.error("El alumno no corresponde al usuario.");
        JsonObject en = d.buscar("encuestas", "muestraid", Datos.texto(req, "muestraid"));
        if (en == null || !paraAlumno(d, en, alumno)) return Datos.error("La encuesta no está disponible.");
        String codigo = Datos.texto(alumno, "codigo");
        int maximo = en.get("aplicaciones_maximas").getAsInt();
        if (aplicadas(d, Datos.texto(en, "muestraid"), codigo) >= maximo)
            return Datos.error("Ya aplicaste el máximo de encuesta disponible (" + maximo + ").");
        Map<Integer, String> dadas = new HashMap<>();
        if (req.has("respuestas") && req.get("respuestas").isJsonArray()) {
            for (JsonElement e : req.getAsJsonArray("respuestas")) {
                JsonObject r = e.getAsJsonObject();
                dadas.put(r.get("pregunta").getAsInt(), Datos.texto(r, "respuesta").trim());
            }
        }
        JsonArray respuestas = new JsonArray();
        for (JsonElement e : en.getAsJsonArray("preguntas")) {
            JsonObject p = e.getAsJsonObject();
            int id = p.get("id").getAsInt();
            String dada = dadas.getOrDefault(id, "");
            if (dada.isEmpty()) return Datos.error("Responda todas las preguntas");
            if (!valida(p.getAsJsonArray("respuestas"), dada))
                return Datos.error("La respuesta \"" + dada + "\" no es una opción de la pregunta " + Datos.texto(p, "pregunta"));
            JsonObject r = new JsonObject();
            r.addProperty("pregunta", id);
            r.addProperty("respuesta", dada);
            respuestas.add(r);
        }
        JsonObject a = new JsonObject();
        a.addProperty("muestraid", Datos.texto(en, "muestraid"));
        a.addProperty("alumno", codigo);
        a.addProperty("usuario", Datos.texto(u, "email"));
        a.addProperty("fecha", d.ahora());
        a.add("respuestas", respuestas);
        d.lista("encuestasAplicaciones").add(a);
        return Datos.ok("Gracias por responder la encuesta " + Datos.texto(en, "titulo") + ".");
    }

    /** Free text for a one-option question; else one of the options, or any text when an option is open (tipo A). */
    private static boolean valida(JsonArray opciones, String respuesta) {
        if (opciones.size() < 2) return true;
        for (JsonElement e : opciones) {
            JsonObject o = e.getAsJsonObject();
            if (Datos.texto(o, "tipo").equalsIgnoreCase("A") || Datos.texto(o, "opcion").trim().equals(respuesta)) return true;
        }
        return false;
    }

    /** Whether a survey or event (field niveles; all levels when absent) is for the student's school level. */
    static boolean paraAlumno(Datos d, JsonObject en, JsonObject alumno) {
        if (!en.has("niveles")) return true;
        String nivel = Datos.texto(d.grupo(Datos.texto(alumno, "grupo")), "nivel");
        for (JsonElement e : en.getAsJsonArray("niveles")) if (e.getAsString().equalsIgnoreCase(nivel)) return true;
        return false;
    }

    private static int aplicadas(Datos d, String muestraid, String alumno) {
        int n = 0;
        for (JsonElement e : d.lista("encuestasAplicaciones")) {
            JsonObject a = e.getAsJsonObject();
            if (Datos.texto(a, "muestraid").equals(muestraid) && Datos.texto(a, "alumno").equalsIgnoreCase(alumno)) n++;
        }
        return n;
    }
}

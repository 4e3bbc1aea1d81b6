/*
 * Stand-in for the school's web service (the real one can't be had here): timetables. getHorarios,
 * worked out from the app's frmHorarios.
 *
 * Seed "horarios" items: grupo (id), dia, materia, inicio, fin, profesor (a user's email, or the
 * name of a teacher without the app). Seed "horariosResumen": the school levels whose students
 * get the summary form (subjects only).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Horarios {
    private static final List<String> DIAS = Arrays.asList("lunes", "martes", "miércoles", "jueves", "viernes", "sábado");

    static void registrar(Map<String, Accion> m) {
        m.put("getHorarios", Horarios::getHorarios);
    }

    /**
     * A teacher's classes in all his groups, or the classes of the student's group for his tutor
     * or himself; ordered by day and start time.
     */
    static JsonObject getHorarios(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        boolean profesor = Datos.texto(u, "nivel").equalsIgnoreCase("profesor");
        JsonObject grupo = null;
        if (!profesor) {
            JsonObject alumno = d.alumnoDe(u, Datos.texto(req, "alumnoCode"), true);
            if (alumno == null) return Datos.error("El alumno no corresponde al usuario.");
            grupo = d.grupo(Datos.texto(alumno, "grupo"));
        }
        List<JsonObject> clases = new ArrayList<>();
        for (JsonElement e : d.lista("horarios")) {
            JsonObject c = e.getAsJsonObject();
            if (profesor ? Datos.texto(c, "profesor").equalsIgnoreCase(Datos.texto(u, "email"))
                    : Datos.texto(c, "grupo").equalsIgnoreCase(Datos.texto(grupo, "id"))) clases.add(c);
        }
        if (clases.isEmpty()) return Datos.error("No hay un horario registrado.");
        clases.sort(Comparator.comparingInt((JsonObject c) -> DIAS.indexOf(Datos.texto(c, "dia").toLowerCase()))
                .thenComparing(c -> Datos.texto(c, "inicio")));
        JsonArray lista = new JsonArray();
        for (JsonObject c : clases) {
            JsonObject g = d.grupo(Datos.texto(c, "grupo"));
            JsonObject maestro = d.usuario(Datos.texto(c, "profesor"));
            JsonObject x = new JsonObject();
            x.addProperty("dia", Datos.texto(c, "dia"));
            x.addProperty("materia", Datos.texto(c, "materia") + (profesor
                    ? " (" + Datos.texto(g, "grado") + "° " + Datos.texto(g, "grupo") + " " + Datos.texto(g, "nivel") + ")" : ""));
            x.addProperty("inicio", Datos.texto(c, "inicio"));
            x.addProperty("fin", Datos.texto(c, "fin"));
            x.addProperty("profesor", maestro == null ? Datos.texto(c, "profesor") : Datos.texto(maestro, "nombre"));
            lista.add(x);
        }
        JsonObject r = new JsonObject();
        r.add("horarios", lista);
        if (grupo != null) {
            for (JsonElement n : d.lista("horariosResumen")) {
                if (n.getAsString().equalsIgnoreCase(Datos.texto(grupo, "nivel"))) r.addProperty("horariosresumen", "1");
            }
        }
        return r;
    }
}

/*
 * Stand-in for the school's web service (the real one can't be had here): the tasks area
 * (tareas), worked out from the app's frmTareas, frmTareasMenuTutor and frmTareasDetalles. The
 * teacher's groups come from Avisos.getProfesorGrupos.
 *
 * A teacher gives a task to one of his groups (alumnoCode "all") or to one student of it, with a
 * delivery date (today or later), an optional scheduled date (from then on the students see it;
 * not after the delivery date), whether evidence (a photo) is required, and an optional attachment.
 * A tutor sees his students' tasks, a student his own. The student answers with a photo when
 * evidence is required, else with a comment; opening a task marks it seen.
 * State: list "tareas" (id, grupo, alumnoCode, profesor, descripcion, fecha_generada,
 * fecha_entrega, fecha_programada, requiere_evidencias "1"/"0", adjuntos [{adjunto}], vistas
 * [codigo], evidencias [{alumno, adjunto}]).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Tareas {
    static void registrar(Map<String, Accion> m) {
        m.put("getProfesorTarea", Tareas::getProfesorTarea);
        m.put("getTareasAlumno", Tareas::getTareasAlumno);
        m.put("getTareaEvidencia", Tareas::getTareaEvidencia);
        m.put("getTareaLeer", Tareas::getTareaLeer);
    }

    static JsonObject getProfesorTarea(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (u == null || !Avisos.esProfesor(u)) return Datos.error("Solo los profesores envían tareas.");
        JsonObject g = Avisos.grupoDe(d, u, Datos.texto(req, "grupo"), false);
        if (g == null) return Datos.error("El grupo no está entre los tuyos.");
        String codigo = Datos.texto(req, "alumnoCode");
        if (!codigo.equals("all") && !Avisos.incluye(g, codigo)) return Datos.error("El alumno no pertenece al grupo.");
        String contenido = Datos.texto(req, "contenido").trim();
        if (contenido.isEmpty()) return Datos.error("Escribe el contenido de la tarea.");
        String entrega = Datos.texto(req, "fecha_entrega"), programada = Datos.texto(req, "fecha_programada");
        if (Avisos.fecha(entrega) == null) return Datos.error("La fecha de entrega no es válida.");
        if (entrega.compareTo(d.hoy()) < 0) return Datos.error("La fecha de entrega ya pasó.");
        if (!programada.isEmpty() && (Avisos.fecha(programada) == null || programada.compareTo(d.hoy()) < 0 || programada.compareTo(entrega) > 0))
            return Datos.error("La fecha programada debe ir de hoy a la fecha de entrega.");

        JsonObject t = new JsonObject();
        int id = d.siguienteId("tareas");
        t.addProperty("id", id);
        t.addProperty("grupo", Datos.texto(g, "id"));
        t.addProperty("alumnoCode", codigo);
        t.addProperty("profesor", Datos.texto(u, "nombre"));
        t.addProperty("descripcion", contenido);
        t.addProperty("fecha_generada", d.ahora());
        t.addProperty("fecha_entrega", entrega);
        t.addProperty("fecha_programada", programada);
        t.addProperty("requiere_evidencias", Datos.texto(req, "requiere_evidencias").equals("1") ? "1" : "0");
        t.add("adjuntos", Avisos.adjuntos(d, "tarea" + id + "_", req));
        t.add("vistas", new JsonArray());
        t.add("evidencias", new JsonArray());
        d.lista("tareas").add(t);
        String para = codigo.equals("all") ? "al grupo " + Datos.texto(g, "grado") + " " + Datos.texto(g, "grupo") : "a " + Datos.texto(d.alumno(codigo), "nombre");
        return Datos.ok("La tarea se envió " + para + (programada.isEmpty() ? "." : "; la verá desde el " + programada + "."));
    }

    /** The student, when the user is his tutor or the student himself; else null. */
    private static JsonObject alumnoDe(Datos d, JsonObject req) {
        return d.alumnoDe(d.usuario(Datos.texto(req, "usuarioApp")), Datos.texto(req, "alumnoCode"), true);
    }

    /** The student's task with that id, if it is his and already published. */
    private static JsonObject tareaDe(Datos d, JsonObject alumno, String id) {
        for (JsonObject t : tareas(d, alumno)) {
            if (Datos.texto(t, "id").equals(id)) return t;
        }
        return null;
    }

    private static List<JsonObject> tareas(Datos d, JsonObject alumno) {
        List<JsonObject> r = new ArrayList<>();
        String codigo = Datos.texto(alumno, "codigo");
        for (JsonElement e : d.lista("tareas")) {
            JsonObject t = e.getAsJsonObject();
            boolean suya = Datos.texto(t, "grupo").equals(Datos.texto(alumno, "grupo"))
                    && (Datos.texto(t, "alumnoCode").equals("all") || Datos.texto(t, "alumnoCode").equals(codigo));
            String programada = Datos.texto(t, "fecha_programada");
            if (suya && (programada.isEmpty() || programada.compareTo(d.hoy()) <= 0)) r.add(t);
        }
        return r;
    }

    private static boolean contestada(JsonObject t, String codigo) {
        for (JsonElement e : t.getAsJsonArray("evidencias")) {
            if (Datos.texto(e.getAsJsonObject(), "alumno").equals(codigo)) return true;
        }
        return false;
    }

    /** The student's tasks, latest delivery first; with fecha_inicial/fecha_final only those whose tipo_fecha date lies in the range. */
    static JsonObject getTareasAlumno(Datos d, JsonObject req) {
        JsonObject alumno = alumnoDe(d, req);
        if (alumno == null) return Datos.error("No tienes acceso a las tareas de este alumno.");
        String inicio = Datos.texto(req, "fecha_inicial"), fin = Datos.texto(req, "fecha_final");
        String error = Avisos.errorRango(inicio, fin);
        if (error != null) return Datos.error(error);
        String campo = Datos.texto(req, "tipo_fecha").equals("generada") ? "fecha_generada" : "fecha_entrega";
        String codigo = Datos.texto(alumno, "codigo");
        List<JsonObject> lista = tareas(d, alumno);
        lista.sort((a, b) -> Datos.texto(b, "fecha_entrega").compareTo(Datos.texto(a, "fecha_entrega")));
        JsonArray r = new JsonArray();
        for (JsonObject t : lista) {
            if (!Avisos.enRango(Datos.texto(t, campo), inicio, fin)) continue;
            JsonObject x = new JsonObject();
            for (String c : new String[]{"id", "fecha_entrega", "profesor", "descripcion", "requiere_evidencias", "fecha_generada"}) x.addProperty(c, Datos.texto(t, c));
            x.addProperty("vista", t.getAsJsonArray("vistas").contains(new JsonPrimitive(codigo)) ? "1" : "0");
            x.addProperty("evidencias", contestada(t, codigo) ? "1" : "0");
            if (t.getAsJsonArray("adjuntos").size() > 0) x.add("adjuntos", d.expandir(t.get("adjuntos")));
            r.add(x);
        }
        JsonObject res = new JsonObject();
        res.add("tareas", r);
        return res;
    }

    /** A photo (required when the task asks for evidence) or a comment (required otherwise). */
    static JsonObject getTareaEvidencia(Datos d, JsonObject req) {
        JsonObject alumno = alumnoDe(d, req);
        if (alumno == null) return Datos.error("No tienes acceso a las tareas de este alumno.");
        JsonObject t = tareaDe(d, alumno, Datos.texto(req, "id"));
        if (t == null) return Datos.error("La tarea no existe.");
        boolean evidencia = Datos.texto(t, "requiere_evidencias").equals("1");
        if (evidencia && Datos.texto(req, "imagen").isEmpty()) return Datos.error("Falta la foto de la evidencia.");
        if (!evidencia && Datos.texto(req, "comentario").trim().isEmpty()) return Datos.error("Escribe un comentario.");
        String codigo = Datos.texto(alumno, "codigo");
        JsonObject e = new JsonObject();
        e.addProperty("alumno", codigo);
        JsonArray adjunto = evidencia ? Avisos.adjuntos(d, "tarea" + Datos.texto(t, "id") + "_" + codigo + "_", req) : new JsonArray();
        if (adjunto.size() > 0) e.add("adjunto", adjunto.get(0).getAsJsonObject().get("adjunto"));
        t.getAsJsonArray("evidencias").add(e);
        if (!t.getAsJsonArray("vistas").contains(new JsonPrimitive(codigo))) t.getAsJsonArray("vistas").add(codigo);
        return Datos.ok(evidencia ? "La evidencia se envió al profesor." : "El comentario se envió al profesor.");
    }

    static JsonObject getTareaLeer(Datos d, JsonObject req) {
        JsonObject alumno = alumnoDe(d, req);
        if (alumno == null) return Datos.error("No tienes acceso a las tareas de este alumno.");
        JsonObject t = tareaDe(d, alumno, Datos.texto(req, "tarea"));
        if (t == null) return Datos.error("La tarea no existe.");
        String codigo = Datos.texto(alumno, "codigo");
        if (!t.getAsJsonArray("vistas").contains(new JsonPrimitive(codigo))) t.getAsJsonArray("vistas").add(codigo);
        return Datos.ok("Tarea vista.");
    }
}

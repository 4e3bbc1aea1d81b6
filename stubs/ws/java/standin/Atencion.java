/*
 * Stand-in for the school's web service (the real one can't be had here): parent meetings
 * ("Atención a padres"). getAtencionProfesor, getAtencionEliminar, getAtencionAreas,
 * getAtencionAreasAgendar, getAtencion, getAtencionSolicitar and getAtencionAgendar, worked out
 * from the app's frmAtencionPadres, frmAtencionPadresOtros and frmAtencionPadresProfesores.
 *
 * Seed "atencion" items: id, area (profesor, coordinacion, direccion, administrativo,
 * psicopedagogia), responsable (staff email), grupo (teacher slots: the group they are
 * offered to), fecha, estado (disponible, agendada, solicitud) and, once booked or requested,
 * alumno (code), tutor (email), motivo and fechaRegistro. A request to a teacher is an item with
 * estado "solicitud" and no fecha.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Atencion {
    static final String DISPONIBLE = "disponible";
    static final String AGENDADA = "agendada";
    static final String SOLICITUD = "solicitud";

    static void registrar(Map<String, Accion> m) {
        m.put("getAtencionProfesor", Atencion::getAtencionProfesor);
        m.put("getAtencionEliminar", Atencion::getAtencionEliminar);
        m.put("getAtencionAreas", Atencion::getAtencionAreas);
        m.put("getAtencionAreasAgendar", Atencion::getAtencionAreasAgendar);
        m.put("getAtencion", Atencion::getAtencion);
        m.put("getAtencionSolicitar", Atencion::getAtencionSolicitar);
        m.put("getAtencionAgendar", Atencion::getAtencionAgendar);
    }

    /** The area's name as people read it; "" for an unknown code. */
    static String nombreArea(String area) {
        switch (area) {
            case "profesor": return "Profesor";
            case "coordinacion": return "Coordinación";
            case "direccion": return "Dirección";
            case "administrativo": return "Área Administrativa";
            case "psicopedagogia": return "Psicopedagogía";
            default: return "";
        }
    }

    /** The slots, bookings and requests the staff member usuarioApp attends. */
    static JsonObject getAtencionProfesor(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (u == null || !esPersonal(u)) return Datos.error("Tu usuario no atiende citas de Atención a Padres.");
        return listado(d, u);
    }

    /** Removes a free slot of usuarioApp and answers with the list as it is now. */
    static JsonObject getAtencionEliminar(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (u == null || !esPersonal(u)) return Datos.error("Tu usuario no atiende citas de Atención a Padres.");
        JsonObject slot = d.buscar("atencion", "id", Datos.texto(req, "id"));
        if (slot == null || !Datos.texto(slot, "responsable").equalsIgnoreCase(Datos.texto(u, "email")))
            return Datos.error("La hora indicada no existe.");
        if (!DISPONIBLE.equals(Datos.texto(slot, "estado")))
            return Datos.error("La hora del " + Datos.texto(slot, "fecha") + " ya tiene una cita agendada y no se puede eliminar.");
        d.lista("atencion").remove(slot);
        return listado(d, u);
    }

    /** Free slots of an area for a tutor's student. */
    static JsonObject getAtencionAreas(Datos d, JsonObject req) {
        String area = Datos.texto(req, "area");
        if (area.equals("profesor") || nombreArea(area).isEmpty()) return Datos.error("Área de atención no válida.");
        String problema = problemaTutor(d, req);
        if (problema != null) return Datos.error(problema);
        JsonArray disponibles = new JsonArray();
        for (JsonObject s : libres(d, area, null, null)) disponibles.add(opcion(d, s, false));
        JsonObject r = new JsonObject();
        r.add("disponibles", disponibles);
        return r;
    }

    /** Books a free slot of the area for the tutor's student. */
    static JsonObject getAtencionAreasAgendar(Datos d, JsonObject req) {
        String area = Datos.texto(req, "area");
        if (area.equals("profesor") || nombreArea(area).isEmpty()) return Datos.error("Área de atención no válida.");
        String problema = problemaTutor(d, req);
        if (problema != null) return Datos.error(problema);
        JsonObject slot = d.buscar("atencion", "id", Datos.texto(req, "atencionCode"));
        if (slot == null || !Datos.texto(slot, "area").equals(area)) return Datos.error("El horario seleccionado no existe.");
        return agendar(d, req, slot);
    }

    /**
     * For the student's teachers: their free slots offered to the student's group when there are
     * any ("disponibles"), else the teachers themselves, to ask for a meeting ("profesores").
     */
    static JsonObject getAtencion(Datos d, JsonObject req) {
        String problema = problemaTutor(d, req);
        if (problema != null) return Datos.error(problema);
        JsonObject alumno = d.alumno(Datos.texto(req, "alumnoCode"));
        List<JsonObject> profesores = profesores(d, alumno);
        if (profesores.isEmpty()) return Datos.error(Datos.texto(alumno, "nombre") + " no tiene profesores asignados.");
        List<JsonObject> libres = libres(d, "profesor", profesores, Datos.texto(alumno, "grupo"));
        JsonObject r = new JsonObject();
        JsonArray lista = new JsonArray();
        if (!libres.isEmpty()) {
            for (JsonObject s : libres) lista.add(opcion(d, s, true));
            r.add("disponibles", lista);
        } else {
            for (JsonObject p : profesores) {
                JsonObject o = new JsonObject();
                o.addProperty("id", Datos.texto(p, "id"));
                o.addProperty("nombre", Datos.texto(p, "nombre"));
                lista.add(o);
            }
            r.add("profesores", lista);
        }
        return r;
    }

    /** Stores a request for a meeting with one of the student's teachers. */
    static JsonObject getAtencionSolicitar(Datos d, JsonObject req) {
        String problema = problemaTutor(d, req);
        if (problema != null) return Datos.error(problema);
        JsonObject alumno = d.alumno(Datos.texto(req, "alumnoCode"));
        JsonObject profesor = null;
        for (JsonObject p : profesores(d, alumno)) {
            if (Datos.texto(p, "id").equals(Datos.texto(req, "profesor"))) profesor = p;
        }
        if (profesor == null) return Datos.error("El profesor seleccionado no imparte clase a " + Datos.texto(alumno, "nombre") + ".");
        String motivo = Datos.texto(req, "comentario").trim();
        if (motivo.isEmpty()) return Datos.error("Indica el motivo de la cita.");
        JsonObject s = new JsonObject();
        s.addProperty("id", d.siguienteId("atencion"));
        s.addProperty("area", "profesor");
        s.addProperty("responsable", Datos.texto(profesor, "email"));
        s.addProperty("grupo", Datos.texto(alumno, "grupo"));
        s.addProperty("fecha", "");
        s.addProperty("estado", SOLICITUD);
        s.addProperty("alumno", Datos.texto(alumno, "codigo"));
        s.addProperty("tutor", Datos.texto(d.usuario(Datos.texto(req, "usuarioApp")), "email"));
        s.addProperty("motivo", motivo);
        s.addProperty("fechaRegistro", d.ahora());
        d.lista("atencion").add(s);
        return Datos.ok("Se envió tu solicitud de cita a " + Datos.texto(profesor, "nombre") + ". Te contactará para acordar la fecha.");
    }

    /** Books a free slot a teacher of the student offered to the student's group. */
    static JsonObject getAtencionAgendar(Datos d, JsonObject req) {
        String problema = problemaTutor(d, req);
        if (problema != null) return Datos.error(problema);
        JsonObject alumno = d.alumno(Datos.texto(req, "alumnoCode"));
        JsonObject slot = null;
        for (JsonObject s : libres(d, "profesor", profesores(d, alumno), Datos.texto(alumno, "grupo"))) {
            if (Datos.texto(s, "id").equals(Datos.texto(req, "atencionCode"))) slot = s;
        }
        if (slot == null) return Datos.error("El horario seleccionado ya no está disponible.");
        return agendar(d, req, slot);
    }

    private static JsonObject agendar(Datos d, JsonObject req, JsonObject slot) {
        if (!DISPONIBLE.equals(Datos.texto(slot, "estado"))) return Datos.error("El horario seleccionado ya no está disponible.");
        String motivo = Datos.texto(req, "comentario").trim();
        if (motivo.isEmpty()) return Datos.error("Indica el motivo de la cita.");
        JsonObject alumno = d.alumno(Datos.texto(req, "alumnoCode"));
        slot.addProperty("estado", AGENDADA);
        slot.addProperty("alumno", Datos.texto(alumno, "codigo"));
        slot.addProperty("tutor", Datos.texto(d.usuario(Datos.texto(req, "usuarioApp")), "email"));
        slot.addProperty("motivo", motivo);
        slot.addProperty("fechaRegistro", d.ahora());
        return Datos.ok("Se agendó la cita de " + Datos.texto(alumno, "nombre") + " con " + quien(d, slot) + " el " + Datos.texto(slot, "fecha") + ".");
    }

    /** null when usuarioApp is a tutor of alumnoCode, else why not. */
    private static String problemaTutor(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (u == null || !Datos.texto(u, "nivel").equalsIgnoreCase("tutor")) return "Solo un tutor puede agendar citas de Atención a Padres.";
        String codigo = Datos.texto(req, "alumnoCode");
        if (d.alumnoDe(u, codigo, false) == null) return "El alumno no está asignado a tu cuenta.";
        return null;
    }

    /** Staff who attend parents: teachers, direction, coordination, supervision, psychopedagogy. */
    private static boolean esPersonal(JsonObject u) {
        String n = Datos.texto(u, "nivel").toLowerCase();
        return n.equals("profesor") || n.equals("director") || n.startsWith("coordinador") || n.startsWith("supervisor") || n.equals("psicopedagogia");
    }

    /** Teachers whose groups include the student's group. */
    private static List<JsonObject> profesores(Datos d, JsonObject alumno) {
        List<JsonObject> r = new ArrayList<>();
        String grupo = Datos.texto(alumno, "grupo");
        for (JsonElement e : d.lista("usuarios")) {
            JsonObject u = e.getAsJsonObject();
            if (Datos.texto(u, "nivel").equalsIgnoreCase("profesor") && u.has("grupos")
                    && u.getAsJsonArray("grupos").toString().contains("\"" + grupo + "\"")) r.add(u);
        }
        return r;
    }

    /** Free slots of the area, sorted by date; for teachers only those of these teachers offered to the group. */
    private static List<JsonObject> libres(Datos d, String area, List<JsonObject> de, String grupo) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : d.lista("atencion")) {
            JsonObject s = e.getAsJsonObject();
            if (!Datos.texto(s, "area").equals(area) || !DISPONIBLE.equals(Datos.texto(s, "estado"))) continue;
            if (de != null) {
                boolean suyo = false;
                for (JsonObject p : de) suyo |= Datos.texto(p, "email").equalsIgnoreCase(Datos.texto(s, "responsable"));
                if (!suyo || !Datos.texto(s, "grupo").equalsIgnoreCase(grupo)) continue;
            }
            r.add(s);
        }
        r.sort((a, b) -> Datos.texto(a, "fecha").compareTo(Datos.texto(b, "fecha")));
        return r;
    }

    private static JsonObject opcion(Datos d, JsonObject s, boolean conProfesor) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Datos.texto(s, "id"));
        o.addProperty("fecha", Datos.texto(s, "fecha"));
        if (conProfesor) o.addProperty("profesor", quien(d, s));
        return o;
    }

    /** The name of the staff member who attends the slot. */
    private static String quien(Datos d, JsonObject s) {
        return Datos.texto(d.usuario(Datos.texto(s, "responsable")), "nombre");
    }

    /** The reply with the staff member's items as frmAtencionPadres lists them. */
    private static JsonObject listado(Datos d, JsonObject u) {
        JsonArray listado = new JsonArray();
        for (JsonElement e : d.lista("atencion")) {
            JsonObject s = e.getAsJsonObject();
            if (!Datos.texto(s, "responsable").equalsIgnoreCase(Datos.texto(u, "email"))) continue;
            String estado = Datos.texto(s, "estado");
            JsonObject o = new JsonObject();
            o.addProperty("id", Datos.texto(s, "id"));
            o.addProperty("area", nombreArea(Datos.texto(s, "area")));
            o.addProperty("fecha_disponible", SOLICITUD.equals(estado) ? "Por acordar" : Datos.texto(s, "fecha"));
            o.addProperty("profesor", Datos.texto(u, "nombre"));
            o.addProperty("tutor", Datos.texto(d.usuario(Datos.texto(s, "tutor")), "nombre"));
            o.addProperty("alumno", Datos.texto(d.alumno(Datos.texto(s, "alumno")), "nombre"));
            o.addProperty("informacion", Datos.texto(s, "motivo"));
            o.addProperty("comentario", DISPONIBLE.equals(estado) ? "Hora Disponible" : SOLICITUD.equals(estado) ? "Solicitud de cita" : "Cita agendada");
            listado.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("listado", listado);
        return r;
    }
}

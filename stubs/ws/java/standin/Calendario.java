/*
 * Stand-in for the school's web service (the real one can't be had here): the school calendar.
 * getCalendario, getCalendarioNiveles, getCalendarioAgregar and getCalendarioEliminar, worked out
 * from the app's frmCalendarioEscolar and frmCalendarioAdministrar.
 *
 * Seed "calendario" items: id, nivel, grado, grupo (a group id), tipo (A aviso, I aviso interno,
 * P pago), fecha (yyyy-MM-dd), descripcion. An empty nivel reaches every level, an empty grado the
 * whole level, an empty grupo the whole grade. Internal notices (I) reach staff only; staff see
 * every entry. Adding and deleting need the user's appCalendarioEditar "1".
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Calendario {
    static final String TODOS = "Todos los niveles";

    static void registrar(Map<String, Accion> m) {
        m.put("getCalendario", Calendario::getCalendario);
        m.put("getCalendarioNiveles", Calendario::getCalendarioNiveles);
        m.put("getCalendarioAgregar", Calendario::getCalendarioAgregar);
        m.put("getCalendarioEliminar", Calendario::getCalendarioEliminar);
    }

    /**
     * The entries that reach the user: for a tutor or student, those of the student's group
     * (alumnoCode; a tutor only for their own students) without internal notices; for staff,
     * all. "hoy" is the server's date.
     */
    static JsonObject getCalendario(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        String rol = Datos.texto(u, "nivel");
        JsonObject grupo = null;
        if (rol.equalsIgnoreCase("tutor") || rol.equalsIgnoreCase("alumno")) {
            String codigo = Datos.texto(req, "alumnoCode");
            JsonObject alumno = d.alumnoDe(u, codigo, true);
            if (alumno == null) return Datos.error("El alumno " + codigo + " no está asignado a tu cuenta.");
            grupo = d.grupo(Datos.texto(alumno, "grupo"));
        }
        JsonArray calendario = new JsonArray();
        for (JsonObject e : ordenadas(d)) {
            if (grupo != null && (Datos.texto(e, "tipo").equals("I") || !alcanza(e, grupo))) continue;
            JsonObject x = new JsonObject();
            x.add("id", e.get("id"));
            x.add("fecha", e.get("fecha"));
            x.add("tipo", e.get("tipo"));
            x.add("descripcion", e.get("descripcion"));
            calendario.add(x);
        }
        JsonObject r = new JsonObject();
        r.add("calendario", calendario);
        r.addProperty("hoy", d.hoy());
        return r;
    }

    /** Whether an entry reaches a group: all levels, the group's level, its grade, or the group itself. */
    static boolean alcanza(JsonObject e, JsonObject grupo) {
        String nivel = Datos.texto(e, "nivel"), grado = Datos.texto(e, "grado"), id = Datos.texto(e, "grupo");
        if (nivel.isEmpty()) return true;
        if (!nivel.equalsIgnoreCase(Datos.texto(grupo, "nivel"))) return false;
        if (grado.isEmpty()) return true;
        if (!grado.equalsIgnoreCase(Datos.texto(grupo, "grado"))) return false;
        return id.isEmpty() || id.equalsIgnoreCase(Datos.texto(grupo, "id"));
    }

    /** The school's groups as level/grade/group rows, after an all-levels row; plus the entries. */
    static JsonObject getCalendarioNiveles(Datos d, JsonObject req) {
        JsonObject error = editor(d, req);
        if (error != null) return error;
        JsonArray niveles = new JsonArray();
        JsonObject todos = new JsonObject();
        todos.addProperty("nivel", TODOS);
        todos.addProperty("grado", "Todos los grados");
        todos.addProperty("grupo", "Todos los grupos");
        todos.addProperty("id", "");
        niveles.add(todos);
        for (JsonElement x : d.lista("grupos")) {
            JsonObject g = x.getAsJsonObject();
            JsonObject n = new JsonObject();
            for (String c : new String[]{"nivel", "grado", "grupo", "id"}) n.add(c, g.get(c));
            niveles.add(n);
        }
        JsonObject r = new JsonObject();
        r.add("niveles", niveles);
        r.add("calendario", listado(d));
        return r;
    }

    /** Stores an entry after checking the date, type, text and that level, grade and group exist together. */
    static JsonObject getCalendarioAgregar(Datos d, JsonObject req) {
        JsonObject error = editor(d, req);
        if (error != null) return error;
        String nivel = Datos.texto(req, "cal_nivel").trim(), grado = Datos.texto(req, "cal_grado").trim();
        String grupo = Datos.texto(req, "cal_grupo").trim(), fecha = Datos.texto(req, "cal_fecha").trim();
        String tipo = Datos.texto(req, "cal_tipo").trim(), descripcion = Datos.texto(req, "cal_descripcion").trim();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            f.parse(fecha);
        } catch (ParseException e) {
            return Datos.error("La fecha " + fecha + " no es válida.");
        }
        if (!tipo.matches("[AIP]")) return Datos.error("El tipo " + tipo + " no es válido.");
        if (descripcion.isEmpty()) return Datos.error("Falta la descripción.");
        if (grado.isEmpty() && !grupo.isEmpty() || nivel.isEmpty() && !grado.isEmpty()) return Datos.error("Grupo sin grado o grado sin nivel.");
        if (!nivel.isEmpty()) {
            boolean existe = false;
            for (JsonElement x : d.lista("grupos")) {
                JsonObject g = x.getAsJsonObject();
                existe |= Datos.texto(g, "nivel").equalsIgnoreCase(nivel)
                        && (grado.isEmpty() || Datos.texto(g, "grado").equalsIgnoreCase(grado))
                        && (grupo.isEmpty() || Datos.texto(g, "id").equalsIgnoreCase(grupo));
            }
            if (!existe) return Datos.error("No existe " + (nivel + " " + grado + " " + grupo).trim() + ".");
        }
        JsonObject e = new JsonObject();
        e.addProperty("id", d.siguienteId("calendario"));
        e.addProperty("nivel", nivel);
        e.addProperty("grado", grado);
        e.addProperty("grupo", grupo);
        e.addProperty("tipo", tipo);
        e.addProperty("fecha", fecha);
        e.addProperty("descripcion", descripcion);
        d.lista("calendario").add(e);
        JsonObject r = Datos.ok("Información agregada al Calendario.");
        r.add("calendario", listado(d));
        return r;
    }

    static JsonObject getCalendarioEliminar(Datos d, JsonObject req) {
        JsonObject error = editor(d, req);
        if (error != null) return error;
        String id = Datos.texto(req, "id");
        JsonArray lista = d.lista("calendario");
        for (int i = 0; i < lista.size(); i++) {
            if (Datos.texto(lista.get(i).getAsJsonObject(), "id").equals(id)) {
                lista.remove(i);
                JsonObject r = Datos.ok("Registro eliminado.");
                r.add("calendario", listado(d));
                return r;
            }
        }
        return Datos.error("El registro " + id + " no existe.");
    }

    /** An error unless usuarioApp may edit the calendar. */
    private static JsonObject editor(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (u == null || !Datos.texto(u, "appCalendarioEditar").equals("1"))
            return Datos.error("No tienes permiso para administrar el Calendario.");
        return null;
    }

    /** Every entry by date for the management list: id, and a descripcion telling date, reach, type and text. */
    private static JsonArray listado(Datos d) {
        JsonArray r = new JsonArray();
        for (JsonObject e : ordenadas(d)) {
            JsonObject g = d.grupo(Datos.texto(e, "grupo"));
            String alcance = Datos.texto(e, "nivel").isEmpty() ? TODOS
                    : (Datos.texto(e, "nivel") + " " + Datos.texto(e, "grado") + " " + Datos.texto(g, "grupo")).trim();
            String tipo = Datos.texto(e, "tipo");
            tipo = tipo.equals("I") ? "Aviso Interno" : tipo.equals("P") ? "Pago" : "Aviso";
            JsonObject x = new JsonObject();
            x.add("id", e.get("id"));
            x.addProperty("descripcion", Datos.texto(e, "fecha") + " · " + alcance + " · " + tipo + ": " + Datos.texto(e, "descripcion"));
            r.add(x);
        }
        return r;
    }

    private static List<JsonObject> ordenadas(Datos d) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement x : d.lista("calendario")) l.add(x.getAsJsonObject());
        l.sort(Comparator.comparing((JsonObject e) -> Datos.texto(e, "fecha")).thenComparing(e -> e.get("id").getAsInt()));
        return l;
    }
}

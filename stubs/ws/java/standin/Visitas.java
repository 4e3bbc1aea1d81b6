/*
 * Stand-in for the school's web service (the real one can't be had here): the access-control area
 * (visits), worked out from the app's frmVisitas, frmVisitasPadres, frmVisitasExternas and
 * frmVisitasDentro.
 *
 * Visits are kept in the "visitas" list: id, tipo ("tutor" or "externo"), email (tutor only),
 * nombre, areas (the school's "areas" names), comentario, ine (the ID photo's URL, external only),
 * entrada, vigilante (the guard who let the visitor in) and salida ("" while inside).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Visitas {
    static void registrar(Map<String, Accion> m) {
        m.put("getVisitaAlumnosListado", Visitas::getVisitaAlumnosListado);
        m.put("getVisitaPadres", Visitas::getVisitaPadres);
        m.put("getVisitaExterna", Visitas::getVisitaExterna);
        m.put("getVisitaDentro", Visitas::getVisitaDentro);
        m.put("getVisitaSalida", Visitas::getVisitaSalida);
    }

    /** The tutor a parent's QR names (usuario): nombre, email and the students (nivel, matricula, nombre). */
    static JsonObject getVisitaAlumnosListado(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        JsonObject tutor = d.usuario(Datos.texto(req, "usuario"));
        if (tutor == null || !Datos.texto(tutor, "nivel").equalsIgnoreCase("tutor"))
            return Datos.error("El código QR no corresponde a un padre de familia registrado.");
        JsonArray listado = new JsonArray();
        if (tutor.has("alumnos")) {
            for (JsonElement c : tutor.getAsJsonArray("alumnos")) {
                JsonObject tag = d.alumnoTag(c.getAsString());
                JsonObject a = new JsonObject();
                a.addProperty("nivel", tag.get("nivel").getAsString() + " " + tag.get("grado").getAsString() + "° " + tag.get("grupo").getAsString());
                a.add("matricula", tag.get("matricula"));
                a.add("nombre", tag.get("nombre"));
                listado.add(a);
            }
        }
        JsonObject r = new JsonObject();
        r.add("nombre", tutor.get("nombre"));
        r.add("email", tutor.get("email"));
        r.add("listado", listado);
        return r;
    }

    /** Registers a tutor's entry (email) to the areas ("A###B") with a comment. */
    static JsonObject getVisitaPadres(Datos d, JsonObject req) {
        JsonObject guardia = d.usuarioApp(req);
        if (guardia.has("error")) return guardia;
        JsonObject tutor = d.usuario(Datos.texto(req, "email"));
        if (tutor == null || !Datos.texto(tutor, "nivel").equalsIgnoreCase("tutor"))
            return Datos.error("El padre de familia " + Datos.texto(req, "email") + " no está registrado.");
        JsonObject v = nueva(d, req, guardia, "tutor", Datos.texto(tutor, "nombre"));
        if (v.has("error")) return v;
        v.addProperty("email", Datos.texto(tutor, "email"));
        return registrada(d, v);
    }

    /** Registers an external visitor: nombre, areas, comentarios and the ID photo (imagenINE, base64). */
    static JsonObject getVisitaExterna(Datos d, JsonObject req) {
        JsonObject guardia = d.usuarioApp(req);
        if (guardia.has("error")) return guardia;
        String nombre = Datos.texto(req, "nombre").trim();
        if (nombre.isEmpty()) return Datos.error("Falta el nombre del visitante.");
        String ine = Datos.texto(req, "imagenINE");
        byte[] foto = ine.isEmpty() ? new byte[0] : Datos.base64(ine);
        if (foto.length == 0) return Datos.error("Falta la foto de la identificación.");
        JsonObject v = nueva(d, req, guardia, "externo", nombre);
        if (v.has("error")) return v;
        v.addProperty("ine", d.guardarArchivo("visita_" + v.get("id").getAsInt() + "_ine.jpg", foto));
        return registrada(d, v);
    }

    /** The visits still inside (no exit yet). */
    static JsonObject getVisitaDentro(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        JsonArray pendientes = new JsonArray();
        for (JsonElement e : d.lista("visitas")) {
            JsonObject v = e.getAsJsonObject();
            if (!Datos.texto(v, "salida").isEmpty()) continue;
            JsonObject p = new JsonObject();
            p.add("id", v.get("id"));
            p.addProperty("vigilante", Datos.texto(v, "vigilante"));
            p.addProperty("entrada", Datos.texto(v, "entrada"));
            p.addProperty("nombre", Datos.texto(v, "nombre"));
            p.addProperty("area", String.join(", ", areas(v)));
            p.addProperty("estutor", Datos.texto(v, "tipo").equals("tutor") ? "Sí" : "No");
            p.addProperty("comentario", Datos.texto(v, "comentario"));
            pendientes.add(p);
        }
        JsonObject r = new JsonObject();
        r.add("pendientes", pendientes);
        return r;
    }

    /** Registers the exit of the visit id. */
    static JsonObject getVisitaSalida(Datos d, JsonObject req) {
        JsonObject guardia = d.usuarioApp(req);
        if (guardia.has("error")) return guardia;
        JsonObject v = d.buscar("visitas", "id", Datos.texto(req, "id"));
        if (v == null) return Datos.error("La visita " + Datos.texto(req, "id") + " no está registrada.");
        if (!Datos.texto(v, "salida").isEmpty())
            return Datos.error("La salida de " + Datos.texto(v, "nombre") + " ya se registró el " + Datos.texto(v, "salida") + ".");
        v.addProperty("salida", d.ahora());
        return Datos.ok("Se registró la salida de " + Datos.texto(v, "nombre") + ".");
    }

    /** A visit with the request's areas and comment, or an error when an area is not the school's. */
    private static JsonObject nueva(Datos d, JsonObject req, JsonObject guardia, String tipo, String nombre) {
        JsonArray areas = new JsonArray();
        JsonArray escuela = d.escuela().getAsJsonArray("areas");
        for (String a : Datos.texto(req, "area").split("###")) {
            boolean existe = false;
            for (JsonElement e : escuela) existe |= Datos.texto(e.getAsJsonObject(), "area").equals(a);
            if (!existe) return Datos.error("El área \"" + a + "\" no existe.");
            areas.add(a);
        }
        JsonObject v = new JsonObject();
        v.addProperty("id", d.siguienteId("visitas"));
        v.addProperty("tipo", tipo);
        v.addProperty("nombre", nombre);
        v.add("areas", areas);
        v.addProperty("comentario", Datos.texto(req, "comentarios").trim());
        v.addProperty("entrada", d.ahora());
        v.addProperty("vigilante", Datos.texto(guardia, "nombre"));
        v.addProperty("salida", "");
        return v;
    }

    private static JsonObject registrada(Datos d, JsonObject v) {
        d.lista("visitas").add(v);
        return Datos.ok("Se registró la entrada de " + Datos.texto(v, "nombre") + " a " + String.join(", ", areas(v)) + ".");
    }

    private static List<String> areas(JsonObject v) {
        List<String> l = new ArrayList<>();
        if (v.has("areas")) v.getAsJsonArray("areas").forEach(a -> l.add(a.getAsString()));
        return l;
    }
}

/*
 * Stand-in for the school's web service (the real one can't be had here): comments and
 * suggestions. getChatList, getDudasSugerencias, getComentariosListado and
 * getComentariosRespuesta, worked out from the app's frmComentarios, frmComentariosConsulta and
 * frmComentariosDetalles.
 *
 * Seed "comentariosAreas" items: codigo, area (name), para (roles that may write to it), atiende
 * (roles that read and answer it; a profesor only sees comments about students of his groups).
 * Seed/stored "comentarios" items: id, area (codigo), fecha, usuario (author's email), alumno
 * (student code), comentario, adjunto (URL or ""), respuesta ("" = unanswered), adjuntorespuesta.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class Comentarios {
    static void registrar(Map<String, Accion> m) {
        m.put("getChatList", Comentarios::getChatList);
        m.put("getDudasSugerencias", Comentarios::getDudasSugerencias);
        m.put("getComentariosListado", Comentarios::getComentariosListado);
        m.put("getComentariosRespuesta", Comentarios::getComentariosRespuesta);
    }

    /** The areas the user's role may write to, as "Área=codigo#Área2=codigo2". */
    static JsonObject getChatList(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        if (d.alumnoDe(u, Datos.texto(req, "alumnoCode"), true) == null) return Datos.error("El alumno no corresponde al usuario.");
        StringBuilder lista = new StringBuilder();
        for (JsonElement e : d.lista("comentariosAreas")) {
            JsonObject a = e.getAsJsonObject();
            if (!contiene(a.getAsJsonArray("para"), Datos.texto(u, "nivel"))) continue;
            lista.append(lista.length() == 0 ? "" : "#").append(Datos.texto(a, "area")).append('=').append(Datos.texto(a, "codigo"));
        }
        if (lista.length() == 0) return Datos.error("No hay áreas disponibles para comentarios.");
        JsonObject r = new JsonObject();
        r.addProperty("chatlist", lista.toString());
        return r;
    }

    /** Stores the comment of a tutor or student about one of his students, with its photo. */
    static JsonObject getDudasSugerencias(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        JsonObject alumno = d.alumnoDe(u, Datos.texto(req, "alumnoCode"), true);
        if (alumno == null) return Datos.error("El alumno no corresponde al usuario.");
        JsonObject area = d.buscar("comentariosAreas", "codigo", Datos.texto(req, "area"));
        if (area == null || !contiene(area.getAsJsonArray("para"), Datos.texto(u, "nivel"))) return Datos.error("Seleccione un área válida.");
        String texto = Datos.texto(req, "comentarios").trim();
        if (texto.isEmpty()) return Datos.error("Introduzca un comentario");
        int id = d.siguienteId("comentarios");
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("area", Datos.texto(area, "codigo"));
        c.addProperty("fecha", d.ahora());
        c.addProperty("usuario", Datos.texto(u, "email"));
        c.addProperty("alumno", Datos.texto(alumno, "codigo"));
        c.addProperty("comentario", texto);
        c.addProperty("adjunto", guardarImagen(d, req, "comentario_" + id + "_"));
        c.addProperty("respuesta", "");
        c.addProperty("adjuntorespuesta", "");
        d.lista("comentarios").add(c);
        return Datos.ok("Tu comentario se envió a " + Datos.texto(area, "area") + ".");
    }

    /** The comments of the areas the user's role attends, newest first. */
    static JsonObject getComentariosListado(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        JsonArray lista = new JsonArray();
        JsonArray todos = d.lista("comentarios");
        for (int i = todos.size() - 1; i >= 0; i--) {
            JsonObject c = todos.get(i).getAsJsonObject();
            if (!atiende(d, u, c)) continue;
            JsonObject autor = d.usuario(Datos.texto(c, "usuario"));
            JsonObject alumno = d.alumno(Datos.texto(c, "alumno"));
            boolean tutor = Datos.texto(autor, "nivel").equalsIgnoreCase("tutor");
            JsonObject x = new JsonObject();
            x.addProperty("id", c.get("id").getAsInt());
            x.addProperty("area", Datos.texto(d.buscar("comentariosAreas", "codigo", Datos.texto(c, "area")), "area"));
            x.addProperty("fecha", Datos.texto(c, "fecha"));
            x.addProperty("tutor", tutor ? Datos.texto(autor, "email") : Datos.texto(alumno, "matricula"));
            x.addProperty("tutornombre", tutor ? Datos.texto(autor, "nombre") + " (" + Datos.texto(alumno, "nombre") + ")" : Datos.texto(alumno, "nombre"));
            x.addProperty("comentario", Datos.texto(c, "comentario"));
            x.addProperty("adjunto", Datos.texto(c, "adjunto"));
            x.addProperty("adjuntorespuesta", Datos.texto(c, "adjuntorespuesta"));
            x.addProperty("respuesta", Datos.texto(c, "respuesta"));
            x.addProperty("estutor", tutor ? "1" : "0");
            lista.add(x);
        }
        JsonObject r = new JsonObject();
        r.add("comentarios", lista);
        return r;
    }

    /** Stores the answer (with its photo) to an unanswered comment the user attends. */
    static JsonObject getComentariosRespuesta(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        JsonObject c = d.buscar("comentarios", "id", Datos.texto(req, "id"));
        if (c == null || !atiende(d, u, c)) return Datos.error("El comentario no existe.");
        if (!Datos.texto(c, "respuesta").trim().isEmpty()) return Datos.error("El comentario ya fue respondido.");
        String respuesta = Datos.texto(req, "respuesta").trim();
        if (respuesta.isEmpty()) return Datos.error("Introduzca la respuesta");
        c.addProperty("respuesta", respuesta);
        c.addProperty("adjuntorespuesta", guardarImagen(d, req, "respuesta_" + Datos.texto(c, "id") + "_"));
        return Datos.ok("La respuesta se envió.");
    }

    private static boolean atiende(Datos d, JsonObject u, JsonObject c) {
        JsonObject area = d.buscar("comentariosAreas", "codigo", Datos.texto(c, "area"));
        String nivel = Datos.texto(u, "nivel");
        if (area == null || !contiene(area.getAsJsonArray("atiende"), nivel)) return false;
        if (!nivel.equalsIgnoreCase("profesor")) return true;
        return u.has("grupos") && contiene(u.getAsJsonArray("grupos"), Datos.texto(d.alumno(Datos.texto(c, "alumno")), "grupo"));
    }

    private static boolean contiene(JsonArray lista, String valor) {
        if (lista == null) return false;
        for (JsonElement e : lista) if (e.getAsString().equalsIgnoreCase(valor)) return true;
        return false;
    }

    /**
     * Stores the request's "imagen" (Base64, the app sends the URL-safe alphabet) under prefijo +
     * imagenName; returns its URL, or "" when none was sent.
     */
    static String guardarImagen(Datos d, JsonObject req, String prefijo) {
        String imagen = Datos.texto(req, "imagen");
        if (imagen.isEmpty()) return "";
        String nombre = Datos.texto(req, "imagenName").replaceAll("[^A-Za-z0-9._-]", "");
        return d.guardarArchivo(prefijo + (nombre.isEmpty() ? "imagen.jpg" : nombre), Datos.base64(imagen));
    }
}

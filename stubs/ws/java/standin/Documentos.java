/*
 * Stand-in for the school's web service (the real one can't be had here): the documents area.
 * getDocumentosList and getDocumentosFirmar, worked out from the app's frmDocumentos and
 * frmDocumentosDetalles. Seed "documentos" items: id, titulo, contenido, alumnos (the student
 * codes the document is for); "documentosFirmas" items: documento, alumno, usuario, fecha, firma
 * (one per document signed for a student).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class Documentos {
    static void registrar(Map<String, Accion> m) {
        m.put("getDocumentosList", Documentos::getDocumentosList);
        m.put("getDocumentosFirmar", Documentos::getDocumentosFirmar);
    }

    /** The documents for the tutor's student, each with firmado "Si" or "No". */
    static JsonObject getDocumentosList(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        String codigo = Datos.texto(req, "alumnoCode");
        String error = alumnoDelTutor(d, u, codigo);
        if (error != null) return Datos.error(error);
        JsonArray lista = new JsonArray();
        for (JsonElement e : d.lista("documentos")) {
            JsonObject doc = e.getAsJsonObject();
            if (!paraAlumno(doc, codigo)) continue;
            JsonObject x = new JsonObject();
            x.addProperty("id", doc.get("id").getAsInt());
            x.addProperty("titulo", Datos.texto(doc, "titulo"));
            x.addProperty("contenido", Datos.texto(doc, "contenido"));
            x.addProperty("firmado", firma(d, doc.get("id").getAsInt(), codigo) != null ? "Si" : "No");
            lista.add(x);
        }
        JsonObject r = new JsonObject();
        r.add("documentos", lista);
        return r;
    }

    /** Signs the document for the student with the tutor's stored signature; once only. */
    static JsonObject getDocumentosFirmar(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        String codigo = Datos.texto(req, "alumnoCode");
        String error = alumnoDelTutor(d, u, codigo);
        if (error != null) return Datos.error(error);
        JsonObject doc = d.buscar("documentos", "id", Datos.texto(req, "id"));
        if (doc == null || !paraAlumno(doc, codigo)) return Datos.error("El documento no está disponible para " + Datos.texto(d.alumno(codigo), "nombre") + ".");
        int id = doc.get("id").getAsInt();
        if (firma(d, id, codigo) != null) return Datos.error("El documento ya fue firmado.");
        if (Firma.firma(u).isEmpty()) return Datos.error("Configura tu firma antes de firmar el documento.");
        JsonObject f = new JsonObject();
        f.addProperty("documento", id);
        f.addProperty("alumno", codigo);
        f.addProperty("usuario", Datos.texto(u, "email"));
        f.addProperty("fecha", d.ahora());
        f.addProperty("firma", Firma.firma(u));
        d.lista("documentosFirmas").add(f);
        return Datos.ok("El documento " + Datos.texto(doc, "titulo") + " quedó firmado.");
    }

    /** null when u is a tutor of that student, else the reason. */
    static String alumnoDelTutor(Datos d, JsonObject u, String codigo) {
        if (u == null) return "El usuario no está registrado.";
        if (d.alumno(codigo) == null) return "El alumno " + codigo + " no está registrado.";
        return d.alumnoDe(u, codigo, false) != null ? null : "El alumno " + codigo + " no está asignado a tu cuenta.";
    }

    private static boolean paraAlumno(JsonObject doc, String codigo) {
        if (!doc.has("alumnos")) return false;
        for (JsonElement e : doc.getAsJsonArray("alumnos")) if (e.getAsString().equalsIgnoreCase(codigo)) return true;
        return false;
    }

    private static JsonObject firma(Datos d, int documento, String alumno) {
        for (JsonElement e : d.lista("documentosFirmas")) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("documento").getAsInt() == documento && Datos.texto(f, "alumno").equalsIgnoreCase(alumno)) return f;
        }
        return null;
    }
}

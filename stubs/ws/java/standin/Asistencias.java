/*
 * Stand-in for the school's web service (the real one can't be had here): the attendance area,
 * worked out from the app's frmAsistencias and frmAsistenciasDetalles.
 *
 * Students' attendance is kept per day in the "asistencias" list (alumno, fecha, tipo A/R/F,
 * observaciones, hora, usuario); staff entries and exits per day in "asistenciasPersonal"
 * (usuario, nombre, fecha, entrada, salida). A student's home filter counts as done today when the
 * "filtroHogar" list holds {alumno, fecha} for today. The notice to the tutors goes to their
 * "mensajes", which they receive at their next login.
 *
 * getQRAlumno serves the origin "asistencia" here; other origins go to the getQRAlumno registered
 * before this area, if any.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

final class Asistencias {
    static void registrar(Map<String, Accion> m) {
        Accion.compartida(m, "getQRAlumno", r -> "asistencia".equals(Datos.texto(r, "origen")), Asistencias::getQRAlumno);
        m.put("getAsistenciaRegistrar", Asistencias::getAsistenciaRegistrar);
        m.put("getFiltroEscolarNotificar", Asistencias::getFiltroEscolarNotificar);
        m.put("getQRUsuario", Asistencias::getQRUsuario);
        m.put("getAsistenciaRegistrarUsuario", Asistencias::getAsistenciaRegistrarUsuario);
    }

    /** The scanned student (alumnoCode) with today's attendance and home filter: QRAlumno. */
    static JsonObject getQRAlumno(Datos d, JsonObject req) {
        JsonObject a = d.alumno(Datos.texto(req, "alumnoCode"));
        if (a == null) return Datos.error("El código QR no corresponde a un alumno de la escuela.");
        JsonObject tag = d.alumnoTag(Datos.texto(a, "codigo"));
        JsonObject hoy = deHoy(d, "asistencias", "alumno", Datos.texto(a, "codigo"));
        JsonObject q = new JsonObject();
        q.addProperty("id", Datos.texto(a, "codigo"));
        for (String c : new String[]{"nombre", "matricula", "nivel", "grado", "grupo"}) q.add(c, tag.get(c));
        q.addProperty("turno", Datos.texto(d.grupo(Datos.texto(a, "grupo")), "turno"));
        q.addProperty("asistencia", hoy == null ? "F" : Datos.texto(hoy, "tipo"));
        q.addProperty("observaciones", Datos.texto(hoy, "observaciones"));
        q.addProperty("hogarhoy", deHoy(d, "filtroHogar", "alumno", Datos.texto(a, "codigo")) != null ? "1" : "0");
        JsonObject r = new JsonObject();
        r.add("QRAlumno", q);
        return r;
    }

    /** Stores today's attendance (tipo A/R/F, observaciones) of the student alumno. */
    static JsonObject getAsistenciaRegistrar(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        JsonObject a = d.alumno(Datos.texto(req, "alumno"));
        if (a == null) return Datos.error("El alumno " + Datos.texto(req, "alumno") + " no está registrado.");
        String tipo = Datos.texto(req, "tipo").toUpperCase();
        String nombreTipo = tipo.equals("A") ? "la Asistencia" : tipo.equals("R") ? "el Retardo" : tipo.equals("F") ? "la Falta" : "";
        if (nombreTipo.isEmpty()) return Datos.error("Tipo de asistencia no válido: " + Datos.texto(req, "tipo"));
        JsonObject hoy = deHoy(d, "asistencias", "alumno", Datos.texto(a, "codigo"));
        if (hoy == null) {
            hoy = new JsonObject();
            hoy.addProperty("alumno", Datos.texto(a, "codigo"));
            hoy.addProperty("fecha", d.hoy());
            d.lista("asistencias").add(hoy);
        }
        hoy.addProperty("tipo", tipo);
        hoy.addProperty("observaciones", Datos.texto(req, "observaciones"));
        hoy.addProperty("hora", d.ahora().substring(11));
        hoy.addProperty("usuario", Datos.texto(u, "email"));
        return Datos.ok("Se registró " + nombreTipo + " de " + Datos.texto(a, "nombre") + ".");
    }

    /** Sends the student's (alumno_id) tutors a message that today's home filter is missing. */
    static JsonObject getFiltroEscolarNotificar(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        JsonObject a = d.alumno(Datos.texto(req, "alumno_id"));
        if (a == null) return Datos.error("El alumno " + Datos.texto(req, "alumno_id") + " no está registrado.");
        String codigo = Datos.texto(a, "codigo");
        if (deHoy(d, "filtroHogar", "alumno", codigo) != null)
            return Datos.error("El Filtro Hogar de " + Datos.texto(a, "nombre") + " ya está capturado hoy.");
        List<String> tutores = d.tutores(List.of(codigo), false);
        for (String t : tutores)
            d.mensaje(t, "Filtro Hogar", "No se ha capturado hoy el Filtro Hogar de " + Datos.texto(a, "nombre") + ". Por favor captúralo en la aplicación.");
        if (tutores.isEmpty()) return Datos.error(Datos.texto(a, "nombre") + " no tiene tutores registrados.");
        return Datos.ok("Se notificó a " + tutores.size() + " tutor(es) de " + Datos.texto(a, "nombre") + ".");
    }

    /** The scanned staff member (usuarioId) and whether today's entry/exit (origen) is registered. */
    static JsonObject getQRUsuario(Datos d, JsonObject req) {
        JsonObject p = personal(d, req);
        if (p.has("error")) return p;
        JsonObject r = new JsonObject();
        r.addProperty("registradoUsuario", Datos.texto(p, "registrado").isEmpty() ? 0 : 1);
        r.addProperty("nombre", Datos.texto(p, "nombre"));
        r.addProperty("usuarioId", Datos.texto(p, "email"));
        return r;
    }

    /** Stores today's entry or exit (origen) of the staff member usuarioId; the reply is asistenciaUsuario. */
    static JsonObject getAsistenciaRegistrarUsuario(Datos d, JsonObject req) {
        JsonObject p = personal(d, req);
        if (p.has("error")) return p;
        String registro = Datos.texto(p, "registro");
        if (!Datos.texto(p, "registrado").isEmpty())
            return Datos.error(Datos.texto(p, "nombre") + " ya tiene registrada la " + registro + " de hoy.");
        JsonObject hoy = deHoy(d, "asistenciasPersonal", "usuario", Datos.texto(p, "email"));
        if (hoy == null) {
            hoy = new JsonObject();
            hoy.addProperty("usuario", Datos.texto(p, "email"));
            hoy.addProperty("nombre", Datos.texto(p, "nombre"));
            hoy.addProperty("fecha", d.hoy());
            hoy.addProperty("entrada", "");
            hoy.addProperty("salida", "");
            d.lista("asistenciasPersonal").add(hoy);
        }
        String hora = d.ahora().substring(11);
        hoy.addProperty(registro.equals("ENTRADA") ? "entrada" : "salida", hora);
        JsonObject r = new JsonObject();
        r.addProperty("asistenciaUsuario", "Se registró la " + registro + " de " + Datos.texto(p, "nombre") + " a las " + hora + ".");
        return r;
    }

    /**
     * The staff member a request names with its registro (ENTRADA/SALIDA) and the time already
     * registered today for it ("" if none), or an error.
     */
    private static JsonObject personal(Datos d, JsonObject req) {
        JsonObject app = d.usuarioApp(req);
        if (app.has("error")) return app;
        String origen = Datos.texto(req, "origen");
        if (!origen.equals("asistenciaE") && !origen.equals("asistenciaS")) return Datos.error("Origen no soportado: " + origen);
        JsonObject u = d.usuario(Datos.texto(req, "usuarioId"));
        if (u == null) return Datos.error("El código QR no corresponde a un usuario de la escuela.");
        if (!Datos.esPersonal(u)) return Datos.error(Datos.texto(u, "nombre") + " no es personal de la escuela.");
        JsonObject hoy = deHoy(d, "asistenciasPersonal", "usuario", Datos.texto(u, "email"));
        boolean entrada = origen.equals("asistenciaE");
        if (!entrada && Datos.texto(hoy, "entrada").isEmpty())
            return Datos.error(Datos.texto(u, "nombre") + " no tiene registrada la ENTRADA de hoy.");
        JsonObject p = new JsonObject();
        p.addProperty("email", Datos.texto(u, "email"));
        p.addProperty("nombre", Datos.texto(u, "nombre"));
        p.addProperty("registro", entrada ? "ENTRADA" : "SALIDA");
        p.addProperty("registrado", Datos.texto(hoy, entrada ? "entrada" : "salida"));
        return p;
    }

    /** Today's item of a list whose field equals the value, or null. */
    private static JsonObject deHoy(Datos d, String lista, String campo, String valor) {
        for (JsonElement e : d.lista(lista)) {
            JsonObject o = e.getAsJsonObject();
            if (Datos.texto(o, campo).equalsIgnoreCase(valor) && Datos.texto(o, "fecha").equals(d.hoy())) return o;
        }
        return null;
    }
}

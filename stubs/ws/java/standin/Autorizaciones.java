/*
 * Stand-in for the school's web service (the real one can't be had here): pick-up authorizations
 * and the tutor's access code. getAutorizacionSolicitud, getAutorizacionListado,
 * getAutorizacionListadoCancelar, getAutorizacionConsultar and getCodigoAcceso, worked out from
 * the app's frmAutorizacionesAgregar, frmAutorizacionesVer, frmAutorizacionesVigilante, frmMiqr
 * and frmVisitas (whose scan accepts "APPrender:" + user).
 *
 * Seed "autorizaciones" items, one per student and person: id, codigo, alumno (code), nombre,
 * parentesco, telefono, estado (pendiente until Control Escolar approves it, activa, express,
 * cancelada); express ones also codigoExpress and vigencia (the day, yyyy-MM-dd, they are valid).
 * The two photos are stored as files (autorizacion<id>_foto.jpg, autorizacion<id>_ine.jpg).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Autorizaciones {
    /** Most people (authorized or requested) a student may have at once. */
    static final int MAXIMO = 3;

    static void registrar(Map<String, Accion> m) {
        m.put("getAutorizacionSolicitud", Autorizaciones::getAutorizacionSolicitud);
        m.put("getAutorizacionListado", Autorizaciones::getAutorizacionListado);
        m.put("getAutorizacionListadoCancelar", Autorizaciones::getAutorizacionListadoCancelar);
        m.put("getAutorizacionConsultar", Autorizaciones::getAutorizacionConsultar);
        m.put("getCodigoAcceso", Autorizaciones::getCodigoAcceso);
    }

    /**
     * Stores the person for each student in alumnos (",A,B") with the two photos. A normal one
     * waits for Control Escolar; an express one is valid today only and its code comes back as
     * "codigo###vigencia".
     */
    static JsonObject getAutorizacionSolicitud(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (u == null || !Datos.texto(u, "nivel").equalsIgnoreCase("tutor")) return Datos.error("Solo un tutor puede autorizar personas.");
        List<JsonObject> alumnos = new ArrayList<>();
        for (String c : Datos.texto(req, "alumnos").split(",")) {
            if (c.trim().isEmpty()) continue;
            JsonObject a = d.alumnoDe(u, c.trim(), false);
            if (a == null) return Datos.error("El alumno " + c.trim() + " no está asignado a tu cuenta.");
            alumnos.add(a);
        }
        String nombre = Datos.texto(req, "nombre").trim();
        String parentesco = Datos.texto(req, "parentesco").trim();
        String telefono = Datos.texto(req, "telefono").trim();
        if (alumnos.isEmpty()) return Datos.error("Selecciona al menos un alumno.");
        if (nombre.isEmpty() || parentesco.isEmpty()) return Datos.error("Faltan el nombre o el parentesco de la persona.");
        if (!telefono.matches("\\d{10}")) return Datos.error("El teléfono debe tener 10 dígitos.");
        byte[] foto = imagen(req, "imagenFoto");
        byte[] ine = imagen(req, "imagenINE");
        if (foto == null || ine == null) return Datos.error("Faltan la foto o la identificación de la persona.");
        boolean express = Datos.texto(req, "express").equals("1");
        for (JsonObject a : alumnos) {
            if (!express && vigentes(d, a) >= MAXIMO)
                return Datos.error(Datos.texto(a, "nombre") + " ya tiene el máximo de " + MAXIMO + " personas autorizadas o solicitadas.");
        }
        int id = d.siguienteId("autorizaciones");
        d.guardarArchivo("autorizacion" + id + "_foto.jpg", foto);
        d.guardarArchivo("autorizacion" + id + "_ine.jpg", ine);
        String codigoExpress = express ? codigoExpress() : "";
        StringBuilder nombres = new StringBuilder();
        for (JsonObject a : alumnos) {
            JsonObject x = new JsonObject();
            x.addProperty("id", id);
            x.addProperty("codigo", "AUT" + id);
            x.addProperty("alumno", Datos.texto(a, "codigo"));
            x.addProperty("nombre", nombre);
            x.addProperty("parentesco", parentesco);
            x.addProperty("telefono", telefono);
            x.addProperty("estado", express ? "express" : "pendiente");
            if (express) {
                x.addProperty("codigoExpress", codigoExpress);
                x.addProperty("vigencia", d.hoy());
            }
            d.lista("autorizaciones").add(x);
            nombres.append(nombres.length() == 0 ? "" : ", ").append(Datos.texto(a, "nombre"));
            id++;
        }
        if (express) return Datos.ok(codigoExpress + "###" + new SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date()));
        return Datos.ok("Se registró la solicitud para que " + nombre + " pueda recoger a " + nombres
                + ". Acude a Control Escolar con su identificación para la autorización final.");
    }

    /** The student's authorized people (active, and express ones valid today) and pending requests. */
    static JsonObject getAutorizacionListado(Datos d, JsonObject req) {
        String codigo = Datos.texto(req, "alumnoCode");
        if (d.alumnoDe(d.usuario(Datos.texto(req, "usuarioApp")), codigo, false) == null) return Datos.error("El alumno no está asignado a tu cuenta.");
        JsonArray activos = new JsonArray();
        JsonArray inactivos = new JsonArray();
        for (JsonObject x : deAlumno(d, codigo)) {
            JsonObject o = new JsonObject();
            o.addProperty("parentesco", Datos.texto(x, "parentesco"));
            o.addProperty("nombre", Datos.texto(x, "nombre"));
            o.addProperty("codigo", Datos.texto(x, "codigo"));
            if (Datos.texto(x, "estado").equals("pendiente")) inactivos.add(o);
            else activos.add(o);
        }
        JsonObject r = new JsonObject();
        if (activos.size() > 0) r.add("activos", activos);
        if (inactivos.size() > 0) r.add("inactivos", inactivos);
        return r;
    }

    /** Cancels the student's authorization or request with that code. */
    static JsonObject getAutorizacionListadoCancelar(Datos d, JsonObject req) {
        String codigo = Datos.texto(req, "alumnoCode");
        if (d.alumnoDe(d.usuario(Datos.texto(req, "usuarioApp")), codigo, false) == null) return Datos.error("El alumno no está asignado a tu cuenta.");
        for (JsonObject x : deAlumno(d, codigo)) {
            if (!Datos.texto(x, "codigo").equals(Datos.texto(req, "externoCode"))) continue;
            boolean solicitud = Datos.texto(x, "estado").equals("pendiente");
            x.addProperty("estado", "cancelada");
            return Datos.ok("Se canceló la " + (solicitud ? "solicitud" : "autorización") + " de " + Datos.texto(x, "nombre") + ".");
        }
        return Datos.error("La autorización indicada no existe o ya fue cancelada.");
    }

    /**
     * Students whose name matches: nombre against the given names, paterno and materno against the
     * last two words; each non-empty field is a prefix, ignoring case and accents.
     */
    static JsonObject getAutorizacionConsultar(Datos d, JsonObject req) {
        if (!Datos.esPersonal(d.usuario(Datos.texto(req, "usuarioApp")))) return Datos.error("Tu usuario no puede consultar autorizaciones.");
        String nombre = simple(Datos.texto(req, "nombre"));
        String paterno = simple(Datos.texto(req, "paterno"));
        String materno = simple(Datos.texto(req, "materno"));
        if (paterno.isEmpty() && materno.isEmpty()) return Datos.error("Introduce al menos un apellido del alumno.");
        JsonArray listado = new JsonArray();
        for (JsonElement e : d.lista("alumnos")) {
            String[] p = simple(Datos.texto(e.getAsJsonObject(), "nombre")).split("\\s+");
            if (p.length < 3) continue;
            String nombres = String.join(" ", java.util.Arrays.copyOf(p, p.length - 2));
            if (nombres.startsWith(nombre) && p[p.length - 2].startsWith(paterno) && p[p.length - 1].startsWith(materno)) {
                listado.add(d.alumnoTag(Datos.texto(e.getAsJsonObject(), "codigo")));
            }
        }
        if (listado.size() == 0) return Datos.error("No se encontró ningún alumno con esos datos.");
        JsonObject r = new JsonObject();
        r.add("listado", listado);
        return r;
    }

    /** A tutor's access code, the text the guard's visit scan accepts: "APPrender:" + user. */
    static JsonObject getCodigoAcceso(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (u == null || !Datos.texto(u, "nivel").equalsIgnoreCase("tutor")) return Datos.error("Solo los tutores tienen código de acceso.");
        JsonObject r = new JsonObject();
        r.addProperty("codigo", "APPrender:" + Datos.texto(u, "email"));
        return r;
    }

    /** The student's items still in force: active, pending, and express ones valid today. */
    private static List<JsonObject> deAlumno(Datos d, String alumno) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : d.lista("autorizaciones")) {
            JsonObject x = e.getAsJsonObject();
            String estado = Datos.texto(x, "estado");
            if (!Datos.texto(x, "alumno").equalsIgnoreCase(alumno)) continue;
            if (estado.equals("activa") || estado.equals("pendiente") || estado.equals("express") && Datos.texto(x, "vigencia").equals(d.hoy())) r.add(x);
        }
        return r;
    }

    private static int vigentes(Datos d, JsonObject alumno) {
        int n = 0;
        for (JsonObject x : deAlumno(d, Datos.texto(alumno, "codigo"))) if (!Datos.texto(x, "estado").equals("express")) n++;
        return n;
    }

    /** The image the app sent (base64, URL-safe alphabet), or null when missing. */
    private static byte[] imagen(JsonObject req, String campo) {
        String t = Datos.texto(req, campo);
        if (t.isEmpty()) return null;
        byte[] b = Datos.base64(t);
        return b.length == 0 ? null : b;
    }

    private static String codigoExpress() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom rnd = new SecureRandom();
        StringBuilder s = new StringBuilder("EXP-");
        for (int i = 0; i < 8; i++) s.append(abc.charAt(rnd.nextInt(abc.length())));
        return s.toString();
    }

    private static String simple(String s) {
        return Normalizer.normalize(s.trim().toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}

/*
 * Stand-in for the school's web service (the real one can't be had here): the login area.
 * getLogin, getLoginRecuperar, getLoginActualizar and getMensajesActualizar, worked out from the
 * app's frmLogin, frmContrasena and Configuration.
 *
 * Passwords travel as the app's Configuration.getMD5: lower-case hex MD5 of password + the app's
 * key. The seed stores those hashes ("contrasena"). Plain test passwords of the seeded users:
 *   tutor@escuela.mx        tutor123      tutor (students A001, A002)
 *   tutor2@escuela.mx       cambiar123    tutor (student A004), must change it (cambio 0)
 *   alumno@escuela.mx       alumno123     alumno (student A003)
 *   profesor@escuela.mx     profesor123   profesor (groups G1, G2)
 *   vigilancia@escuela.mx   vigilancia123 vigilancia
 *   enfermeria@escuela.mx   enfermeria123 enfermeria
 *   control@escuela.mx      control123    control
 *   director@escuela.mx     director123   director
 *   coordinador@escuela.mx  coordinador123 coordinador
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

final class Login {
    /** The key the app's Configuration.getMD5 appends before hashing. */
    static final String CLAVE_APP = "SECRET_KEY_PLACEHOLDER";

    static void registrar(Map<String, Accion> m) {
        m.put("getLogin", Login::getLogin);
        m.put("getLoginRecuperar", Login::getLoginRecuperar);
        m.put("getLoginActualizar", Login::getLoginActualizar);
        m.put("getMensajesActualizar", Login::getMensajesActualizar);
    }

    /** The hash the app sends for a password (Configuration.getMD5). */
    static String md5(String contrasena) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((contrasena + CLAVE_APP).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks email and hash (the stored one, or a temporary one from getLoginRecuperar, which forces
     * a change). The reply carries what frmLogin reads for the user's role. Modules, directory,
     * comment text and areas are sent only when the date the app sent differs from the current one.
     */
    static JsonObject getLogin(Datos d, JsonObject req) {
        String email = Datos.texto(req, "email");
        JsonObject u = d.usuario(email);
        if (u == null) return Datos.error("El usuario " + email + " no está registrado.");
        String hash = Datos.texto(req, "contrasena");
        boolean temporal = !hash.isEmpty() && hash.equalsIgnoreCase(Datos.texto(u, "temporal"));
        if (!temporal && !hash.equalsIgnoreCase(Datos.texto(u, "contrasena"))) return Datos.error("La contraseña es incorrecta.");

        JsonObject esc = d.escuela();
        String nivel = Datos.texto(u, "nivel");
        JsonObject r = new JsonObject();
        r.addProperty("login", 1);
        r.addProperty("id", u.get("id").getAsInt());
        r.addProperty("nivel", nivel);
        r.addProperty("cambio", temporal ? 0 : u.has("cambio") ? u.get("cambio").getAsInt() : 1);
        r.addProperty("appCalendarioEditar", u.has("appCalendarioEditar") ? Datos.texto(u, "appCalendarioEditar") : "0");
        for (String c : new String[]{"s3config", "preservardias", "preservarcontenido", "resolution", "compress", "version"}) {
            if (esc.has(c)) r.add(c, esc.get(c));
        }
        String modulosfecha = u.has("modulosfecha") ? Datos.texto(u, "modulosfecha") : Datos.texto(esc, "modulosfecha");
        if (!modulosfecha.equals(Datos.texto(req, "modulosfecha"))) {
            r.addProperty("modulosfecha", modulosfecha);
            r.add("modulos", d.expandir(u.has("modulos") ? u.get("modulos") : d.seccion("modulos").get(nivel.toLowerCase())));
        }
        if (nivel.equalsIgnoreCase("tutor")) {
            if (u.has("alumnos") && u.getAsJsonArray("alumnos").size() > 0) {
                JsonArray alumnos = new JsonArray();
                u.getAsJsonArray("alumnos").forEach(c -> alumnos.add(d.alumnoTag(c.getAsString())));
                r.add("alumnos", alumnos);
            }
            fechado(r, esc, req, "directorio", "directoriofecha", "directorio");
            fechado(r, esc, req, "comentario", "comentariofecha", "comentario");
        } else if (nivel.equalsIgnoreCase("alumno")) {
            JsonObject tag = d.alumnoTag(Datos.texto(u, "alumno"));
            for (String c : new String[]{"codigo", "nombre", "grado", "grupo", "matricula"}) r.add(c, tag.get(c));
            r.add("nivelescolar", tag.get("nivel"));
        } else if (nivel.equalsIgnoreCase("vigilancia") || nivel.equalsIgnoreCase("enfermeria")) {
            if (!Datos.texto(esc, "modulosarea").equals(Datos.texto(req, "modulosarea"))) {
                r.add("areas", esc.get("areas"));
                r.add("modulosarea", esc.get("modulosarea"));
            }
        }
        d.agregarMensajesPendientes(Datos.texto(u, "email"), r);
        return r;
    }

    /** Adds the school's text and its date when the date the app sent (field pedido) is not current. */
    private static void fechado(JsonObject r, JsonObject esc, JsonObject req, String campo, String fecha, String pedido) {
        if (esc.has(campo) && !Datos.texto(esc, fecha).equals(Datos.texto(req, pedido))) {
            r.add(campo, esc.get(campo));
            r.add(fecha, esc.get(fecha));
        }
    }

    /**
     * Issues a temporary password for a known email: its hash is kept beside the current one,
     * logging in with it forces a change, and the mail is stored in the "correos" list.
     */
    static JsonObject getLoginRecuperar(Datos d, JsonObject req) {
        String email = Datos.texto(req, "email");
        JsonObject u = d.usuario(email);
        if (u == null) return Datos.error("El correo " + email + " no está registrado.");
        String abc = "abcdefghjkmnpqrstuvwxyz23456789";
        SecureRandom rnd = new SecureRandom();
        StringBuilder temporal = new StringBuilder();
        for (int i = 0; i < 8; i++) temporal.append(abc.charAt(rnd.nextInt(abc.length())));
        u.addProperty("temporal", md5(temporal.toString()));
        JsonObject correo = new JsonObject();
        correo.addProperty("para", Datos.texto(u, "email"));
        correo.addProperty("asunto", "Recuperación de contraseña");
        correo.addProperty("contrasena", temporal.toString());
        correo.addProperty("fecha", d.ahora());
        d.lista("correos").add(correo);
        return Datos.ok("Se envió una contraseña temporal a " + Datos.texto(u, "email") + ".");
    }

    /** Checks the current hash (or the temporary one) and stores the new one. */
    static JsonObject getLoginActualizar(Datos d, JsonObject req) {
        String email = Datos.texto(req, "email");
        JsonObject u = d.usuario(email.isEmpty() ? Datos.texto(req, "usuarioApp") : email);
        if (u == null) return Datos.error("El usuario " + email + " no está registrado.");
        String actual = Datos.texto(req, "actual");
        String nueva = Datos.texto(req, "nueva");
        if (actual.isEmpty() || !actual.equalsIgnoreCase(Datos.texto(u, "contrasena")) && !actual.equalsIgnoreCase(Datos.texto(u, "temporal")))
            return Datos.error("La contraseña actual es incorrecta.");
        if (nueva.isEmpty()) return Datos.error("Falta la contraseña nueva.");
        u.addProperty("contrasena", nueva);
        u.addProperty("cambio", 1);
        u.remove("temporal");
        return Datos.ok("Tu contraseña se actualizó correctamente.");
    }

    /** Marks the given message ids of usuarioApp delivered. */
    static JsonObject getMensajesActualizar(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        int n = d.marcarEntregados(Datos.texto(u, "email"), Datos.texto(req, "ids"));
        return Datos.ok(n + " mensaje(s) entregado(s).");
    }
}

/*
 * Stand-in for the school's web service (the real one can't be had here): the student's profile
 * photo. getAlumnoPerfilActualizar and getAlumnoPerfilDescargar, worked out from the app's
 * frmPerfilAlumno.
 *
 * Seed/stored "perfilesAlumnos" items: alumno (code), institucional (the school's photo as
 * "base64,..."), foto (URL of the photo a tutor uploaded, absent when none).
 */
package standin;

import com.google.gson.JsonObject;

import java.util.Map;

final class Perfil {
    static void registrar(Map<String, Accion> m) {
        m.put("getAlumnoPerfilActualizar", Perfil::getAlumnoPerfilActualizar);
        m.put("getAlumnoPerfilDescargar", Perfil::getAlumnoPerfilDescargar);
    }

    /** Stores the photo sent (Base64) as the student's profile photo, or removes it for "Remover". */
    static JsonObject getAlumnoPerfilActualizar(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        JsonObject alumno = d.alumnoDe(u, Datos.texto(req, "alumnoCode"), true);
        if (alumno == null) return Datos.error("El alumno no corresponde al usuario.");
        String imagen = Datos.texto(req, "imagen");
        if (imagen.isEmpty()) return Datos.error("Capture una nueva foto de Perfil para " + Datos.texto(alumno, "nombre"));
        JsonObject p = perfil(d, Datos.texto(alumno, "codigo"));
        if (imagen.equals("Remover")) {
            if (p.remove("foto") == null) return Datos.error(Datos.texto(alumno, "nombre") + " no tiene foto de perfil.");
            return Datos.ok("Se removió la foto de perfil de " + Datos.texto(alumno, "nombre") + ".");
        }
        p.addProperty("foto", d.guardarArchivo("perfil_" + Datos.texto(alumno, "codigo") + ".jpg", Datos.base64(imagen)));
        return Datos.ok("Se actualizó la foto de perfil de " + Datos.texto(alumno, "nombre") + ".");
    }

    /** The path (after the base URL) where the student's institutional photo is served. */
    static JsonObject getAlumnoPerfilDescargar(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        JsonObject alumno = d.alumnoDe(u, Datos.texto(req, "alumnoCode"), true);
        if (alumno == null) return Datos.error("El alumno no corresponde al usuario.");
        String institucional = Datos.texto(perfil(d, Datos.texto(alumno, "codigo")), "institucional");
        if (institucional.isEmpty()) return Datos.error("La escuela aún no tiene la foto institucional de " + Datos.texto(alumno, "nombre") + ".");
        String url = d.guardarArchivo("institucional_" + Datos.texto(alumno, "codigo") + ".jpg", Datos.base64(institucional));
        return Datos.ok(url.substring(d.base().length()));
    }

    /** The student's entry in "perfilesAlumnos", added when he has none. */
    private static JsonObject perfil(Datos d, String codigo) {
        JsonObject p = d.buscar("perfilesAlumnos", "alumno", codigo);
        if (p == null) {
            p = new JsonObject();
            p.addProperty("alumno", codigo);
            d.lista("perfilesAlumnos").add(p);
        }
        return p;
    }
}

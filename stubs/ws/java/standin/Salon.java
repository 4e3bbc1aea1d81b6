/*
 * Stand-in for the school's web service (the real one can't be had here): the classroom (salón)
 * area, worked out from the app's frmSalonOpciones, frmSalon and frmSalonDetalle. Seed sections:
 *   "salonFormatos": one format per step (proceso recepcion, estancia, salida): id, proceso,
 *     titulo, preguntas [{id, pregunta, opciones [{opcion, tipo}] (one option = free text with
 *     that hint; tipo "A" asks for detail), defecto? (default answer), obligatoria? (1 = may not
 *     be sent empty)}]. Question ids are unique across formats (the app uses them as view ids);
 *   "salonAvisos": notices staff may report: id, titulo, enviar (1 = the tutors are told),
 *     grupos [group ids the notice applies to];
 *   "fotosAlumnos": student code -> photo ("base64,..."), published under /files/ when a photo
 *     list is built.
 * Kept by the calls: "salonRegistros" (alumno, proceso, formato, fecha, hora, usuario, respuestas
 * [{pregunta, respuesta}], firma? (URL of the tutor's signature), leido?/lector? (when and by whom
 * the tutor read it)), "salonAvisosRegistrados" (id, aviso, titulo, alumno, grupo, usuario, fecha,
 * tutores) and, for notices with enviar 1, a message to each of the student's tutors.
 * Who may act: a user with "grupos" on the groups listed there, other staff on every group, a
 * tutor only consulting his own students; each step needs the user's module appSalon<Step>.
 * getQRAlumno, getSalonProceso and getSalonFormatoRegistrar are shared with other areas: this one
 * answers the classroom's steps (origen/proceso aviso, recepcion, estancia, salida, the *consulta
 * ones, a registration without origen) and hands any other request to the action registered
 * before it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class Salon {
    private static final List<String> PASOS = Arrays.asList("aviso", "recepcion", "estancia", "salida");

    static void registrar(Map<String, Accion> m) {
        m.put("getSincronizarFotos", Salon::getSincronizarFotos);
        m.put("getSalonRegistrarAviso", Salon::getSalonRegistrarAviso);
        m.put("getSalonFormatoLeer", Salon::getSalonFormatoLeer);
        Accion.compartida(m, "getSalonProceso", r -> PASOS.contains(Datos.texto(r, "proceso").replace("consulta", "")), Salon::getSalonProceso);
        Accion.compartida(m, "getQRAlumno", r -> PASOS.contains(Datos.texto(r, "origen")), Salon::getQRAlumno);
        Accion.compartida(m, "getSalonFormatoRegistrar", r -> Datos.texto(r, "origen").isEmpty(), Salon::getSalonFormatoRegistrar);
    }

    /** The groups the user works with: the listed ones, or every group for staff without a list. */
    private static JsonArray grupos(Datos d, JsonObject u) {
        if (u.has("grupos")) return u.getAsJsonArray("grupos");
        JsonArray ids = new JsonArray();
        for (JsonElement g : d.lista("grupos")) ids.add(g.getAsJsonObject().get("id"));
        return ids;
    }

    private static boolean moduloActivo(Datos d, JsonObject u, String paso) {
        JsonObject modulos = u.has("modulos") ? u.getAsJsonObject("modulos") : d.seccion("modulos").getAsJsonObject(Datos.texto(u, "nivel").toLowerCase());
        return modulos != null && modulos.has("appSalon" + Character.toUpperCase(paso.charAt(0)) + paso.substring(1));
    }

    /** The user's groups with their students: foto (the code), nombre and the photo's address ("" without one). */
    static JsonObject getSincronizarFotos(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (!Datos.esPersonal(u)) return Datos.error("El usuario no tiene grupos asignados.");
        JsonObject fotos = d.seccion("fotosAlumnos");
        JsonArray multimedia = new JsonArray();
        for (JsonElement id : grupos(d, u)) {
            JsonObject g = d.grupo(id.getAsString());
            JsonObject x = new JsonObject();
            for (String c : new String[]{"id", "nivel", "grado", "grupo", "turno"}) x.add(c, g.get(c));
            JsonArray alumnos = new JsonArray();
            for (JsonElement e : d.lista("alumnos")) {
                JsonObject a = e.getAsJsonObject();
                if (!Datos.texto(a, "grupo").equals(Datos.texto(g, "id"))) continue;
                String codigo = Datos.texto(a, "codigo");
                JsonObject y = new JsonObject();
                y.addProperty("foto", codigo);
                y.addProperty("nombre", Datos.texto(a, "nombre"));
                y.addProperty("url", fotos.has(codigo)
                        ? d.guardarArchivo("foto_" + codigo + ".png", Datos.base64(Datos.texto(fotos, codigo))).substring(d.base().length()) : "");
                alumnos.add(y);
            }
            if (alumnos.size() > 0) x.add("alumnos", alumnos);
            multimedia.add(x);
        }
        JsonObject r = new JsonObject();
        r.add("multimedia", multimedia);
        return r;
    }

    /** The student and step of a request, checked against the user's rights; an error reply or null. */
    private static JsonObject revisar(Datos d, JsonObject u, JsonObject a, String paso, boolean consulta) {
        if (u == null) return Datos.error("El usuario no está registrado.");
        if (a == null) return Datos.error("El alumno no está registrado.");
        boolean tutor = Datos.texto(u, "nivel").equalsIgnoreCase("tutor");
        if (tutor != consulta || !moduloActivo(d, u, paso)) return Datos.error("No tienes acceso a este proceso.");
        if (tutor ? d.alumnoDe(u, Datos.texto(a, "codigo"), false) == null : !grupos(d, u).contains(a.get("grupo")))
            return Datos.error("El alumno no está en tus grupos.");
        return null;
    }

    private static JsonObject formato(Datos d, String campo, String valor) {
        for (JsonElement e : d.lista("salonFormatos"))
            if (Datos.texto(e.getAsJsonObject(), campo).equals(valor)) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject registro(Datos d, String alumno, String paso, String fecha) {
        for (JsonElement e : d.lista("salonRegistros")) {
            JsonObject r = e.getAsJsonObject();
            if (Datos.texto(r, "alumno").equals(alumno) && Datos.texto(r, "proceso").equals(paso) && Datos.texto(r, "fecha").equals(fecha)) return r;
        }
        return null;
    }

    private static String respuesta(JsonObject registro, String pregunta) {
        if (registro != null)
            for (JsonElement e : registro.getAsJsonArray("respuestas"))
                if (Datos.texto(e.getAsJsonObject(), "pregunta").equals(pregunta)) return Datos.texto(e.getAsJsonObject(), "respuesta");
        return null;
    }

    /**
     * A step for a student: the notices of the student's group (aviso), today's format with its
     * defaults (today's stored answers when the step was already registered), or, for a
     * *consulta, the answers stored on that date (today when fecha is empty).
     */
    static JsonObject getSalonProceso(Datos d, JsonObject req) {
        return paso(d, req, Datos.texto(req, "proceso"));
    }

    /** The scanned student (alumnoCode, the QR text after "APPrender=") for the step in origen. */
    static JsonObject getQRAlumno(Datos d, JsonObject req) {
        return paso(d, req, Datos.texto(req, "origen"));
    }

    private static JsonObject paso(Datos d, JsonObject req, String proceso) {
        boolean consulta = proceso.endsWith("consulta");
        String paso = proceso.replace("consulta", "");
        JsonObject a = d.alumno(Datos.texto(req, "alumnoCode").trim());
        JsonObject error = revisar(d, d.usuario(Datos.texto(req, "usuarioApp")), a, paso, consulta);
        if (error != null) return error;
        JsonObject r = Datos.ok(paso);
        r.add("codigo", a.get("codigo"));
        r.add("nombre", a.get("nombre"));
        if (paso.equals("aviso")) {
            JsonArray avisos = new JsonArray();
            for (JsonElement e : d.lista("salonAvisos")) {
                JsonObject v = e.getAsJsonObject();
                if (!v.getAsJsonArray("grupos").contains(a.get("grupo"))) continue;
                JsonObject x = new JsonObject();
                for (String c : new String[]{"id", "titulo", "enviar"}) x.add(c, v.get(c));
                avisos.add(x);
            }
            r.add("listadoAvisos", avisos);
            return r;
        }
        JsonObject f = formato(d, "proceso", paso);
        if (f == null) return Datos.error("No hay formato de " + paso + ".");
        String fecha = consulta && !Datos.texto(req, "fecha").isEmpty() ? Datos.texto(req, "fecha") : d.hoy();
        JsonObject hecho = registro(d, Datos.texto(a, "codigo"), paso, fecha);
        if (consulta && hecho == null) return Datos.error("No hay registro de " + Datos.texto(f, "titulo") + " del " + fecha + ".");
        JsonObject x = new JsonObject();
        x.add("titulo", f.get("titulo"));
        x.add("id", f.get("id"));
        x.addProperty("fecha", fecha);
        JsonArray preguntas = new JsonArray();
        for (JsonElement e : f.getAsJsonArray("preguntas")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject y = new JsonObject();
            y.add("id", p.get("id"));
            y.add("pregunta", p.get("pregunta"));
            String dada = respuesta(hecho, Datos.texto(p, "id"));
            if (consulta) y.addProperty("respuestas", dada == null ? "" : dada);
            else {
                y.add("respuestasv2", p.get("opciones"));
                if (dada != null) y.addProperty("respuestas_defecto", dada);
                else if (p.has("defecto")) y.add("respuestas_defecto", p.get("defecto"));
            }
            preguntas.add(y);
        }
        x.add("preguntas", preguntas);
        JsonArray formatos = new JsonArray();
        formatos.add(x);
        r.add("formatos", formatos);
        return r;
    }

    /**
     * Stores today's answers of a step's format for the student (replacing today's earlier ones),
     * with the tutor's signature when "imagen" comes. Required questions may not be empty.
     */
    static JsonObject getSalonFormatoRegistrar(Datos d, JsonObject req) {
        JsonObject f = formato(d, "id", Datos.texto(req, "id"));
        if (f == null) return Datos.error("El formato no existe.");
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        JsonObject a = d.alumno(Datos.texto(req, "alumnoCode"));
        String paso = Datos.texto(f, "proceso");
        JsonObject error = revisar(d, u, a, paso, false);
        if (error != null) return error;
        JsonObject enviado = new JsonObject();
        enviado.add("respuestas", req.has("respuestas") ? req.get("respuestas") : new JsonArray());
        JsonArray respuestas = new JsonArray();
        for (JsonElement e : f.getAsJsonArray("preguntas")) {
            JsonObject p = e.getAsJsonObject();
            String dada = respuesta(enviado, Datos.texto(p, "id"));
            dada = dada == null ? "" : dada.trim();
            if (dada.isEmpty() && p.has("obligatoria") && p.get("obligatoria").getAsInt() == 1)
                return Datos.error("Responde la pregunta \"" + Datos.texto(p, "pregunta") + "\".");
            JsonObject x = new JsonObject();
            x.add("pregunta", p.get("id"));
            x.addProperty("respuesta", dada);
            respuestas.add(x);
        }
        String codigo = Datos.texto(a, "codigo");
        JsonObject r = registro(d, codigo, paso, d.hoy());
        if (r == null) {
            r = new JsonObject();
            d.lista("salonRegistros").add(r);
        }
        r.addProperty("alumno", codigo);
        r.addProperty("proceso", paso);
        r.add("formato", f.get("id"));
        r.addProperty("fecha", d.hoy());
        r.addProperty("hora", d.ahora().substring(11));
        r.addProperty("usuario", Datos.texto(u, "email"));
        r.add("respuestas", respuestas);
        r.remove("firma");
        if (!Datos.texto(req, "imagen").isEmpty()) {
            byte[] firma = Datos.base64(Datos.texto(req, "imagen"));
            r.addProperty("firma", d.guardarArchivo("firma_" + paso + "_" + codigo + "_" + d.hoy() + ".jpg", firma));
        }
        return Datos.ok(Datos.texto(f, "titulo") + " de " + Datos.texto(a, "nombre") + " registrada.");
    }

    /** Marks the consulted record (format id, student, date) read by the tutor. */
    static JsonObject getSalonFormatoLeer(Datos d, JsonObject req) {
        JsonObject f = formato(d, "id", Datos.texto(req, "id"));
        JsonObject r = f == null ? null : registro(d, Datos.texto(req, "alumnoCode"), Datos.texto(f, "proceso"), Datos.texto(req, "fecha"));
        if (r == null) return Datos.error("No hay registro.");
        r.addProperty("leido", d.ahora());
        r.addProperty("lector", Datos.texto(req, "usuarioApp"));
        return Datos.ok("Leído");
    }

    /** Stores a notice for the student; one with enviar 1 becomes a message to each of the student's tutors. */
    static JsonObject getSalonRegistrarAviso(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        JsonObject a = d.alumno(Datos.texto(req, "alumnoCode"));
        JsonObject error = revisar(d, u, a, "aviso", false);
        if (error != null) return error;
        JsonObject v = d.buscar("salonAvisos", "id", Datos.texto(req, "id"));
        if (v == null || !v.getAsJsonArray("grupos").contains(a.get("grupo"))) return Datos.error("El aviso no aplica al grupo del alumno.");
        int tutores = 0;
        if (v.get("enviar").getAsInt() == 1) {
            for (String t : d.tutores(List.of(Datos.texto(a, "codigo")), false)) {
                d.mensaje(t, Datos.texto(v, "titulo"), Datos.texto(a, "nombre") + ": " + Datos.texto(v, "titulo") + ".");
                tutores++;
            }
        }
        JsonObject x = new JsonObject();
        x.addProperty("id", d.siguienteId("salonAvisosRegistrados"));
        x.add("aviso", v.get("id"));
        x.add("titulo", v.get("titulo"));
        x.add("alumno", a.get("codigo"));
        x.add("grupo", a.get("grupo"));
        x.add("usuario", u.get("email"));
        x.addProperty("fecha", d.ahora());
        x.addProperty("tutores", tutores);
        d.lista("salonAvisosRegistrados").add(x);
        return Datos.ok("Aviso registrado" + (tutores > 0 ? ", se avisó a " + tutores + " tutor(es)." : "."));
    }
}

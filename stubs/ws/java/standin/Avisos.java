/*
 * Stand-in for the school's web service (the real one can't be had here): the notices area
 * (avisos), worked out from the app's frmAvisos, frmAvisosOpciones and frmAvisosConsulta, plus
 * getProfesorGrupos, the recipients list that frmAvisos and frmTareas share.
 *
 * Recipients: a teacher writes to his own groups (seed usuarios[].grupos), to the whole group or
 * one student. The other staff (director, coordinador, supervisor, psicopedagogia, vigilancia,
 * enfermeria) write to any group, and through two extra entries to one staff member (turno
 * "Escuela", codes "interno:<user id>") or to a whole level (turno "Niveles", codes
 * "niveles:<nivel>").
 * Authorization: a notice to students from a teacher, vigilancia or enfermeria waits (automatico 1,
 * estatus 2) until director, coordinador, supervisor or psicopedagogia authorizes it (estatus 1) or
 * it is cancelled (estatus 99; the sender may cancel his own). Any other notice goes out at once.
 * A notice that goes out is delivered as a message (tipo "A") to the tutors and student users of
 * the students it names, or to the staff member.
 * State: list "avisos" (id, fecha, remitente, usuario, grupo, nivel, alumnoCode, destino, titulo,
 * contenido, automatico, estatus, adjuntos [{adjunto}]).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Avisos {
    static final String ESCUELA = "ESCUELA", NIVELES = "NIVELES";

    static void registrar(Map<String, Accion> m) {
        m.put("getProfesorGrupos", Avisos::getProfesorGrupos);
        m.put("getProfesorGruposAviso", Avisos::getProfesorGruposAviso);
        m.put("getAvisosListado", Avisos::getAvisosListado);
        m.put("getAvisosAutorizarCancelar", Avisos::getAvisosAutorizarCancelar);
    }

    /** director, coordinador, supervisor or psicopedagogia: they authorize notices and see them all. */
    static boolean autoriza(JsonObject u) {
        String n = Datos.texto(u, "nivel").toLowerCase();
        return n.startsWith("director") || n.startsWith("coordinador") || n.startsWith("supervisor") || n.equals("psicopedagogia");
    }

    static boolean esProfesor(JsonObject u) {
        return Datos.texto(u, "nivel").equalsIgnoreCase("profesor");
    }

    /**
     * The groups this user writes to, as the app reads them: id, nivel, grado, grupo, turno and the
     * students (nombre, codigo); the staff entries only for notices from staff other than teachers.
     */
    static JsonArray grupos(Datos d, JsonObject u, boolean aviso) {
        JsonArray r = new JsonArray();
        for (JsonElement e : d.lista("grupos")) {
            JsonObject g = e.getAsJsonObject();
            if (esProfesor(u) && !(u.has("grupos") && u.getAsJsonArray("grupos").contains(g.get("id")))) continue;
            JsonObject x = grupo(Datos.texto(g, "id"), Datos.texto(g, "nivel"), Datos.texto(g, "grado"), Datos.texto(g, "grupo"), Datos.texto(g, "turno"));
            JsonArray alumnos = new JsonArray();
            for (JsonElement a : d.lista("alumnos")) {
                if (Datos.texto(a.getAsJsonObject(), "grupo").equals(Datos.texto(g, "id"))) alumnos.add(destinatario(Datos.texto(a.getAsJsonObject(), "nombre"), Datos.texto(a.getAsJsonObject(), "codigo")));
            }
            if (alumnos.size() > 0) x.add("alumnos", alumnos);
            r.add(x);
        }
        if (aviso && !esProfesor(u)) {
            JsonObject escuela = grupo(ESCUELA, "Personal", "de la", "escuela", "Escuela");
            JsonArray personal = new JsonArray();
            for (JsonElement e : d.lista("usuarios")) {
                JsonObject p = e.getAsJsonObject();
                if (Datos.esPersonal(p) && p != u) personal.add(destinatario(Datos.texto(p, "nombre") + " (" + Datos.texto(p, "nivel") + ")", "interno:" + p.get("id").getAsInt()));
            }
            escuela.add("alumnos", personal);
            r.add(escuela);
            JsonObject niveles = grupo(NIVELES, "Niveles", "Todos los", "niveles", "Niveles");
            JsonArray lista = new JsonArray();
            for (String n : niveles(d)) lista.add(destinatario(n, "niveles:" + n));
            niveles.add("alumnos", lista);
            r.add(niveles);
        }
        return r;
    }

    private static JsonObject grupo(String id, String nivel, String grado, String grupo, String turno) {
        JsonObject x = new JsonObject();
        x.addProperty("id", id);
        x.addProperty("nivel", nivel);
        x.addProperty("grado", grado);
        x.addProperty("grupo", grupo);
        x.addProperty("turno", turno);
        return x;
    }

    private static JsonObject destinatario(String nombre, String codigo) {
        JsonObject x = new JsonObject();
        x.addProperty("nombre", nombre);
        x.addProperty("codigo", codigo);
        return x;
    }

    private static Set<String> niveles(Datos d) {
        Set<String> r = new LinkedHashSet<>();
        for (JsonElement e : d.lista("grupos")) r.add(Datos.texto(e.getAsJsonObject(), "nivel"));
        return r;
    }

    /** The group with that id among the user's, or null. */
    static JsonObject grupoDe(Datos d, JsonObject u, String id, boolean aviso) {
        for (JsonElement e : grupos(d, u, aviso)) {
            if (Datos.texto(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** True when the code is among the group's entries. */
    static boolean incluye(JsonObject grupo, String codigo) {
        if (grupo.has("alumnos")) {
            for (JsonElement e : grupo.getAsJsonArray("alumnos")) {
                if (Datos.texto(e.getAsJsonObject(), "codigo").equals(codigo)) return true;
            }
        }
        return false;
    }

    /** modulo_origen "tarea" (teachers only) or "aviso" (staff): the user's groups and the automatico text. */
    static JsonObject getProfesorGrupos(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        boolean aviso = !Datos.texto(req, "modulo_origen").equalsIgnoreCase("tarea");
        if (!Datos.esPersonal(u)) return Datos.error("El usuario no puede enviar avisos ni tareas.");
        if (!aviso && !esProfesor(u)) return Datos.error("Solo los profesores envían tareas.");
        JsonObject r = new JsonObject();
        r.add("grupos", grupos(d, u, aviso));
        r.addProperty("automatico", autoriza(u) ? "El aviso se enviará de inmediato."
                : "El aviso a los alumnos se enviará cuando Dirección o Coordinación lo autorice.");
        return r;
    }

    static JsonObject getProfesorGruposAviso(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (!Datos.esPersonal(u)) return Datos.error("El usuario no puede enviar avisos.");
        String titulo = Datos.texto(req, "titulo").trim(), contenido = Datos.texto(req, "contenido").trim();
        if (titulo.isEmpty() || contenido.isEmpty()) return Datos.error("Escribe el título y el contenido del aviso.");
        JsonObject g = grupoDe(d, u, Datos.texto(req, "grupo"), true);
        if (g == null) return Datos.error("El grupo no está entre los tuyos.");
        String codigo = Datos.texto(req, "alumnoCode");
        String turno = Datos.texto(g, "turno");
        boolean personal = turno.equals("Escuela");
        boolean valido = codigo.equals("all") ? !personal && !turno.equals("Niveles") : incluye(g, codigo);
        if (!valido) return Datos.error("Selecciona un destinatario válido.");

        JsonObject a = new JsonObject();
        int id = d.siguienteId("avisos");
        a.addProperty("id", id);
        a.addProperty("fecha", d.ahora());
        a.addProperty("remitente", Datos.texto(u, "email"));
        a.addProperty("usuario", Datos.texto(u, "nombre"));
        a.addProperty("grupo", Datos.texto(g, "id"));
        a.addProperty("nivel", codigo.startsWith("niveles:") ? codigo.substring(8) : Datos.texto(g, "nivel"));
        a.addProperty("alumnoCode", codigo);
        a.addProperty("destino", codigo.equals("all") ? "Grupo " + Datos.texto(g, "grado") + " " + Datos.texto(g, "grupo") : nombreDe(g, codigo));
        a.addProperty("titulo", titulo);
        a.addProperty("contenido", contenido);
        boolean espera = !personal && !autoriza(u);
        a.addProperty("automatico", espera ? 1 : 0);
        a.addProperty("estatus", espera ? 2 : 1);
        a.add("adjuntos", adjuntos(d, "aviso" + id + "_", req));
        d.lista("avisos").add(a);
        if (espera) return Datos.ok("El aviso quedó pendiente de autorización.");
        entregar(d, a);
        return Datos.ok("El aviso se envió a " + Datos.texto(a, "destino") + ".");
    }

    private static String nombreDe(JsonObject grupo, String codigo) {
        for (JsonElement e : grupo.getAsJsonArray("alumnos")) {
            if (Datos.texto(e.getAsJsonObject(), "codigo").equals(codigo)) return Datos.texto(e.getAsJsonObject(), "nombre");
        }
        return codigo;
    }

    /** [{adjunto: URL}] with the request's image (imagen, Base64) stored as prefijo + imagenName; [] when there is none. */
    static JsonArray adjuntos(Datos d, String prefijo, JsonObject req) {
        JsonArray r = new JsonArray();
        String imagen = Datos.texto(req, "imagen");
        if (imagen.isEmpty()) return r;
        String nombre = Datos.texto(req, "imagenName").replaceAll("[^A-Za-z0-9._-]", "_");
        JsonObject x = new JsonObject();
        x.addProperty("adjunto", d.guardarArchivo(prefijo + (nombre.isEmpty() ? "adjunto" : nombre), Datos.base64(imagen)));
        r.add(x);
        return r;
    }

    /** Stores the notice as a message (tipo "A") for each of its recipients. */
    private static void entregar(Datos d, JsonObject a) {
        String codigo = Datos.texto(a, "alumnoCode");
        List<String> para = new ArrayList<>();
        if (codigo.startsWith("interno:")) {
            for (JsonElement e : d.lista("usuarios")) {
                if (("interno:" + e.getAsJsonObject().get("id").getAsInt()).equals(codigo)) para.add(Datos.texto(e.getAsJsonObject(), "email"));
            }
        } else {
            List<String> alumnos = new ArrayList<>();
            for (JsonElement e : d.lista("alumnos")) {
                JsonObject al = e.getAsJsonObject();
                JsonObject g = d.grupo(Datos.texto(al, "grupo"));
                if (codigo.equals(Datos.texto(al, "codigo")) || codigo.equals("all") && Datos.texto(al, "grupo").equals(Datos.texto(a, "grupo"))
                        || codigo.equals("niveles:" + Datos.texto(g, "nivel"))) alumnos.add(Datos.texto(al, "codigo"));
            }
            para = d.tutores(alumnos, true);
        }
        for (String email : para) {
            JsonObject m = d.mensaje(email, Datos.texto(a, "titulo"), Datos.texto(a, "contenido"));
            if (a.getAsJsonArray("adjuntos").size() > 0) m.add("adjuntos", a.get("adjuntos").deepCopy());
        }
    }

    /** yyyy-MM-dd, or null when the text is not such a date. */
    static java.util.Date fecha(String texto) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            return texto.matches("\\d{4}-\\d{2}-\\d{2}") ? f.parse(texto) : null;
        } catch (ParseException e) {
            return null;
        }
    }

    /** null when inicio and fin are both empty or a valid range; else the error to answer. */
    static String errorRango(String inicio, String fin) {
        if (inicio.isEmpty() && fin.isEmpty()) return null;
        if (inicio.isEmpty() || fin.isEmpty()) return "Selecciona ambas fechas.";
        if (fecha(inicio) == null || fecha(fin) == null) return "Las fechas deben tener la forma aaaa-mm-dd.";
        if (inicio.compareTo(fin) > 0) return "La fecha inicial es posterior a la final.";
        return null;
    }

    /** True when there is no range or the day (first 10 characters of the date) lies within it. */
    static boolean enRango(String dia, String inicio, String fin) {
        if (inicio.isEmpty()) return true;
        String d = dia.length() >= 10 ? dia.substring(0, 10) : dia;
        return d.compareTo(inicio) >= 0 && d.compareTo(fin) <= 0;
    }

    private static String estatusDescripcion(int estatus) {
        return estatus == 1 ? "Enviado" : estatus == 2 ? "Pendiente de autorización" : estatus == 99 ? "Cancelado" : "Estatus " + estatus;
    }

    /** The notices the user sent (all of them for those who authorize), newest first, within the range. */
    static JsonObject getAvisosListado(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (!Datos.esPersonal(u)) return Datos.error("El usuario no puede consultar avisos.");
        String inicio = Datos.texto(req, "fechaInicio"), fin = Datos.texto(req, "fechaFinal");
        String error = errorRango(inicio, fin);
        if (error != null) return Datos.error(error);
        JsonArray avisos = new JsonArray();
        JsonArray todos = d.lista("avisos");
        for (int i = todos.size() - 1; i >= 0; i--) {
            JsonObject a = todos.get(i).getAsJsonObject();
            if (!autoriza(u) && !Datos.texto(a, "remitente").equalsIgnoreCase(Datos.texto(u, "email"))) continue;
            if (!enRango(Datos.texto(a, "fecha"), inicio, fin)) continue;
            JsonObject x = new JsonObject();
            for (String c : new String[]{"id", "nivel", "fecha", "usuario", "titulo", "contenido", "automatico", "estatus"}) x.add(c, a.get(c));
            x.addProperty("estatusdescripcion", estatusDescripcion(a.get("estatus").getAsInt()) + " - " + Datos.texto(a, "destino"));
            if (a.has("adjuntos") && a.getAsJsonArray("adjuntos").size() > 0) x.add("adjuntos", d.expandir(a.get("adjuntos")));
            avisos.add(x);
        }
        JsonObject r = new JsonObject();
        r.add("avisos", avisos);
        return r;
    }

    /** estatus "1" authorizes (and sends) a pending notice; "99" cancels it. */
    static JsonObject getAvisosAutorizarCancelar(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (!Datos.esPersonal(u)) return Datos.error("El usuario no puede autorizar avisos.");
        JsonObject a = d.buscar("avisos", "id", Datos.texto(req, "id"));
        if (a == null) return Datos.error("El aviso no existe.");
        String estatus = Datos.texto(req, "estatus");
        if (a.get("estatus").getAsInt() != 2 || a.get("automatico").getAsInt() != 1)
            return Datos.error("El aviso ya no está pendiente: " + estatusDescripcion(a.get("estatus").getAsInt()) + ".");
        boolean propio = Datos.texto(a, "remitente").equalsIgnoreCase(Datos.texto(u, "email"));
        if (estatus.equals("1") && !autoriza(u) || estatus.equals("99") && !autoriza(u) && !propio)
            return Datos.error("Solo Dirección o Coordinación pueden " + (estatus.equals("1") ? "autorizar" : "cancelar") + " este aviso.");
        if (!estatus.equals("1") && !estatus.equals("99")) return Datos.error("Estatus no válido: " + estatus);
        a.addProperty("estatus", Integer.parseInt(estatus));
        if (estatus.equals("99")) return Datos.ok("El aviso fue cancelado.");
        entregar(d, a);
        return Datos.ok("El aviso fue autorizado y enviado.");
    }
}

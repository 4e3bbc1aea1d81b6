/*
 * Stand-in for the school's web service (the real one can't be had here): the school filter area,
 * worked out from the app's frmFiltroEscolar, frmFiltroEscolarCuestionario, frmFiltroEscolarMenu
 * and frmIncidenciasConsultas. Seed sections:
 *   "filtro": ciclo (the current school year), carta (the yearly letter, with TTTTTT tutor,
 *     AAAAAA student, FFFFFF date), declaracion (text shown under the home questionnaire);
 *   "filtroFormatos": id, origen (hogar, corresponsabilidad2 = personal, Entrada, Salon,
 *     Enfermeria), descripcion, bloquear (answered once a day, then read-only), preguntas
 *     [{id, pregunta, respuestas [{opcion, tipo}]}] (one option = free text, tipo "A" = other);
 *   "filtroCartas": alumno, usuario, ciclo, fecha (yearly letters accepted);
 *   "filtroRespuestas": formato, origen, sujeto (student code, or the user's email for the
 *     personal one), fecha (yyyy-MM-dd), hora, registro (who sent it), respuestas [{pregunta, respuesta}];
 *   "filtroIncidencias": id, fecha, origen, alumno, usuario, comentarios.
 * getQRAlumno, getSalonProceso and getSalonFormatoRegistrar are shared with the classroom and
 * attendance areas: this area answers its own origins (origen "filtro", proceso
 * "corresponsabilidad...", the filter's origins) and hands any other request to the action
 * registered before it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Filtro {
    private static final List<String> UBICACIONES = Arrays.asList("Entrada", "Salon", "Enfermeria");
    private static final List<String> ORIGENES = Arrays.asList("hogar", "corresponsabilidad2", "Entrada", "Salon", "Enfermeria");

    static void registrar(Map<String, Accion> m) {
        m.put("getFiltroEscolarv2", Filtro::getFiltroEscolarv2);
        m.put("getFiltroEscolarAnual", Filtro::getFiltroEscolarAnual);
        m.put("getFiltroEscolarPersonal", Filtro::getFiltroEscolarPersonal);
        m.put("getFiltroEscolarIncidenciav2", Filtro::getFiltroEscolarIncidenciav2);
        m.put("getFiltroIncidenciasConsulta", Filtro::getFiltroIncidenciasConsulta);
        m.put("getQRPersonal", Filtro::getQRPersonal);
        Accion.compartida(m, "getQRAlumno", r -> Datos.texto(r, "origen").equals("filtro"), Filtro::getQRAlumno);
        Accion.compartida(m, "getSalonProceso", r -> Datos.texto(r, "proceso").startsWith("corresponsabilidad"), Filtro::getSalonProceso);
        Accion.compartida(m, "getSalonFormatoRegistrar", r -> ORIGENES.contains(Datos.texto(r, "origen")), Filtro::getSalonFormatoRegistrar);
    }

    /** Tutor: the yearly letter until it is accepted this school year, then the home questionnaire. Staff: groups and students. */
    static JsonObject getFiltroEscolarv2(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (u == null) return Datos.error("El usuario no está registrado.");
        JsonObject cfg = d.seccion("filtro");
        JsonObject r = new JsonObject();
        if (Datos.texto(u, "nivel").equalsIgnoreCase("tutor")) {
            String codigo = Datos.texto(req, "alumnoCode");
            String error = Documentos.alumnoDelTutor(d, u, codigo);
            if (error != null) return Datos.error(error);
            if (carta(d, codigo) == null) {
                r.addProperty("anual", Datos.texto(cfg, "ciclo"));
                r.addProperty("fecha", d.hoy());
                r.addProperty("alumno", Datos.texto(d.alumno(codigo), "nombre"));
                r.addProperty("tutor", Datos.texto(u, "nombre"));
                r.addProperty("corresponsabilidad", Datos.texto(cfg, "carta"));
                return r;
            }
            JsonObject f = formato(d, "hogar");
            JsonObject reg = registro(d, f, codigo);
            JsonObject x = new JsonObject();
            x.addProperty("descripcion", Datos.texto(f, "descripcion"));
            x.addProperty("aplicada", reg != null ? 1 : 0);
            x.addProperty("id", f.get("id").getAsInt());
            x.add("preguntas", preguntas(f, reg, reg != null));
            JsonArray formatos = new JsonArray();
            formatos.add(x);
            r.add("formatos", formatos);
            r.addProperty("corresponsabilidad", Datos.texto(cfg, "declaracion"));
            r.addProperty("codigo", codigo);
            return r;
        }
        if (!Datos.esPersonal(u)) return Datos.error("El filtro escolar no está disponible para tu perfil.");
        JsonObject hogar = formato(d, "hogar");
        JsonArray grupos = new JsonArray();
        for (JsonElement e : d.lista("grupos")) {
            JsonObject g = e.getAsJsonObject();
            if (Datos.texto(u, "nivel").equalsIgnoreCase("profesor") && !contiene(u.getAsJsonArray("grupos"), Datos.texto(g, "id"))) continue;
            JsonObject x = new JsonObject();
            for (String c : new String[]{"id", "nivel", "grado", "grupo", "turno"}) x.addProperty(c, Datos.texto(g, c));
            JsonArray alumnos = new JsonArray();
            for (JsonElement ea : d.lista("alumnos")) {
                JsonObject a = ea.getAsJsonObject();
                if (!Datos.texto(a, "grupo").equals(Datos.texto(g, "id"))) continue;
                JsonObject y = new JsonObject();
                y.addProperty("nombre", Datos.texto(a, "nombre"));
                // "*" marks the students whose home questionnaire was answered today
                y.addProperty("filtroescolar", registro(d, hogar, Datos.texto(a, "codigo")) != null ? "*" : "");
                y.addProperty("codigo", Datos.texto(a, "codigo"));
                alumnos.add(y);
            }
            if (alumnos.size() > 0) x.add("alumnos", alumnos);
            grupos.add(x);
        }
        r.addProperty("corresponsabilidad", "");
        r.add("grupos", grupos);
        return r;
    }

    /** The tutor accepts the yearly letter for the student, signed with the stored signature. */
    static JsonObject getFiltroEscolarAnual(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        String codigo = Datos.texto(req, "alumnoCode");
        String error = Documentos.alumnoDelTutor(d, u, codigo);
        if (error != null) return Datos.error(error);
        String ciclo = Datos.texto(d.seccion("filtro"), "ciclo");
        String nombre = Datos.texto(d.alumno(codigo), "nombre");
        if (carta(d, codigo) != null) return Datos.error("La carta compromiso de " + nombre + " ya fue enviada en el ciclo " + ciclo + ".");
        if (Firma.firma(u).isEmpty()) return Datos.error("Configura tu firma antes de enviar la carta compromiso.");
        JsonObject c = new JsonObject();
        c.addProperty("alumno", codigo);
        c.addProperty("usuario", Datos.texto(u, "email"));
        c.addProperty("ciclo", ciclo);
        c.addProperty("fecha", d.ahora());
        c.addProperty("firma", Firma.firma(u));
        d.lista("filtroCartas").add(c);
        return Datos.ok("Se recibió la Carta compromiso de corresponsabilidad de " + nombre + ".");
    }

    /** The user's own questionnaire for today. */
    static JsonObject getFiltroEscolarPersonal(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (u == null) return Datos.error("El usuario no está registrado.");
        return cuestionario(formato(d, "corresponsabilidad2"), registro(d, formato(d, "corresponsabilidad2"), Datos.texto(u, "email")), Datos.texto(u, "nombre"));
    }

    /** The questionnaire of a location (proceso "corresponsabilidad" + Entrada/Salon/Enfermeria) for a student. */
    static JsonObject getSalonProceso(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (!Datos.esPersonal(u)) return Datos.error("El filtro escolar no está disponible para tu perfil.");
        String ubicacion = Datos.texto(req, "proceso").substring("corresponsabilidad".length());
        if (!UBICACIONES.contains(ubicacion)) return Datos.error("La ubicación " + ubicacion + " no tiene cuestionario.");
        JsonObject a = d.alumno(Datos.texto(req, "alumnoId"));
        if (a == null) return Datos.error("El alumno " + Datos.texto(req, "alumnoId") + " no está registrado.");
        JsonObject f = formato(d, ubicacion);
        return cuestionario(f, registro(d, f, Datos.texto(a, "codigo")), Datos.texto(a, "nombre"));
    }

    /** Stores the answers of a filter questionnaire for its student (or the user, for the personal one) and today. */
    static JsonObject getSalonFormatoRegistrar(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (u == null) return Datos.error("El usuario no está registrado.");
        String origen = Datos.texto(req, "origen");
        JsonObject f = d.buscar("filtroFormatos", "id", Datos.texto(req, "id"));
        if (f == null || !Datos.texto(f, "origen").equals(origen)) return Datos.error("El formato no corresponde al filtro " + origen + ".");
        String sujeto;
        if (origen.equals("hogar")) {
            sujeto = Datos.texto(req, "alumnoCode");
            String error = Documentos.alumnoDelTutor(d, u, sujeto);
            if (error != null) return Datos.error(error);
            if (Firma.firma(u).isEmpty()) return Datos.error("Configura tu firma antes de enviar el cuestionario.");
        } else if (origen.equals("corresponsabilidad2")) {
            sujeto = Datos.texto(u, "email");
        } else {
            if (!Datos.esPersonal(u)) return Datos.error("El filtro escolar no está disponible para tu perfil.");
            sujeto = Datos.texto(req, "alumnoId");
            if (d.alumno(sujeto) == null) return Datos.error("El alumno " + sujeto + " no está registrado.");
        }
        Map<Integer, String> dadas = new HashMap<>();
        if (req.has("respuestas") && req.get("respuestas").isJsonArray()) {
            for (JsonElement e : req.getAsJsonArray("respuestas")) {
                JsonObject x = e.getAsJsonObject();
                dadas.put(x.get("pregunta").getAsInt(), Datos.texto(x, "respuesta").trim());
            }
        }
        for (JsonElement e : f.getAsJsonArray("preguntas")) {
            JsonObject p = e.getAsJsonObject();
            String dada = dadas.remove(p.get("id").getAsInt());
            if (dada == null || dada.isEmpty()) return Datos.error("Falta la respuesta de: " + Datos.texto(p, "pregunta"));
            if (!valida(p.getAsJsonArray("respuestas"), dada)) return Datos.error("\"" + dada + "\" no es una opción de: " + Datos.texto(p, "pregunta"));
        }
        if (!dadas.isEmpty()) return Datos.error("La pregunta " + dadas.keySet().iterator().next() + " no pertenece al formato.");
        JsonObject previo = registro(d, f, sujeto);
        if (previo != null && cerrado(f)) return Datos.error("El cuestionario ya fue registrado hoy.");
        if (previo != null) d.lista("filtroRespuestas").remove(previo);
        JsonObject reg = new JsonObject();
        reg.addProperty("formato", f.get("id").getAsInt());
        reg.addProperty("origen", origen);
        reg.addProperty("sujeto", sujeto);
        reg.addProperty("fecha", d.hoy());
        reg.addProperty("hora", d.ahora());
        reg.addProperty("registro", Datos.texto(u, "email"));
        reg.add("respuestas", req.getAsJsonArray("respuestas").deepCopy());
        d.lista("filtroRespuestas").add(reg);
        return Datos.ok("El cuestionario " + Datos.texto(f, "descripcion") + " se registró correctamente.");
    }

    /** Stores an incident of a student at a location, with the staff member who registered it. */
    static JsonObject getFiltroEscolarIncidenciav2(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (!Datos.esPersonal(u)) return Datos.error("El filtro escolar no está disponible para tu perfil.");
        JsonObject a = d.alumno(Datos.texto(req, "alumnoCode"));
        if (a == null) return Datos.error("El alumno " + Datos.texto(req, "alumnoCode") + " no está registrado.");
        String ubicacion = Datos.texto(req, "ubicacion");
        if (!UBICACIONES.contains(ubicacion)) return Datos.error("Seleccione la Ubicación del Filtro Escolar");
        String contenido = Datos.texto(req, "contenido").trim();
        if (contenido.isEmpty()) return Datos.error("Introduzca un comentario para la Incidencia");
        JsonObject i = new JsonObject();
        i.addProperty("id", d.siguienteId("filtroIncidencias"));
        i.addProperty("fecha", d.ahora());
        i.addProperty("origen", ubicacion);
        i.addProperty("alumno", Datos.texto(a, "codigo"));
        i.addProperty("usuario", Datos.texto(u, "email"));
        i.addProperty("comentarios", contenido);
        d.lista("filtroIncidencias").add(i);
        return Datos.ok("Se registró la incidencia de " + Datos.texto(a, "nombre") + ".");
    }

    /** The incidents whose date falls between fechaInicial and fechaFinal (yyyy-MM-dd, both included), newest first. */
    static JsonObject getFiltroIncidenciasConsulta(Datos d, JsonObject req) {
        JsonObject u = d.usuario(Datos.texto(req, "usuarioApp"));
        if (!Datos.esPersonal(u)) return Datos.error("El filtro escolar no está disponible para tu perfil.");
        String inicial = Datos.texto(req, "fechaInicial");
        String fin = Datos.texto(req, "fechaFinal");
        if (!esFecha(inicial) || !esFecha(fin)) return Datos.error("Las fechas deben tener la forma aaaa-mm-dd.");
        if (inicial.compareTo(fin) > 0) return Datos.error("La fecha inicial no puede ser posterior a la fecha final.");
        JsonArray lista = new JsonArray();
        for (JsonElement e : d.lista("filtroIncidencias")) {
            JsonObject i = e.getAsJsonObject();
            String dia = Datos.texto(i, "fecha").substring(0, 10);
            if (dia.compareTo(inicial) < 0 || dia.compareTo(fin) > 0) continue;
            JsonObject tag = d.alumnoTag(Datos.texto(i, "alumno"));
            JsonObject x = new JsonObject();
            x.addProperty("fecha", Datos.texto(i, "fecha"));
            x.addProperty("origen", Datos.texto(i, "origen"));
            for (String c : new String[]{"nivel", "matricula", "nombre", "grado", "grupo"}) x.addProperty(c, Datos.texto(tag, c));
            x.addProperty("comentarios", Datos.texto(i, "comentarios"));
            x.addProperty("usuario", Datos.texto(d.usuario(Datos.texto(i, "usuario")), "nombre"));
            lista.add(x);
        }
        JsonArray ordenada = new JsonArray();
        for (int k = lista.size() - 1; k >= 0; k--) ordenada.add(lista.get(k));
        JsonObject r = new JsonObject();
        r.add("incidencias", ordenada);
        return r;
    }

    /** A scanned student (origen "filtro"): the data frmFiltroEscolar shows, with today's home questionnaire state. */
    static JsonObject getQRAlumno(Datos d, JsonObject req) {
        JsonObject a = d.alumno(Datos.texto(req, "alumnoCode"));
        if (a == null) return Datos.error("El código QR no corresponde a ningún alumno.");
        JsonObject g = d.grupo(Datos.texto(a, "grupo"));
        JsonObject x = new JsonObject();
        x.addProperty("id", Datos.texto(a, "codigo"));
        x.addProperty("nombre", Datos.texto(a, "nombre"));
        x.addProperty("matricula", Datos.texto(a, "matricula"));
        for (String c : new String[]{"nivel", "grado", "grupo", "turno"}) x.addProperty(c, Datos.texto(g, c));
        x.addProperty("hogarhoy", registro(d, formato(d, "hogar"), Datos.texto(a, "codigo")) != null ? "1" : "0");
        JsonObject r = new JsonObject();
        r.add("QRAlumno", x);
        return r;
    }

    /** A scanned staff code (the user's email): who it is and whether their personal questionnaire is answered today. */
    static JsonObject getQRPersonal(Datos d, JsonObject req) {
        JsonObject p = d.usuario(Datos.texto(req, "usuarioCode"));
        if (p == null) return Datos.error("El código QR no corresponde a ningún usuario.");
        boolean hecho = registro(d, formato(d, "corresponsabilidad2"), Datos.texto(p, "email")) != null;
        JsonObject r = new JsonObject();
        r.addProperty("QRPersonal", Datos.texto(p, "nombre") + " (" + Datos.texto(p, "nivel") + "): cuestionario personal de hoy "
                + (hecho ? "contestado." : "pendiente."));
        return r;
    }

    /** formatos[0] as frmFiltroEscolarCuestionario reads it: read-only once answered when the format locks. */
    private static JsonObject cuestionario(JsonObject f, JsonObject reg, String nombre) {
        boolean bloqueada = reg != null && cerrado(f);
        JsonObject x = new JsonObject();
        x.addProperty("nombre", nombre);
        x.addProperty("bloqueada", bloqueada ? 1 : 0);
        x.addProperty("id", f.get("id").getAsInt());
        x.add("preguntas", preguntas(f, reg, bloqueada));
        JsonArray formatos = new JsonArray();
        formatos.add(x);
        JsonObject r = new JsonObject();
        r.add("formatos", formatos);
        return r;
    }

    /** The questions: read-only, "respuestas" is the answer given; else the options, with "respuesta" when answered. */
    private static JsonArray preguntas(JsonObject f, JsonObject reg, boolean soloLectura) {
        JsonArray lista = new JsonArray();
        for (JsonElement e : f.getAsJsonArray("preguntas")) {
            JsonObject p = e.getAsJsonObject();
            String dada = reg == null ? null : respuesta(reg, p.get("id").getAsInt());
            JsonObject x = new JsonObject();
            x.addProperty("id", p.get("id").getAsInt());
            x.addProperty("pregunta", Datos.texto(p, "pregunta"));
            if (soloLectura) {
                x.addProperty("respuestas", dada == null ? "" : dada);
            } else {
                x.add("respuestas", p.get("respuestas").deepCopy());
                if (dada != null) x.addProperty("respuesta", dada);
            }
            lista.add(x);
        }
        return lista;
    }

    private static String respuesta(JsonObject reg, int pregunta) {
        for (JsonElement e : reg.getAsJsonArray("respuestas")) {
            JsonObject x = e.getAsJsonObject();
            if (x.get("pregunta").getAsInt() == pregunta) return Datos.texto(x, "respuesta");
        }
        return null;
    }

    /** One option is free text; otherwise the answer is one of the options, or any text when an option is of tipo "A". */
    private static boolean valida(JsonArray opciones, String dada) {
        if (opciones.size() == 1) return true;
        for (JsonElement e : opciones) {
            JsonObject o = e.getAsJsonObject();
            if (Datos.texto(o, "tipo").equalsIgnoreCase("A") || Datos.texto(o, "opcion").equalsIgnoreCase(dada)) return true;
        }
        return false;
    }

    private static JsonObject formato(Datos d, String origen) {
        JsonObject f = d.buscar("filtroFormatos", "origen", origen);
        if (f == null) throw new IllegalStateException("sin formato " + origen);
        return f;
    }

    /** Today's answers of the format for the student or user, or null. */
    private static JsonObject registro(Datos d, JsonObject f, String sujeto) {
        for (JsonElement e : d.lista("filtroRespuestas")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("formato").getAsInt() == f.get("id").getAsInt() && Datos.texto(r, "sujeto").equalsIgnoreCase(sujeto)
                    && Datos.texto(r, "fecha").equals(d.hoy())) return r;
        }
        return null;
    }

    private static JsonObject carta(Datos d, String alumno) {
        String ciclo = Datos.texto(d.seccion("filtro"), "ciclo");
        for (JsonElement e : d.lista("filtroCartas")) {
            JsonObject c = e.getAsJsonObject();
            if (Datos.texto(c, "alumno").equalsIgnoreCase(alumno) && Datos.texto(c, "ciclo").equals(ciclo)) return c;
        }
        return null;
    }

    private static boolean cerrado(JsonObject f) {
        return f.has("bloquear") && f.get("bloquear").getAsBoolean();
    }

    private static boolean contiene(JsonArray a, String valor) {
        if (a != null) for (JsonElement e : a) if (e.getAsString().equalsIgnoreCase(valor)) return true;
        return false;
    }

    private static boolean esFecha(String s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            return s.length() == 10 && f.parse(s) != null;
        } catch (ParseException e) {
            return false;
        }
    }
}

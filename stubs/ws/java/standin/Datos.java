/*
 * Stand-in for the school's web service (the real one can't be had here): the state of one
 * server instance. It wraps a fresh copy of stubs/ws/seed.json (top-level sections: "escuela",
 * "modulos", "usuarios", "grupos", "alumnos", "mensajes", "archivos", ...; areas add their own)
 * and the instance's file store, with the helpers the actions share. Seed strings may hold
 * "{url}", which stands for this instance's base URL.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Datos {
    private final JsonObject raiz;
    private final String base;
    private final Map<String, byte[]> archivos = new ConcurrentHashMap<>();

    Datos(JsonObject raiz, String base) {
        this.raiz = raiz;
        this.base = base;
        if (raiz.has("archivos")) {
            for (Map.Entry<String, JsonElement> e : raiz.getAsJsonObject("archivos").entrySet()) {
                String v = e.getValue().getAsString();
                guardarArchivo(e.getKey(), v.startsWith("base64,") ? base64(v) : v.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The whole state (the seed as changed by the calls so far). */
    public JsonObject raiz() {
        return raiz;
    }

    /** "http://127.0.0.1:port" of this instance. */
    public String base() {
        return base;
    }

    /** School-wide settings (seed "escuela"). */
    public JsonObject escuela() {
        return seccion("escuela");
    }

    /** Top-level object section, created empty when the seed has none. */
    public JsonObject seccion(String nombre) {
        if (!raiz.has(nombre)) raiz.add(nombre, new JsonObject());
        return raiz.getAsJsonObject(nombre);
    }

    /** Top-level array section, created empty when the seed has none. */
    public JsonArray lista(String nombre) {
        if (!raiz.has(nombre)) raiz.add(nombre, new JsonArray());
        return raiz.getAsJsonArray(nombre);
    }

    /** First object of a list whose field equals the value (ignoring case), or null. */
    public JsonObject buscar(String lista, String campo, String valor) {
        for (JsonElement e : lista(lista)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(campo) && o.get(campo).getAsString().equalsIgnoreCase(valor)) return o;
        }
        return null;
    }

    public JsonObject usuario(String email) {
        return buscar("usuarios", "email", email.trim());
    }

    /** The request's user (usuarioApp), or else the reply that he is not registered (it has "error"). */
    public JsonObject usuarioApp(JsonObject req) {
        JsonObject u = usuario(texto(req, "usuarioApp"));
        return u != null ? u : error("El usuario " + texto(req, "usuarioApp") + " no está registrado.");
    }

    /** Whether the user is staff: a nivel other than tutor and alumno (false for null). */
    public static boolean esPersonal(JsonObject u) {
        String n = texto(u, "nivel").toLowerCase();
        return !n.isEmpty() && !n.equals("tutor") && !n.equals("alumno");
    }

    public JsonObject alumno(String codigo) {
        return buscar("alumnos", "codigo", codigo);
    }

    /**
     * The student with that code when he is among the user's "alumnos" (a tutor's) or, with propio,
     * the user himself ("alumno"), ignoring case; else null (also for a null user).
     */
    public JsonObject alumnoDe(JsonObject u, String codigo, boolean propio) {
        if (u == null) return null;
        boolean suyo = propio && texto(u, "alumno").equalsIgnoreCase(codigo);
        if (u.has("alumnos")) for (JsonElement e : u.getAsJsonArray("alumnos")) suyo |= e.getAsString().equalsIgnoreCase(codigo);
        return suyo ? alumno(codigo) : null;
    }

    /** Emails of the tutors of any of these students and, with propio, of their own users (see alumnoDe), in list order. */
    public List<String> tutores(Collection<String> codigos, boolean propio) {
        List<String> r = new ArrayList<>();
        for (JsonElement e : lista("usuarios")) {
            JsonObject u = e.getAsJsonObject();
            if (codigos.stream().anyMatch(c -> alumnoDe(u, c, propio) != null)) r.add(texto(u, "email"));
        }
        return r;
    }

    public JsonObject grupo(String id) {
        return buscar("grupos", "id", id);
    }

    /** A student as the app's AlumnoTAG reads it: nombre, matricula, nivel, grado, grupo, codigo. */
    public JsonObject alumnoTag(String codigo) {
        JsonObject a = alumno(codigo);
        JsonObject g = grupo(texto(a, "grupo"));
        JsonObject t = new JsonObject();
        t.addProperty("nombre", texto(a, "nombre"));
        t.addProperty("matricula", texto(a, "matricula"));
        t.addProperty("nivel", texto(g, "nivel"));
        t.addProperty("grado", texto(g, "grado"));
        t.addProperty("grupo", texto(g, "grupo"));
        t.addProperty("codigo", texto(a, "codigo"));
        return t;
    }

    /** One more than the largest numeric "id" in the list (1 for an empty list). */
    public int siguienteId(String lista) {
        int max = 0;
        for (JsonElement e : lista(lista)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id")) max = Math.max(max, o.get("id").getAsInt());
        }
        return max + 1;
    }

    /** Now as yyyy-MM-dd HH:mm:ss. */
    public String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Today as yyyy-MM-dd. */
    public String hoy() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** The text with "{url}" replaced by this instance's base URL. */
    public String url(String texto) {
        return texto.replace("{url}", base);
    }

    /** Deep copy of a seed value with "{url}" expanded in every string. */
    public JsonElement expandir(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), expandir(x.getValue()));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(expandir(x));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) return new JsonPrimitive(url(e.getAsString()));
        return e.deepCopy();
    }

    /** Stores a file served at GET /files/&lt;nombre&gt;; returns its absolute URL. */
    public String guardarArchivo(String nombre, byte[] datos) {
        archivos.put(nombre, datos);
        return base + "/files/" + URLEncoder.encode(nombre, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** A stored file's bytes, or null. */
    public byte[] archivo(String nombre) {
        return archivos.get(nombre);
    }

    /** Decodes base64 as the app sends images (URL-safe or not, line breaks allowed, "data:...;base64," prefix dropped). */
    public static byte[] base64(String texto) {
        int coma = texto.indexOf(',');
        if (texto.startsWith("data:") || texto.startsWith("base64,")) texto = texto.substring(coma + 1);
        return Base64.getMimeDecoder().decode(texto.replace('-', '+').replace('_', '/'));
    }

    /** A field as a string, "" when the object is null or the field absent/null. */
    public static String texto(JsonObject o, String campo) {
        if (o == null || !o.has(campo) || o.get(campo).isJsonNull()) return "";
        return o.get(campo).getAsString();
    }

    public static JsonObject error(String mensaje) {
        JsonObject r = new JsonObject();
        r.addProperty("error", mensaje);
        return r;
    }

    public static JsonObject ok(String mensaje) {
        JsonObject r = new JsonObject();
        r.addProperty("ok", mensaje);
        return r;
    }

    /** Stores a message of tipo "A" for that email, delivered with the user's next login or getMensajes; returns it. */
    public JsonObject mensaje(String email, String titulo, String contenido) {
        JsonObject m = new JsonObject();
        m.addProperty("id", siguienteId("mensajes"));
        m.addProperty("destinatario", email);
        m.addProperty("tipo", "A");
        m.addProperty("titulo", titulo);
        m.addProperty("contenido", contenido);
        m.addProperty("fecha", ahora());
        m.addProperty("entregado", false);
        m.addProperty("leido", false);
        lista("mensajes").add(m);
        return m;
    }

    /**
     * Adds "mensajes" (the user's undelivered messages as the app stores them: id, fecha, tipo,
     * titulo, contenido, adjuntos) and "ids" (their ids, comma-separated) to a reply; nothing when
     * there are none. Seed "mensajes" items: id, destinatario (email), tipo A/CI/C/P/T, titulo,
     * contenido, fecha, adjuntos [{adjunto}], entregado, leido.
     */
    public void agregarMensajesPendientes(String email, JsonObject reply) {
        JsonArray mensajes = new JsonArray();
        StringBuilder ids = new StringBuilder();
        for (JsonElement e : lista("mensajes")) {
            JsonObject m = e.getAsJsonObject();
            if (!texto(m, "destinatario").equalsIgnoreCase(email) || m.has("entregado") && m.get("entregado").getAsBoolean()) continue;
            JsonObject x = new JsonObject();
            for (String c : new String[]{"id", "fecha", "tipo", "titulo", "contenido"}) x.add(c, m.get(c));
            if (m.has("adjuntos") && m.getAsJsonArray("adjuntos").size() > 0) x.add("adjuntos", expandir(m.get("adjuntos")));
            mensajes.add(x);
            ids.append(ids.length() == 0 ? "" : ",").append(m.get("id").getAsInt());
        }
        if (mensajes.size() == 0) return;
        reply.add("mensajes", mensajes);
        reply.addProperty("ids", ids.toString());
    }

    /** Marks the user's messages with these comma-separated ids delivered; returns how many changed. */
    public int marcarEntregados(String email, String ids) {
        Set<Integer> set = new HashSet<>();
        for (String s : ids.split(",")) if (!s.trim().isEmpty()) set.add(Integer.parseInt(s.trim()));
        int n = 0;
        for (JsonElement e : lista("mensajes")) {
            JsonObject m = e.getAsJsonObject();
            if (texto(m, "destinatario").equalsIgnoreCase(email) && set.contains(m.get("id").getAsInt())
                    && !(m.has("entregado") && m.get("entregado").getAsBoolean())) {
                m.addProperty("entregado", true);
                n++;
            }
        }
        return n;
    }
}

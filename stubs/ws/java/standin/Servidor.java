/*
 * Stand-in for the school's web service (the real one can't be had here): a small HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver) answering the SOAP 1.1 call getServicio(opciones)
 * at POST /app/WebServiceAE. "opciones" is JSON text; its "accion" picks a registered Accion whose
 * JSON reply goes back as the first property of getServicioResponse. An exception in an action gets
 * an HTTP 500 SOAP fault. GET /files/<name> serves the instance's stored files (photos, attachments).
 * State lives in memory per instance, loaded fresh from the seed file (system property
 * standin.seed, default stubs/ws/seed.json).
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public final class Servidor {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String NS = "http://service.telesis.com/";

    /** Every area's actions; a new area adds one line here. */
    static Map<String, Accion> acciones() {
        Map<String, Accion> m = new HashMap<>();
        Login.registrar(m);
        Comentarios.registrar(m); Encuestas.registrar(m); Eventos.registrar(m);
        Calendario.registrar(m);
        Salon.registrar(m);
        Mensajes.registrar(m);
        Visitas.registrar(m);
        Asistencias.registrar(m);
        Recoger.registrar(m);
        Firma.registrar(m);
        Documentos.registrar(m);
        Filtro.registrar(m);
        Atencion.registrar(m);
        Autorizaciones.registrar(m);
        Avisos.registrar(m);
        Tareas.registrar(m);
        Perfil.registrar(m); Pagos.registrar(m); Horarios.registrar(m);
        return m;
    }

    private final HttpServer http;
    private final Datos datos;
    private final Map<String, Accion> acciones = acciones();
    private boolean registro;

    private Servidor(HttpServer http, JsonObject seed) {
        this.http = http;
        this.datos = new Datos(seed, "http://127.0.0.1:" + http.getAddress().getPort());
        http.createContext("/app/WebServiceAE", this::soap);
        http.createContext("/files/", this::archivo);
    }

    /** Starts an instance on that port (0 = a free one) with a fresh copy of the seed. */
    public static Servidor iniciar(int port) {
        try {
            String seed = new String(Files.readAllBytes(Paths.get(System.getProperty("standin.seed", "stubs/ws/seed.json"))), StandardCharsets.UTF_8);
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            Servidor s = new Servidor(http, JsonParser.parseString(seed).getAsJsonObject());
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return datos.base();
    }

    /** This instance's state, for checks. */
    public Datos datos() {
        return datos;
    }

    public String guardarArchivo(String nombre, byte[] bytes) {
        return datos.guardarArchivo(nombre, bytes);
    }

    public void detener() {
        http.stop(0);
    }

    public static void main(String[] a) {
        Servidor s = iniciar(a.length > 0 ? Integer.parseInt(a[0]) : 8095);
        s.registro = true;
        System.out.println(s.url());
    }

    private void soap(HttpExchange ex) throws IOException {
        try {
            JsonObject req = leerOpciones(ex.getRequestBody());
            String accion = Datos.texto(req, "accion");
            Accion a = acciones.get(accion);
            JsonObject r;
            try {
                synchronized (datos) {
                    r = a == null ? Datos.error("Acción no soportada: " + accion) : a.ejecutar(datos, req);
                }
            } catch (RuntimeException e) {
                responder(ex, 500, falla(accion + ": " + e));
                return;
            }
            if (registro) System.out.println(accion + " -> " + r);
            responder(ex, 200, "<getServicioResponse xmlns=\"" + NS + "\"><return>" + escapar(r.toString()) + "</return></getServicioResponse>");
        } finally {
            ex.close();
        }
    }

    /** The getServicio call's "opciones" JSON object. */
    private static JsonObject leerOpciones(InputStream cuerpo) throws IOException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cuerpo);
            return JsonParser.parseString(doc.getElementsByTagName("opciones").item(0).getTextContent()).getAsJsonObject();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }

    private static String falla(String texto) {
        return "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escapar(String.valueOf(texto)) + "</faultstring></soap:Fault>";
    }

    private static void responder(HttpExchange ex, int estado, String cuerpoBody) throws IOException {
        byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + cuerpoBody + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(estado, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private void archivo(HttpExchange ex) throws IOException {
        try {
            String nombre = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), StandardCharsets.UTF_8);
            byte[] b = "GET".equals(ex.getRequestMethod()) ? datos.archivo(nombre) : null;
            if (b == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            String tipo = URLConnection.guessContentTypeFromName(nombre);
            ex.getResponseHeaders().set("Content-Type", tipo == null ? "application/octet-stream" : tipo);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        } finally {
            ex.close();
        }
    }

    private static String escapar(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

/*
 * Minimal stand-in for the ksoap2-android SOAP client (not served by any registry), written from
 * the calls WebServices makes. It holds the outgoing request (bodyOut) and the parsed reply
 * (bodyIn), writes the SOAP 1.1 envelope and reads the reply's body with the JDK's XML parser.
 */
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The reply's body: a SoapObject, or a SoapFault when the server answered with a fault. */
    public Object bodyIn;
    /** The request written by {@link #escribir()}: a SoapObject. */
    public Object bodyOut;

    /** The SOAP 1.1 request envelope for bodyOut. */
    public byte[] escribir() {
        SoapObject o = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>")
                .append("<n0:").append(o.getName()).append(" xmlns:n0=\"").append(escapar(o.getNamespace())).append("\">");
        for (int i = 0; i < o.getPropertyCount(); i++) {
            String nombre = o.getPropertyName(i);
            Object valor = o.getProperty(i);
            sb.append('<').append(nombre).append('>')
                    .append(escapar(valor == null ? "" : valor.toString()))
                    .append("</").append(nombre).append('>');
        }
        sb.append("</n0:").append(o.getName()).append("></v:Body></v:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Parses a reply envelope into bodyIn: a Fault element gives a SoapFault, anything else a
     * SoapObject whose properties are the response element's children (each a SoapPrimitive).
     */
    public void leer(byte[] xml) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            DocumentBuilder db = f.newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler());
            doc = db.parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IOException("Respuesta SOAP no válida: " + e.getMessage(), e);
        }
        Element body = hijo(doc.getDocumentElement(), ENV, "Body");
        if (body == null) throw new IOException("Respuesta SOAP sin Body");
        Element respuesta = hijo(body, null, null);
        if (respuesta == null) throw new IOException("Respuesta SOAP con Body vacío");
        if (ENV.equals(respuesta.getNamespaceURI()) && "Fault".equals(respuesta.getLocalName())) {
            bodyIn = new SoapFault(texto(respuesta, "faultstring"));
            return;
        }
        SoapObject so = new SoapObject(respuesta.getNamespaceURI(), respuesta.getLocalName());
        for (Node n = respuesta.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                so.addProperty(n.getLocalName(), new SoapPrimitive(n.getTextContent()));
            }
        }
        bodyIn = so;
    }

    /** First child element with that namespace and local name (any element when name is null). */
    private static Element hijo(Element padre, String ns, String nombre) {
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (nombre == null
                    || (nombre.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI())))) return (Element) n;
        }
        return null;
    }

    /** Text of a fault child, matched by local name (SOAP 1.1 fault children are unqualified). */
    private static String texto(Element padre, String nombre) {
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && nombre.equals(n.getLocalName())) return n.getTextContent().trim();
        }
        return "";
    }

    private static String escapar(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

/*
 * Minimal stand-in for the ksoap2-android SOAP client (not served by any registry), written from
 * the calls WebServices makes: SOAP 1.1 over HttpURLConnection. call() POSTs the envelope as
 * text/xml with the SOAPAction header and parses the reply into envelope.bodyIn; a fault (also
 * one sent with HTTP 500) is set as bodyIn and thrown.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
    protected final String url;
    protected final int timeout;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    protected HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        envelope.bodyIn = null;
        byte[] peticion = envelope.escribir();
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            con.setRequestProperty("SOAPAction", soapAction);
            con.setFixedLengthStreamingMode(peticion.length);
            try (OutputStream os = con.getOutputStream()) {
                os.write(peticion);
            }
            int estado = con.getResponseCode();
            InputStream is = estado >= 400 ? con.getErrorStream() : con.getInputStream();
            byte[] respuesta = is == null ? new byte[0] : leerTodo(is);
            if (estado != 200 && estado != 202) {
                if (estado != 500 || respuesta.length == 0) {
                    throw new IOException("HTTP request failed, HTTP status: " + estado);
                }
                try {
                    envelope.leer(respuesta);
                } catch (IOException e) {
                    throw new IOException("HTTP request failed, HTTP status: " + estado);
                }
            } else {
                envelope.leer(respuesta);
            }
            // Throwing the fault here goes beyond the library's HttpTransportSE. There, a
            // SoapSerializationEnvelope only keeps the fault in bodyIn, and getResponse() is what
            // throws it.
            if (envelope.bodyIn instanceof SoapFault) throw (SoapFault) envelope.bodyIn;
        } finally {
            con.disconnect();
        }
    }

    private static byte[] leerTodo(InputStream is) throws IOException {
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}

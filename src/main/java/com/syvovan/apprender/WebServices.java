/*
 * Sends one SOAP request each time the task runs, to a web service whose host and path come from
 * Configuration, and returns the reply as a string. doInBackground builds the request from a
 * method name and a JsonObject whose entries become string properties. It picks plain HTTP or
 * HTTPS from the configured URL, and before an HTTPS call it installs process-wide TLS defaults
 * through setDefaultSSL and DefaultX509TrustManager. Failures caught inside the try block come
 * back as a small JSON text with an "error" key rather than as exceptions, so callers override
 * onPostExecute and parse whatever string arrives.
 */
package com.syvovan.apprender;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;

/**
 * Run with execute(methodName, JsonObject); the two casts in doInBackground come before its try
 * block, so a wrong type or a missing argument is thrown out of the task instead of becoming an
 * error string.
 */
public class WebServices extends AsyncTask<Object, Void, String> {

    /**
     * Static and created once; every later setDefaultSSL call reuses the same trust manager array.
     */
    private static TrustManager[] trustManagers;
    /**
     * Captured at class load, before setDefaultSSL replaces the process default, so the custom
     * verifier delegates to the platform verifier rather than to itself.
     */
    private static final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Called before every HTTPS request; it replaces the default hostname verifier and SSL socket
     * factory for every HttpsURLConnection user in the process, not only this task. The verifier
     * rejects the one literal host name it tests and passes every other name to the platform
     * verifier captured at class load.
     */
    private static void setDefaultSSL() {
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                if (hostname.equalsIgnoreCase("foo")) return false;
                else return defaultHostnameVerifier.verify(hostname, session);
            }
        });

        SSLContext context = null;
        // The trust manager array is built on first use only, but a new TLS context and socket
        // factory are created on each call.
        if (trustManagers == null) {
            trustManagers = new TrustManager[]{new DefaultX509TrustManager()};
        }

        try {
            context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
        }

        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Hands both chain checks to the platform's default X509 trust manager, which is looked up
     * anew on every check; getAcceptedIssuers reports an empty issuer list.
     */
    public static class DefaultX509TrustManager implements X509TrustManager {
        private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[]{};

        // Certificates are validated against the platform's default trust store
        private static X509TrustManager getDefaultTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                // The first X509TrustManager the factory offers is used; if there is none, the
                // exception below makes the check fail rather than pass.
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
                }
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No default X509TrustManager");
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            getDefaultTrustManager().checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            getDefaultTrustManager().checkServerTrusted(chain, authType);
        }

        public boolean isClientTrusted(X509Certificate[] chain) {
            return (true);
        }

        public boolean isServerTrusted(X509Certificate[] chain) {
            return (true);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return (_AcceptedIssuers);
        }
    }

    @Override
    protected String doInBackground(Object... opciones) {
        String URL_CONEXION = Configuration.getUrlWebService().replace("https://", "");
        String PATH_SUFFIX = Configuration.getUrlSufijo() + "/WebServiceAE";
        String NAMESPACE_WS = "http://service.telesis.com/";

        String METHOD_NAME = (String) opciones[0];

        JsonObject OPCIONES = (JsonObject) opciones[1];

        HttpTransportSE transporte;

        String resultadoActividad = "";
        boolean isHTTP;
        SoapSerializationEnvelope sobre = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        //acceso al web services
        try {
            SoapObject request = new SoapObject(NAMESPACE_WS, METHOD_NAME);

            // Each JSON entry becomes one SOAP property holding its string value; the callers pass
            // a single "opciones" entry of JSON text. A nested object or array value makes
            // getAsString throw, and the outer catch turns that into a WSApp error.
            for (String key : OPCIONES.keySet()) {
                request.addProperty(key, OPCIONES.get(key).getAsString());
            }
            sobre.setOutputSoapObject(request);
            isHTTP = URL_CONEXION.startsWith("http://");

            // Default reply: if the call neither throws nor leaves a body, the caller receives
            // this connection message.
            resultadoActividad = "{\"error\":\"Verifique su conexión a Internet\"}";

            if (isHTTP) {
                transporte = new HttpTransportSE(URL_CONEXION + PATH_SUFFIX);
                try {
                    // The SOAP action is the namespace, a slash and the method name, wrapped in
                    // double quotes.
                    transporte.call("\"" + NAMESPACE_WS + "/" + METHOD_NAME + "\"", sobre);
                } catch (IOException e) {
                    // Quotes are removed so the message can be embedded in a JSON string:
                    // Connection "x" refused becomes {"error":"WSAppHttp- Connection x refused."}.
                    // An exception without a message is named by its class instead.
                    resultadoActividad = "{\"error\":\"WSAppHttp- " + ((e.getMessage() == null ? e.toString() : e.getMessage()).replace("\"", "")) + ".\"}";
                }
            } else {
                setDefaultSSL();
                // The port is fixed at 443, and 8500 is the transport timeout in milliseconds.
                transporte = new HttpsTransportSE(URL_CONEXION, 443, PATH_SUFFIX, 8500);
                try {
                    transporte.call("\"" + NAMESPACE_WS + "/" + METHOD_NAME + "\"", sobre);
                } catch (IOException e) {
                    Log.d("OJO1", String.valueOf(e.getMessage()));
                    resultadoActividad = "{\"error\":\"WSAppHttps- " + ((e.getMessage() == null ? e.toString() : e.getMessage()).replace("\"", "")) + ".\"}";
                }
            }
            // On success the first property of the reply is returned as text. When the server
            // answers with a fault, bodyIn is a SoapFault, the SoapObject cast throws, and the
            // catch below reports the fault text.
            if (sobre.bodyIn != null) {
                SoapObject resultado = (SoapObject) sobre.bodyIn;
                resultadoActividad = ((SoapPrimitive) resultado.getProperty(0)).toString();
            }
        } catch (Exception e) {
            Log.d("OJO2", String.valueOf(e.getMessage()));
            // A SOAP fault is reported by its text; any other failure (no body yet) by the exception.
            resultadoActividad = "{\"error\":\"WSApp- " + (sobre.bodyIn instanceof SoapFault ? sobre.bodyIn : e).toString().replace("\"", "") + ".\"}";
        }
        return resultadoActividad;
    }

    /**
     * Does nothing here; each caller subclasses the task and overrides this to handle the returned
     * string on the UI thread.
     */
    @Override
    protected void onPostExecute(String resultado) {

    }


}

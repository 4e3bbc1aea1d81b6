/*
 * Stand-in for the school's web service (the real one can't be had here): payment receipts.
 * getPagoRecibir, worked out from the app's frmPagos.
 *
 * Stored "pagos" items: id, alumno (code), usuario (email), concepto, comprobante (URL of the
 * receipt photo), fecha.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.Map;

final class Pagos {
    static void registrar(Map<String, Accion> m) {
        m.put("getPagoRecibir", Pagos::getPagoRecibir);
    }

    /** Stores the receipt photo with its concept for one of the user's students. */
    static JsonObject getPagoRecibir(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        JsonObject alumno = d.alumnoDe(u, Datos.texto(req, "alumnoCode"), true);
        if (alumno == null) return Datos.error("El alumno no corresponde al usuario.");
        String concepto = Datos.texto(req, "concepto").trim();
        if (concepto.isEmpty()) return Datos.error("Introduzca el concepto del pago");
        String imagen = Datos.texto(req, "imagen");
        if (imagen.isEmpty()) return Datos.error("Capture el comprobante del pago para " + Datos.texto(alumno, "nombre"));
        int id = d.siguienteId("pagos");
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("alumno", Datos.texto(alumno, "codigo"));
        p.addProperty("usuario", Datos.texto(u, "email"));
        p.addProperty("concepto", concepto);
        p.addProperty("comprobante", d.guardarArchivo("pago_" + id + "_" + Datos.texto(alumno, "codigo") + ".jpg", Datos.base64(imagen)));
        p.addProperty("fecha", d.ahora());
        d.lista("pagos").add(p);
        return Datos.ok("Se recibió el comprobante de " + concepto + " de " + Datos.texto(alumno, "nombre") + ". Folio " + id + ".");
    }
}

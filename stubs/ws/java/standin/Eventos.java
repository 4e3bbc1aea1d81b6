/*
 * Stand-in for the school's web service (the real one can't be had here): events. getEventos,
 * getEventosRegistrar, getQRAlumno with origen "eventos" and getEventosParticipacionv2, worked out
 * from the app's frmEventos, frmEventosDetalles, frmEventosMenu and frmEventosConfirmaciones.
 *
 * Seed "eventos" items: id, muestraid, titulo, descripcion, fecha, hora, cupos (seats in all),
 * maximo (seats one registration may take), niveles (school levels it is for; all when absent).
 * Seed/stored "eventosRegistros" items: detalleid (the code whose Configuration.getMD5 hash the
 * invitation QR carries), eventoid, alumno, usuario, correo, celular, apartados, ingresados,
 * fecha.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class Eventos {
    static void registrar(Map<String, Accion> m) {
        m.put("getEventos", Eventos::getEventos);
        m.put("getEventosRegistrar", Eventos::getEventosRegistrar);
        m.put("getEventosParticipacionv2", Eventos::getEventosParticipacionv2);
        // getQRAlumno is shared with other areas (by "origen"): this one answers "eventos" and
        // hands any other origen to the action registered before it.
        Accion.compartida(m, "getQRAlumno", r -> "eventos".equalsIgnoreCase(Datos.texto(r, "origen")), Eventos::qrEvento);
    }

    /** The events for the student's level with their seats and the student's registration. */
    static JsonObject getEventos(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        JsonObject alumno = d.alumnoDe(u, Datos.texto(req, "alumnoCode"), true);
        if (alumno == null) return Datos.error("El alumno no corresponde al usuario.");
        JsonArray lista = new JsonArray();
        for (JsonElement e : d.lista("eventos")) {
            JsonObject ev = e.getAsJsonObject();
            if (!Encuestas.paraAlumno(d, ev, alumno)) continue;
            int cupos = ev.get("cupos").getAsInt();
            int reservado = reservado(d, ev.get("id").getAsInt());
            JsonObject reg = registro(d, ev.get("id").getAsInt(), Datos.texto(alumno, "codigo"));
            JsonObject x = new JsonObject();
            for (String c : new String[]{"id", "muestraid", "fecha", "hora", "titulo", "descripcion", "cupos"}) x.add(c, ev.get(c));
            x.addProperty("reservado", reservado);
            x.addProperty("maximo", Math.max(0, Math.min(ev.get("maximo").getAsInt(), cupos - reservado)));
            x.addProperty("registrado", reg == null ? 0 : 1);
            if (reg != null) {
                x.addProperty("apartados", reg.get("apartados").getAsInt());
                x.addProperty("detalleid", Datos.texto(reg, "detalleid"));
            }
            lista.add(x);
        }
        JsonObject r = new JsonObject();
        r.add("eventos", lista);
        return r;
    }

    /** Registers the student for the event with a number of seats, within the limit and the seats left. */
    static JsonObject getEventosRegistrar(Datos d, JsonObject req) {
        JsonObject u = d.usuarioApp(req);
        if (u.has("error")) return u;
        JsonObject alumno = d.alumnoDe(u, Datos.texto(req, "alumnoCode"), true);
        if (alumno == null) return Datos.error("El alumno no corresponde al usuario.");
        JsonObject ev = d.buscar("eventos", "id", Datos.texto(req, "eventoid"));
        if (ev == null || !Datos.texto(ev, "muestraid").equals(Datos.texto(req, "muestraid")) || !Encuestas.paraAlumno(d, ev, alumno))
            return Datos.error("La actividad no está disponible.");
        int id = ev.get("id").getAsInt();
        String codigo = Datos.texto(alumno, "codigo");
        if (registro(d, id, codigo) != null) return Datos.error(Datos.texto(alumno, "nombre") + " ya está registrado en la actividad.");
        int pedidos = entero(Datos.texto(req, "maximo"));
        if (pedidos < 1 || pedidos > ev.get("maximo").getAsInt())
            return Datos.error("Se pueden apartar de 1 a " + ev.get("maximo").getAsInt() + " cupo(s).");
        int libres = ev.get("cupos").getAsInt() - reservado(d, id);
        if (libres <= 0) return Datos.error("YA NO HAY CUPOS DISPONIBLES");
        if (pedidos > libres) return Datos.error("Solo quedan " + libres + " cupo(s) disponibles.");
        JsonObject reg = new JsonObject();
        reg.addProperty("detalleid", "EV" + id + "-" + codigo + "-" + (d.lista("eventosRegistros").size() + 1));
        reg.addProperty("eventoid", id);
        reg.addProperty("alumno", codigo);
        reg.addProperty("usuario", Datos.texto(u, "email"));
        reg.addProperty("correo", Datos.texto(u, "email"));
        reg.addProperty("celular", Datos.texto(u, "celular"));
        reg.addProperty("apartados", pedidos);
        reg.addProperty("ingresados", 0);
        reg.addProperty("fecha", d.ahora());
        d.lista("eventosRegistros").add(reg);
        return Datos.ok("Participación confirmada en " + Datos.texto(ev, "titulo") + " con " + pedidos + " cupo(s).");
    }

    /** Staff scanning an invitation: the registration whose detalleid hashes to the scanned text. */
    static JsonObject qrEvento(Datos d, JsonObject req) {
        if (!Datos.esPersonal(d.usuario(Datos.texto(req, "usuarioApp")))) return Datos.error("El usuario no puede registrar ingresos a actividades.");
        String qr = Datos.texto(req, "alumnoCode").trim();
        for (JsonElement e : d.lista("eventosRegistros")) {
            JsonObject reg = e.getAsJsonObject();
            if (!Login.md5(Datos.texto(reg, "detalleid")).equalsIgnoreCase(qr)) continue;
            JsonObject ev = d.buscar("eventos", "id", Datos.texto(reg, "eventoid"));
            int apartado = reg.get("apartados").getAsInt();
            int ingresado = reg.get("ingresados").getAsInt();
            JsonObject r = new JsonObject();
            r.addProperty("actividad", Datos.texto(ev, "titulo") + " (" + Datos.texto(ev, "fecha") + " " + Datos.texto(ev, "hora") + ")");
            r.addProperty("nombre", Datos.texto(d.alumno(Datos.texto(reg, "alumno")), "nombre"));
            r.addProperty("celular", Datos.texto(reg, "celular"));
            r.addProperty("correo", Datos.texto(reg, "correo"));
            r.addProperty("apartado", apartado);
            r.addProperty("ingresado", ingresado);
            r.addProperty("pendiente", apartado - ingresado);
            r.addProperty("registro", Datos.texto(reg, "detalleid"));
            return r;
        }
        return Datos.error("El código no corresponde a ninguna invitación.");
    }

    /** Records the entry of a number of people on a registration (more than reserved is allowed). */
    static JsonObject getEventosParticipacionv2(Datos d, JsonObject req) {
        if (!Datos.esPersonal(d.usuario(Datos.texto(req, "usuarioApp")))) return Datos.error("El usuario no puede registrar ingresos a actividades.");
        JsonObject reg = d.buscar("eventosRegistros", "detalleid", Datos.texto(req, "registro"));
        if (reg == null) return Datos.error("El registro no existe.");
        int cantidad = entero(Datos.texto(req, "maximo"));
        if (cantidad < 1) return Datos.error("Indique cuántas personas ingresan.");
        int ingresados = reg.get("ingresados").getAsInt() + cantidad;
        reg.addProperty("ingresados", ingresados);
        return Datos.ok("Ingreso registrado: " + cantidad + " persona(s). Ingresados " + ingresados + " de " + reg.get("apartados").getAsInt() + ".");
    }

    private static JsonObject registro(Datos d, int eventoid, String alumno) {
        for (JsonElement e : d.lista("eventosRegistros")) {
            JsonObject reg = e.getAsJsonObject();
            if (reg.get("eventoid").getAsInt() == eventoid && Datos.texto(reg, "alumno").equalsIgnoreCase(alumno)) return reg;
        }
        return null;
    }

    private static int reservado(Datos d, int eventoid) {
        int n = 0;
        for (JsonElement e : d.lista("eventosRegistros")) {
            JsonObject reg = e.getAsJsonObject();
            if (reg.get("eventoid").getAsInt() == eventoid) n += reg.get("apartados").getAsInt();
        }
        return n;
    }

    private static int entero(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

/*
 * Shows the school calendar for the current student. onCreate shows a loading layout and sends a
 * getCalendario request, and setProcessResult either reports an error or swaps in the calendar
 * layout and fills the shared fields from the reply. The reply's "calendario" array is kept in
 * jsa, and its dates and types become CalendarioTAG entries in events; the optional "hoy" value
 * sets pivoteDate. setViewCalendario then hands pivoteDate and events to the CalendarView and
 * installs a tap handler. That handler rescans jsa for the tapped day's descriptions, lists them,
 * and opens frmCalendarioDetalles when one is tapped.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvovan.apprender.tags.CalendarioTAG;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

public class frmCalendarioEscolar extends AppCompatActivity {
    Context contexto = this;
    TextView txtDescripcion;
    HashSet<CalendarioTAG> events;
    /**
     * One pattern serves three jobs: parsing "hoy", parsing each entry's "fecha" and showing the
     * tapped date, so server dates must arrive as year-month-day joined by dashes.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Raw calendar entries, kept after the reply so the tap handler can read each entry's
     * "descripcion", which events does not hold.
     */
    JsonArray jsa;
    /**
     * Starts at the device's current time and is replaced only when the reply carries a "hoy" that
     * parses.
     */
    Calendar pivoteDate = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A loading layout is shown while the request runs; the calendar layout replaces it only
        // after a valid reply.
        setContentView(R.layout.activity_frmcargando);

        Button cmdEstudiante = findViewById(R.id.cmdEstudiante);
        // A tutor sees the selected student's name on this button; for every other user the button
        // is removed from the layout.
        if (Configuration.isTutor()) cmdEstudiante.setText(Configuration.alumno_nombre);
        else cmdEstudiante.setVisibility(View.GONE);

        JsonObject parametros = new JsonObject();
        parametros.addProperty("accion", "getCalendario");
        parametros.addProperty("g_from", Configuration.getG_from());
        parametros.addProperty("token", Configuration.getToken());
        parametros.addProperty("alumnoCode", Configuration.alumno_codigo);
        parametros.addProperty("nivel", Configuration.getNivel());
        parametros.addProperty("usuarioApp", Configuration.getUsuario());
        JsonObject parametro = new JsonObject();
        // The request fields travel as one JSON string under "opciones" rather than as separate
        // properties.
        parametro.addProperty("opciones", parametros.toString());

        WebServices ws = new WebServices() {
            @Override
            protected String doInBackground(Object... params) {
                return super.doInBackground(params);
            }

            @Override
            protected void onPostExecute(String respuesta) {
                setProcessResult(respuesta);
            }
        };
        ws.execute("getServicio", parametro);
    }

    private void setProcessResult(String respuesta) {
        // The error check comes first, so a reply with "error" is reported even if it also carries
        // "calendario".
        JsonObject jso = Configuration.getParseElement(respuesta).getAsJsonObject();

        if (jso.has("error")) {
            Configuration.showAlertClose(contexto, Configuration.getError(jso.get("error").getAsString()));
        } else if (!jso.has("calendario")) {
            Configuration.showAlertClose(contexto, "Cal- Información recibida no válida");
        } else {
            // The views looked up below exist only in this layout, so every findViewById after
            // this point depends on the call.
            setContentView(R.layout.activity_frmcalendarioescolar);
            Configuration.backToolBar(this);

            txtDescripcion = findViewById(R.id.txtDescripcion);
            // The description area stays hidden until a tapped day has at least one event.
            txtDescripcion.setVisibility(View.GONE);

            if (jso.has("hoy")) {
                try {
                    // If "hoy" fails to parse, the exception is swallowed and pivoteDate keeps the
                    // device's current time.
                    pivoteDate.setTime(dateFormat.parse(jso.get("hoy").getAsString()));
                } catch (ParseException ignored) {
                }
            }

            events = new HashSet<>();
            TextView textView = findViewById(R.id.txtHoy);
            textView.setText(Configuration.alumno_nombre);

            jsa = jso.get("calendario").getAsJsonArray();
            for (int i = 0; i < jsa.size(); i++) {
                JsonObject jsoactual = jsa.get(i).getAsJsonObject();

                try {
                    // An entry whose "fecha" fails to parse is skipped without stopping the loop;
                    // duplicates are dropped only as far as CalendarioTAG's equality allows.
                    events.add(new CalendarioTAG(dateFormat.parse(jsoactual.get("fecha").getAsString()), jsoactual.get("tipo").getAsString()));
                } catch (ParseException ignored) {
                }
            }

            setViewCalendario();
        }
    }

    private void setViewCalendario() {
        CalendarView calendarView = findViewById(R.id.calendar_view);
        calendarView.setPivoteDate(pivoteDate);
        calendarView.updateCalendar(events);

        // Runs on each tap of a day. The list is rebuilt from jsa every time, so nothing from the
        // previous tap is kept.
        calendarView.setEventHandler(date -> {
            TextView txtEventos = findViewById(R.id.txtEventos);
            ListView lstEventos = findViewById(R.id.lstEventos);
            txtEventos.setText(dateFormat.format(date));

            List<String> fieldList = new ArrayList<>();
            // fechaEvento is reused for every entry, and only year, month and day are compared, so
            // any time-of-day part in either value is ignored.
            Calendar fechaEvento = Calendar.getInstance();
            Calendar fechaTocada = Calendar.getInstance();
            fechaTocada.setTime(date);
            boolean sinEventos = true;
            for (int i = 0; i < jsa.size(); i++) {
                JsonObject jsoactual = jsa.get(i).getAsJsonObject();
                try {
                    fechaEvento.setTime(dateFormat.parse(jsoactual.get("fecha").getAsString()));

                    if (fechaEvento.get(Calendar.YEAR) == fechaTocada.get(Calendar.YEAR) &&
                            fechaEvento.get(Calendar.MONTH) == fechaTocada.get(Calendar.MONTH) &&
                            fechaEvento.get(Calendar.DAY_OF_MONTH) == fechaTocada.get(Calendar.DAY_OF_MONTH)) {
                        // Each line gets a leading asterisk; that same string, asterisk included,
                        // is what the item click handler passes on as the event.
                        fieldList.add("*" + jsoactual.get("descripcion").getAsString());
                        sinEventos = false;
                    }
                } catch (ParseException ignored) {
                }
            }
            if (sinEventos) {
                // This placeholder text must match the one checked in the item click handler, or
                // tapping it would open a details screen.
                fieldList.add("*Sin eventos registrados");
                txtDescripcion.setVisibility(View.GONE);
            } else {
                txtDescripcion.setVisibility(View.VISIBLE);
            }

            lstEventos.setAdapter(
                    new ArrayAdapter<String>(contexto, R.layout.simple_list_1, fieldList) {

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View row = super.getView(position, convertView, parent);

                            TextView textView = row.findViewById(android.R.id.text1);
                            Linkify.addLinks(textView, Linkify.ALL);

                            // Setting a click listener makes the TextView take the tap itself, so
                            // the tap is passed on to the ListView as an item click and the row
                            // still opens its details.
                            textView.setOnClickListener(v -> {
                                int posicion = lstEventos.getPositionForView(v);
                                lstEventos.performItemClick(v, posicion, lstEventos.getItemIdAtPosition(posicion));
                            });
                            return row;
                        }
                    }
            );

            // Opens the details screen with the full asterisk-prefixed line as the "evento" extra;
            // the placeholder row opens nothing.
            lstEventos.setOnItemClickListener((parent, view, position, id) -> {
                String selectedFromList = (String) (parent.getItemAtPosition(position));
                if (!selectedFromList.equalsIgnoreCase("*Sin eventos registrados")) {
                    Intent intent = new Intent(contexto, frmCalendarioDetalles.class);
                    intent.putExtra("evento", selectedFromList);
                    startActivity(intent);
                }
            });
        });
    }
}

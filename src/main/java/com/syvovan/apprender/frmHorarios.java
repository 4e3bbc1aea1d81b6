/*
 * Shows a loading screen, requests the user's timetable from the web service and then replaces the
 * screen with a list of its entries. onCreate builds the request from Configuration values and
 * starts a WebServices task, whose onPostExecute passes the raw reply to setProcessResult.
 * setProcessResult stops with an alert on an error or malformed reply; otherwise it sets the
 * resumen flag and calls showUI. showUI turns the "horarios" array into rows, and its adapter
 * reads resumen each time it builds a row, so the flag has to be set before showUI runs.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class frmHorarios extends AppCompatActivity{
    /**
     * Holds the activity itself; alerts, the adapter and the row-colour lookup all use it.
     */
    Context contexto = this;
    /**
     * Becomes true only when the reply's "horariosresumen" equals "1", ignoring case. Nothing in
     * this class sets it back to false.
     */
    boolean resumen = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading layout is shown first; showUI later replaces the whole content view once the
        // reply arrives.
        setContentView(R.layout.activity_frmcargando);

        final Button btnEstudiante = findViewById(R.id.cmdEstudiante);

        // A tutor sees the student's name on the button; anyone else does not see the button at
        // all.
        if (Configuration.isTutor()){
            btnEstudiante.setText(Configuration.alumno_nombre);
        }
        else{
            btnEstudiante.setVisibility(View.GONE);
        }

        JsonObject opciones = new JsonObject();
        opciones.addProperty("accion", "getHorarios");
        opciones.addProperty("g_from", Configuration.getG_from());
        opciones.addProperty("token", Configuration.getToken());
        opciones.addProperty("alumnoCode", Configuration.alumno_codigo);
        opciones.addProperty("nivel", Configuration.getNivel());
        opciones.addProperty("usuarioApp", Configuration.getUsuario());

        JsonObject parametros = new JsonObject();
        // The options object is serialized and stored as a string under "opciones", so the request
        // carries JSON text inside JSON rather than a nested object.
        parametros.addProperty("opciones", opciones.toString());

        WebServices servicios = new WebServices() {
            @Override
            protected String doInBackground(Object... params) {
                return (super.doInBackground(params));
            }
            @Override
            protected void onPostExecute(String result) {
                // The raw reply string is handed on unchanged; all parsing and checks happen in
                // setProcessResult.
                frmHorarios.this.setProcessResult(result);
            }
        };
        servicios.execute("getServicio", parametros);
    }
    private void setProcessResult(String respuesta){
        JsonObject objJson;
        // If the parsed element is not a JSON object, Gson's getAsJsonObject throws
        // IllegalStateException, so a reply must be a JSON object.
        objJson = Configuration.getParseElement(respuesta).getAsJsonObject();
        // An "error" key takes priority, so a reply with both "error" and "horarios" shows only
        // the alert.
        if (objJson.has("error")) {
            Configuration.showAlertClose(contexto, Configuration.getError(objJson.get("error").getAsString()));
        }
        else{
            if (!objJson.has("horarios")) {
                Configuration.showAlertClose(contexto, "Hor- Información recibida no válida");
            }
            else{
                // When "horariosresumen" is missing, or holds anything other than "1", resumen
                // keeps its current value.
                if (objJson.has("horariosresumen")){
                    if (objJson.get("horariosresumen").getAsString().equalsIgnoreCase("1")){
                        resumen = true;
                    }
                }
                showUI(objJson.get("horarios").getAsJsonArray());
            }
        }
    }
    private void showUI(JsonArray jsonarray){
        // Swaps the loading layout for the timetable layout, so the views looked up below exist
        // only from this point on.
        setContentView(R.layout.activity_frmhorarios);
        Configuration.backToolBar(this);

        TextView lblAlumno = findViewById(R.id.txtAlumno);
        if (Configuration.isTutor()) {
            lblAlumno.setText(Configuration.alumno_nombre);
        }
        else{
            lblAlumno.setVisibility(View.GONE);
        }

        List<Map<String, String>> items = new ArrayList<>();
        HashMap<String, String> map;

        // Remembers the day of the previous row so repeats are blanked. For rows Lunes, lunes,
        // Martes the day column shows "Lunes", "", "Martes". A day that reappears after a
        // different day is shown again, so rows need to arrive grouped by day.
        String itemDia = "";
        for (int i = 0; i < jsonarray.size(); i++) {
            JsonObject jobject = jsonarray.get(i).getAsJsonObject();
            map = new HashMap<>();
            // The day is shown only on the first entry of each group
            if (jobject.get("dia").getAsString().equalsIgnoreCase(itemDia)) {
                map.put("listview_item_dia", "");
            }
            else{
                itemDia = jobject.get("dia").getAsString();
                map.put("listview_item_dia", jobject.get("dia").getAsString());
            }
            // JsonObject.get returns null for an absent key, so any entry missing one of these
            // fields ends in a NullPointerException.
            map.put("listview_item_materia", jobject.get("materia").getAsString());
            map.put("listview_item_inicio", jobject.get("inicio").getAsString());
            map.put("listview_item_fin", jobject.get("fin").getAsString());
            map.put("listview_item_profesor", jobject.get("profesor").getAsString());
            items.add(map);
        }

        // from and to are parallel: the map key at index i fills the view with the id at index i.
        String[] from = {"listview_item_dia", "listview_item_materia", "listview_item_inicio", "listview_item_fin", "listview_item_profesor"};
        int[] to = {R.id.listview_item_dia, R.id.listview_item_materia, R.id.listview_item_inicio, R.id.listview_item_fin, R.id.listview_item_profesor};
        SimpleAdapter adapter = new SimpleAdapter(contexto, items, R.layout.listview_horarios, from, to){
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                View view;
                view = super.getView(position, convertView, parent);

                TextView lblInicio = view.findViewById(R.id.lblInicio);
                TextView txtInicio = view.findViewById(R.id.listview_item_inicio);
                TextView lblFin = view.findViewById(R.id.lblFin);
                TextView txtFin = view.findViewById(R.id.listview_item_fin);
                TextView lblImparte = view.findViewById(R.id.lblImparte);
                TextView txtProfesor = view.findViewById(R.id.listview_item_profesor);

                // Both branches set every view explicitly, so a row reused through convertView
                // never keeps visibility from an earlier use. In summary mode only the day and
                // subject stay visible.
                if (resumen){
                    lblInicio.setVisibility(View.GONE);
                    txtInicio.setVisibility(View.GONE);
                    lblFin.setVisibility(View.GONE);
                    txtFin.setVisibility(View.GONE);
                    lblImparte.setVisibility(View.GONE);
                    txtProfesor.setVisibility(View.GONE);
                }
                else{
                    lblInicio.setVisibility(View.VISIBLE);
                    txtInicio.setVisibility(View.VISIBLE);
                    lblFin.setVisibility(View.VISIBLE);
                    txtFin.setVisibility(View.VISIBLE);
                    lblImparte.setVisibility(View.VISIBLE);
                    txtProfesor.setVisibility(View.VISIBLE);
                }
                // The background depends only on the position, so a recycled view is recoloured
                // for its new row.
                view.setBackgroundColor(Configuration.getColorLista(contexto, position));
                return view;
            }
        };
        ListView list = findViewById(R.id.lstHorarios);
        list.setAdapter(adapter);
    }
}

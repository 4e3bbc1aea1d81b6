/*
 * Loads the events available to the student and lists each with date, title, description and
 * whether places remain. Tapping a row opens frmEventosDetalles. Each start shows the loading
 * layout and posts a getEventos request; the response goes to setProcessResult, and
 * preparaInterfaz builds the list. The row click stores the event's full JSON text in
 * Configuration.seleccionId. When Configuration.isReturning is true, this activity finishes on its
 * next start instead of reloading.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class frmEventos extends AppCompatActivity {
    Context contexto = frmEventos.this;
    @Override
    protected void onStart() {
        super.onStart();
        // While the flag is false, the event list is requested again on every start.
        if (Configuration.isReturning){
            finish();
        }else{
            setContentView(R.layout.activity_frmcargando);
            Button cmdEstudiante= findViewById(R.id.cmdEstudiante);
            // Only tutors see the student button, labelled with the student's name; for anyone
            // else it is removed.
            if (Configuration.isTutor()) {
                cmdEstudiante.setText(Configuration.alumno_nombre);
            }else{
                cmdEstudiante.setVisibility(View.GONE);
            }
            try {
                JsonObject enviarDatos = new JsonObject();
                enviarDatos.addProperty("accion","getEventos");
                enviarDatos.addProperty("g_from", Configuration.getG_from());
                enviarDatos.addProperty("token", Configuration.getToken());
                enviarDatos.addProperty("alumnoCode", Configuration.alumno_codigo);
                enviarDatos.addProperty("nivel", Configuration.getNivel());
                enviarDatos.addProperty("usuarioApp", Configuration.getUsuario());

                JsonObject postData = new JsonObject();
                // All request fields are sent as one serialized string under opciones.
                postData.addProperty("opciones", enviarDatos.toString());
                WebServices web = new WebServices() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }
                    @Override
                    protected void onPostExecute(String result) {
                        // No progress dialog is used. The loading layout stays until this callback
                        // replaces it or shows an alert.
                        setProcessResult(result);
                    }
                    @Override
                    protected String doInBackground(Object... args) {
                        return super.doInBackground(args);
                    }
                };

                web.execute("getServicio", postData);
            }catch (Exception e){
                // A failure while preparing the request is only printed, and the loading layout
                // remains.
                e.printStackTrace();
            }
        }
    }
    private void setProcessResult(String result){
        JsonObject jsonResultado = Configuration.getParseElement(result).getAsJsonObject();
        // An error reply takes priority. A missing eventos key or an empty array ends in an alert
        // instead of an empty list.
        if (jsonResultado.has("error")){
            Configuration.showAlertClose(contexto,Configuration.getError(jsonResultado.get("error").getAsString()));
        } else{
            if (jsonResultado.has("eventos")){
                JsonArray jsArray = jsonResultado.get("eventos").getAsJsonArray();
                if (jsArray.size()==0){
                    Configuration.showAlertClose(contexto,"No hay actividades disponibles");
                }else{
                    preparaInterfaz(jsArray);
                }
            }else{
                Configuration.showAlertClose(contexto,"Información recibida no es válida. APP-2");
            }
        }
    }
    private void preparaInterfaz(JsonArray jsResultado){
        // Reset so that no earlier selection carries over into this list.
        Configuration.seleccionId="";
        setContentView(R.layout.activity_frmeventos);
        Configuration.backToolBar(frmEventos.this);
        ((TextView)findViewById(R.id.txtAlumno)).setText(Configuration.alumno_nombre);
        List<Map<String,String>> listItems = new ArrayList<>();
        for (int i = 0; i < jsResultado.size(); i++) {
            JsonObject item=jsResultado.get(i).getAsJsonObject();
            Map<String,String> element=new HashMap<>();
            String cupos;
            String adicional="";
            // Any nonzero registrado adds the registered note to the availability text.
            if (item.get("registrado").getAsInt()!=0){
                adicional=" (Estás registrado)";
            }
            cupos="Si"+adicional;
            // An event counts as full when reserved places reach or pass capacity. For example,
            // reservado 30, cupos 30 and registrado 1 give "No (Estás registrado)", while
            // reservado 12 of 30 with registrado 0 gives "Si".
            if (item.get("reservado").getAsInt()>=item.get("cupos").getAsInt()){
                cupos="No"+adicional;
            }
            // The whole event object is kept as text in a row field so the click handler can pass
            // it on.
            element.put("listview_data",item.toString());
            // Date and time are joined with a single space.
            element.put("listview_fecha",item.get("fecha").getAsString()+" "+item.get("hora").getAsString());
            element.put("listview_titulo",item.get("titulo").getAsString());
            element.put("listview_descripcion",item.get("descripcion").getAsString());
            element.put("listview_cupos",cupos);
            listItems.add(element);
        }
        String[] fromAdapter = {"listview_data","listview_fecha","listview_titulo","listview_descripcion","listview_cupos"};
        int[] toAdapter = {R.id.listview_data,R.id.listview_fecha,R.id.listview_titulo,R.id.listview_descripcion,R.id.listview_cupos};
        SimpleAdapter adaptador = new SimpleAdapter(contexto,listItems,R.layout.layout_eventos,fromAdapter,toAdapter){
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Row backgrounds are chosen by position through Configuration.getColorLista.
                view.setBackgroundColor(Configuration.getColorLista(contexto,position));
                return view;
            }
        };
        ListView listview= findViewById(R.id.cboEventos);
        listview.setAdapter(adaptador);
        listview.setOnItemClickListener((parent, view, position, id) -> {
            // The tapped row's stored JSON text becomes the shared selection before
            // frmEventosDetalles starts.
            Configuration.seleccionId = ((TextView) view.findViewById(R.id.listview_data)).getText().toString().trim();
            startActivity(new Intent().setClass(contexto, frmEventosDetalles.class));
        });
    }

    /**
     * Does no setup beyond the superclass; the layout is set in onStart on each start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

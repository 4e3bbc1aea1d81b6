/*
 * Loads the student's available surveys from the web service and shows them as a list whose rows
 * open frmEncuestasDetalles. Each start shows the loading layout and posts a getEncuestas request.
 * The response callback hands the text to setProcessResult, which either shows an alert or builds
 * the list through preparaInterfaz. A row click stores the whole survey JSON in
 * Configuration.seleccionId for the detail screen to parse. When the static flag
 * Configuration.isReturning is true, which the detail screen sets, this activity finishes instead
 * of reloading.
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

public class frmEncuestas extends AppCompatActivity {
    Context contexto = frmEncuestas.this;
    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the activity comes back to the foreground. Once the detail
        // screen has set isReturning, this screen closes instead of asking for the list again.
        // While the flag is false, the request is repeated on each start.
        if (Configuration.isReturning){
            finish();
        }else{
            // The loading layout is set here, not in onCreate, so every start shows the loading
            // view until the response replaces it.
            setContentView(R.layout.activity_frmcargando);
            Button cmdEstudiante= findViewById(R.id.cmdEstudiante);
            // Tutors see the selected student's name on the button; for any other user the button
            // is removed from the layout.
            if (Configuration.isTutor()) {
                cmdEstudiante.setText(Configuration.alumno_nombre);
            }else{
                cmdEstudiante.setVisibility(View.GONE);
            }
            try {
                JsonObject enviarDatos = new JsonObject();
                enviarDatos.addProperty("accion","getEncuestas");
                enviarDatos.addProperty("g_from", Configuration.getG_from());
                enviarDatos.addProperty("token", Configuration.getToken());
                enviarDatos.addProperty("alumnoCode", Configuration.alumno_codigo);
                enviarDatos.addProperty("nivel", Configuration.getNivel());
                enviarDatos.addProperty("usuarioApp", Configuration.getUsuario());

                JsonObject postData = new JsonObject();
                // All request fields are serialized into one string under the single key opciones.
                postData.addProperty("opciones", enviarDatos.toString());
                WebServices web = new WebServices() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }
                    @Override
                    protected void onPostExecute(String result) {
                        // The response text goes straight to setProcessResult; this request shows
                        // no progress dialog.
                        setProcessResult(result);
                    }
                    @Override
                    protected String doInBackground(Object... args) {
                        return super.doInBackground(args);
                    }
                };

                web.execute("getServicio", postData);
            }catch (Exception e){
                // A failure while building or starting the request is only printed, and the
                // loading layout stays on screen.
                e.printStackTrace();
            }
        }
    }
    /**
     * Does nothing beyond the superclass; all layout and loading happen in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    private void setProcessResult(String result){
        // An error key takes priority over everything else. A missing encuestas key and an empty
        // array both end in an alert instead of the list.
        JsonObject jsonResultado = Configuration.getParseElement(result).getAsJsonObject();
        if (jsonResultado.has("error")){
            Configuration.showAlertClose(contexto,Configuration.getError(jsonResultado.get("error").getAsString()));
        } else{
            if (jsonResultado.has("encuestas")){
                JsonArray jsArray = jsonResultado.get("encuestas").getAsJsonArray();
                if (jsArray.size()==0){
                    Configuration.showAlertClose(contexto,"No hay encuestas disponibles");
                }else{
                    preparaInterfaz(jsArray);
                }
            }else{
                Configuration.showAlertClose(contexto,"Información recibida no es válida. APP-2");
            }
        }
    }
    private void preparaInterfaz(JsonArray jsResultado){
        // Cleared before the list appears so that a selection from an earlier visit does not carry
        // over.
        Configuration.seleccionId="";
        setContentView(R.layout.activity_frmencuestas);
        Configuration.backToolBar(frmEncuestas.this);
        ((TextView)findViewById(R.id.txtAlumno)).setText(Configuration.alumno_nombre);
        List<Map<String,String>> listItems = new ArrayList<>();
        for (int i = 0; i < jsResultado.size(); i++) {
            JsonObject item=jsResultado.get(i).getAsJsonObject();
            Map<String,String> element=new HashMap<>();
            // The whole survey object is kept as text in a row field; the click handler reads it
            // back from that view.
            element.put("listview_data",item.toString());
            element.put("listview_titulo",item.get("titulo").getAsString());
            element.put("listview_descripcion",item.get("descripcion").getAsString());
            // Shows progress as applied out of allowed; for example, aplicadas 1 and
            // aplicaciones_maximas 3 give "1 de 3".
            element.put("listview_aplicacionesmaximas",
                    item.get("aplicadas").getAsInt()+" de "+item.get("aplicaciones_maximas").getAsInt()
            );
            listItems.add(element);
        }
        String[] fromAdapter = {"listview_data","listview_titulo","listview_descripcion","listview_aplicacionesmaximas"};
        int[] toAdapter = {R.id.listview_data,R.id.listview_titulo,R.id.listview_descripcion,R.id.listview_aplicacionesmaximas};
        SimpleAdapter adaptador = new SimpleAdapter(contexto,listItems,R.layout.layout_encuestas,fromAdapter,toAdapter){
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Each row's background color is chosen by its position through
                // Configuration.getColorLista.
                view.setBackgroundColor(Configuration.getColorLista(contexto,position));
                return view;
            }
        };
        ListView listview= findViewById(R.id.cboEncuestas);
        listview.setAdapter(adaptador);
        listview.setOnItemClickListener((parent, view, position, id) -> {
            // The tapped row's stored JSON text becomes the shared selection, which
            // frmEncuestasDetalles parses in its onCreate.
            Configuration.seleccionId = ((TextView) view.findViewById(R.id.listview_data)).getText().toString().trim();
            startActivity(new Intent().setClass(contexto, frmEncuestasDetalles.class));
        });
    }
}

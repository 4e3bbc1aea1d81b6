/*
 * Lists the documents for the selected student and opens the detail screen for one of them. The
 * work is done in onStart, so the list is fetched again each time the screen comes back into view.
 * The loading layout stays up until WebServices answers and setProcessResult either reports a
 * problem or builds the list. The chosen row's full JSON is passed on through
 * Configuration.seleccionId. Configuration.isReturning, set by the detail screen after a
 * signature, makes this screen finish instead of reloading.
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

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class frmDocumentos extends AppCompatActivity {
    Context contexto = this;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    protected void onStart() {
        super.onStart();
        // Closes the list once a document has been signed
        if(Configuration.isReturning){
            finish();
        }else{
            setContentView(R.layout.activity_frmcargando);
            Button btnEstudiante = findViewById(R.id.cmdEstudiante);
            // For tutors the loading screen shows the student's name on the button; for other
            // users the button is hidden.
            if(Configuration.isTutor()){
                btnEstudiante.setText(Configuration.alumno_nombre);
            }else{
                btnEstudiante.setVisibility(View.GONE);
            }
            try {
                JsonObject js = new JsonObject();
                js.addProperty("accion", "getDocumentosList");
                js.addProperty("g_from", Configuration.getG_from());
                js.addProperty("token", Configuration.getToken());
                // alumnoCode selects whose documents are returned.
                js.addProperty("alumnoCode", Configuration.alumno_codigo);
                js.addProperty("nivel", Configuration.getNivel());
                js.addProperty("usuarioApp", Configuration.getUsuario());
                JsonObject jso = new JsonObject();
                jso.addProperty("opciones", js.toString());
                new WebServices(){
                    protected String doInBackground(Object... argsJS) {
                        return super.doInBackground(argsJS);
                    }
                    protected void onPreExecute() {
                        // No progress dialog is used here, because the loading layout is already
                        // on screen until the reply arrives.
                        super.onPreExecute();
                    }
                    protected void onPostExecute(String result) {
                        setProcessResult(result);
                    }
                }.execute("getServicio", jso);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }
    private void setProcessResult(String result){
        JsonObject jso = Configuration.getParseElement(result).getAsJsonObject();
        if(jso.has("error")){
            // Every outcome other than a non-empty list, including an empty one, goes through
            // showAlertClose.
            Configuration.showAlertClose(contexto, Configuration.getError(jso.get("error").getAsString()));
        }else if(jso.has("documentos")){
            JsonArray jsa = jso.get("documentos").getAsJsonArray();
            if(jsa.size()==0){
                Configuration.showAlertClose(contexto, "No hay documentos disponibles");
            }else{
                preparaInterfaz(jsa);
            }
        }else{
            Configuration.showAlertClose(contexto, "Información recibida no es válida. APP-1");
        }
    }
    private void preparaInterfaz(JsonArray jsa){
        // Cleared before the list is built, so a value from an earlier selection is not carried
        // over before a new row is picked.
        Configuration.seleccionId = "";
        // Replaces the loading layout with the list layout; the toolbar is set up again because
        // the content view changed.
        setContentView(R.layout.activity_frmdocumentos);
        Configuration.backToolBar(this);
        TextView txtAlumno = findViewById(R.id.txtAlumno);
        txtAlumno.setText(Configuration.alumno_nombre);

        List<Map<String, String>> filasListado = new ArrayList<Map<String, String>>();
        for(int x=0; x<jsa.size(); x++){
            JsonObject jo = jsa.get(x).getAsJsonObject();
            Map<String,String> fila = new HashMap<String, String>();
            // The whole document JSON is bound into a view in each row, so the click handler can
            // read it back without keeping the array.
            fila.put("listview_data", jo.toString());
            fila.put("listview_titulo", jo.get("titulo").getAsString());
            fila.put("listview_firmado", jo.get("firmado").getAsString());
            filasListado.add(fila);
        }
        String[] from = {"listview_data", "listview_titulo", "listview_firmado"};
        int[] to = {R.id.listview_data, R.id.listview_titulo, R.id.listview_firmado};
        SimpleAdapter simpleAdapter =  new SimpleAdapter(contexto, filasListado, R.layout.layout_documentos, from, to){
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position,convertView,parent);
                // The colour depends only on the position, so a recycled row view is recoloured
                // for its new place.
                view.setBackgroundColor(Configuration.getColorLista(contexto, position));
                return view;
            }
        };
        ListView lstLista = findViewById(R.id.cboListado);
        lstLista.setAdapter(simpleAdapter);
        lstLista.setOnItemClickListener((radapter, rview, position, rid) -> {
            TextView txtData = rview.findViewById(R.id.listview_data);
            // A click on the third row, for instance, reads that row's JSON text and stores it for
            // frmDocumentosDetalles to parse.
            Configuration.seleccionId = txtData.getText().toString().trim();
            startActivity(new Intent().setClass(contexto, frmDocumentosDetalles.class));
        });
    }
}

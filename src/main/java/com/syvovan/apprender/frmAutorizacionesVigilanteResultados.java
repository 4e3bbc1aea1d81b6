/*
 * Shows the students returned by a guard's search as a list, and opens frmNavegador for the one
 * tapped. The JSON array string comes from Configuration.idSel on first creation, or from the
 * saved state after recreation. Each element is flattened into a map of six strings for a
 * SimpleAdapter. A tap writes the row's student code into Configuration.idSel and sets
 * Configuration.auxiliar before opening the next screen.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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

public class frmAutorizacionesVigilanteResultados extends AppCompatActivity {
    //CONTEXTO DE LA ACTIVIDAD
    Context contexto = this;
    // The list this screen shows; a tap replaces idSel, so a recreated screen reads it from its state.
    private String listado;

    @Override
    protected void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_frmautorizacionesvigilanteresultados);

        //PANEL DE HERRAMIENTAS
        Configuration.backToolBar(this);

        //NECESITAMOS RECORRER EL ARRAY
        listado = savedInstance == null ? Configuration.idSel : savedInstance.getString("listado");
        // Each element must be an object with string values for codigo, nivel, grado, grupo,
        // matricula and nombre. An empty array just gives an empty list.
        JsonArray datos = Configuration.getParseElement(listado).getAsJsonArray();
        List<Map<String,String>> filas = new ArrayList<Map<String,String>>();

        for (int i = 0; i < datos.size(); i++){
            JsonObject alumno = datos.get(i).getAsJsonObject();
            Map<String,String> datum = new HashMap<String,String>();

            datum.put("listview_code", alumno.get("codigo").getAsString());
            datum.put("listview_nivel", alumno.get("nivel").getAsString());
            datum.put("listview_grado", alumno.get("grado").getAsString());
            datum.put("listview_grupo", alumno.get("grupo").getAsString());
            datum.put("listview_matricula", alumno.get("matricula").getAsString());
            datum.put("listview_nombre", alumno.get("nombre").getAsString());
            filas.add(datum);
        }

        //CONFIGURAMOS LA LISTA VERTICAL
        String[] from = new String[] {"listview_code", "listview_nivel", "listview_grado", "listview_grupo", "listview_matricula", "listview_nombre"};
        // from and to are paired by index, so each key fills the view at the same position in
        // layout_alumnos. Both arrays must stay in the same order.
        int[] to = new int[] {R.id.listview_code, R.id.listview_nivel, R.id.listview_grado, R.id.listview_grupo, R.id.listview_matricula, R.id.listview_nombre};
        SimpleAdapter sa = new SimpleAdapter(contexto, filas, R.layout.layout_alumnos, from, to){
            @Override
            public View getView(int position, View convertView, ViewGroup parent)    {
                // Get the row view from the adapter
                View view = super.getView(position,convertView,parent);
                //DAMOS UN COLOR A CADA RENGLON SEGUN SU POSICION
                view.setBackgroundColor(Configuration.getColorLista(contexto, position));

                return view;
            };
        };
        ListView miLista = findViewById(R.id.cboAlumnos);
        miLista.setAdapter(sa);

        miLista.setOnItemClickListener((parent, view, position, id) -> {
            //OBTENEMOS EL CODIGO DEL ALUMNO SELECCIONADO
            TextView idCode = view.findViewById(R.id.listview_code);
            // The code is read back from the tapped row's listview_code view and trimmed, rather
            // than taken from filas.
            String pCode = idCode.getText().toString().trim();

            Configuration.idSel = pCode;
            // idSel and auxiliar are both set before startActivity, so they are already in place
            // when frmNavegador is created.
            Configuration.auxiliar = "vigilante_autorizacion";
            //LLAMAMOS A LA SIGUIENTE ACTIVIDAD
            startActivity(new Intent().setClass(contexto, frmNavegador.class));
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving listado lets onCreate rebuild the same list, even after a tap has overwritten
        // Configuration.idSel with a single code.
        outState.putString("listado", listado);
    }
}

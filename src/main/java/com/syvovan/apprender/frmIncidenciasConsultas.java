/*
 * Lists incident records already held in Configuration.jsonArray, without making a request of its
 * own. onCreate copies nine fields of each element into a map keyed by the list item view names,
 * and a SimpleAdapter binds those maps to rows. Configuration.jsonArray must be filled before this
 * activity is created, because it is read only here.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class frmIncidenciasConsultas extends AppCompatActivity{

    /**
     * Holds the activity itself for the adapter and the colour lookup in getView.
     */
    Context contexto = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmincidenciasconsultas);

        Configuration.backToolBar(this);

        JsonObject jobject;
        List<Map<String, String>> items = new ArrayList<>();
        HashMap<String, String> map;
        // Each element must be an object with all nine keys; JsonObject.get returns null for a
        // missing key and the getAsString call then fails. The JSON key names differ for two
        // columns: "nombre" fills the student column and "usuario" fills the registered-by column.
        for (int i = 0; i < Configuration.jsonArray.size(); i++) {
            jobject = Configuration.jsonArray.get(i).getAsJsonObject();
            map = new HashMap<>();
            map.put("listview_item_fecha", jobject.get("fecha").getAsString());
            map.put("listview_item_origen", jobject.get("origen").getAsString());
            map.put("listview_item_nivel", jobject.get("nivel").getAsString());
            map.put("listview_item_matricula", jobject.get("matricula").getAsString());
            map.put("listview_item_alumno", jobject.get("nombre").getAsString());
            map.put("listview_item_grado", jobject.get("grado").getAsString());
            map.put("listview_item_grupo", jobject.get("grupo").getAsString());
            map.put("listview_item_comentarios", jobject.get("comentarios").getAsString());
            map.put("listview_item_registro", jobject.get("usuario").getAsString());
            items.add(map);
        }
        // The two arrays are matched by index, so a key added to one needs its view id at the same
        // position in the other.
        String[] from = {"listview_item_fecha", "listview_item_origen", "listview_item_nivel", "listview_item_matricula", "listview_item_alumno", "listview_item_grado", "listview_item_grupo", "listview_item_comentarios", "listview_item_registro"};
        int[] to = {R.id.listview_item_fecha, R.id.listview_item_origen, R.id.listview_item_nivel, R.id.listview_item_matricula, R.id.listview_item_alumno, R.id.listview_item_grado, R.id.listview_item_grupo, R.id.listview_item_comentarios, R.id.listview_item_registro};
        SimpleAdapter adapter = new SimpleAdapter(contexto, items, R.layout.listview_incidencias, from, to){
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
                View view;
                view = super.getView(position, convertView, parent);
                // Rows are coloured by position alone, so recycled rows take the colour of their
                // new position.
                view.setBackgroundColor(Configuration.getColorLista(contexto, position));
                return view;
            }
        };
        ListView list = findViewById(R.id.listIncidencias);
        list.setAdapter(adapter);
    }
}

/*
 * Lists comments together with their answers and attachments, but only for users who pass one of
 * four role checks. onCreate calls finish when none of isProfesor, isResto, isControlEscolar or
 * isVigilante holds; otherwise it requests getComentariosListado. setProcessResult reports errors
 * or passes the "comentarios" array to showUI. showUI copies each comment into a string map in
 * aList and binds it through a SimpleAdapter whose getView adjusts each row: labels, attachment
 * buttons, and either the existing answer or a reply button. The reply button hands the comment's
 * JSON to frmComentariosDetalles through Configuration.auxiliar.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class frmComentariosConsulta extends AppCompatActivity {
    Context contexto = this;
    SimpleAdapter simpleAdapter;
    /**
     * Row data shared by the adapter and the row callbacks; each map holds the ten string fields
     * of one comment, indexed by list position.
     */
    List<HashMap<String, String>> aList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmcomentariosconsulta);
        // When no role matches, finish is the only step taken and no request is sent.
        if (!Configuration.isProfesor() && !Configuration.isResto()
                && !Configuration.isControlEscolar()
                && !Configuration.isVigilante())
            finish();
        else {
            Configuration.backToolBar(this);

            JsonObject parametros = new JsonObject();
            parametros.addProperty("accion", "getComentariosListado");
            parametros.addProperty("g_from", Configuration.getG_from());
            parametros.addProperty("token", Configuration.getToken());
            parametros.addProperty("nivel", Configuration.getNivel());
            parametros.addProperty("usuarioApp", Configuration.getUsuario());
            JsonObject parametro = new JsonObject();
            parametro.addProperty("opciones", parametros.toString());

            WebServices ws = new WebServices() {
                AlertDialog pd;

                @Override
                protected String doInBackground(Object... params) {
                    return super.doInBackground(params);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    pd = Configuration.getDialogo(contexto);
                    pd.show();
                }

                @Override
                protected void onPostExecute(String respuesta) {
                    pd.dismiss();
                    setProcessResult(respuesta);
                }
            };
            ws.execute("getServicio", parametro);
        }
    }

    private void setProcessResult(String respuesta) {
        JsonObject jso = Configuration.getParseElement(respuesta).getAsJsonObject();

        if (jso.has("error")) {
            Configuration.showAlertClose(contexto, Configuration.getError(jso.get("error").getAsString()));
        } else if (jso.has("comentarios")) {
            showUI(jso.get("comentarios").getAsJsonArray());
        } else {
            Configuration.showAlertClose(contexto, "ComApp- Información recibida no válida");
        }
    }

    private void showUI(JsonArray comentarios) {
        for (int i = 0; i < comentarios.size(); i++) {
            JsonObject jso = comentarios.get(i).getAsJsonObject();

            HashMap<String, String> hashMap = new HashMap<>();
            // The whole comment is kept as JSON text so the reply button can pass it on intact.
            hashMap.put("item_json", jso.toString());
            hashMap.put("item_area", jso.get("area").getAsString().toUpperCase());
            hashMap.put("item_fecha", jso.get("fecha").getAsString());
            hashMap.put("item_tutor", jso.get("tutor").getAsString());
            hashMap.put("item_tutor_nombre", jso.get("tutornombre").getAsString());
            hashMap.put("item_comentario", jso.get("comentario").getAsString());
            hashMap.put("item_adjunto_id", jso.get("adjunto").getAsString());
            hashMap.put("item_adjunto_idrespuesta", jso.get("adjuntorespuesta").getAsString());
            hashMap.put("item_respuesta", jso.get("respuesta").getAsString());
            hashMap.put("item_estutor", jso.get("estutor").getAsString());
            aList.add(hashMap);
        }

        // mapKeys and layoutIds are paired by index: the value under each key goes into the view
        // with the id at the same position, so both arrays must change together.
        String[] mapKeys = {
                "item_json",
                "item_area",
                "item_fecha",
                "item_tutor",
                "item_tutor_nombre",
                "item_comentario",
                "item_adjunto_id",
                "item_respuesta",
                "item_estutor",
                "item_adjunto_idrespuesta"
        };
        int[] layoutIds = {
                R.id.item_json,
                R.id.item_area,
                R.id.item_fecha,
                R.id.item_tutor,
                R.id.item_tutor_nombre,
                R.id.item_comentario,
                R.id.item_adjunto_id,
                R.id.item_respuesta,
                R.id.item_estutor,
                R.id.item_adjunto_idrespuesta
        };

        simpleAdapter = new SimpleAdapter(contexto, aList, R.layout.listview_comentarios, mapKeys, layoutIds) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, null, parent); // a fresh row: the code below sets the student labels only, and a recycled row kept them

                view.setBackgroundColor(Configuration.getColorLista(contexto, position));


                String estutor = aList.get(position).get("item_estutor");
                // An "estutor" of "0" swaps the identity captions to Matrícula and Alumno nombre;
                // any other value keeps the layout's own labels.
                if (estutor.equalsIgnoreCase("0")) {
                    TextView lbl_tutor = view.findViewById(R.id.lbl_tutor);
                    TextView lbl_nombre = view.findViewById(R.id.lbl_nombre);
                    lbl_tutor.setText("Matrícula:");
                    lbl_nombre.setText("Alumno nombre:");
                }


                final String adjuntoId = aList.get(position).get("item_adjunto_id");

                LinearLayout layout = view.findViewById(R.id.item_layout_adjunto);
                // An empty attachment id hides the whole attachment section; otherwise its button
                // opens the id through Configuration.getIntentBrowser.
                if (adjuntoId.isEmpty()) layout.setVisibility(View.GONE);
                else {
                    layout.setVisibility(View.VISIBLE);
                    Button button = view.findViewById(R.id.cmd_adjunto);
                    button.setOnClickListener(v -> {
                        Intent intent = Configuration.getIntentBrowser(adjuntoId);
                        startActivity(intent);
                    });
                }

                final String adjuntoIdRespuesta = aList.get(position).get("item_adjunto_idrespuesta");
                LinearLayout layoutrespuesta = view.findViewById(R.id.item_layout_adjuntorespuesta);
                // The answer's attachment is handled the same way, independently of whether the
                // comment itself has one.
                if (adjuntoIdRespuesta.isEmpty()) layoutrespuesta.setVisibility(View.GONE);
                else {
                    layoutrespuesta.setVisibility(View.VISIBLE);
                    Button button = view.findViewById(R.id.cmd_adjuntorespuesta);
                    button.setOnClickListener(v -> {
                        Intent intent = Configuration.getIntentBrowser(adjuntoIdRespuesta);
                        startActivity(intent);
                    });
                }


                TextView respuesta = view.findViewById(R.id.item_respuesta);
                Button cmdResponder = view.findViewById(R.id.cmdResponder);
                // The answer is trimmed, so whitespace alone counts as unanswered. A real answer
                // is shown in place of the reply button, so an answered comment cannot be answered
                // again from this list.
                String texto = aList.get(position).get("item_respuesta").trim();
                if (!texto.isEmpty()) {
                    cmdResponder.setVisibility(View.GONE);
                    respuesta.setText(texto);
                    respuesta.setVisibility(View.VISIBLE);
                } else {
                    cmdResponder.setVisibility(View.VISIBLE);
                    respuesta.setVisibility(View.GONE);
                    cmdResponder.setOnClickListener(v -> {
                        // auxiliar is set before the next screen starts, so it already holds this
                        // row's JSON. The lambda captures position, so each button refers to its
                        // own row.
                        Configuration.auxiliar = aList.get(position).get("item_json");
                        startActivity(new Intent(contexto, frmComentariosDetalles.class));
                        // This list closes after opening the reply screen instead of staying
                        // beneath it; opening the list again runs onCreate and sends a fresh
                        // request.
                        finish();
                    });
                }

                return view;
            }
        };

        ListView listView = findViewById(R.id.lstDudasSugerencias);
        listView.setAdapter(simpleAdapter);
    }
}

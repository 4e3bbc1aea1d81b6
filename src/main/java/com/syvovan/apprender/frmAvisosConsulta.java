/*
 * Shows a list of notices already loaded into Configuration.jsonArray, without fetching them here.
 * showUI turns each notice into a map of strings, and a SimpleAdapter binds it to row views. The
 * overridden getView colours each row, shows the attachment button when there is an attachment,
 * and shows authorize and cancel buttons for qualifying rows. Those buttons call doProcesarAviso,
 * which asks for confirmation and then posts "getAvisosAutorizarCancelar".
 * setProcessResultProcesarAviso shows the reply.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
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

public class frmAvisosConsulta extends AppCompatActivity {
    SimpleAdapter simpleAdapter;
    Context contexto = this;
    /**
     * One map per notice, in JSON order. getView reads estatus, automatico and id back by
     * position, so this list must stay in step with the adapter.
     */
    List<HashMap<String, String>> aList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmavisosconsulta);
        Configuration.backToolBar(this);

        // Configuration.jsonArray must be filled before this activity starts.
        showUI(Configuration.jsonArray);
    }

    private void showUI(JsonArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject item = jsonArray.get(i).getAsJsonObject();
            HashMap<String, String> map = new HashMap<>();
                // Every listed key must be present. id, automatico and estatus are read as ints
                // and stored as decimal text, so getView compares strings. For example, estatus 2
                // becomes "2".
                map.put( "listview_item_nivel", item.get("nivel").getAsString().toUpperCase());
                map.put( "listview_item_fecha", item.get("fecha").getAsString());
                map.put( "listview_item_usuario", item.get("usuario").getAsString());
                map.put( "listview_item_estatusdescripcion", item.get("estatusdescripcion").getAsString());
                map.put( "listview_item_titulo", item.get("titulo").getAsString());
                map.put( "listview_item_contenido", item.get("contenido").getAsString());
                map.put( "listview_item_id", Integer.toString(item.get("id").getAsInt()));
                map.put( "listview_item_automatico", Integer.toString(item.get("automatico").getAsInt()));
                map.put( "listview_item_estatus", Integer.toString(item.get("estatus").getAsInt()));

            // Only the first attachment's "adjunto" value is kept. When "adjuntos" is present it
            // must hold at least one element.
            if( item.has("adjuntos")){
                JsonArray lista = item.get("adjuntos").getAsJsonArray();
                JsonObject primerAdjunto = lista.get(0).getAsJsonObject();
                String adjunto = primerAdjunto.get("adjunto").getAsString();
                map.put( "listview_item_adjuntos", adjunto);
            }
            else
                map.put( "listview_item_adjuntos", "");

            aList.add(map);
        }

        // from and to are parallel: the key at index i is bound to the view id at index i.
        String[] from = { "listview_item_nivel", "listview_item_fecha", "listview_item_usuario" ,
                "listview_item_estatusdescripcion", "listview_item_titulo" , "listview_item_contenido", "listview_item_id", "listview_item_estatus", "listview_item_automatico", "listview_item_adjuntos"};
        int[] to = { R.id.listview_item_nivel, R.id.listview_item_fecha, R.id.listview_item_usuario , R.id.listview_item_estatusdescripcion, R.id.listview_item_titulo, R.id.listview_item_contenido, R.id.listview_item_id, R.id.listview_item_estatus, R.id.listview_item_automatico, R.id.listview_item_adjuntos };

        simpleAdapter = new SimpleAdapter(contexto, aList, R.layout.listview_avisos, from, to){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView binds the texts first, so the attachment TextView already holds
                // this row's value when it is read. Rows can be recycled, so each branch below
                // sets visibility explicitly.
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(Configuration.getColorLista(contexto, position));

                Button cmdAutorizar = view.findViewById(R.id.cmdAutorizar);
                Button cmdCancelar = view.findViewById(R.id.cmdCancelar);
                LinearLayout layoutAdjunto = view.findViewById(R.id.layoutAdjunto);
                final TextView listview_item_adjuntos = view.findViewById(R.id.listview_item_adjuntos);
                if(listview_item_adjuntos.getText().toString().isEmpty()){
                    layoutAdjunto.setVisibility(View.GONE);
                }
                else {
                    layoutAdjunto.setVisibility(View.VISIBLE);
                    Button cmdVerAdjunto = view.findViewById(R.id.cmdVerAdjunto);
                    cmdVerAdjunto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The attachment text, trimmed, is opened through the intent that
                            // Configuration.getIntentBrowser builds.
                            Intent viewIntent = Configuration.getIntentBrowser(listview_item_adjuntos.getText().toString().trim());
                            startActivity(viewIntent);
                        }
                    });
                }

                String estatus = aList.get(position).get("listview_item_estatus");
                String automatico = aList.get(position).get("listview_item_automatico");
                // The buttons appear only when estatus is "2" and automatico is "1". Their
                // listeners are set again on each bind with this row's id.
                if(estatus.equalsIgnoreCase("2") && automatico.equalsIgnoreCase("1") ){
                    cmdAutorizar.setVisibility(View.VISIBLE);
                    cmdCancelar.setVisibility(View.VISIBLE);

                    final String id = aList.get(position).get("listview_item_id");
                    cmdAutorizar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doProcesarAviso(id, "1");
                        }
                    });
                    cmdCancelar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doProcesarAviso(id, "99"); // estatus 99 cancelar
                        }
                    });
                }
                else{
                    cmdAutorizar.setVisibility(View.GONE);
                    cmdCancelar.setVisibility(View.GONE);
                }
                return view;
            }
        };

        ListView lsvAvisos = findViewById(R.id.lstAvisos);
        lsvAvisos.setAdapter(simpleAdapter);
    }

    /**
     * "99" selects the cancel wording and any other estatus the authorize wording. For example,
     * doProcesarAviso("15", "1") shows the "Autorizar" button.
     */
    private void doProcesarAviso(final String id, final String estatus){
        String mensaje;
        String botonAccion;
        if(estatus.equalsIgnoreCase("99")){
            botonAccion = "Cancelar";
            mensaje = "¿Cancelar el aviso seleccionado?";
        }
        else{
            botonAccion = "Autorizar";
            mensaje = "¿Autorizar el aviso seleccionado?";
        }

        AlertDialog alertDialog = new AlertDialog.Builder(contexto)
                //set icon
                .setIcon(R.mipmap.ic_launcher)
                //set title
                .setTitle(R.string.title)
                //set message
                .setMessage(mensaje)
                //set positive button
                .setPositiveButton(botonAccion, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        // The row id and the requested estatus are sent as strings, along with the
                        // user's session fields.
                        JsonObject parametros = new JsonObject();
                        parametros.addProperty("accion", "getAvisosAutorizarCancelar");
                        parametros.addProperty("g_from", Configuration.getG_from());
                        parametros.addProperty("token", Configuration.getToken());
                        parametros.addProperty("nivel", Configuration.getNivel());
                        parametros.addProperty("usuarioApp", Configuration.getUsuario());
                        parametros.addProperty("id", id);
                        parametros.addProperty("estatus", estatus);

                        JsonObject postData = new JsonObject();
                        postData.addProperty("opciones", parametros.toString());

                        new WebServices(){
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
                            protected void onPostExecute(String result) {
                                pd.dismiss();
                                setProcessResultProcesarAviso(result);
                            }

                        }.execute("getServicio", postData);
                    }
                })
                //set negative button
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Both the "error" and the "ok" text go through Configuration.getError. Every branch uses
     * showAlertClose, and the list is not refreshed here.
     */
    private void setProcessResultProcesarAviso(String s) {
        JsonObject jobject = Configuration.getParseElement(s).getAsJsonObject();

        if(jobject.has("error")){
            Configuration.showAlertClose(contexto, Configuration.getError(jobject.get("error").getAsString()));
        }
        else if(jobject.has("ok")){
            Configuration.showAlertClose(contexto, Configuration.getError(jobject.get("ok").getAsString()));
        }
        else
            Configuration.showAlertClose(contexto, "AvsApp- Información recibida no válida");
    }
}

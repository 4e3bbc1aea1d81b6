/*
 * Shows the parent-attention screen in one of two forms, chosen by the user's role in
 * Configuration. For profesor or resto users it posts a getAtencionProfesor request through
 * WebServices, parses the reply in setProcessResult and fills a ListView in showUI. Rows whose
 * comentario is "Hora Disponible" get a delete button that posts getAtencionEliminar, and that
 * reply goes through setProcessResultEliminar back into showUI, so the list is rebuilt. For tutor
 * users it shows the student's name and five buttons that open the other attention screens,
 * setting Configuration.auxiliarOrigen first for the four non-teacher areas, and any other role
 * closes the activity.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class frmAtencionPadres extends AppCompatActivity {
    /**
     * Holds the activity so the anonymous classes and lambdas below can pass it to dialogs,
     * intents and adapters.
     */
    Context contexto=this;
    /**
     * Set only in the tutor branch, from Configuration.alumno_nombre; it stays empty for the other
     * roles.
     */
    String alumno_nombre="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order of the checks matters: a user for whom isTutor also holds still gets the
        // teacher list, because this branch is tested first.
        if (Configuration.isProfesor() || Configuration.isResto()) {
            setContentView(R.layout.activity_frmatencionpadresprofesor);
            Configuration.backToolBar(this);
            // The options object is serialized to a string and placed under opciones, so the body
            // is a JSON object holding one escaped JSON string, not a nested object.
            JsonObject jsonObject =new JsonObject();
            jsonObject.addProperty("accion","getAtencionProfesor");
            jsonObject.addProperty("g_from",Configuration.getG_from());
            jsonObject.addProperty("token",Configuration.getToken());
            jsonObject.addProperty("nivel",Configuration.getNivel());
            jsonObject.addProperty("usuarioApp",Configuration.getUsuario());
            JsonObject req = new JsonObject();
            req.addProperty("opciones", jsonObject.toString());
            // The loading dialog is shown in onPreExecute and dismissed in onPostExecute before
            // the reply is parsed, so it is gone before any alert or list from setProcessResult
            // appears.
            new WebServices() {
                AlertDialog pd;
                @Override
                protected String doInBackground(Object... objects) {
                    return super.doInBackground(objects);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    pd = Configuration.getDialogo(contexto);
                    pd.show();
                }
                @Override
                protected void onPostExecute(String s) {
                    pd.dismiss();
                    setProcessResult(s);
                }

            }.execute("getServicio", req);
        }
        else if (Configuration.isTutor()){
            setContentView(R.layout.activity_frmatencionpadres);
            Configuration.backToolBar(this);
            alumno_nombre=Configuration.alumno_nombre;
            TextView txtAlumno=findViewById(R.id.txtAlumno);
            txtAlumno.setText(alumno_nombre);
            Button cmdAtencionProfesores=findViewById(R.id.cmdAtencionProfesores);
            cmdAtencionProfesores.setOnClickListener(v -> {
                startActivity(new Intent(contexto, frmAtencionPadresProfesores.class));
            });

            Button cmdAtencionCoordinador=findViewById(R.id.cmdAtencionCoordinacion);
            cmdAtencionCoordinador.setOnClickListener(v -> {
                // frmAtencionPadresOtros reads auxiliarOrigen in its onCreate to choose the area
                // it sends, so the label must be assigned before startActivity; the teachers
                // button above needs no label.
                Configuration.auxiliarOrigen="Coordinación";
                startActivity(new Intent(contexto, frmAtencionPadresOtros.class));
            });
            Button cmdAtencionDireccion=findViewById(R.id.cmdAtencionDireccion);
            cmdAtencionDireccion.setOnClickListener(v -> {
                Configuration.auxiliarOrigen="Dirección";
                startActivity(new Intent(contexto, frmAtencionPadresOtros.class));
            });
            Button cmdAtencionAdministrativo=findViewById(R.id.cmdAtencionAdministrativo);
            cmdAtencionAdministrativo.setOnClickListener(v -> {
                // This text must match the case label in frmAtencionPadresOtros exactly, accent
                // included, or no area code is chosen there.
                Configuration.auxiliarOrigen="Àrea Administrativa";
                startActivity(new Intent(contexto, frmAtencionPadresOtros.class));
            });
            Button cmdAtencionPsicopedagogia=findViewById(R.id.cmdAtencionPsicopedagogia);
            cmdAtencionPsicopedagogia.setOnClickListener(v -> {
                Configuration.auxiliarOrigen="Psicopedagogía";
                startActivity(new Intent(contexto, frmAtencionPadresOtros.class));
            });
        }
        else {
            // Roles other than profesor, resto and tutor get no layout; the activity closes at
            // once.
            finish();
        }
    }

    /**
     * The reply is routed by key, with error taking precedence over listado: an error code is
     * turned into a message by Configuration.getError, and a reply with neither key gets a fixed
     * message. If the parsed element is not a JSON object, Gson's getAsJsonObject throws.
     */
    private void setProcessResult(String fromServer) {
        String error;
        JsonObject jo=Configuration.getParseElement(fromServer).getAsJsonObject();
        if (jo.has("error")) {
            error=jo.get("error").getAsString();
            error= Configuration.getError(error);
            Configuration.showAlertClose(contexto, error);
        }
        else if (jo.has("listado")){
            showUI(jo.get("listado").getAsJsonArray());
        }
        else {
            Configuration.showAlertClose(contexto, "AtnApp- Información recibida no válida");
        }
    }
    /**
     * Each element must be an object holding id, area, fecha_disponible, profesor, tutor, alumno,
     * informacion and comentario; a missing key makes get return null, and getAsString then
     * throws. One map per row is built, keyed like the from array, and area is upper-cased for
     * display only. An empty array gives an empty list.
     */
    private void showUI(JsonArray listado){
        List<HashMap<String, String>> aList = new ArrayList<>();
        HashMap<String, String> hm;
        JsonObject jobj;
        for (int i = 0; i < listado.size(); i++) {
            jobj=listado.get(i).getAsJsonObject();
            hm = new HashMap<>();
            hm.put("txtId",jobj.get("id").getAsString());
            hm.put("listview_item_area", jobj.get("area").getAsString().toUpperCase());
            hm.put("listview_item_fecha", jobj.get("fecha_disponible").getAsString());
            hm.put("listview_item_profesor", jobj.get("profesor").getAsString());
            hm.put("listview_item_tutor", jobj.get("tutor").getAsString());
            hm.put("listview_item_alumno", jobj.get("alumno").getAsString());
            hm.put("listview_item_informacion", jobj.get("informacion").getAsString());
            hm.put("listview_item_comentario", jobj.get("comentario").getAsString());
            aList.add(hm);
        }
        // from and to are parallel arrays of eight entries: SimpleAdapter binds the value under
        // from[i] to the view with id to[i] in listview_atencion, so reordering one without the
        // other swaps the fields shown.
        String[] from = {"txtId","listview_item_area", "listview_item_fecha", "listview_item_profesor", "listview_item_tutor", "listview_item_alumno","listview_item_informacion","listview_item_comentario"};
        int[] to = { R.id.txtId,R.id.listview_item_area, R.id.listview_item_fecha, R.id.listview_item_profesor, R.id.listview_item_tutor, R.id.listview_item_alumno,R.id.listview_item_informacion, R.id.listview_item_comentario};
        SimpleAdapter adapter = new SimpleAdapter(contexto, aList, R.layout.listview_atencion, from, to) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, null, parent); // a fresh row: the code below only hides views, and a recycled row kept another row's hidden ones
                // The background color is picked from the row position by
                // Configuration.getColorLista.
                view.setBackgroundColor(Configuration.getColorLista(contexto,position));
                // The comentario field decides whether the row is an open slot.
                String comentario=aList.get(position).get("listview_item_comentario");
                Button cmdEliminar=view.findViewById(R.id.cmdEliminar);
                TextView txtId=view.findViewById(R.id.txtId);
                // The id is still bound into txtId so the delete handler can read it from the row,
                // but the user never sees it.
                txtId.setVisibility(View.GONE);
                // The match ignores case, so "hora disponible" also counts as an open slot: the
                // tutor, student and information labels and values are hidden, and the delete
                // button stays. Any other comentario hides the delete button instead.
                if (comentario.equalsIgnoreCase("Hora Disponible")){
                    TextView txtAux=view.findViewById(R.id.listview_label_tutor);
                    txtAux.setVisibility(View.GONE);
                    txtAux=view.findViewById(R.id.listview_item_tutor);
                    txtAux.setVisibility(View.GONE);
                    txtAux=view.findViewById(R.id.listview_label_alumno);
                    txtAux.setVisibility(View.GONE);
                    txtAux=view.findViewById(R.id.listview_item_alumno);
                    txtAux.setVisibility(View.GONE);
                    txtAux=view.findViewById(R.id.listview_label_informacion);
                    txtAux.setVisibility(View.GONE);
                    txtAux=view.findViewById(R.id.listview_item_informacion);
                    txtAux.setVisibility(View.GONE);
                    // The date and the id are read from this row's own views when the button is
                    // pressed, so the dialog text and the request refer to the row that owns the
                    // button.
                    TextView listview_item_fecha=view.findViewById(R.id.listview_item_fecha);
                    cmdEliminar.setOnClickListener(v -> {
                        new AlertDialog.Builder(contexto)
                                .setTitle(R.string.title)
                                .setMessage("¿Eliminar la hora disponible de Atención a Padres del "+ listview_item_fecha.getText().toString() +"?")
                                .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                                .setPositiveButton("Eliminar", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        JsonObject jsonObject =new JsonObject();
                                        jsonObject.addProperty("accion","getAtencionEliminar");
                                        jsonObject.addProperty("g_from",Configuration.getG_from());
                                        jsonObject.addProperty("token",Configuration.getToken());
                                        jsonObject.addProperty("nivel",Configuration.getNivel());
                                        // The slot to delete is identified only by the id bound
                                        // into this row's hidden txtId.
                                        jsonObject.addProperty("id",txtId.getText().toString());
                                        jsonObject.addProperty("usuarioApp",Configuration.getUsuario());
                                        JsonObject req = new JsonObject();
                                        req.addProperty("opciones", jsonObject.toString());
                                        new WebServices() {
                                            AlertDialog pd;
                                            @Override
                                            protected String doInBackground(Object... objects) {
                                                return super.doInBackground(objects);
                                            }

                                            @Override
                                            protected void onPreExecute() {
                                                super.onPreExecute();
                                                pd = Configuration.getDialogo(contexto);
                                                pd.show();
                                            }
                                            @Override
                                            protected void onPostExecute(String s) {
                                                pd.dismiss();
                                                // A reply that carries listado rebuilds the whole
                                                // list through showUI.
                                                setProcessResultEliminar(s);
                                            }

                                        }.execute("getServicio", req);
                                    }
                                })
                                .setIcon(R.mipmap.ic_launcher)
                                .show();
                    });
                }
                else {
                    //Oculta el botón de eliminar
                    cmdEliminar.setVisibility(View.GONE);
                }
                return view;
            }
        };
        ListView lstAtencion=findViewById(R.id.lstAtencion);
        // A new adapter is set on each call, so the rows replace the previous ones rather than
        // being appended.
        lstAtencion.setAdapter(adapter);
    }
    /**
     * Uses the same routing as setProcessResult, so the listado returned after a deletion becomes
     * the new list, and an error or malformed reply shows an alert instead.
     */
    private void setProcessResultEliminar(String fromServer) {
        String error;
        JsonObject jo=Configuration.getParseElement(fromServer).getAsJsonObject();
        if (jo.has("error")) {
            error=jo.get("error").getAsString();
            error= Configuration.getError(error);
            Configuration.showAlertClose(contexto, error);
        }
        else if (jo.has("listado")){
            showUI(jo.get("listado").getAsJsonArray());
        }
        else {
            Configuration.showAlertClose(contexto, "AtnApp- Información recibida no válida");
        }
    }
}

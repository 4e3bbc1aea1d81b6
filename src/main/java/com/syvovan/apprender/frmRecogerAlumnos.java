/*
 * Builds a pick-up request screen: one ticked checkbox for each student in the stored "alumnos"
 * list whose "Recoger"+code setting is not today's date, plus an optional choice of school
 * location taken from a module setting. Controls get sequential view ids from a shared counter,
 * students first and locations after them. The Avisar button reads them back by those same ids.
 * After confirmation, the selected codes and the location go to the web service, and
 * setProcessResult stamps each sent code with today's date.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class frmRecogerAlumnos extends AppCompatActivity {

    final Context contexto=this;
    /**
     * Rebuilt on each Avisar tap as a comma-led list of codes, e.g. ",A7,B2"; setProcessResult
     * reads it later, so it must still hold the value that was sent.
     */
    StringBuilder seleccionados_alumnos;
    /**
     * Stays empty unless the module lists exactly one location or a radio is picked; it is sent as
     * the "comentarios" field.
     */
    private String ubicacion_seleccionada="";
    JsonArray jsa;

    /**
     * Starting at -1 means the first control gets view id 0+1=1 after one increment. id_control
     * counts every dynamic control, id_control_alumno only checkboxes and id_control_ubicacion
     * only radios. The click handler relies on students holding ids 1..id_control_alumno+1 and
     * radios holding the last id_control_ubicacion+1 ids.
     */
    int id_control=-1;
    int id_control_alumno=-1;
    int id_control_ubicacion=-1;

    /**
     * Set only when the module gives no locations; the location check on Avisar is then skipped.
     */
    boolean sinUbicacion=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmrecogeralumnos);
        Configuration.backToolBar(this);

        int i=0;
        LinearLayout layoutControles= findViewById(R.id.layoutControles);
        LinearLayout.LayoutParams layoutParamsDin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsDin.setMargins(20,0,20,10);

        LinearLayout.LayoutParams layoutParamsDinCheck = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsDinCheck.setMargins(20,10,20,0);

        // The stored "alumnos" value is parsed as a JSON array of objects that carry at least
        // "codigo" and "nombre".
        jsa= Configuration.getParseElement(Configuration.getConfiguracion(contexto,"alumnos").getValor()).getAsJsonArray();

        String fecha=Configuration.getFechaActual();

        for (i=0;i< jsa.size();i++) {
            JsonObject alumno=jsa.get(i).getAsJsonObject();
            // A student is skipped when their "Recoger"+codigo setting equals today's date, which
            // setProcessResult writes after a successful send; the comparison ignores case.
            if(!Configuration.getConfiguracion(contexto,"Recoger"+alumno.get("codigo").getAsString()).getValor().equalsIgnoreCase(fecha)) {
                id_control++;
                id_control_alumno++;
                //Crear Controles de Nombres de alumnos
                CheckBox checkBoxAlumno = new CheckBox(contexto);
                // Ids follow the counter, so with three students the checkboxes get ids 1, 2 and
                // 3, and id_control_alumno ends at 2.
                checkBoxAlumno.setId(id_control+1);
                checkBoxAlumno.setLayoutParams(layoutParamsDinCheck);
                checkBoxAlumno.setText(alumno.get("nombre").getAsString());
                checkBoxAlumno.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
                // The tag carries the code that is sent, while the text shows the name.
                checkBoxAlumno.setTag(alumno.get("codigo").getAsString());
                // Every shown student starts ticked, so tapping Avisar at once requests all of
                // them.
                checkBoxAlumno.setChecked(true);
                checkBoxAlumno.setTextSize(20);
                layoutControles.addView(checkBoxAlumno);
            }
        }

        String items="";
        // Locations come from the module config only when the module is enabled; otherwise items
        // stays empty and no location is asked for.
        if(Configuration.appModuloEnable(contexto, Configuration.appModulos.configRecogerAlumnos)){
            items=Configuration.appModuloConfig(contexto, Configuration.appModulos.configRecogerAlumnos);
        }

        LinearLayout layoutUbicacion=findViewById(R.id.layoutUbicacion);
        if(items.isEmpty())
        {
            layoutUbicacion.setVisibility(View.GONE);
            sinUbicacion=true;
        }
        else
        {
            // Locations are separated by the "#~#" marker; a value without it yields a single
            // item.
            String[] arrItems = items.split("#~#");
            // With one location there is nothing to choose, so it is preselected and the section
            // hidden; sinUbicacion stays false, but the check still passes because the value is
            // set.
            if(arrItems.length==1){
                layoutUbicacion.setVisibility(View.GONE);
                ubicacion_seleccionada=arrItems[0];
            }
            else{
                // No radio is checked at first, so with several locations the user must pick one
                // before sending.
                RadioGroup radiosUbicacion = new RadioGroup(contexto);
                radiosUbicacion.setOrientation(LinearLayout.VERTICAL);

                for (String item:arrItems) {
                    id_control++;
                    id_control_ubicacion++;
                    //Crear Controles de Ubicación
                    RadioButton rb=new RadioButton(contexto);
                    // Radio ids continue after the checkboxes: three students and two locations
                    // give radio ids 4 and 5, with id_control ending at 4 and id_control_ubicacion
                    // at 1.
                    rb.setId(id_control+1);
                    rb.setLayoutParams(layoutParamsDinCheck);
                    rb.setText(item);
                    rb.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
                    rb.setTag(item);
                    rb.setTextSize(20);

                    radiosUbicacion.addView(rb);
                }
                layoutUbicacion.addView(radiosUbicacion);
            }
        }

        Button cmdAvisar= this.findViewById(R.id.cmdAvisar);
        cmdAvisar.setOnClickListener(v -> {
            // A fresh builder on each tap keeps codes from an earlier, cancelled tap out of the
            // list.
            seleccionados_alumnos=new StringBuilder();
            CheckBox checkBox;
            RadioButton rb;
            // Walks ids 1..id_control_alumno+1, the checkboxes created in onCreate, appending a
            // comma and the tag for each ticked one.
            for (int j=0;j<=id_control_alumno;j++) {
                checkBox= findViewById(j+1);
                if(checkBox.isChecked()){
                    seleccionados_alumnos.append(",").append(checkBox.getTag().toString());
                }
            }
            if(id_control_ubicacion>-1){
                // Starts at id_control-id_control_ubicacion, so with the example ids it scans
                // j=3..4, i.e. views 4 and 5; a checked radio's tag replaces any earlier value.
                for (int j=id_control-id_control_ubicacion;j<=id_control;j++) {
                    rb= findViewById(j+1);
                    if(rb.isChecked()){
                        ubicacion_seleccionada=rb.getTag().toString();
                    }
                }
            }
            // An empty builder means no student is ticked.
            if(seleccionados_alumnos.length()==0){
                Configuration.showAlert(contexto,"Selecciona el alumno a recoger");
            }else if(!sinUbicacion && ubicacion_seleccionada.isEmpty()){
                Configuration.showAlert(contexto,"Selecciona tu ubicación en la escuela");
            }
            else{
                new AlertDialog.Builder(contexto)
                        .setTitle(R.string.title)
                        .setMessage("¿Enviar el aviso para recoger a los alumno(s) seleccionados?")
                        .setNegativeButton("No", (dialog, which) -> {
                            dialog.cancel();
                        })
                        .setPositiveButton("Enviar", (dialog, which) -> {
                            // The request names the action, the session data from Configuration,
                            // the comma-led code list and the location as comments.
                            JsonObject solicitud=new JsonObject();
                            solicitud.addProperty("accion","getRecogerAlumnos");
                            solicitud.addProperty("g_from",Configuration.getG_from());
                            solicitud.addProperty("token",Configuration.getToken());
                            solicitud.addProperty("nivel",Configuration.getNivel());
                            solicitud.addProperty("alumnoCode",seleccionados_alumnos.toString());
                            solicitud.addProperty("comentarios",ubicacion_seleccionada);
                            solicitud.addProperty("usuarioApp", Configuration.getUsuario());

                            JsonObject opciones=new JsonObject();
                            // The whole request travels as a JSON string inside an "opciones"
                            // property, the form passed to the "getServicio" call.
                            opciones.addProperty("opciones",solicitud.toString());

                            // The anonymous WebServices task shows a wait dialog in onPreExecute;
                            // in onPostExecute it closes the dialog and hands the reply text to
                            // setProcessResult.
                            new WebServices() {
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
                                    setProcessResult(result);
                                }
                            }.execute("getServicio",opciones);
                        })
                        .setIcon(R.mipmap.ic_launcher)
                        .show();
            }
        });
        // Checked after all setup: if no student was left unstamped for today, the user is told
        // there is nothing pending.
        if(id_control_alumno==-1){
            Configuration.showAlertClose(contexto,"No hay alumnos pendientes para enviar una solicitud.");
        }
    }

    /**
     * An "error" key is shown through Configuration.getError. An "ok" key marks the sent students
     * as done for today and shows its text. Anything else gets a generic message.
     */
    private void setProcessResult(String result){
        JsonObject datos= Configuration.getParseElement(result).getAsJsonObject();
        if (datos.has("error")) {
            Configuration.showAlert(contexto,Configuration.getError(datos.get("error").getAsString()));
        }
        else if(datos.has("ok")){

            // Splits the same comma list that was sent (past its leading comma), and stamps each
            // code with today's date so that onCreate hides it next time.
            String[] alumnos=seleccionados_alumnos.substring(1).split(",");
            String fecha=Configuration.getFechaActual();
            for (String alumno: alumnos) {
                Configuration.getUpdateConfiguracion(contexto, "Recoger"+alumno, fecha);
            }

            Configuration.showAlertClose(contexto, datos.get("ok").getAsString());
        }
        else{
            Configuration.showAlert(contexto, "Información recibida no válida. RecAl-App");
        }
    }
}

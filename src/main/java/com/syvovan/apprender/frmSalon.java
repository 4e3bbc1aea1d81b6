/*
 * Lets staff pick a group and then a student photo to start a school log process on the server.
 * Groups come from the stored "multimedia" JSON array and fill a spinner behind a placeholder
 * entry. Choosing a group puts its id and its student array text into the static
 * Configuration.seleccionGrupo and Configuration.auxiliar, and setViews then draws a photo tile
 * with a name for each student. Tapping a tile sends that student and the process named by
 * Configuration.seleccionId. A valid reply is stored in Configuration.tipo before frmSalonDetalle
 * opens.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.gridlayout.widget.GridLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvovan.apprender.tags.GrupoTAG;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class frmSalon extends AppCompatActivity {

    Context contexto=this;
    GridLayout gridSalon=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmsalon);

        Configuration.backToolBar(this);
        TextView txtTitulo=this.findViewById(R.id.txtTitulo);

        // Vigilante and enfermeria roles see the reception title. Otherwise the title follows
        // Configuration.seleccionId, and an unmatched value leaves the layout's own title in
        // place.
        if(Configuration.isVigilante() || Configuration.isEnfermeria()){
            txtTitulo.setText("Bitácora Escolar Recepción");
        }else{
            if(Configuration.seleccionId.equalsIgnoreCase("aviso"))
            {
                txtTitulo.setText("Reportar Aviso");
            }
            else if(Configuration.seleccionId.equalsIgnoreCase("recepcion"))
            {
                txtTitulo.setText("Bitácora Escolar Recepción");
            }
            else if(Configuration.seleccionId.equalsIgnoreCase("estancia"))
            {
                txtTitulo.setText("Bitácora Escolar Estancia");
            }
            else if(Configuration.seleccionId.equalsIgnoreCase("salida"))
            {
                txtTitulo.setText("Bitácora Escolar Salida");
            }
        }

        gridSalon=this.findViewById(R.id.gridSalon);
        // Each group object must carry id, nivel, grado, grupo and turno; its optional "alumnos"
        // array is kept as JSON text for later parsing.
        JsonArray salon= Configuration.getParseElement(Configuration.getConfiguracion(contexto,"multimedia").getValor()).getAsJsonArray();
        List<GrupoTAG>grupos=new ArrayList<>();
        // The placeholder sits at position 0, so the spinner opens with no group chosen.
        grupos.add(new GrupoTAG("Seleccionar..."));
        for (int i=0;i<salon.size();i++) {
            JsonObject grupo=salon.get(i).getAsJsonObject();
            String alumnos="";
            if(grupo.has("alumnos")){
                // Kept as text so it can sit in a GrupoTAG and be handed to Configuration.auxiliar
                // unchanged.
                alumnos=grupo.get("alumnos").getAsJsonArray().toString();
            }
            grupos.add(new GrupoTAG(
                    grupo.get("id").getAsString(),
                    grupo.get("nivel").getAsString(),
                    grupo.get("grado").getAsString(),
                    grupo.get("grupo").getAsString(),
                    grupo.get("turno").getAsString(),
                    alumnos
            ));
        }

        // ArrayAdapter shows each GrupoTAG through its toString form in the custom spinner layout.
        ArrayAdapter<GrupoTAG> adapter = new ArrayAdapter<>(this, R.layout.spinner_layout, grupos);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinnerGrupo = findViewById(R.id.cboGrupo);
        spinnerGrupo.setAdapter(adapter);
        spinnerGrupo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                GrupoTAG gtag=(GrupoTAG) parent.getItemAtPosition(position);
                 // The placeholder is recognised by its id; choosing it clears both shared values
                 // and empties the grid.
                 if(gtag.id.equalsIgnoreCase("Seleccionar...")){
                     Configuration.seleccionGrupo="";
                     Configuration.auxiliar="";
                     doPrepare(true);
                 }
                else {
                     // setViews reads these static values, so they must be set before doPrepare
                     // runs.
                     Configuration.seleccionGrupo = gtag.id;
                     Configuration.auxiliar=gtag.alumnos;
                     doPrepare(false);
                 }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {}
        });
    }

    /**
     * With inicio true, the grid is only cleared. Otherwise the tiles are rebuilt at a size based
     * on the grid's current measured width.
     */
    private void doPrepare(boolean inicio){
        if(this.gridSalon!=null) {
            if(inicio){
                this.gridSalon.removeAllViews();
            }
            else{
                // 96 px are held back from the measured width; for example, a width of 1080 gives
                // ancho 984 and tiles of 328 px per side in setViews.
                int ancho=gridSalon.getMeasuredWidth()-96;
                setViews(ancho);
            }
        }
    }

    private void setViews(int ancho){
        // Each tile gets one third of the usable width, used as both width and height, with 16 px
        // margins on every side.
        int tamanio=ancho/3;
        // Clearing first keeps tiles from a previous group from piling up.
        gridSalon.removeAllViews();

        // Reads the chosen group's student array; each entry needs "foto" and "nombre".
        JsonArray alumnos= Configuration.getParseElement(Configuration.auxiliar).getAsJsonArray();
        for (int i=0;i<alumnos.size();i++) {
            JsonObject alumno=alumnos.get(i).getAsJsonObject();

            LinearLayout layoutAlumno=new LinearLayout(contexto);
            layoutAlumno.setOrientation(LinearLayout.VERTICAL);
            layoutAlumno.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams layoutParamsAlumno = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsAlumno.weight=1;
            layoutAlumno.setLayoutParams(layoutParamsAlumno);

            Button cmd=new Button(contexto);
            // The tag holds the whole student object as JSON text, so the click handler can parse
            // it back without a lookup.
            cmd.setTag(alumno.toString());
            // The photo file name is "RSalon_" plus the foto value; a missing file falls back to a
            // no-profile drawable.
            String fn=Configuration.getFileName("RSalon_"+alumno.get("foto").getAsString());
            File f = new File(fn);
            if(f.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(fn);
                cmd.setBackground(new BitmapDrawable(this.getResources(),bitmap));
            }
            else{
                cmd.setBackground(ContextCompat.getDrawable(contexto, R.drawable.ic_sinperfil));
            }
            LinearLayout.LayoutParams layoutParamsCmd = new LinearLayout.LayoutParams(tamanio,tamanio);
            layoutParamsCmd.setMargins(16,16,16,16);
            cmd.setLayoutParams(layoutParamsCmd);
            layoutAlumno.addView(cmd);

            LinearLayout.LayoutParams layoutParamsNombreAlumno = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsNombreAlumno.setMargins(10,0,10,0);
            TextView lblValor=new TextView(contexto);
            lblValor.setText(alumno.get("nombre").getAsString().toUpperCase());
            lblValor.setTextSize(15);
            lblValor.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
            lblValor.setTypeface(lblValor.getTypeface(), Typeface.BOLD);
            lblValor.setGravity(Gravity.CENTER);
            lblValor.setLayoutParams(layoutParamsNombreAlumno);
            layoutAlumno.addView(lblValor);

            // Index i keeps the tiles in the array's order.
            gridSalon.addView(layoutAlumno,i);

            cmd.setOnClickListener(v -> {
                // Parses the tapped tile's own tag, so each listener sends its own student even
                // though they share code.
                JsonObject alu=Configuration.getParseElement(v.getTag().toString()).getAsJsonObject();
                JsonObject solicitud=new JsonObject();
                solicitud.addProperty("accion","getSalonProceso");
                solicitud.addProperty("g_from",Configuration.getG_from());
                solicitud.addProperty("token",Configuration.getToken());
                solicitud.addProperty("nivel",Configuration.getNivel());
                // The server receives the student's foto value as its code and the current
                // seleccionId as the process.
                solicitud.addProperty("alumnoCode",alu.get("foto").getAsString());
                solicitud.addProperty("proceso",Configuration.seleccionId);
                solicitud.addProperty("usuarioApp", Configuration.getUsuario());

                JsonObject opciones=new JsonObject();
                opciones.addProperty("opciones",solicitud.toString());

                // Shows a wait dialog while the call runs, then closes it and routes the reply
                // text to setProcessResult.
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
            });
        }
    }

    /**
     * A reply without "error" must have "ok", "codigo" and "nombre", plus "formatos" or
     * "listadoAvisos", before the detail screen opens. Each missing part gets its own message.
     */
    private void setProcessResult(String result){
        JsonObject salon=Configuration.getParseElement(result).getAsJsonObject();
        if (salon.has("error")) {
            Configuration.showAlert(contexto,Configuration.getError(salon.get("error").getAsString()));
        }
        else{
            if(salon.has("ok") && salon.has("codigo") && salon.has("nombre")) {
                if(salon.has("formatos") || salon.has("listadoAvisos")) {
                    // The raw reply text, not the parsed object, goes into the static
                    // Configuration.tipo, which is how frmSalonDetalle receives it.
                    Configuration.tipo=result;
                    Intent intent = new Intent(contexto, frmSalonDetalle.class);
                    startActivity(intent);
                }
                else{
                    Configuration.showAlert(contexto, "SalApp- No se encuentra formato/lista de avisos disponible");
                }
            }
            else {
                Configuration.showAlert(contexto, "SalApp- Información recibida no válida");
            }
        }
    }
}

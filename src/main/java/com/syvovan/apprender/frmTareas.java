/*
 * Shows homework tasks and lets teachers create them, choosing the screen by the user's role in
 * Configuration. onCreate either shows a list already held in Configuration.jsonArray or posts a
 * request through WebServices, and the reply comes back through onPostExecute to setProcessResult.
 * For tutors and students that reply becomes a task list whose rows open frmTareasDetalles. For
 * teachers it becomes group and student spinners, two date fields and an optional image
 * attachment. The spinner listeners, the date picker callback and onActivityResult store their
 * choices in fields, and the send button later reads those fields to build the getProfesorTarea
 * request.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvovan.apprender.tags.AlumnoTAG;
import com.syvovan.apprender.tags.GrupoTAG;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class frmTareas extends AppCompatActivity implements DatePickerDialog.OnDateSetListener{

    /**
     * The activity itself, kept as a Context so that adapters, dialogs and intents built inside
     * anonymous classes can reach it, since `this` there means the inner class.
     */
    Context contexto = this;
    EditText txtFecha, txtFechaProgramada;
    /**
     * The activity as the date listener, passed to newInstance and initialize from inside lambdas.
     */
    DatePickerDialog.OnDateSetListener contextoDate = this;
    /**
     * True when the due-date field opened the picker and false when the scheduled-date field did.
     * onDateSet reads it to choose which field gets the picked date.
     */
    boolean esFecha = false;
    /**
     * Path returned by Multimedia.processImage. The send handler opens it as a File only when
     * hasAdjunto is true.
     */
    String fotoNueva = "";
    boolean hasAdjunto = false;
    /**
     * A single picker shared by both date fields. onDateSet sets it to null, so the next click
     * creates a new instance instead of re-initializing the old one.
     */
    private DatePickerDialog dpd;

    /**
     * Set by the group spinner listener. grupoId is sent as "grupo", and grupoSeleccionado is the
     * group's toString text shown in the confirmation message.
     */
    private String grupoId = "", grupoSeleccionado = "";
    private String alumnoCode = "", alumnoNombre = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a task array is already held in Configuration, it is shown with the tutor layout
        // for any role, and no request is made.
        if (Configuration.jsonArray!=null) {
            showUITutor(Configuration.jsonArray);
            return;
        }

        // Loading layout shown while the request runs. Each showUI method replaces it with its own
        // layout.
        setContentView(R.layout.activity_frmcargando);

        Button cmdEstudiante = findViewById(R.id.cmdEstudiante);
        if (Configuration.isTutor()) {
            cmdEstudiante.setText(Configuration.alumno_nombre);
        }else{
            cmdEstudiante.setVisibility(View.GONE);
        }

        // Teachers ask for their groups, and tutors and students ask for the tasks of
        // Configuration.alumno_codigo. Every request carries the session fields g_from, token,
        // nivel and usuarioApp.
        JsonObject objSend = new JsonObject();
        if (Configuration.isProfesor()) {
            objSend.addProperty("accion", "getProfesorGrupos");
            objSend.addProperty("g_from", Configuration.getG_from());
            objSend.addProperty("token", Configuration.getToken());
            objSend.addProperty("nivel", Configuration.getNivel());
            objSend.addProperty("modulo_origen", "tarea");
            objSend.addProperty("usuarioApp", Configuration.getUsuario());
        }else if (Configuration.isTutor() || Configuration.isAlumno()) {
            objSend.addProperty("accion", "getTareasAlumno");
            objSend.addProperty("g_from", Configuration.getG_from());
            objSend.addProperty("token", Configuration.getToken());
            objSend.addProperty("alumnoCode", Configuration.alumno_codigo);
            objSend.addProperty("nivel", Configuration.getNivel());
            objSend.addProperty("usuarioApp", Configuration.getUsuario());
        }

        // The role-specific fields travel as one JSON string under "opciones", so the service gets
        // nested JSON as text rather than as an object.
        JsonObject obj = new JsonObject();
        obj.addProperty("opciones", objSend.toString());

        // onPostExecute hands the raw reply to setProcessResult, which decides which screen to
        // build.
        WebServices ws = new WebServices() {
            @Override
            protected String doInBackground(Object... params) {
                return super.doInBackground(params);
            }

            @Override
            protected void onPostExecute(String result) {
                setProcessResult(result);
            }
        };

        ws.execute("getServicio",obj);
    }

    /**
     * An "error" key takes precedence over everything else. Otherwise a teacher's reply must
     * contain "grupos" and a tutor's or student's reply must contain "tareas". If the expected key
     * is missing, the same invalid-information alert is shown either way.
     */
    private void setProcessResult(String result) {
        JsonObject json = Configuration.getParseElement(result).getAsJsonObject();
        if (json.has("error")) {
            Configuration.showAlertClose(contexto, Configuration.getError(json.get("error").getAsString()));
        }else{
            if (Configuration.isProfesor()) {
                if (json.has("grupos")) {
                    showUIProfesor(json.get("grupos").getAsJsonArray());
                }else{
                    Configuration.showAlertClose(contexto,"TarApp- Información recibida no válida");
                }
            }else if (Configuration.isTutor() || Configuration.isAlumno()) {
                if (json.has("tareas")) {
                    showUITutor(json.get("tareas").getAsJsonArray());
                }else{
                    Configuration.showAlertClose(contexto,"TarApp- Información recibida no válida");
                }
            }
        }
    }

    /**
     * Turns each task object into a map of strings and binds those maps to listview_tareas rows
     * through a SimpleAdapter.
     */
    private void showUITutor(JsonArray jsonArray) {
        setContentView(R.layout.activity_frmtareasalumno);
        Configuration.backToolBar(this);

        TextView txtAlumno = findViewById(R.id.txtAlumno);
        txtAlumno.setText(Configuration.alumno_nombre);

        List<Map<String, String>> itemList = new ArrayList<Map<String, String>>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject job = jsonArray.get(i).getAsJsonObject();
            Map<String, String> datum = new HashMap<>(2);

            // Each task object must contain id, fecha_entrega, profesor, descripcion,
            // requiere_evidencias, fecha_generada and vista. Only evidencias and adjuntos have
            // defaults.
            datum.put("listview_item_id",job.get("id").getAsString());
            datum.put("listview_item_fecha", job.get("fecha_entrega").getAsString());
            datum.put("listview_item_profesor", job.get("profesor").getAsString());
            datum.put("listview_item_descripcion", job.get("descripcion").getAsString());
            datum.put("listview_item_requiere_evidencias", job.get("requiere_evidencias").getAsString());
            datum.put("listview_item_fecha_generada", job.get("fecha_generada").getAsString());
            datum.put("listview_item_vista", job.get("vista").getAsString());
            if (job.has("evidencias")) {
                datum.put("listview_item_evidencias", job.get("evidencias").getAsString());
            }else{
                datum.put("listview_item_evidencias","0");
            }
            // adjuntos is kept as raw JSON text, using toString rather than getAsString, so that
            // getView can parse it back into an array. When the key is absent it becomes "", which
            // hides the attachment button.
            if (job.has("adjuntos")) {
                datum.put("listview_item_adjuntos", job.get("adjuntos").toString());
            }else{
                datum.put("listview_item_adjuntos", "");
            }
            itemList.add(datum);
        }

        // SimpleAdapter binds from[k] to to[k], so the two arrays must stay in the same order. For
        // example, the ninth key, listview_item_vista, fills the ninth view,
        // R.id.listview_item_vista.
        String[] from = {
                "listview_item_fecha",
                "listview_item_profesor",
                "listview_item_descripcion",
                "listview_item_requiere_evidencias",
                "listview_item_evidencias",
                "listview_item_id",
                "listview_item_adjuntos",
                "listview_item_fecha_generada",
                "listview_item_vista"
        };
        int[] to = {R.id.listview_item_fecha,
                R.id.listview_item_profesor,
                R.id.listview_item_descripcion,
                R.id.listview_item_requiere_evidencias,
                R.id.listview_item_evidencias,
                R.id.listview_item_id,
                R.id.listview_item_adjuntos,
                R.id.listview_item_fecha_generada,
                R.id.listview_item_vista
        };

        SimpleAdapter adapter = new SimpleAdapter(contexto, itemList, R.layout.listview_tareas, from, to){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position,convertView,parent);

                // The generated date's text is sent under listview_item_fecha_generada when opening
                // the details screen.
                final TextView item_fecha_generada = view.findViewById(R.id.listview_item_fecha_generada);
                final TextView item_tar_id = view.findViewById(R.id.listview_item_id);
                final TextView item_requiere_evidencias = view.findViewById(R.id.listview_item_requiere_evidencias);
                final TextView item_evidencias = view.findViewById(R.id.listview_item_evidencias);
                final TextView item_adjuntos = view.findViewById(R.id.listview_item_adjuntos);
                final TextView item_vista = view.findViewById(R.id.listview_item_vista);
                // These views only carry data for the details screen and the attachment check, so
                // they are hidden on every call.
                item_tar_id.setVisibility(View.GONE);
                item_requiere_evidencias.setVisibility(View.GONE);
                item_adjuntos.setVisibility(View.GONE);
                item_vista.setVisibility(View.GONE);

                LinearLayout layoutAdjuntos = view.findViewById(R.id.layoutAdjuntos);

                // An empty adjuntos text or an empty parsed array hides the attachment layout. A
                // non-empty array shows the layout and wires its button to open a browser intent.
                if (item_adjuntos.getText().toString().isEmpty()) {
                    layoutAdjuntos.setVisibility(View.GONE);
                }else {
                    JsonArray array = Configuration.getParseElement(item_adjuntos.getText().toString()).getAsJsonArray();
                    if (array.isEmpty()) {
                        layoutAdjuntos.setVisibility(View.GONE);
                    }else{
                        layoutAdjuntos.setVisibility(View.VISIBLE);

                        // Only the first attachment is reachable. With an array of two objects,
                        // the button opens the "adjunto" value of element 0.
                        final JsonObject obj = array.get(0).getAsJsonObject();
                        Button btn = view.findViewById(R.id.cmdVerAdjunto);
                        btn.setOnClickListener((v) -> {
                            Intent intent = Configuration.getIntentBrowser(obj.get("adjunto").getAsString());
                            startActivity(intent);
                        });
                    }
                }

                LinearLayout layoutEvidencias = view.findViewById(R.id.layoutEvidencias);
                // The evidence layout shows only when the text equals "1". The values "0", "" or
                // anything else hide it.
                if (!item_requiere_evidencias.getText().toString().equalsIgnoreCase("1") ) {
                    layoutEvidencias.setVisibility(View.GONE);
                }else{
                    layoutEvidencias.setVisibility(View.VISIBLE);
                }

                TextView item_fecha = view.findViewById(R.id.listview_item_fecha);
                TextView item_prof = view.findViewById(R.id.listview_item_profesor);
                TextView item_desc = view.findViewById(R.id.listview_item_descripcion);
                Button btn = view.findViewById(R.id.cmdVerDetalles);
                // Sends the row's values as extras under the same keys used in the maps, but not
                // the adjuntos text. finish() takes this list off the back stack.
                btn.setOnClickListener((v) -> {
                    Intent intent = new Intent(contexto, frmTareasDetalles.class);
                    intent.putExtra("listview_item_id", item_tar_id.getText().toString());
                    intent.putExtra("listview_item_fecha", item_fecha.getText().toString());
                    intent.putExtra("listview_item_fecha_generada", item_fecha_generada.getText().toString());
                    intent.putExtra("listview_item_profesor", item_prof.getText().toString());
                    intent.putExtra("listview_item_descripcion", item_desc.getText().toString());
                    intent.putExtra("listview_item_requiere_evidencias", item_requiere_evidencias.getText().toString());
                    intent.putExtra("listview_item_evidencias", item_evidencias.getText().toString());
                    intent.putExtra("listview_item_vista", item_vista.getText().toString());

                    startActivity(intent);
                    finish();
                });

                // The colour is set on every call because a reused row would otherwise keep the
                // colour of the position it last showed.
                view.setBackgroundColor(Configuration.getColorLista(contexto, position));
                return view;
            }
        };

        ListView lst = findViewById(R.id.lstTareas);
        lst.setAdapter(adapter);
    }

    /**
     * Builds the teacher form: group and student spinners, task text, due and scheduled dates, an
     * evidence checkbox, an attachment button and the send button.
     */
    private void showUIProfesor(JsonArray jsonArray) {
        setContentView(R.layout.activity_frmtareas);
        Configuration.backToolBar(this);

        List<GrupoTAG> grupoList = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject job = jsonArray.get(i).getAsJsonObject();
            // A group without an "alumnos" key keeps "", which the group listener treats as having
            // no students.
            String alumnos = "";
            if (job.has("alumnos")) {
                alumnos = job.get("alumnos").getAsJsonArray().toString();
            }
            GrupoTAG tag = new GrupoTAG(job.get("id").getAsString(), job.get("nivel").getAsString(),
                    job.get("grado").getAsString(), job.get("grupo").getAsString(), job.get("turno").getAsString(),
                    alumnos);
            grupoList.add(tag);
        }

        ArrayAdapter<GrupoTAG> adapterGrupos = new ArrayAdapter<>(contexto, R.layout.spinner_layout, grupoList);
        adapterGrupos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner cboGrupo = findViewById(R.id.cboGrupo);
        cboGrupo.setAdapter(adapterGrupos);
        Spinner cboAlumnos = findViewById(R.id.cboAlumnos);

        // Setting a new adapter makes the spinner report its first entry, so grupoId and the
        // student list are filled without any tap from the user.
        cboGrupo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                GrupoTAG tag = (GrupoTAG) parent.getItemAtPosition(position);
                grupoId = tag.id;
                grupoSeleccionado = tag.toString();

                List<AlumnoTAG> tagList = new ArrayList<>();
                AlumnoTAG alumnoTAG = new AlumnoTAG("Todos los alumnos", "", "", "","", "all");
                tagList.add(alumnoTAG);

                if (!tag.alumnos.isEmpty()) {
                    JsonArray array = Configuration.getParseElement(tag.alumnos).getAsJsonArray();
                    for (int i=0; i<array.size();i++) {
                        JsonObject obj = array.get(i).getAsJsonObject();
                        alumnoTAG = new AlumnoTAG(obj.get("nombre").getAsString(), "", "", "","", obj.get("codigo").getAsString());
                        tagList.add(alumnoTAG);
                    }
                }

                ArrayAdapter<AlumnoTAG> adapter = new ArrayAdapter<>(contexto, R.layout.spinner_layout, tagList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // A new adapter and listener replace the previous group's list each time, so
                // alumnoCode and alumnoNombre follow the student spinner's new selection.
                cboAlumnos.setAdapter(adapter);

                cboAlumnos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        AlumnoTAG tag = (AlumnoTAG) parent.getItemAtPosition(position);
                        alumnoCode = tag.codigo;
                        alumnoNombre = tag.nombre;
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        EditText txtContenido = findViewById(R.id.txtContenido);
        txtFecha = findViewById(R.id.txtFecha);
        txtFechaProgramada = findViewById(R.id.txtFechaProgramada);

        txtFecha.setOnClickListener((v)-> {
            // esFecha is set before the picker is shown so that onDateSet writes the result into
            // txtFecha.
            esFecha = true;
            Calendar now = Calendar.getInstance();
            if (dpd==null) {
                dpd = DatePickerDialog.newInstance(contextoDate, now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            }else{
                dpd.initialize(contextoDate, now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            }

            // Only the next 30 weekdays (no Saturdays or Sundays) can be picked
            int i = 0, u=0;
            Calendar[] days = new Calendar[30];
            // The loop starts at tomorrow, so today is never selectable. It skips weekend days
            // until exactly 30 entries are filled. If today is Friday, i=1 (Saturday) and i=2
            // (Sunday) are skipped, and i=3 (Monday) becomes days[0].
            do {
                i++;
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, i);
                if (calendar.get(Calendar.DAY_OF_WEEK)!=Calendar.SUNDAY && calendar.get(Calendar.DAY_OF_WEEK)!=Calendar.SATURDAY) {
                    days[u] = calendar;
                    u++;
                }
            }while(u<30);
            dpd.setSelectableDays(days);

            dpd.show(getSupportFragmentManager(), "Datepickerdialog");
        });

        txtFechaProgramada.setOnClickListener((v)-> {
            // Same picker and the same 30 weekdays as the due date, but esFecha is false, so the
            // result goes to txtFechaProgramada.
            esFecha = false;
            Calendar now = Calendar.getInstance();
            if (dpd==null) {
                dpd = DatePickerDialog.newInstance(contextoDate, now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            }else{
                dpd.initialize(contextoDate, now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            }

            int i = 0, u=0;
            Calendar[] days = new Calendar[30];
            do {
                i++;
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, i);
                if (calendar.get(Calendar.DAY_OF_WEEK)!=Calendar.SUNDAY && calendar.get(Calendar.DAY_OF_WEEK)!=Calendar.SATURDAY) {
                    days[u] = calendar;
                    u++;
                }
            }while(u<30);
            dpd.setSelectableDays(days);

            dpd.show(getSupportFragmentManager(), "Datepickerdialog");
        });

        Button btnEnviar = findViewById(R.id.cmdEnviar);
        btnEnviar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The values are read and trimmed once per click and captured as finals for the
                // confirmation dialog. The content and the due date are required, in that order.
                // The scheduled date is optional and is sent as "" when none was picked.
                final String contenido = txtContenido.getText().toString().trim();
                final String fecha = txtFecha.getText().toString().trim();
                final String fecha_programada = txtFechaProgramada.getText().toString().trim();
                final CheckBox chk = findViewById(R.id.chkEvidencias);
                final String requiere_evidencias = (chk.isChecked()) ? "1" : "0";

                if (contenido.isEmpty()) {
                    Configuration.showAlert(contexto, "Introduzca el contenido de la tarea");
                }else if(fecha.isEmpty()){
                    Configuration.showAlert(contexto, "Seleccione la fecha de entrega de la tarea");
                }else{
                    // The group wording is the default. Any alumnoCode other than "all" switches
                    // to the single-student wording with alumnoNombre, and both versions add a
                    // note when no evidence is required.
                    String mensaje = "¿Enviar la tarea al grupo " + grupoSeleccionado+"?"+(!chk.isChecked() ? "\n\nNo se va requerir evidencias para la tarea" : "");
                    if (!alumnoCode.equalsIgnoreCase("all")) {
                        mensaje = "¿Enviar la tarea al alumno " + alumnoNombre + " del grupo "+grupoSeleccionado+"?" +
                                (chk.isChecked() ? "" : "\n\nNo se va requerir evidencias para la tarea");
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.title);
                    builder.setMessage(mensaje);
                    builder.setPositiveButton("Enviar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    JsonObject objSend = new JsonObject();
                                    // Builds the create-task payload from the values captured at
                                    // click time together with the group and student fields
                                    // current when the dialog is confirmed.
                                    objSend.addProperty("accion", "getProfesorTarea");
                                    objSend.addProperty("g_from", Configuration.getG_from());
                                    objSend.addProperty("token", Configuration.getToken());
                                    objSend.addProperty("nivel", Configuration.getNivel());
                                    objSend.addProperty("contenido", contenido);
                                    objSend.addProperty("requiere_evidencias", requiere_evidencias);
                                    objSend.addProperty("fecha_entrega", fecha);
                                    objSend.addProperty("fecha_programada", fecha_programada);
                                    objSend.addProperty("grupo", grupoId);
                                    objSend.addProperty("alumnoCode", alumnoCode);
                                    objSend.addProperty("usuarioApp", Configuration.getUsuario());

                                    String base64 = "";
                                    if (hasAdjunto) {
                                        try {
                                            File imagen = new File(fotoNueva);
                                            // The buffer is sized from the file length and read in
                                            // one call. A failure while reading is told to the
                                            // user and nothing is sent.
                                            byte[] byteArray = new byte[(int) imagen.length()];
                                            try (FileInputStream fis = new FileInputStream(imagen)) {
                                                fis.read(byteArray);
                                            }
                                            // URL_SAFE uses '-' and '_' instead of '+' and '/',
                                            // and NO_WRAP leaves out line breaks, so the image
                                            // travels as one token inside the JSON string. Only
                                            // the file's name, not its path, is sent as
                                            // imagenName.
                                            base64 = Base64.encodeToString(byteArray, Base64.URL_SAFE | Base64.NO_WRAP);
                                            objSend.addProperty("imagenName", imagen.getName());
                                        } catch (Exception ignored) {
                                            Configuration.showAlert(contexto, "No se pudo leer la imagen adjunta.");
                                            return;
                                        }
                                    }
                                    // "imagen" is always present in the payload. It is empty when
                                    // there is no attachment.
                                    objSend.addProperty("imagen", base64);

                                    JsonObject obj = new JsonObject();
                                    obj.addProperty("opciones", objSend.toString());

                                    WebServices ws = new WebServices() {
                                        // A progress dialog is shown in onPreExecute and dismissed
                                        // before the reply is handled, so the alert from
                                        // setProcessResultEnvio is not hidden behind it.
                                        AlertDialog pd;
                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            pd = Configuration.getDialogo(contexto);
                                            pd.show();
                                        }

                                        @Override
                                        protected String doInBackground(Object... params) {
                                            return super.doInBackground(params);
                                        }

                                        @Override
                                        protected void onPostExecute(String result) {
                                            pd.dismiss();
                                            setProcessResultEnvio(result);
                                        }
                                    };

                                    ws.execute("getServicio",obj);
                                }
                            });
                    // "No" only closes the dialog. setCancelable(false) on the created dialog
                    // overrides the builder's setting, so back and outside touches do not close it
                    // and the user must press one of the two buttons.
                    builder.setNegativeButton("No", (dialog, which) -> {
                    });
                    AlertDialog alert = builder.create();
                    alert.setCancelable(false);
                    alert.show();
                }
            }
        });

        Button cmdCapturarFoto = findViewById(R.id.cmdCapturarFoto);
        cmdCapturarFoto.setOnClickListener((v) -> {
            selectImage();
        });
    }

    /**
     * Multimedia starts the capture or selection. Its result returns through onActivityResult with
     * one of the three Configuration request codes.
     */
    private void selectImage() {
        Multimedia multimedia = new Multimedia(contexto, this, true);
        multimedia.selectImage("Se necesita acceso de la cámara / archivos para poder capturar el adjunto de la tarea");
    }

    /**
     * Each outcome shows an alert: the mapped error, the server's "ok" text, or the
     * invalid-information message. The form fields are left as they were.
     */
    private void setProcessResultEnvio(String result) {
        JsonObject json = Configuration.getParseElement(result).getAsJsonObject();
        if (json.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(json.get("error").getAsString()));
        }else if (json.has("ok")){
            Configuration.showAlert(contexto, json.get("ok").getAsString());
        }else{
            Configuration.showAlert(contexto,"TarApp- Información recibida no válida");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results other than RESULT_OK are ignored completely, and super is not called for them
        // either. Only OK results with other request codes are passed to super.
        if (resultCode == RESULT_OK) {
            if (requestCode == Configuration.REQUEST_IMAGE_CAPTURE || requestCode == Configuration.REQUEST_IMAGE_SELECT || requestCode == Configuration.REQUEST_FILE_SELECT) {
                // The file-selection flag is true only for REQUEST_FILE_SELECT, and the images are
                // stored under "adjuntotarea".
                Multimedia multimedia = new Multimedia(contexto, this, (requestCode == Configuration.REQUEST_FILE_SELECT));
                String foto = multimedia.processImage("adjuntotarea", requestCode, data);
                // An empty path leaves any earlier attachment in place. A non-empty one replaces
                // fotoNueva and swaps the icon to show that an attachment is ready.
                if (!foto.isEmpty()) {
                    fotoNueva = foto;
                    ImageView img = findViewById(R.id.imgCapturarFoto);
                    hasAdjunto = true;
                    img.setImageDrawable(ContextCompat.getDrawable(contexto, R.drawable.ic_cameraok));
                }
            }else{
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so 2 becomes 3 before Configuration.setTwoDigits formats it.
        // The result is written as year, month and day joined by hyphens.
        String date = year+"-"+ Configuration.setTwoDigits(monthOfYear+1)+"-"+ Configuration.setTwoDigits(dayOfMonth);
        if (esFecha) {
            txtFecha.setText(date);
        }else{
            txtFechaProgramada.setText(date);
        }
        dpd = null;
    }
}

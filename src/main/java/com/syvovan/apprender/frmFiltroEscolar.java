/*
 * Shows the school-filter screen for a student, starting from either a scanned QR payload held in
 * Configuration.auxiliar or a getFiltroEscolarv2 reply from the server. Tutors get the yearly
 * co-responsibility letter or a questionnaire built at run time from the first returned format.
 * Other users get location, group and student pickers, with buttons to send an incident, open a
 * questionnaire or consult records. Every request is a JSON action object serialized under
 * "opciones" and run through a WebServices subclass, whose onPostExecute hands the reply string to
 * one of the setProcessResult* parsers. The fields below carry choices from the listeners to the
 * send handlers.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvovan.apprender.tags.AlumnoTAG;
import com.syvovan.apprender.tags.AreaTAG;
import com.syvovan.apprender.tags.GrupoTAG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity that opens on the loading layout and switches to activity_frmfiltroescolar once it
 * knows which panels apply. Most of its views are created or wired only after that switch.
 */
public class frmFiltroEscolar extends AppCompatActivity {
    /**
     * The activity itself, kept in a field so anonymous listeners and tasks can use it as the
     * Context for dialogs, views and intents.
     */
    Context contexto = this;
    /**
     * Questionnaire answers keyed by question id. Each question is seeded with "" when its
     * controls are built, and watchers and spinner listeners overwrite the entry, so an empty
     * value still means unanswered when ENVIAR is pressed.
     */
    HashMap<Integer, String> listaRespuestas = new HashMap<>();

    /**
     * The QRAlumno object parsed from auxiliar, or null when auxiliar was empty. When it is
     * non-null, onCreate builds the staff view directly and makes no server request.
     */
    JsonObject qr = null;
    // What auxiliar held when the screen opened; Consultar replaces the shared field, so a
    // recreated screen (rotated) reads it from its state.
    private String auxiliar;

    /**
     * Found in showUIUsuarios and cleared by setProcessResultEnvio after a successful incident. It
     * stays null in the tutor views, where showUIUsuarios never runs.
     */
    private EditText txtComentarios;
    /**
     * Student code sent in requests. It starts from the QR or from Configuration, and in the staff
     * view the student spinner replaces it; the placeholder row yields "all", which both send
     * buttons reject.
     */
    private String alumno_codigo = "";
    private String alumno_nombre = "";
    /**
     * Holds toString() of the chosen location entry. The send checks reject "Seleccionar...", the
     * first entry of the list.
     */
    private String ubicacion_filtro = "";
    /**
     * Used only in the incident confirmation text. It comes from the QR's grupo or the selected
     * GrupoTAG's toString().
     */
    private String grupoSeleccionado = "";
    /**
     * Id of the format rendered by showUITutor, sent as "id" when the answers are registered. It
     * stays -1 until a format is shown.
     */
    private int idGlobal = -1;

    /**
     * Resolves the student, then either builds the staff view at once (QR present) or requests
     * getFiltroEscolarv2 and lets setProcessResult choose the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cmdEstudiante button handled below is looked up while this layout is the content
        // view, before either branch replaces it.
        setContentView(R.layout.activity_frmcargando);
        
        
        // This is read before anything else because both the layout choice and the student
        // identity depend on it.
        auxiliar = savedInstanceState == null ? Configuration.auxiliar : savedInstanceState.getString("auxiliar");
        // A non-empty auxiliar must parse to a JSON object with an object under "QRAlumno"; Gson's
        // getAsJsonObject throws for any other shape.
        if (!auxiliar.isEmpty()) {
            qr = Configuration.getParseElement(auxiliar).getAsJsonObject().get("QRAlumno").getAsJsonObject();
        }
        
        Configuration.isReturning = false;   
        
        // QR data takes priority over the student stored in Configuration. The QR must carry "id"
        // and "nombre" readable as strings.
        if (qr != null) {
            alumno_codigo = qr.get("id").getAsString();
            alumno_nombre = qr.get("nombre").getAsString();
        }else {
            alumno_codigo = Configuration.alumno_codigo;
            alumno_nombre = Configuration.alumno_nombre;
        }

        Button cmdEstudiante = findViewById(R.id.cmdEstudiante);


        if (Configuration.isTutor()) {
            cmdEstudiante.setText(alumno_nombre);
        }else {
            cmdEstudiante.setVisibility(View.GONE);
        }



        // With a QR, the staff form is filled from the QR alone. showUIUsuarios receives null, and
        // its only read of json sits in the non-QR branch.
        if (qr != null) {
            setContentView(R.layout.activity_frmfiltroescolar);
            Configuration.backToolBar(this);

            LinearLayout filTutores = findViewById(R.id.filtroTutores);
            filTutores.setVisibility(View.GONE);
            showUIUsuarios(null);
        }else {

            // The reply to this request decides, in setProcessResult, between the tutor view and
            // the staff view.
            JsonObject json = new JsonObject();

            json.addProperty("accion", "getFiltroEscolarv2");
            json.addProperty("g_from", Configuration.getG_from());
            json.addProperty("token", Configuration.getToken());
            json.addProperty("alumnoCode", alumno_codigo);
            json.addProperty("nivel", Configuration.getNivel());
            json.addProperty("usuarioApp", Configuration.getUsuario());

            JsonObject param = new JsonObject();

            // Every request in this class is wrapped this way: the whole action object becomes a
            // single string property named "opciones".
            param.addProperty("opciones", json.toString());


            // There is no progress dialog for this first call. The loading layout stays visible
            // until onPostExecute passes the reply to setProcessResult.
            new WebServices() {

                @Override
                protected String doInBackground(Object... parameters) {
                    return super.doInBackground(parameters);
                }


                @Override
                protected void onPostExecute(String result) {
                    setProcessResult(result);
                }
            }.execute("getServicio",param);
        }
        
        
        
    }
    
    /**
     * Parses the getFiltroEscolarv2 reply. An "error" key, or a missing "corresponsabilidad" key,
     * ends in showAlertClose with no layout switch. Otherwise it loads the main layout, hides the
     * panels that don't fit the user's role and fills the rest.
     */
    private void setProcessResult(String result){
        JsonObject json = Configuration.getParseElement(result).getAsJsonObject();
    
        if (json.has("error")) {
            Configuration.showAlertClose(contexto, Configuration.getError(json.get("error").getAsString()));
        }else {
            if (!json.has("corresponsabilidad")) {
                Configuration.showAlertClose(contexto, "FilEsc- Información recibida no válida");
            }else {
                setContentView(R.layout.activity_frmfiltroescolar);
                Configuration.backToolBar(this);

                // Example: a tutor reply with "anual" hides layoutControles, the container the
                // questionnaire would fill, and keeps the letter panel. A tutor reply without
                // "anual" hides filtroTutorAnual instead, and showUITutor then looks for
                // "formatos".
                if (Configuration.isTutor()) {
                    LinearLayout filUsuarios = findViewById(R.id.filtroUsuarios);
                    filUsuarios.setVisibility(View.GONE);

                    if (json.has("anual")) {
                        LinearLayout filLayout = findViewById(R.id.layoutControles);
                        filLayout.setVisibility(View.GONE);
                    }else {
                        LinearLayout filTutoresAnual = findViewById(R.id.filtroTutorAnual);
                        filTutoresAnual.setVisibility(View.GONE);
                    }

                    showUITutor(json);
                }else {
                    // Users who are not tutors keep only the staff panel; showUIUsuarios then
                    // needs "grupos" in this reply.
                    LinearLayout filTutores = findViewById(R.id.filtroTutores);
                    filTutores.setVisibility(View.GONE);

                    showUIUsuarios(json);
                }
            }
        }
        
    }



    /**
     * Fills the tutor view. The personal-filter button always gets its listener. After that the
     * reply takes one of three paths: with "anual" the letter is shown with its markers filled in;
     * with "formatos" the first format is rendered as questions in layoutControles; with neither,
     * only an alert is shown.
     */
    private void showUITutor(JsonObject json) {
        TextView txtAlumno = findViewById(R.id.txtAlumno);
        txtAlumno.setText(alumno_nombre);

        Button cmdFiltroTutor = findViewById(R.id.cmdFiltroTutor);

        // Empties Configuration.auxiliar before sending getFiltroEscolarPersonal with an empty
        // alumnoCode. setProcessResultTutor then opens the questionnaire screen with the first
        // format returned.
        cmdFiltroTutor.setOnClickListener(view -> {
            Configuration.auxiliar = "";
            JsonObject jsonTutor = new JsonObject();

            jsonTutor.addProperty("accion", "getFiltroEscolarPersonal");
            jsonTutor.addProperty("g_from", Configuration.getG_from());
            jsonTutor.addProperty("token", Configuration.getToken());
            jsonTutor.addProperty("alumnoCode", "");
            jsonTutor.addProperty("nivel", Configuration.getNivel());
            jsonTutor.addProperty("usuarioApp", Configuration.getUsuario());

            JsonObject paramTutor = new JsonObject();

            paramTutor.addProperty("opciones", jsonTutor.toString());


            new WebServices() {

                @Override
                protected String doInBackground(Object... parameters) {
                    return super.doInBackground(parameters);
                }


                @Override
                protected void onPostExecute(String result) {
                    setProcessResultTutor(result);
                }
            }.execute("getServicio",paramTutor);
        });

        // This branch needs "fecha", "alumno" and "tutor" as strings. They replace the markers in
        // the letter; for example, "Yo TTTTTT, tutor de AAAAAA" with tutor "X" and alumno "Y"
        // becomes "Yo X, tutor de Y".
        if (json.has("anual")) {

            String fecha = json.get("fecha").getAsString();
            String alumnoName = json.get("alumno").getAsString();
            String tutorName = json.get("tutor").getAsString();
            String corresponsabilidad = json.get("corresponsabilidad").getAsString();
            // String.replace swaps every occurrence, so a marker may appear several times in the
            // letter.
            corresponsabilidad = corresponsabilidad.replace("TTTTTT", tutorName);
            corresponsabilidad = corresponsabilidad.replace("FFFFFF", fecha);
            corresponsabilidad = corresponsabilidad.replace("AAAAAA", alumnoName);

            TextView txtContenido = findViewById(R.id.txtContenido);
            txtContenido.setText(corresponsabilidad);

            Button cmdConfigurar = findViewById(R.id.cmdConfigurar);
            cmdConfigurar.setOnClickListener(view -> {
                Intent intent = new Intent(contexto, frmFirmaDigital.class);
                startActivity(intent);
            });

            Button cmdEnviarTutor = findViewById(R.id.cmdEnviarTutor);
            // Sending needs a non-empty signature name from Configuration.getUsuarioFirmaNombre.
            // If it is empty, only an alert is shown; otherwise a confirmation dialog must be
            // accepted before the request goes out.
            cmdEnviarTutor.setOnClickListener(view -> {
                String usuarioFirma = Configuration.getUsuarioFirmaNombre(contexto);

                if (usuarioFirma.isEmpty()) {
                    Configuration.showAlert(contexto, "Por favor configura la firma para poder continuar.");
                }else {
                    AlertDialog.Builder alertName = new AlertDialog.Builder(contexto)
                            .setTitle(R.string.title)
                            .setMessage("¿Enviar la Carta compromiso de corresponsabilidad de " + alumno_nombre + "?")
                            .setNegativeButton("No", (dialogInterface, i) -> {
                                dialogInterface.cancel();
                            })
                            .setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // This local json shadows the method parameter and holds only
                                    // the getFiltroEscolarAnual request for the current student.
                                    JsonObject json = new JsonObject();

                                    json.addProperty("accion", "getFiltroEscolarAnual");
                                    json.addProperty("g_from", Configuration.getG_from());
                                    json.addProperty("token", Configuration.getToken());
                                    json.addProperty("nivel", Configuration.getNivel());
                                    json.addProperty("alumnoCode", alumno_codigo);
                                    json.addProperty("usuarioApp", Configuration.getUsuario());

                                    JsonObject param = new JsonObject();

                                    param.addProperty("opciones", json.toString());


                                    new WebServices() {

                                        // Kept on the task so onPostExecute can dismiss the same
                                        // dialog that onPreExecute showed, before the reply is
                                        // parsed.
                                        AlertDialog pd;

                                        @Override
                                        protected String doInBackground(Object... parameters) {
                                            return super.doInBackground(parameters);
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
                                            setProcessResultAnual(result);
                                        }
                                    }.execute("getServicio",param);
                                }
                            })
                            .setIcon(R.mipmap.ic_launcher);

                    alertName.show();
                }
            });

        }else if (json.has("formatos")) {

            // Only the first format in the array is rendered. An empty array ends in
            // showAlertClose and builds no controls.
            JsonArray formatos = json.get("formatos").getAsJsonArray();

            if (formatos.size() == 0) {
                Configuration.showAlertClose(contexto,"FilApp- No se encuentran formatos disponibles");
            }else {




                JsonObject jsonObject = formatos.get(0).getAsJsonObject();

                TextView txtTitulo = findViewById(R.id.txtTitulo);
                txtTitulo.setText(jsonObject.get("descripcion").getAsString());

                LinearLayout layout = findViewById(R.id.layoutControles);

                // One LayoutParams instance is shared by every question label, answer label and
                // the closing text, so changing it affects all of them.
                LinearLayout.LayoutParams lparams1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                lparams1.setMargins(20,50, 20, 10);


                // Shared by every single-answer text box. Its height is set to 300 inside the
                // loop, the same value each time.
                LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                lparams2.setMargins(0,0,0,0);


                // Centered params for the buttons added after the questions. ENVIAR sets new
                // margins on this object before using it.
                LinearLayout.LayoutParams lparams3 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                lparams3.setMargins(0,30,0,0);
                lparams3.gravity = Gravity.CENTER;




                // An already applied format is shown read-only
                boolean ctrAplicada = jsonObject.get("aplicada").getAsInt() == 1;

                idGlobal = jsonObject.get("id").getAsInt();

                // Each question adds a bold numbered label, then either its stored answer or input
                // controls. An applied format carries "respuestas" as a string; an open one
                // carries it as an array of options. Example: the third question's label starts
                // with "3. ".
                JsonArray preguntas = jsonObject.get("preguntas").getAsJsonArray();
                for(int i=0;i<preguntas.size();i++) {

                    JsonObject pregunta = preguntas.get(i).getAsJsonObject();

                    // Seeding every question id makes an unanswered question show up as an empty
                    // entry when the send button checks the map.
                    listaRespuestas.put(pregunta.get("id").getAsInt(),"");

                    TextView txtPregunta = new TextView(contexto);

                    txtPregunta.setTextSize(18);
                    txtPregunta.setLayoutParams(lparams1);
                    txtPregunta.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
                    txtPregunta.setTypeface(txtPregunta.getTypeface(), Typeface.BOLD);
                    txtPregunta.setText((i+1) + ". "+ pregunta.get("pregunta").getAsString());


                    layout.addView(txtPregunta);

                    if (ctrAplicada) {

                        TextView txtRespuesta = new TextView(contexto);

                        txtRespuesta.setTextSize(18);
                        txtRespuesta.setLayoutParams(lparams1);
                        txtRespuesta.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));

                        txtRespuesta.setText(pregunta.get("respuestas").getAsString());
                        layout.addView(txtRespuesta);

                    }else {
                        JsonArray respuestas = pregunta.get("respuestas").getAsJsonArray();

                        // A single option means free text, and its "opcion" becomes the hint. Any
                        // other count becomes a spinner with a placeholder row plus a hidden
                        // "Especifique" field; an empty array also takes the spinner path and
                        // offers only the placeholder.
                        if (respuestas.size() == 1) {
                            EditText editText = new EditText(contexto);
                            lparams2.height = 300;
                            editText.setLayoutParams(lparams2);
                            editText.setPadding(40, 0, 0, 0);
                            editText.setHint(respuestas.get(0).getAsJsonObject().get("opcion").getAsString());
                            // Input is capped at 2500 characters, the same cap the "Especifique"
                            // field uses.
                            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2500)  });
                            editText.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_text));
                            editText.setTextColor(ContextCompat.getColor(contexto, R.color.colorEditText));
                            editText.setHintTextColor(ContextCompat.getColor(contexto, R.color.colorEditTextPlacerHolder));
                            editText.setFocusable(true);
                            layout.addView(editText);

                            editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void afterTextChanged(Editable s) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count,
                                                              int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before,
                                                          int count) {
                                    // The trimmed text is stored on every change, so clearing the
                                    // box makes the answer empty again and blocks sending.
                                    listaRespuestas.put(pregunta.get("id").getAsInt(),s.toString().trim());
                                }
                            });
                        }else {
                            // Rows for a SimpleAdapter. Each map fills the three TextViews of
                            // spinner_item, so the option text, question id and option type travel
                            // with the row and the listener can read them back from the selected
                            // view.
                            List<Map<String, String>> objetos = new ArrayList<Map<String, String>>();

                            Map<String, String> valor = new HashMap<String, String>();

                            // The placeholder row has type "0" and the text the listener checks
                            // for to store an empty answer.
                            valor.put("spinner_pregunta", "Seleccionar...");
                            valor.put("spinner_txtpreguntaid", Integer.toString(pregunta.get("id").getAsInt()));
                            valor.put("spinner_preguntatipo", "0");

                            objetos.add(valor);

                            for(int j=0;j<respuestas.size();j++) {
                                JsonObject objectRespuesta = respuestas.get(j).getAsJsonObject();

                                Map<String, String> valorAux = new HashMap<String, String>();

                                valorAux.put("spinner_pregunta", objectRespuesta.get("opcion").getAsString());
                                valorAux.put("spinner_txtpreguntaid", Integer.toString(pregunta.get("id").getAsInt()));
                                valorAux.put("spinner_preguntatipo", objectRespuesta.get("tipo").getAsString());

                                objetos.add(valorAux);
                            }

                            final SimpleAdapter adapter = new SimpleAdapter(contexto, objetos, R.layout.spinner_item,
                                    new String[] {"spinner_pregunta", "spinner_txtpreguntaid", "spinner_preguntatipo" },
                                    new int[] {R.id.spinner_pregunta, R.id.spinner_txtpreguntaid, R.id.spinner_preguntatipo });

                            Spinner cboCombo = new Spinner(contexto);
                            cboCombo.setAdapter(adapter);
                            cboCombo.setMinimumHeight(50);
                            cboCombo.setFocusable(true);
                            cboCombo.setBackground(ContextCompat.getDrawable(contexto, R.drawable.selector_spinner));
                            layout.addView(cboCombo);

                            // The listener reads all three values from the selected row's views.
                            // The placeholder stores "" and any other row stores its option text.
                            // A row of type "A" shows the matching "Especifique" field, cleared
                            // and focused; any other type hides it.
                            cboCombo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    TextView preguntaTipo = view.findViewById(R.id.spinner_preguntatipo);
                                    TextView preguntaValor = view.findViewById(R.id.spinner_pregunta);
                                    TextView txtPreguntaId = view.findViewById(R.id.spinner_txtpreguntaid);

                                    if (preguntaValor.getText().toString().equalsIgnoreCase("Seleccionar...")){
                                        listaRespuestas.put(Integer.parseInt(txtPreguntaId.getText().toString()), "");
                                    }else {
                                        listaRespuestas.put(Integer.parseInt(txtPreguntaId.getText().toString()), preguntaValor.getText().toString().trim());
                                    }

                                    // The "Especifique" field uses the question id as its view id
                                    EditText txtEspecifique = findViewById(Integer.parseInt(txtPreguntaId.getText().toString()));

                                    // Clearing the field fires its watcher, which overwrites the
                                    // answer just stored with "". So after picking an "A" option
                                    // the question counts as unanswered until something is typed.
                                    // Switching to a different option stores that option's text,
                                    // and the hidden field's old text is no longer written.
                                    if (preguntaTipo.getText().toString().equalsIgnoreCase("A")) {
                                        txtEspecifique.setVisibility(View.VISIBLE);
                                        txtEspecifique.requestFocus();
                                        txtEspecifique.setText("");
                                    }else {
                                        txtEspecifique.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });

                            // Added hidden, right after its spinner. Typed text is stored under
                            // the same question id as the spinner's choice, so the last write
                            // wins.
                            EditText editText = new EditText(contexto);
                            editText.setMinHeight(60);
                            editText.setPadding(40, 20, 0, 20);
                            editText.setMaxLines(1);
                            editText.setLines(1);
                            editText.setId(pregunta.get("id").getAsInt());
                            editText.setSingleLine(true);
                            editText.setSelectAllOnFocus(true);
                            editText.setHint("Especifique");
                            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2500)  });
                            editText.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_text));
                            editText.setTextColor(ContextCompat.getColor(contexto, R.color.colorEditText));
                            editText.setHintTextColor(ContextCompat.getColor(contexto, R.color.colorEditTextPlacerHolder));
                            editText.setFocusable(true);
                            layout.addView(editText);
                            editText.setVisibility(View.GONE);

                            editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void afterTextChanged(Editable s) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count,
                                                              int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before,
                                                          int count) {
                                    listaRespuestas.put(pregunta.get("id").getAsInt(),s.toString().trim());
                                }
                            });
                        }
                    }


                }

                // Shows the raw "corresponsabilidad" text below the questions; unlike the yearly
                // letter, no markers are replaced here.
                TextView txtCompromiso = new TextView(contexto);

                txtCompromiso.setTextSize(18);
                txtCompromiso.setLayoutParams(lparams1);
                txtCompromiso.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
                txtCompromiso.setText(json.get("corresponsabilidad").getAsString());
                layout.addView(txtCompromiso);

                // An applied format is read-only, so it gets neither the send button nor the
                // signature button.
                if (!ctrAplicada) {

                    Button cmdEnviarCarta = new Button(contexto);
                    lparams3.setMargins(80,60, 80, 0);
                    cmdEnviarCarta.setLayoutParams(lparams3);
                    cmdEnviarCarta.setText("ENVIAR");
                    cmdEnviarCarta.setWidth(250);

                    cmdEnviarCarta.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_button));
                    cmdEnviarCarta.setTextColor(ContextCompat.getColor(contexto, R.color.colorButton));
                    cmdEnviarCarta.setFocusable(true);
                    cmdEnviarCarta.setTypeface(Typeface.DEFAULT_BOLD);

                    layout.addView(cmdEnviarCarta);

                    // Walks every seeded answer and builds the whole array before deciding. Any
                    // empty answer blocks sending. Example: answers {5:"Sí", 7:""} give ctrEnvio
                    // false and the "Responda todas las preguntas" alert, and nothing is sent.
                    // HashMap order is unspecified, so each array entry carries its own question
                    // id.
                    cmdEnviarCarta.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            JsonArray array = new JsonArray();

                            Set<Map.Entry<Integer,String>> entries = listaRespuestas.entrySet();
                            Iterator it = entries.iterator();

                            boolean ctrEnvio = true;

                            while(it.hasNext()) {
                                Map.Entry entry = (Map.Entry) it.next();

                                int key = (int) entry.getKey();
                                String respuesta = entry.getValue().toString().trim();

                                if (respuesta.isEmpty()) {
                                    ctrEnvio = false;
                                }

                                JsonObject obj = new JsonObject();
                                obj.addProperty("pregunta",key);
                                obj.addProperty("respuesta",respuesta);


                                array.add(obj);
                            }

                            // Even with every answer filled in, a signature name must be
                            // configured before the confirmation dialog appears.
                            if (ctrEnvio){
                                String usuarioFirma = Configuration.getUsuarioFirmaNombre(contexto);

                                if (usuarioFirma.isEmpty()) {
                                    Configuration.showAlert(contexto, "Por favor configura la firma para poder continuar.");
                                }else {
                                    AlertDialog.Builder alertName = new AlertDialog.Builder(contexto)
                                            .setTitle(R.string.title)
                                            .setMessage("¿Enviar el cuestionario?")
                                            .setNegativeButton("No", (dialogInterface, i) -> {
                                                dialogInterface.cancel();
                                            })
                                            .setPositiveButton("Enviar", (dialogInterface, i) -> {
                                                JsonObject jsonEnvio = new JsonObject();

                                                jsonEnvio.addProperty("accion", "getSalonFormatoRegistrar");
                                                jsonEnvio.addProperty("g_from", Configuration.getG_from());
                                                jsonEnvio.addProperty("token", Configuration.getToken());
                                                jsonEnvio.addProperty("alumnoCode", json.get("codigo").getAsString());
                                                jsonEnvio.addProperty("nivel", Configuration.getNivel());
                                                jsonEnvio.addProperty("id", idGlobal);
                                                jsonEnvio.addProperty("origen", "hogar");
                                                jsonEnvio.add("respuestas", array);
                                                jsonEnvio.addProperty("usuarioApp", Configuration.getUsuario());

                                                JsonObject param = new JsonObject();

                                                param.addProperty("opciones", jsonEnvio.toString());


                                                // The progress dialog covers the request.
                                                // setProcessResultFormato then shows the server's
                                                // "ok" or error text.
                                                new WebServices() {

                                                    AlertDialog pd;

                                                    @Override
                                                    protected String doInBackground(Object... parameters) {
                                                        return super.doInBackground(parameters);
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
                                                        setProcessResultFormato(result);
                                                    }
                                                }.execute("getServicio",param);
                                            })
                                            .setIcon(R.mipmap.ic_launcher);

                                    alertName.show();
                                }
                            }else {
                                Configuration.showAlert(contexto, "Responda todas las preguntas");
                            }
                        }
                    });

                    // Opens frmFirmaDigital, which the send paths in this class need configured
                    // before they proceed.
                    Button cmdFirma = new Button(contexto);
                    // Its own copy: the send button keeps the margins set for it above.
                    LinearLayout.LayoutParams lparamsFirma = new LinearLayout.LayoutParams(lparams3);
                    lparamsFirma.setMargins(80,30,80,50);
                    cmdFirma.setLayoutParams(lparamsFirma);
                    cmdFirma.setText("CONFIGURAR FIRMA");
                    cmdFirma.setWidth(250);

                    cmdFirma.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_button));
                    cmdFirma.setTextColor(ContextCompat.getColor(contexto, R.color.colorButton));
                    cmdFirma.setFocusable(true);
                    cmdFirma.setTypeface(Typeface.DEFAULT_BOLD);

                    layout.addView(cmdFirma);

                    cmdFirma.setOnClickListener(view -> {
                        Intent intent = new Intent(contexto, frmFirmaDigital.class);
                        startActivity(intent);
                    });

                }
            }
        }else {
            // A tutor reply with neither "anual" nor "formatos" leaves the layout switched but
            // empty apart from the personal-filter button.
            Configuration.showAlert(contexto, "FilApp- Información recibida no válida");
        }
    }

    /**
     * Reply to the yearly letter. "error" goes through Configuration.getError to showAlert; "ok"
     * shows the server's text through showAlertClose; any other reply gets a generic alert.
     */
    private void setProcessResultAnual(String result){
        JsonObject json = Configuration.getParseElement(result).getAsJsonObject();

        if (json.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(json.get("error").getAsString()));
        }else {
            if (json.has("ok")) {
                Configuration.showAlertClose(contexto, json.get("ok").getAsString());
            }else {
                Configuration.showAlert(contexto, "FilApp- Información recibida no válida");
            }

        }
    }

    /**
     * Same three outcomes as setProcessResultAnual, for the questionnaire registration reply.
     */
    private void setProcessResultFormato(String result){
        JsonObject json = Configuration.getParseElement(result).getAsJsonObject();

        if (json.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(json.get("error").getAsString()));
        }else {
            if (json.has("ok")) {
                Configuration.showAlertClose(contexto, json.get("ok").getAsString());
            }else {
                Configuration.showAlert(contexto, "FilApp- Información recibida no válida");
            }

        }
    }
    
    /**
     * Hands the first format to frmFiltroEscolarCuestionario through the shared
     * Configuration.jsonObject and Configuration.ubicacion_filtro, which is set to
     * "corresponsabilidad2". Both must be set before startActivity for the next screen to see
     * them.
     */
    private void setProcessResultTutor(String result) {
        JsonObject json = Configuration.getParseElement(result).getAsJsonObject();

        if (json.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(json.get("error").getAsString()));
        }else {
            if (json.has("formatos")) {

                JsonArray formatos = json.get("formatos").getAsJsonArray();

                if (formatos.size() == 0) {
                    Configuration.showAlert(contexto,"FilApp- No se encuentran formatos disponibles");
                }else {
                    Configuration.ubicacion_filtro = "corresponsabilidad2";
                    Configuration.jsonObject = formatos.get(0).getAsJsonObject();

                    Intent intent = new Intent(contexto, frmFiltroEscolarCuestionario.class);
                    startActivity(intent);
                }
            }else {
                Configuration.showAlert(contexto, "FilEsc- Información recibida no válida");
            }
        }
    }
    
    /**
     * Builds the staff panel. With qr set, the group and student come from the QR and json may be
     * null. Otherwise json must hold a "grupos" array; an empty one ends with showAlertClose and
     * returns before any button gets a listener.
     */
    private void showUIUsuarios(JsonObject json) {
        LinearLayout layoutFiltroTutorAnual = findViewById(R.id.layoutFiltroTutor);
        layoutFiltroTutorAnual.setVisibility(View.GONE);

        LinearLayout layoutEstatus = findViewById(R.id.layoutEstatus);

        // When hogarhoy is "1", labelEstatus1 stays and labelEstatus2 is hidden; any other value
        // does the reverse. If the key or the QR is missing, the whole status row is hidden.
        if (qr != null) {
            if (qr.has("hogarhoy")) {
                if (qr.get("hogarhoy").getAsString().equalsIgnoreCase("1")) {
                    TextView txtEstatus = findViewById(R.id.labelEstatus2);
                    txtEstatus.setVisibility(View.GONE);
                }else {
                    TextView txtEstatus = findViewById(R.id.labelEstatus1);
                    txtEstatus.setVisibility(View.GONE);
                }
            }else{
                layoutEstatus.setVisibility(View.GONE);
            }
        }else {
            layoutEstatus.setVisibility(View.GONE);
        }


        // A fixed list of four locations with the placeholder first. The chosen name also forms
        // the process name asked for by the questionnaire button.
        List<AreaTAG> listaUbicacion = new ArrayList<AreaTAG>();

        listaUbicacion.add(new AreaTAG("Seleccionar..."));
        listaUbicacion.add(new AreaTAG("Entrada"));
        listaUbicacion.add(new AreaTAG("Salon"));
        listaUbicacion.add(new AreaTAG("Enfermeria"));

        ArrayAdapter<AreaTAG> adapterUbicacion = new ArrayAdapter<AreaTAG>(contexto, R.layout.spinner_layout, listaUbicacion);
        adapterUbicacion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner cboUbicacion = findViewById(R.id.cboUbicacion);
        cboUbicacion.setAdapter(adapterUbicacion);

        // Stores the chosen entry's text. Picking the placeholder again brings back the value the
        // send checks reject.
        cboUbicacion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                AreaTAG objAreaTAG = (AreaTAG) adapterView.getItemAtPosition(i);
                ubicacion_filtro = objAreaTAG.toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });



        // Example: nivel "Primaria", grado "3", grupo "B" and turno "Matutino" show as "Primaria
        // 3-B - Matutino", while grupoSeleccionado keeps only "B".
        if (qr != null) {
            grupoSeleccionado = qr.get("grupo").getAsString();

            TextView txtGrupo = findViewById(R.id.labelGrupo);
            txtGrupo.setText(qr.get("nivel").getAsString() + " " +
                    qr.get("grado").getAsString() + "-" +
                    qr.get("grupo").getAsString() + " - " + qr.get("turno").getAsString());


            TextView txtAlumno = findViewById(R.id.labelAlumno);
            txtAlumno.setText(qr.get("nombre").getAsString());

        }else {
            List<GrupoTAG> listaGrupos = new ArrayList<GrupoTAG>();

            JsonArray grupos = json.get("grupos").getAsJsonArray();

            if (grupos.isEmpty()) {
                Configuration.showAlertClose(contexto, "No hay ningún grupo disponible para tu usuario");
                return;
            }else {
                for (int i = 0; i < grupos.size(); i++) {
                    JsonObject jsonGrupo = grupos.get(i).getAsJsonObject();

                    // A group without "alumnos" keeps an empty string, and its student list then
                    // holds only the placeholder row.
                    String alumnos = "";

                    if (jsonGrupo.has("alumnos")) {
                        // The students are stored as JSON text inside the GrupoTAG and parsed
                        // again each time the group is selected.
                        alumnos = jsonGrupo.get("alumnos").getAsJsonArray().toString();
                    }

                    listaGrupos.add(new GrupoTAG(
                            jsonGrupo.get("id").getAsString(),
                            jsonGrupo.get("nivel").getAsString(),
                            jsonGrupo.get("grado").getAsString(),
                            jsonGrupo.get("grupo").getAsString(),
                            jsonGrupo.get("turno").getAsString(),
                            alumnos));
                }

                ArrayAdapter<GrupoTAG> adapterGrupo = new ArrayAdapter<GrupoTAG>(contexto, R.layout.spinner_layout, listaGrupos);
                adapterGrupo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner cboGrupo = findViewById(R.id.cboGrupo);
                cboGrupo.setAdapter(adapterGrupo);

                Spinner cboAlumnos = findViewById(R.id.cboAlumnos);

                // Each group selection rebuilds the student spinner with a new adapter and
                // listener. The placeholder row is built with "all" in the position where each
                // student gets its "codigo".
                cboGrupo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        GrupoTAG objGrupoTAG = (GrupoTAG) adapterView.getItemAtPosition(i);
                        grupoSeleccionado = objGrupoTAG.toString();

                        List<AlumnoTAG> listaAlumnos = new ArrayList<AlumnoTAG>();

                        listaAlumnos.add(new AlumnoTAG("Seleccionar alumno...","","","","","all"));

                        if (!objGrupoTAG.alumnos.isEmpty()) {
                            JsonArray alumnos = Configuration.getParseElement(objGrupoTAG.alumnos).getAsJsonArray();
                            for (int j = 0; j < alumnos.size(); j++) {
                                JsonObject jsonAlumno = alumnos.get(j).getAsJsonObject();

                                listaAlumnos.add(new AlumnoTAG(
                                        jsonAlumno.get("nombre").getAsString(),
                                        "","" ,"",
                                        jsonAlumno.get("filtroescolar").getAsString(),
                                        jsonAlumno.get("codigo").getAsString()));
                            }
                        }

                        ArrayAdapter<AlumnoTAG> adapterAlumno = new ArrayAdapter<AlumnoTAG>(contexto, R.layout.spinner_layout, listaAlumnos);
                        adapterAlumno.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        cboAlumnos.setAdapter(adapterAlumno);

                        // Selecting a row copies its code and name into the fields read by both
                        // send buttons and by the confirmation text.
                        cboAlumnos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                AlumnoTAG objAlumnoTAG = (AlumnoTAG) adapterView.getItemAtPosition(i);

                                alumno_codigo = objAlumnoTAG.codigo;
                                alumno_nombre = objAlumnoTAG.nombre;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        }

        txtComentarios = findViewById(R.id.txtComentarios);
        Button cmdEnviar = findViewById(R.id.cmdEnviar);

        // Checks run in this order: location chosen, student chosen, comment non-empty. The first
        // that fails shows its alert and stops. With a QR, alumno_codigo is the QR id, so only the
        // location and comment checks can fail.
        cmdEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String contenido = txtComentarios.getText().toString().trim();

                if (ubicacion_filtro.equalsIgnoreCase("Seleccionar...")) {
                    Configuration.showAlert(contexto, "Seleccione la Ubicación del Filtro Escolar");
                }else if (alumno_codigo.equalsIgnoreCase("all")) {
                    Configuration.showAlert(contexto,"Seleccione al alumno que se le va registrar la Incidencia del Filtro Escolar");
                }else if (contenido.isEmpty()){
                    Configuration.showAlert(contexto, "Introduzca un comentario para la Incidencia");
                }else {

                    // The message uses the student, group and location chosen at the moment of the
                    // click.
                    String mensajeContenido = "¿Enviar la Incidencia del alumno " + alumno_nombre + " del grupo " + grupoSeleccionado + " con Filtro Escolar " + ubicacion_filtro + "?";

                    final AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.title);
                    builder.setMessage(mensajeContenido);
                    builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // contenido is the trimmed comment captured when ENVIAR was pressed;
                            // edits made while the dialog is open are not sent.
                            JsonObject json = new JsonObject();

                            json.addProperty("accion", "getFiltroEscolarIncidenciav2");
                            json.addProperty("g_from", Configuration.getG_from());
                            json.addProperty("token", Configuration.getToken());
                            json.addProperty("nivel", Configuration.getNivel());
                            json.addProperty("contenido", contenido);
                            json.addProperty("alumnoCode", alumno_codigo);
                            json.addProperty("ubicacion", ubicacion_filtro);
                            json.addProperty("usuarioApp", Configuration.getUsuario());

                            JsonObject param = new JsonObject();

                            param.addProperty("opciones", json.toString());


                            new WebServices() {

                                AlertDialog pd;

                                @Override
                                protected String doInBackground(Object... parameters) {
                                    return super.doInBackground(parameters);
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
                                    setProcessResultEnvio(result);
                                }
                            }.execute("getServicio",param);
                        }
                    });
                    // Does nothing itself; an AlertDialog button press already closes the dialog.
                    builder.setNegativeButton("No", (dialogInterface, i) -> {

                    });

                    AlertDialog alert = builder.create();
                    // Set on the created dialog, this overrides the builder's setCancelable(true).
                    // Back and outside touches no longer close it, so only the two buttons do.
                    alert.setCancelable(false);

                    alert.show();
                }
            }
        });

        Button cmdCuestionario = findViewById(R.id.cmdCuestionario);
        // Runs the same location and student checks as the incident send. It then copies the code
        // into Configuration.alumno_codigo and asks getSalonProceso for "corresponsabilidad" plus
        // the location, e.g. "corresponsabilidadEntrada".
        cmdCuestionario.setOnClickListener(view -> {
            if (ubicacion_filtro.equalsIgnoreCase("Seleccionar...")) {
                Configuration.showAlert(contexto, "Seleccione la Ubicación del Filtro Escolar");
            }else if (alumno_codigo.equalsIgnoreCase("all")) {
                Configuration.showAlert(contexto,"Seleccione al alumno para el Filtro Escolar de " + ubicacion_filtro);
            }else {
                Configuration.alumno_codigo = alumno_codigo;

                JsonObject jsonProceso = new JsonObject();

                jsonProceso.addProperty("accion", "getSalonProceso");
                jsonProceso.addProperty("g_from", Configuration.getG_from());
                jsonProceso.addProperty("token", Configuration.getToken());
                jsonProceso.addProperty("nivel", Configuration.getNivel());
                jsonProceso.addProperty("alumnoId", alumno_codigo);
                jsonProceso.addProperty("proceso", "corresponsabilidad" + ubicacion_filtro);
                jsonProceso.addProperty("usuarioApp", Configuration.getUsuario());

                JsonObject param = new JsonObject();

                param.addProperty("opciones", jsonProceso.toString());


                new WebServices() {

                    AlertDialog pd;

                    @Override
                    protected String doInBackground(Object... parameters) {
                        return super.doInBackground(parameters);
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
                        setProcessResultCuestionario(result);
                    }
                }.execute("getServicio",param);
            }
        });

        Button cmdConsultar = findViewById(R.id.cmdConsultar);
        cmdConsultar.setOnClickListener(view -> {
            Configuration.auxiliar = "filtro_escolar";
            startActivity(new Intent().setClass(contexto, frmNavegador.class));
        });

    }

    /**
     * Works like setProcessResultTutor, but passes the location chosen on this screen as
     * Configuration.ubicacion_filtro, together with the first format.
     */
    private void setProcessResultCuestionario(String result) {
        JsonObject json = Configuration.getParseElement(result).getAsJsonObject();

        if (json.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(json.get("error").getAsString()));
        }else {
            if (json.has("formatos")) {

                JsonArray formatos = json.get("formatos").getAsJsonArray();

                if (formatos.size() == 0) {
                    Configuration.showAlert(contexto,"FilApp- No se encuentran formatos disponibles");
                }else {
                    Configuration.ubicacion_filtro = ubicacion_filtro;
                    Configuration.jsonObject = formatos.get(0).getAsJsonObject();

                    Intent intent = new Intent(contexto, frmFiltroEscolarCuestionario.class);
                    startActivity(intent);
                }
            }else {
                Configuration.showAlert(contexto, "FilEsc- Información recibida no válida");
            }
        }
    }

    /**
     * On "ok" it uses showAlert rather than showAlertClose and empties only the comment box, so
     * the location, group and student stay selected for another incident.
     */
    private void setProcessResultEnvio(String result) {
        JsonObject json = Configuration.getParseElement(result).getAsJsonObject();
        if (json.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(json.get("error").getAsString()));
        }else {
            if (json.has("ok")) {
                Configuration.showAlert(contexto, json.get("ok").getAsString());
                txtComentarios.setText("");
            }else {
                Configuration.showAlert(contexto, "FilEsc- Información recibida no válida");
            }
        }
    }

    /**
     * Only auxiliar is saved. Selections, answers and the server reply are not, so a recreated
     * screen without a QR requests getFiltroEscolarv2 again and starts over.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("auxiliar", auxiliar);
    }
}

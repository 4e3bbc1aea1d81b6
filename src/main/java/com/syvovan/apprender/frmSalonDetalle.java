/*
 * Builds a screen for one student that either fills in or shows a log-book form, or records a
 * notice, depending on Configuration.seleccionId. In the form modes it turns the first form in the
 * parsed data into question labels plus text boxes or drop-downs. Every input writes into the
 * shared respuestaSeleccionadas map, and the send button turns that map into the request. In
 * notice mode it fills a spinner from listadoAvisos and sends the chosen notice id. Both sends go
 * through a WebServices task, whose result comes back to setProcessResultFormato or
 * setProcessResult.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvovan.apprender.tags.AvisoTAG;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class frmSalonDetalle extends AppCompatActivity {
    Context  contexto = this;
    JsonObject jsGlobal =null;
    /**
     * Maps each question id to its current answer text. It is seeded with the default answer or ""
     * while the form is built. Text watchers and spinner listeners overwrite the entries, and the
     * send button reads them, so every question is sent even if it was never touched.
     */
    HashMap<Integer,String> respuestaSeleccionadas = new HashMap<Integer,String>();
    /**
     * Working value for the row a drop-down should preselect. It is reset to -1 for each drop-down
     * question and then holds the adapter position, which is offset by one because of the
     * placeholder row.
     */
    private int positionAdapter;
    /**
     * In form modes this holds the id of the form being filled. In notice mode it holds the id of
     * the selected notice. The notice send button treats -1 as "nothing chosen".
     */
    private int idGlobal =-1;
    /**
     * Title of the selected notice, used only in the confirmation message.
     */
    private String tituloGlobal="";
    /**
     * The form's fecha value, or "" when the form has none. It is sent only with the tutor's read
     * notification.
     */
    private String fechaGlobal="";
    /**
     * Set once in onCreate. It is read later by the send handler and the result handler to decide
     * whether a signature is attached and cleared.
     */
    boolean mostrarFirma= false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parsed data must be loaded before setUI, because setUI reads nombre and codigo from
        // jsGlobal.
        super.onCreate(savedInstanceState);
        jsGlobal = Configuration.getParseElement(Configuration.tipo).getAsJsonObject();
        setContentView(R.layout.activity_frmsalondetalle);
        setUI();
        LinearLayout layoutControles = findViewById(R.id.layoutControles);
        // Recepcion, estancia and salida must match exactly, ignoring case. Any id that merely
        // contains "consulta" also takes this branch, as a read-only view.
        if(Configuration.seleccionId.equalsIgnoreCase("recepcion") ||
           Configuration.seleccionId.equalsIgnoreCase("estancia") ||
           Configuration.seleccionId.equalsIgnoreCase("salida") ||
           Configuration.seleccionId.contains("consulta")){
            boolean esConsulta =Configuration.seleccionId.contains("consulta");
            /** Validar si se muestra  la Firma*/
            if(!esConsulta && !Configuration.isTutor()){
                // A signature is required only when entering answers (not consulta), when the user
                // is not a tutor, and when the module setting for the current mode is "conFirma".
                // For example, in "estancia" mode only the appSalonEstancia setting matters.
                mostrarFirma =
                    (Configuration.seleccionId.equalsIgnoreCase("recepcion") && Configuration.appModuloConfig(contexto, Configuration.appModulos.appSalonRecepcion).equalsIgnoreCase("conFirma")) ||
                    (Configuration.seleccionId.equalsIgnoreCase("estancia") && Configuration.appModuloConfig(contexto, Configuration.appModulos.appSalonEstancia).equalsIgnoreCase("conFirma")) ||
                    (Configuration.seleccionId.equalsIgnoreCase("salida") && Configuration.appModuloConfig(contexto, Configuration.appModulos.appSalonSalida).equalsIgnoreCase("conFirma"));
            }
            /// Validar si tenemos permisos en el teléfono
            if( mostrarFirma){
                // Without storage permission the method returns after the alert, so no form is
                // built and the screen stays empty.
                if (!Configuration.checkPermissionStorage(contexto)) {
                    Configuration.showAlertPermiso(contexto, "Se necesita acceso de archivos para poder configurar la Firma del Tutor o el Usuario.", true);
                    return;
                }
                // The same call runs after a successful send in setProcessResultFormato, so it
                // brackets each signed submission.
                Configuration.getFirmaTemporalBorrar();
                // The user's own signature must already be configured. If it is not, the screen is
                // closed through showAlertClose before any controls are added.
                if(Configuration.getUsuarioFirmaNombre(contexto).isEmpty()) {
                    Configuration.showAlertClose(contexto, "Configura tu firma que se usará para el proceso.");
                    return;
                }
            }
            /// Ocultar Div de Aviso
            LinearLayout divAviso = findViewById(R.id.layoutAviso);
            divAviso.setVisibility(View.GONE);

            // Only the first form is used. An empty list closes the screen instead of building
            // anything.
            JsonArray jsFormatos = jsGlobal.get("formatos").getAsJsonArray();
            if (jsFormatos.isEmpty()){
                Configuration.showAlertClose(contexto, "No hay formularios disponibles para realizar la operación.");
                return;
            }
            JsonObject jsFormato =  jsFormatos.get(0).getAsJsonObject();

            LinearLayout.LayoutParams layoutPropiedades = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutPropiedades.setMargins(20, 50,20,10);

            LinearLayout.LayoutParams layoutRespuesta= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutRespuesta.setMargins(0, 0,0,0);

            LinearLayout.LayoutParams layoutButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutButton.setMargins(0, 30,0,0);
            layoutButton.gravity = Gravity.CENTER;

            TextView txtTitulo = findViewById(R.id.txtTitulo);
            // This replaces the mode title that setUI set a moment earlier. For example, "Bitácora
            // Escolar Recepción" gives way to the form's own titulo.
            txtTitulo.setText(jsFormato.get("titulo").getAsString());
            idGlobal =jsFormato.get("id").getAsInt();

            /** Asignar Fecha */
            if(jsFormato.has("fecha")){
                fechaGlobal =jsFormato.get("fecha").getAsString();
            }

            // One label is built per question, followed by its input: plain text in consulta mode,
            // otherwise a text box or a drop-down.
            JsonArray jsPreguntas =jsFormato.get("preguntas").getAsJsonArray();
            for (int i = 0; i < jsPreguntas.size(); i++) {
                JsonObject jsPregunta =jsPreguntas.get(i).getAsJsonObject();
                if(jsPregunta.has("respuestas_defecto")){
                    /// Asignar como respuesta Global
                    respuestaSeleccionadas.put(jsPregunta.get("id").getAsInt(),jsPregunta.get("respuestas_defecto").getAsString());
                }
                else
                    respuestaSeleccionadas.put(jsPregunta.get("id").getAsInt(),"");

                TextView lblPregunta = new TextView(contexto);
                lblPregunta.setTextSize(18);
                lblPregunta.setLayoutParams(layoutPropiedades);
                lblPregunta.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
                lblPregunta.setTypeface(lblPregunta.getTypeface(), Typeface.BOLD);
                // Questions are numbered from 1 in display order. For example, the third question
                // shows as "3. " followed by its text.
                lblPregunta.setText((i+1) + ". " + jsPregunta.get("pregunta").getAsString());
                layoutControles.addView(lblPregunta);

                if (esConsulta){
                    TextView lblRespuesta = new TextView(contexto);
                    lblRespuesta.setTextSize(18);
                    lblRespuesta.setLayoutParams(layoutPropiedades);
                    lblRespuesta.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
                    // Consulta mode shows the stored answer text under each question. No send
                    // button is created later, so the map entries seeded above are never sent.
                    lblRespuesta.setText( jsPregunta.get("respuestas").getAsString());
                    layoutControles.addView(lblRespuesta);
                }
                else {
                    JsonArray jsRespuestas = jsPregunta.get("respuestasv2").getAsJsonArray();

                    // A question with exactly one option becomes a free-text box whose hint is
                    // that option's text. Two or more options become a drop-down.
                    if(jsRespuestas.size()==1){
                        EditText txtPregunta = new EditText(contexto);
                        // This fixes the free-text box at 300 pixels high, giving it room for
                        // several lines, unlike the single-line "Especifique" box.
                        layoutRespuesta.height=300;
                        txtPregunta.setLayoutParams(layoutRespuesta);
                        txtPregunta.setPadding(40, 0, 0, 0);
                        txtPregunta.setHint(jsRespuestas.get(0).getAsJsonObject().get("opcion").getAsString());
                        txtPregunta.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2500) });
                        txtPregunta.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_text));
                        txtPregunta.setTextColor(ContextCompat.getColor(contexto, R.color.colorEditText));
                        txtPregunta.setHintTextColor(ContextCompat.getColor(contexto, R.color.colorEditTextPlacerHolder));
                        txtPregunta.setFocusable(true);
                        if(jsPregunta.has("respuestas_defecto")){
                            String strRespuesta = jsPregunta.get("respuestas_defecto").getAsString();
                            // The default text is set before the watcher is attached, so it does
                            // not fire the watcher. The map already holds this value from the
                            // seeding above.
                            txtPregunta.setText(strRespuesta);
                        }
                        layoutControles.addView(txtPregunta);
                        txtPregunta.addTextChangedListener(new TextWatcher() {
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Each keystroke stores the trimmed text under the question id,
                                // replacing whatever the map held.
                                respuestaSeleccionadas.put(jsPregunta.get("id").getAsInt(), s.toString().trim());
                            }
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                            public void afterTextChanged(Editable s) { }
                        });
                    }
                    else {
                        // Each spinner row is a map whose three keys bind to the three TextViews
                        // in spinner_item. Every row carries the question id and option tipo, so
                        // the selection listener can read them straight from the selected row
                        // view.
                        List<Map<String, String>> data = new ArrayList<>();

                        // The placeholder row sits at position 0 with tipo "0". Selecting it
                        // stores "" and hides the "Especifique" box.
                        Map<String, String> preguntaP = new HashMap<>();
                        preguntaP.put("spinner_pregunta", "Seleccionar...");
                        preguntaP.put("spinner_txtpreguntaid", Integer.toString(jsPregunta.get("id").getAsInt()));
                        preguntaP.put("spinner_preguntatipo", "0");
                        data.add(preguntaP);
                        positionAdapter=-1;
                        for (int z = 0; z < jsRespuestas.size(); z++) {
                            JsonObject jsRespuesta =jsRespuestas.get(z).getAsJsonObject();
                            Map<String, String> pregunta = new HashMap<>();
                            pregunta.put("spinner_pregunta", jsRespuesta.get("opcion").getAsString());
                            pregunta.put("spinner_txtpreguntaid", Integer.toString(jsPregunta.get("id").getAsInt()));
                            pregunta.put("spinner_preguntatipo", jsRespuesta.get("tipo").getAsString());
                            if(jsPregunta.has("respuestas_defecto")){
                                // An exact match with the default always wins, even over an
                                // earlier tipo "A" pick. For example, with options [X tipo A, Y]
                                // and default "Y", position becomes 1 at X and then 2 at Y.
                                if(jsPregunta.get("respuestas_defecto").getAsString().equalsIgnoreCase(jsRespuesta.get("opcion").getAsString())){
                                    /// Preseleccionar la opción de la respuesta por defecto
                                    positionAdapter =z+1;
                                }
                                else
                                    if(positionAdapter==-1) /// Si la posición aún no está seleccionada
                                        if(!jsPregunta.get("respuestas_defecto").getAsString().isEmpty()){/// si se envió una respuesta
                                            // A non-empty default that matches no option is
                                            // treated as free text. The first tipo "A" option is
                                            // preselected, so its "Especifique" box can show that
                                            // text. For example, with options ["Sí", "Otro" tipo
                                            // A] and default "Con fiebre", position becomes 2.
                                            if(jsRespuesta.get("tipo").getAsString().equalsIgnoreCase("A")){/// Verificar si existe una respuesta con detalles
                                                positionAdapter =z+1;
                                            }
                                        }
                            }
                            data.add(pregunta);
                        }

                        String[] from = {"spinner_pregunta", "spinner_txtpreguntaid", "spinner_preguntatipo" };
                        int[] to = {R.id.spinner_pregunta, R.id.spinner_txtpreguntaid, R.id.spinner_preguntatipo};
                        Spinner combo = new Spinner(contexto);

                        SimpleAdapter spinner_adapter = new SimpleAdapter(contexto,  data, R.layout.spinner_item, from, to);
                        combo.setAdapter(spinner_adapter);
                        combo.setMinimumHeight(50);

                        combo.setFocusable(true);
                        combo.setBackground(ContextCompat.getDrawable(contexto, R.drawable.selector_spinner));
                        layoutControles.addView(combo);
                        // With no preselection the spinner stays on the placeholder row at
                        // position 0.
                        if(positionAdapter!=-1)
                            combo.setSelection(positionAdapter);

                        /// Agregar el evento
                        combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                TextView txtPreguntaTipo = view.findViewById(R.id.spinner_preguntatipo);
                                TextView txtPregunta = view.findViewById(R.id.spinner_pregunta);
                                TextView txtPreguntaID = view.findViewById(R.id.spinner_txtpreguntaid);
                                // The placeholder label maps to an empty answer, so choosing it
                                // clears any earlier choice for that question.
                                if(txtPregunta.getText().toString().equalsIgnoreCase("Seleccionar..."))
                                    respuestaSeleccionadas.put(Integer.parseInt(txtPreguntaID.getText().toString()), "");
                                else
                                    respuestaSeleccionadas.put(Integer.parseInt(txtPreguntaID.getText().toString()), txtPregunta.getText().toString().trim());

                                // The companion "Especifique" box was given the question id as its
                                // view id, so it is found by that id. The listener runs after the
                                // box has been added below.
                                EditText eSpecifique = findViewById(Integer.parseInt(txtPreguntaID.getText().toString()));
                                if (txtPreguntaTipo.getText().toString().equalsIgnoreCase("A")) {
                                    // For a tipo "A" option, setting the text fires that box's
                                    // watcher. The watcher overwrites the option label just stored
                                    // with the box's text, either the default or "".
                                    eSpecifique.setVisibility(View.VISIBLE);
                                    eSpecifique.requestFocus();
                                    if(jsPregunta.has("respuestas_defecto")){
                                        String strRespuesta = jsPregunta.get("respuestas_defecto").getAsString();
                                        eSpecifique.setText(strRespuesta);
                                    }
                                    else
                                        eSpecifique.setText("");
                                }
                                else
                                    eSpecifique.setVisibility(View.GONE);
                            }
                            @Override public void onNothingSelected(AdapterView<?> adapterView) { }
                        });

                        // A single-line companion box that holds the detail for tipo "A" options.
                        // It starts hidden and is only shown by the spinner listener.
                        EditText txtPregunta = new EditText(contexto);
                        txtPregunta.setMinHeight(60);
                        txtPregunta.setPadding(40, 20, 0, 20);
                        txtPregunta.setMaxLines(1);
                        txtPregunta.setLines(1);
                        txtPregunta.setId(jsPregunta.get("id").getAsInt());
                        txtPregunta.setSingleLine(true);
                        txtPregunta.setSelectAllOnFocus(true);
                        txtPregunta.setHint("Especifique");
                        txtPregunta.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2500) });
                        txtPregunta.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_text));
                        txtPregunta.setTextColor(ContextCompat.getColor(contexto, R.color.colorEditText));
                        txtPregunta.setHintTextColor(ContextCompat.getColor(contexto, R.color.colorEditTextPlacerHolder));
                        txtPregunta.setFocusable(true);
                        if(jsPregunta.has("respuestas_defecto")){
                            String strRespuesta = jsPregunta.get("respuestas_defecto").getAsString();
                            // The text is set before the watcher is added, so the map keeps the
                            // seeded default until the user edits the box or the spinner resets
                            // it.
                            txtPregunta.setText(strRespuesta);
                        }
                        layoutControles.addView(txtPregunta);
                        txtPregunta.setVisibility(View.GONE);
                        txtPregunta.addTextChangedListener(new TextWatcher() {
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // It uses the same key as the spinner, so the detail text replaces
                                // the option label as the question's answer.
                                respuestaSeleccionadas.put(jsPregunta.get("id").getAsInt(), s.toString().trim());
                            }
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                            public void afterTextChanged(Editable s) { }
                        });
                    }
                }
            }


            // Answer entry gets a send button, and the signature button only when mostrarFirma is
            // set. Consulta mode gets neither.
            if(!esConsulta) {
                Button btnEnviar = new Button(contexto);
                btnEnviar.setLayoutParams(layoutButton);
                btnEnviar.setText("Enviar Formato");
                btnEnviar.setWidth(250);
                btnEnviar.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_button));
                btnEnviar.setTextColor(ContextCompat.getColor(contexto, R.color.colorButton));
                btnEnviar.setFocusable(true);
                layoutControles.addView(btnEnviar);

                if(mostrarFirma) {
                    Button btnFirmar = new Button(contexto);
                    btnFirmar.setLayoutParams(layoutButton);
                    btnFirmar.setText("Firma Tutor");
                    btnFirmar.setWidth(250);
                    btnFirmar.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_button));
                    btnFirmar.setTextColor(ContextCompat.getColor(contexto, R.color.colorButton));
                    btnFirmar.setFocusable(true);
                    layoutControles.addView(btnFirmar);
                    // Opens the signature screen flagged as temporary. The send handler later
                    // checks for that temporary signature.
                    btnFirmar.setOnClickListener(vc -> {
                        Intent frmFirma = new Intent(contexto, frmFirmaDigital.class);
                        frmFirma.putExtra("isTemporal", "1");
                        startActivity(frmFirma);
                    });
                }

                btnEnviar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JsonArray jsRespuestas = new JsonArray();
                        // Each question becomes a {pregunta, respuesta} pair. The pairs follow the
                        // map's iteration order, not necessarily question order, and each carries
                        // its id.
                        for (HashMap.Entry<Integer, String> entry : respuestaSeleccionadas.entrySet()) {
                            Integer idCampo = entry.getKey();
                            String wRespuesta = entry.getValue().trim();
                            JsonObject RespuestaSeleccionada = new JsonObject();
                            RespuestaSeleccionada.addProperty("pregunta", idCampo);
                            RespuestaSeleccionada.addProperty("respuesta", wRespuesta);
                            jsRespuestas.add(RespuestaSeleccionada);
                        }

                        String msgFirma ="";
                        if(mostrarFirma){
                            // A missing tutor signature does not block the send. It only adds a
                            // warning in front of the confirmation question.
                            if(!Configuration.getFirmaTemporalExiste())
                                msgFirma ="El tutor no ha firmado. Se puede continuar pero se recomienda que el tutor firme durante el proceso.\n\n";
                        }

                        // The copy is taken before the question is appended. It is therefore empty
                        // exactly when no warning was added, and the confirm handler uses that to
                        // decide whether to attach the image.
                        String finalMsgFirma = msgFirma;
                        msgFirma = msgFirma.concat("¿Enviar el formato?");
                        new AlertDialog.Builder(contexto).setTitle(R.string.title)
                                .setMessage(msgFirma)
                                .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                                .setPositiveButton("Confirmar", (dialog, which) -> {
                                    JsonObject jsOpciones = new JsonObject();
                                    jsOpciones.addProperty("accion", "getSalonFormatoRegistrar");
                                    jsOpciones.addProperty("g_from", Configuration.getG_from());
                                    jsOpciones.addProperty("token", Configuration.getToken());
                                    jsOpciones.addProperty("alumnoCode", jsGlobal.get("codigo").getAsString());
                                    jsOpciones.addProperty("nivel", Configuration.getNivel());
                                    jsOpciones.addProperty("id", idGlobal);
                                    // The signature image is attached only when a signature is
                                    // required and the temporary signature exists. If reading it
                                    // throws, the request is sent without the imagen property.
                                    if(mostrarFirma && finalMsgFirma.isEmpty()) {
                                        try {
                                            String pathImage = Configuration.getFileName("firmatemporal");
                                            File imagefile = new File(pathImage);
                                            // The buffer is sized to the whole file and filled
                                            // with a single read call. The result is then
                                            // Base64-encoded, URL-safe and without line breaks.
                                            byte[] bytesImagen = new byte[(int) imagefile.length()];
                                            try (FileInputStream fis = new FileInputStream(imagefile)) {
                                                fis.read(bytesImagen);
                                            }
                                            String imagenb64 = Base64.encodeToString(bytesImagen, Base64.URL_SAFE | Base64.NO_WRAP);
                                            jsOpciones.addProperty("imagen", imagenb64);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    jsOpciones.add("respuestas", jsRespuestas);

                                    jsOpciones.addProperty("usuarioApp", Configuration.getUsuario());
                                    JsonObject jsPost = new JsonObject();
                                    // The options object is serialized to a string and nested
                                    // under "opciones" in the outer payload.
                                    jsPost.addProperty("opciones", jsOpciones.toString());
                                    new WebServices() {
                                        AlertDialog pd;

                                        @Override
                                        protected String doInBackground(Object... params) {
                                            return super.doInBackground(params);
                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            // A progress dialog covers the request. It is
                                            // dismissed in onPostExecute before the result is
                                            // handled.
                                            this.pd = Configuration.getDialogo(contexto);
                                            this.pd.show();
                                        }

                                        @Override
                                        protected void onPostExecute(String result) {
                                            pd.dismiss();
                                            setProcessResultFormato(result);
                                        }
                                    }.execute("getServicio", jsPost);

                                }).setIcon(R.mipmap.ic_launcher).show();
                    }
                });
            }
            /// Si es Tutor, notificar la lectura del formato
            if(Configuration.isTutor() && Configuration.seleccionId.contains("consulta")){
                // When a tutor opens a consulta, a read notification is sent with the form id and
                // fecha. The task's result is not handled.
                JsonObject jsPost = new JsonObject();
                JsonObject jsOpciones = new JsonObject();
                jsOpciones.addProperty("accion", "getSalonFormatoLeer");
                jsOpciones.addProperty("g_from", Configuration.getG_from());
                jsOpciones.addProperty("token", Configuration.getToken());
                jsOpciones.addProperty("id", idGlobal);
                jsOpciones.addProperty("alumnoCode", Configuration.alumno_codigo);
                jsOpciones.addProperty("fecha", fechaGlobal);
                jsOpciones.addProperty("nivel", Configuration.getNivel());
                jsOpciones.addProperty("usuarioApp", Configuration.getUsuario());
                jsPost.addProperty("opciones", jsOpciones.toString());
                new WebServices().execute("getServicio", jsPost);
            }
        }
        else if(Configuration.seleccionId.equalsIgnoreCase("aviso")){
            // Notice mode hides the form area and uses the static spinner and button from the
            // layout instead.
            LinearLayout divControles = findViewById(R.id.layoutControles);
            divControles.setVisibility(View.GONE);

            TextView txtTipo = findViewById(R.id.txtTipo);
            JsonArray jsFormatos = jsGlobal.get("listadoAvisos").getAsJsonArray();
            List<AvisoTAG> avisos = new ArrayList<>();
            // A leading placeholder entry is added ahead of the notices so the spinner starts with
            // nothing chosen.
            avisos.add(new AvisoTAG("Seleccionar..."));
            for (int i = 0; i < jsFormatos.size(); i++) {
                JsonObject option = jsFormatos.get(i).getAsJsonObject();
                avisos.add(new AvisoTAG(option));
            }

            ArrayAdapter adapter= new ArrayAdapter<AvisoTAG>(contexto, R.layout.spinner_layout,avisos );
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner cboAviso = findViewById(R.id.cboAviso);
            cboAviso.setAdapter(adapter);
            cboAviso.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    AvisoTAG opcionSeleccionada = (AvisoTAG) adapterView.getItemAtPosition(pos);
                    // The selection is copied into idGlobal and tituloGlobal for the send button
                    // to use.
                    idGlobal= opcionSeleccionada.id;
                    tituloGlobal = opcionSeleccionada.titulo;
                    // The hint line under the spinner is cleared for id -1. Otherwise it tells
                    // whether tutors will be notified, based on enviar equal to 1.
                    if(opcionSeleccionada.id ==-1){
                        txtTipo.setText("");
                    }
                    else if(opcionSeleccionada.enviar ==1){
                        txtTipo.setText("Se avisará a tutores");
                    }
                    else
                        txtTipo.setText("No se avisará a tutores");

                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });

            Button btnEnviar = findViewById(R.id.cmdEnviar);
            btnEnviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sending is refused while no notice is chosen, which is when idGlobal is
                    // still -1.
                    if(idGlobal ==-1){
                        Configuration.showAlert(contexto,"Selecciona el tipo de aviso a registrar");
                        return;
                    }
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(contexto);
                    alertDialog.setCancelable(true);
                    alertDialog.setTitle(R.string.title);
                    // The confirmation names both the notice title and the student, taken from
                    // jsGlobal.
                    alertDialog.setMessage("¿Registrar el aviso \""+tituloGlobal+"\" del alumno "+jsGlobal.get("nombre").getAsString()+"?");
                    alertDialog.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            JsonObject jsOpciones = new JsonObject();
                            jsOpciones.addProperty("accion", "getSalonRegistrarAviso");
                            jsOpciones.addProperty("g_from", Configuration.getG_from());
                            jsOpciones.addProperty("token", Configuration.getToken());
                            jsOpciones.addProperty("nivel", Configuration.getNivel());
                            jsOpciones.addProperty("alumnoCode", jsGlobal.get("codigo").getAsString());
                            // The notice request also carries the selected group. Here the id is
                            // sent as a string, while the form request sends it as a number.
                            jsOpciones.addProperty("grupo", Configuration.seleccionGrupo);
                            jsOpciones.addProperty("id", Integer.toString(idGlobal));
                            jsOpciones.addProperty("usuarioApp", Configuration.getUsuario());
                            JsonObject jsPost = new JsonObject();
                            jsPost.addProperty("opciones", jsOpciones.toString());
                            new WebServices() {
                                AlertDialog pd;

                                @Override
                                protected String doInBackground(Object... params) {
                                    return super.doInBackground(params);
                                }

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    this.pd = Configuration.getDialogo(contexto);
                                    this.pd.show();
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    pd.dismiss();
                                    setProcessResult(result);
                                }
                            }.execute("getServicio", jsPost);
                        }
                    });
                    // "No" only closes the dialog, and nothing is sent.
                    alertDialog.setNegativeButton("No", (dialog, which) -> {
                    });
                    AlertDialog dialog = alertDialog.create();
                    // This overrides the builder's setCancelable(true), so the dialog can only be
                    // closed with its buttons.
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });
        }
    }
    /**
     * Sets the toolbar back action, the student's name and a mode title, which form modes later
     * replace with the form's titulo. It hides the photo for tutors. For others it loads the
     * cached "Salon_" plus codigo image, or shows a default icon when that file is absent.
     */
    private void setUI(){
        Configuration.backToolBar(this);
        TextView txtNombre = findViewById(R.id.txtNombre);
        txtNombre.setText(jsGlobal.get("nombre").getAsString());
        TextView txtTitulo = findViewById(R.id.txtTitulo);
        switch (Configuration.seleccionId){
            case "recepcion": txtTitulo.setText("Bitácora Escolar Recepción"); break;
            case "estancia": txtTitulo.setText("Bitácora Escolar Estancia"); break;
            case "salida": txtTitulo.setText("Bitácora Escolar Salida"); break;
            case "aviso": txtTitulo.setText("Reportar Aviso"); break;
        }
        ImageView photo = findViewById(R.id.imgAlumno);
        if(Configuration.isTutor()){
            photo.setVisibility(View.GONE);
        }
        else{
            String photoPath = Configuration.getFileName("Salon_"+jsGlobal.get("codigo").getAsString());
            if (new File(photoPath).exists())
                photo.setImageBitmap(BitmapFactory.decodeFile(photoPath));
            else
                photo.setBackground(ContextCompat.getDrawable(contexto, R.drawable.ic_sinperfil));
        }
    }

    /**
     * Handles the notice response. An error key shows the mapped error and keeps the screen open.
     * An ok key shows the message and closes the screen. Anything else shows a generic
     * invalid-data alert.
     */
    private void setProcessResult(String result){
        JsonObject jsRes = Configuration.getParseElement(result).getAsJsonObject();
        if(jsRes.has("error"))
            Configuration.showAlert(contexto, Configuration.getError(jsRes.get("error").getAsString()));
        else if(jsRes.has("ok")){
            Configuration.showAlertClose(contexto, jsRes.get("ok").getAsString());
        }
        else
            Configuration.showAlert(contexto, "SalApp- Información recibida no válida");
    }
    /**
     * Same handling as setProcessResult for the form response. It also clears the temporary
     * signature after a successful signed send, so the next form starts without one.
     */
    private void setProcessResultFormato(String result){
        JsonObject jsRes = Configuration.getParseElement(result).getAsJsonObject();
        if(jsRes.has("error"))
            Configuration.showAlert(contexto, Configuration.getError(jsRes.get("error").getAsString()));
        else if(jsRes.has("ok")){
            Configuration.showAlertClose(contexto, jsRes.get("ok").getAsString());
            if(mostrarFirma){
                Configuration.getFirmaTemporalBorrar();
            }
        }
        else
            Configuration.showAlert(contexto, "SalApp- Información recibida no válida");
    }


}

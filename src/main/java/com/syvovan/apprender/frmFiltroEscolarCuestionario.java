/*
 * Builds a questionnaire screen at runtime from the JSON held in Configuration.jsonObject, showing
 * the student's name and then a numbered label for each entry of its "preguntas" array. When the
 * questionnaire is flagged as locked, each question is followed by its stored answer as plain
 * text. Otherwise, a question with exactly one option gets a tall free-text box, and any other
 * question gets a spinner plus a hidden single-line "Especifique" field. Every input writes into
 * listaRespuestas, keyed by question id. The send button reads that map, refuses to send while any
 * answer is blank, and after confirmation posts the answers through WebServices, passing the reply
 * to setProcessResultFormato.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answer state lives in the fields below and is shared by every listener that onCreate attaches,
 * so the send button sees all edits made since the screen was built.
 */
public class frmFiltroEscolarCuestionario extends AppCompatActivity {
    /**
     * The activity itself, kept as a Context so the anonymous listeners and the WebServices
     * subclass can build views and dialogs without qualifying this.
     */
    Context contexto = this;
    /**
     * Maps question id to its current answer text. Each question is seeded with "" so an untouched
     * question still appears here and blocks sending; questions sharing an id collapse into one
     * entry.
     */
    HashMap<Integer, String> listaRespuestas = new HashMap<>();
    /**
     * Spinner index of the saved answer for the question being built. It is reset to -1 per
     * multi-option question and is one higher than the option index because row 0 is the
     * placeholder.
     */
    private int positionAdapter;
    /**
     * Questionnaire id taken from the JSON, later sent as "id" in the submission payload.
     */
    private int idGlobal = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmfiltroescolarcuestionario);
        Configuration.backToolBar(this);

        // Gson's get returns null for an absent member, so a missing "nombre", "bloqueada", "id"
        // or "preguntas" key ends in a NullPointerException here or below.
        JsonObject jsonObject =  Configuration.jsonObject;
        TextView textView = findViewById(R.id.txtAlumno);
        textView.setText(jsonObject.get("nombre").getAsString());

        LinearLayout layout = findViewById(R.id.layoutControles);
        // These three LayoutParams objects are shared by every view that uses them, so a later
        // change to one affects all views already given it.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams1.setMargins(20, 50, 20, 10);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(0, 0, 0, 0);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams3.setMargins(0, 30, 0, 0);
        layoutParams3.gravity = Gravity.CENTER;
        boolean vistaPrevia = false;
        // Only a value of exactly 1 switches to read-only preview; any other number leaves the
        // form editable.
        if (jsonObject.get("bloqueada").getAsInt() == 1)
            vistaPrevia = true;
        idGlobal = jsonObject.get("id").getAsInt();
        JsonArray array = jsonObject.get("preguntas").getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            JsonObject jsonPregunta = array.get(i).getAsJsonObject();
            // Seeding with an empty answer makes an unanswered question fail the blank check at
            // send time.
            listaRespuestas.put(jsonPregunta.get("id").getAsInt(),"");
            TextView txtPregunta = new TextView(contexto);
            txtPregunta.setTextSize(18);
            txtPregunta.setLayoutParams(layoutParams1);
            txtPregunta.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
            txtPregunta.setTypeface(txtPregunta.getTypeface(), Typeface.BOLD);
            // Numbering is 1-based, so the first question (i = 0) shows as "1. " followed by its
            // text.
            txtPregunta.setText((i + 1) + ". " + jsonPregunta.get("pregunta").getAsString());
            layout.addView(txtPregunta);
            if (vistaPrevia) {
                TextView txtRespuesta = new TextView(contexto);
                txtRespuesta.setTextSize(18);
                txtRespuesta.setLayoutParams(layoutParams1);
                txtRespuesta.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
                // In preview mode "respuestas" must be a plain string, while the editable branch
                // below expects an array of option objects; the same key has a different shape
                // depending on the lock flag.
                txtRespuesta.setText(jsonPregunta.get("respuestas").getAsString());
                layout.addView(txtRespuesta);
            } else {
                JsonArray opciones = jsonPregunta.get("respuestas").getAsJsonArray();
                // A single option becomes a free-text box whose "opcion" text is only a hint. An
                // empty options array falls to the spinner branch and shows just the placeholder
                // row.
                if (opciones.size() == 1) {
                    EditText edtRespuesta = new EditText(contexto);
                    // Sets the height on the shared layoutParams2, so every single-option box gets
                    // 300 px.
                    layoutParams2.height = 300;
                    edtRespuesta.setLayoutParams(layoutParams2);
                    edtRespuesta.setPadding(40, 0, 0, 0);
                    edtRespuesta.setHint(opciones.get(0).getAsJsonObject().get("opcion").getAsString());
                    edtRespuesta.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2500)});
                    edtRespuesta.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_text));
                    edtRespuesta.setTextColor(ContextCompat.getColor(contexto, R.color.colorEditText));
                    edtRespuesta.setHintTextColor(ContextCompat.getColor(contexto, R.color.colorEditTextPlacerHolder));
                    edtRespuesta.setFocusable(true);
                    layout.addView(edtRespuesta);
                    edtRespuesta.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {}
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        public void onTextChanged(CharSequence s, int start,int before, int count) {
                            // The stored value is trimmed on each keystroke, so whitespace-only
                            // input counts as unanswered.
                            listaRespuestas.put(jsonPregunta.get("id").getAsInt(), s.toString().trim());
                        }
                    });
                }else{
                    // Row 0 is a placeholder with type "0". Choosing it clears the answer and
                    // hides the extra field, because "0" is not "A".
                    List<Map<String, String>> dato = new ArrayList<>();
                    Map<String, String> map = new HashMap<>();
                    map.put("spinner_pregunta", "Seleccionar...");
                    map.put("spinner_txtpreguntaid", Integer.toString(jsonPregunta.get("id").getAsInt()));
                    map.put("spinner_preguntatipo", "0");
                    dato.add(map);
                    positionAdapter = -1;
                    for (int j = 0; j < opciones.size(); j++) {
                        JsonObject jsonOpcion = opciones.get(j).getAsJsonObject();
                        Map<String, String> respuesta = new HashMap<>();
                        respuesta.put("spinner_pregunta", jsonOpcion.get("opcion").getAsString());
                        respuesta.put("spinner_txtpreguntaid", Integer.toString(jsonPregunta.get("id").getAsInt()));
                        respuesta.put("spinner_preguntatipo", jsonOpcion.get("tipo").getAsString());
                        // A saved "respuesta" preselects its option by case-insensitive match. For
                        // example, with options "Sí" and "No" and a saved "no", j = 1 gives
                        // positionAdapter = 2. The saved string is stored unchanged, and if
                        // several options match, the last one wins.
                        if (jsonPregunta.has("respuesta")) {
                            String value = jsonPregunta.get("respuesta").getAsString();
                            if (value.equalsIgnoreCase(jsonOpcion.get("opcion").getAsString())) {
                                positionAdapter = j + 1;
                                listaRespuestas.put(jsonPregunta.get("id").getAsInt(),  jsonPregunta.get("respuesta").getAsString());
                            }
                        }
                        dato.add(respuesta);
                    }
                    // Each map key is bound to the TextView with the same name in spinner_item,
                    // which is how the listener later reads the id, label and type back from the
                    // selected row.
                    String[] from = new String[]{"spinner_pregunta", "spinner_txtpreguntaid", "spinner_preguntatipo"};
                    int[] to = new int[]{R.id.spinner_pregunta, R.id.spinner_txtpreguntaid, R.id.spinner_preguntatipo};
                    SimpleAdapter adapter = new SimpleAdapter(this.contexto, dato, R.layout.spinner_item, from, to);
                    Spinner spinner = new Spinner(contexto);
                    spinner.setAdapter(adapter);
                    spinner.setMinimumHeight(50);
                    spinner.setFocusable(true);
                    spinner.setBackground(ContextCompat.getDrawable(contexto, R.drawable.selector_spinner));
                    layout.addView(spinner);

                    if (positionAdapter != -1) {
                        spinner.setSelection(positionAdapter);
                    }
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        // The question id, label and type are read from the selected row's
                        // TextViews rather than from the data list, so the row layout must keep
                        // all three views.
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            TextView pregunta_tipo = view.findViewById(R.id.spinner_preguntatipo);
                            TextView pregunta = view.findViewById(R.id.spinner_pregunta);
                            TextView spinner_txtpreguntaid = view.findViewById(R.id.spinner_txtpreguntaid);
                            if (pregunta.getText().toString().equalsIgnoreCase("Seleccionar...")) {
                                listaRespuestas.put(Integer.parseInt(spinner_txtpreguntaid.getText().toString()), "");
                            } else {
                                listaRespuestas.put(Integer.parseInt(spinner_txtpreguntaid.getText().toString()), pregunta.getText().toString().trim());
                            }
                            // Finds the extra text field by the question id it was given below.
                            // Both are created in the same loop pass, so the field exists once the
                            // user can change the selection.
                            EditText texto = findViewById(Integer.parseInt(spinner_txtpreguntaid.getText().toString()));
                            String value = pregunta_tipo.getText().toString();
                            // Type "A" shows, focuses and empties the extra field, whose watcher
                            // then replaces the option label in the map with whatever is typed.
                            // Any other type hides the field and keeps the option label as the
                            // answer.
                            if (value.equalsIgnoreCase("A")) {
                                texto.setVisibility(View.VISIBLE);
                                texto.requestFocus();
                                texto.setText("");
                            } else {
                                texto.setVisibility(View.GONE);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                    EditText edtRespuesta = new EditText(contexto);
                    edtRespuesta.setMinHeight(60);
                    edtRespuesta.setPadding(40, 20, 0, 20);
                    // These calls keep the extra field to one line, unlike the tall free-text box
                    // of single-option questions.
                    edtRespuesta.setMaxLines(1);
                    edtRespuesta.setLines(1);
                    // The question id doubles as the view id so the spinner listener can find this field
                    edtRespuesta.setId(jsonPregunta.get("id").getAsInt());
                    edtRespuesta.setSingleLine(true);
                    edtRespuesta.setSelectAllOnFocus(true);
                    edtRespuesta.setHint("Especifique");
                    edtRespuesta.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2500)});
                    edtRespuesta.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_text));
                    edtRespuesta.setTextColor(ContextCompat.getColor(contexto, R.color.colorEditText));
                    edtRespuesta.setHintTextColor(ContextCompat.getColor(contexto, R.color.colorEditTextPlacerHolder));
                    edtRespuesta.setFocusable(true);
                    layout.addView(edtRespuesta);
                    // Hidden until an option of type "A" is chosen in this question's spinner.
                    edtRespuesta.setVisibility(View.GONE);
                    edtRespuesta.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {}
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        public void onTextChanged(CharSequence s, int start,int before, int count) {
                            listaRespuestas.put(jsonPregunta.get("id").getAsInt(), s.toString().trim());
                        }
                    });
                }
            }
        }
        // The send button exists only in editable mode; a locked questionnaire is view-only.
        if (!vistaPrevia) {
            Button button = new Button(contexto);
            // Overrides the margins set earlier on layoutParams3, so the button is inset 80 px on
            // each side and 60 px from the last question.
            layoutParams3.setMargins(80, 60, 80, 0);
            button.setLayoutParams(layoutParams3);
            button.setText("ENVIAR");
            button.setWidth(250);
            button.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_button));
            button.setTextColor(ContextCompat.getColor(contexto, R.color.colorButton));
            button.setFocusable(true);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            layout.addView(button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    JsonArray respuestas = new JsonArray();
                    boolean respuestasOK = true;
                    // HashMap iteration order is not the display order, so "respuestas" may list
                    // questions in any order. Each entry becomes an object with "pregunta" (the
                    // id) and "respuesta" (the text).
                    for (Map.Entry<Integer, String> entry : listaRespuestas.entrySet()) {
                        Integer resultado_id = entry.getKey();
                        String resultado_respuesta = entry.getValue().trim();
                        // A single blank answer is enough to block sending, but the loop still
                        // runs over every entry.
                        if (resultado_respuesta.isEmpty()) respuestasOK = false;
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("pregunta", resultado_id);
                        jsonObject.addProperty("respuesta", resultado_respuesta);
                        respuestas.add(jsonObject);
                    }
                    if (!respuestasOK)
                        Configuration.showAlert(contexto, "Responda todas las preguntas");
                    else {
                        // Nothing is sent unless the user confirms; "No" just cancels the dialog.
                        new AlertDialog.Builder(contexto)
                                .setTitle(R.string.title)
                                .setMessage("¿Enviar el cuestionario?")
                                .setNegativeButton("No", (dialog, id) -> dialog.cancel())
                                .setPositiveButton("Enviar", (dialog, id) -> {
                                    // The payload combines session values from Configuration with
                                    // this questionnaire's id and the answers array built above.
                                    JsonObject jsonDato = new JsonObject();
                                    jsonDato.addProperty("accion", "getSalonFormatoRegistrar");
                                    jsonDato.addProperty("g_from", Configuration.getG_from());
                                    jsonDato.addProperty("token", Configuration.getToken());
                                    jsonDato.addProperty("alumnoId", Configuration.alumno_codigo);
                                    jsonDato.addProperty("nivel", Configuration.getNivel());
                                    jsonDato.addProperty("id", idGlobal);
                                    jsonDato.addProperty("origen", Configuration.ubicacion_filtro);
                                    jsonDato.add("respuestas", respuestas);
                                    jsonDato.addProperty("usuarioApp", Configuration.getUsuario());
                                    JsonObject param = new JsonObject();
                                    // The whole payload is serialized to a JSON string and nested
                                    // under "opciones" as a string value, not as an object.
                                    param.addProperty("opciones", jsonDato.toString());
                                    // The progress dialog is shown in onPreExecute and dismissed
                                    // in onPostExecute before the reply is processed, so it stays
                                    // up for the whole request.
                                    new WebServices() {
                                        AlertDialog pd;

                                        // Delegates unchanged to WebServices, which receives
                                        // "getServicio" and the param object from execute.
                                        protected String doInBackground(Object... p) {
                                            return super.doInBackground(p);
                                        }

                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            pd = Configuration.getDialogo(contexto);
                                            pd.show();
                                        }

                                        protected void onPostExecute(String respuesta) {
                                            pd.dismiss();
                                            setProcessResultFormato(respuesta);
                                        }
                                    }.execute("getServicio", param);
                                })
                                .setIcon(R.mipmap.ic_launcher)
                                .show();
                    }
                }
            });
        }
    }
    /**
     * An "error" key takes precedence over "ok". An "ok" message goes through showAlertClose
     * instead of showAlert, and a reply with neither key shows a fixed invalid-data alert.
     */
    private void setProcessResultFormato(String respuesta) {
        JsonObject object = Configuration.getParseElement(respuesta).getAsJsonObject();
        if (object.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(object.get("error").getAsString()));
        }else if (object.has("ok")) {
            Configuration.showAlertClose(contexto, object.get("ok").getAsString());
        } else
            Configuration.showAlert(contexto, "FilEsc- Información recibida no válida");
    }
}

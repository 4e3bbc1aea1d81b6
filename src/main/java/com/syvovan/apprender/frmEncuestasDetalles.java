/*
 * Renders one survey, read from the JSON text in Configuration.seleccionId, as a form built in
 * code, and posts the answers in a getEncuestasRegistrar request. onCreate first sets
 * Configuration.isReturning so the list screen closes when it regains the foreground. It then
 * either shows a limit message or adds, for each question, a label plus a text box, or a spinner
 * with a hidden "Especifique" box. Every input widget writes into listaRespuestas, keyed by
 * question id. The send button checks that map, asks for confirmation and sends it, and
 * setProcessResult handles the reply.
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

public class frmEncuestasDetalles extends AppCompatActivity {
    Context contexto=frmEncuestasDetalles.this;
    /**
     * Holds the answer for each question id. Every question is seeded with an empty string, so a
     * question the user never touches still fails the send check.
     */
    HashMap<Integer, String> listaRespuestas= new HashMap<>();
    /**
     * The survey's muestraid, read from the selected survey and sent back in the registration
     * request.
     */
    String muestraid="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmencuestasdetalles);
        // Set before anything else, so the list activity that launched this one finishes instead
        // of reloading when it is shown again.
        Configuration.isReturning=true;
        Configuration.backToolBar(frmEncuestasDetalles.this);
        // seleccionId holds the full survey object serialized by the list screen, not just an id.
        JsonObject jsonEncuesta = Configuration.getParseElement(Configuration.seleccionId).getAsJsonObject();
        LinearLayout layoutControles = findViewById(R.id.layoutControles);
        //Properties
        LinearLayout.LayoutParams layoutParamsTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins that give space above each question label. Each parameter object is reused for
        // every widget of its kind.
        layoutParamsTextView.setMargins(20, 50, 20, 10);
        LinearLayout.LayoutParams layoutParamsEditText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsEditText.setMargins(0, 0, 0, 0);
        LinearLayout.LayoutParams layoutParamsButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsButton.setMargins(0, 30, 0, 0);
        layoutParamsButton.gravity= Gravity.CENTER;
        muestraid=jsonEncuesta.get("muestraid").getAsString();
        ((TextView)findViewById(R.id.txtTitulo)).setText(jsonEncuesta.get("titulo").getAsString());
        ((TextView)findViewById(R.id.txtDescripcion)).setText(jsonEncuesta.get("descripcion").getAsString());
        int aplicaciones_maximas=jsonEncuesta.get("aplicaciones_maximas").getAsInt();
        int aplicadas=jsonEncuesta.get("aplicadas").getAsInt();
        // Once the limit is reached, for example aplicadas 3 of aplicaciones_maximas 3, only the
        // info text is set. No questions and no send button are built.
        if (aplicadas>=aplicaciones_maximas){
            ((TextView)findViewById(R.id.txtInfo)).setText("Ya aplicaste el máximo de encuesta disponible. "+aplicadas+"/"+aplicaciones_maximas);
        }else {

            JsonArray jsArray = jsonEncuesta.get("preguntas").getAsJsonArray();
            for (int i = 0; i < jsArray.size(); i++) {
                JsonObject pregunta= jsArray.get(i).getAsJsonObject();
                // Seeds this question's map entry with an empty answer.
                listaRespuestas.put(pregunta.get("id").getAsInt(),"");
                TextView txtPregunta = new TextView(contexto);
                txtPregunta.setTextSize(18);
                txtPregunta.setLayoutParams(layoutParamsTextView);
                txtPregunta.setTextColor(ContextCompat.getColor(contexto, R.color.colorLabelMain));
                txtPregunta.setTypeface(txtPregunta.getTypeface(), Typeface.BOLD);
                // Questions are numbered from 1 by their array position, not by their id.
                txtPregunta.setText((i + 1) + ". " + pregunta.get("pregunta").getAsString());
                layoutControles.addView(txtPregunta);
                JsonArray respuestas=(pregunta.get("respuestas").getAsJsonArray());
                // A question with exactly one response entry is free text, and that entry's opcion
                // becomes the hint. Any other count builds a spinner instead.
                if (respuestas.size()==1){
                    EditText edPregunta = new EditText(contexto);
                    // This changes the shared parameter object, so every free-text box gets a
                    // height of 300 pixels.
                    layoutParamsEditText.height =300;
                    edPregunta.setLayoutParams(layoutParamsEditText);
                    edPregunta.setPadding(40,0,0,0);
                    edPregunta.setHint(respuestas.get(0).getAsJsonObject().get("opcion").getAsString());
                    // Limits typed answers to 2500 characters.
                    edPregunta.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2500)});
                    edPregunta.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_text));
                    edPregunta.setTextColor(ContextCompat.getColor(contexto, R.color.colorEditText));
                    edPregunta.setHintTextColor(ContextCompat.getColor(contexto, R.color.colorEditTextPlacerHolder));
                    edPregunta.setFocusable(true);
                    layoutControles.addView(edPregunta);
                    edPregunta.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Each change replaces the stored answer with the trimmed text, so
                            // input made only of spaces counts as empty at send time.
                            listaRespuestas.put(pregunta.get("id").getAsInt(),s.toString().trim());
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }else {
                    List<Map<String, String>> listItems = new ArrayList<>();
                    Map<String, String> element = new HashMap<>();
                    // Row 0 is a placeholder with tipo "0". Selecting it stores an empty answer,
                    // so the user must pick a real option.
                    element.put("spinner_pregunta", "Seleccionar...");
                    // Each row carries its question id as text. The selection listener only
                    // receives the row view and reads the id back from it.
                    element.put("spinner_txtpreguntaid", Integer.toString(pregunta.get("id").getAsInt()));
                    element.put("spinner_preguntatipo", "0");
                    listItems.add(element);
                    for (int j = 0; j < respuestas.size(); j++) {
                        JsonObject item = respuestas.get(j).getAsJsonObject();
                        element = new HashMap<>();
                        element.put("spinner_pregunta", item.get("opcion").getAsString());
                        element.put("spinner_txtpreguntaid", Integer.toString(pregunta.get("id").getAsInt()));
                        // tipo "A" marks an option that needs extra text; the listener compares it
                        // ignoring case.
                        element.put("spinner_preguntatipo", item.get("tipo").getAsString());
                        listItems.add(element);
                    }

                    String[] fromAdapter = {"spinner_pregunta", "spinner_txtpreguntaid","spinner_preguntatipo"};
                    int[] toAdapter = {R.id.spinner_pregunta, R.id.spinner_txtpreguntaid,R.id.spinner_preguntatipo};
                    SimpleAdapter adaptador = new SimpleAdapter(contexto, listItems, R.layout.spinner_item, fromAdapter, toAdapter);
                    Spinner spinner = new Spinner(contexto);
                    spinner.setAdapter(adaptador);
                    spinner.setMinimumHeight(50);
                    spinner.setFocusable(true);
                    spinner.setBackground(ContextCompat.getDrawable(contexto, R.drawable.selector_spinner));
                    layoutControles.addView(spinner);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            TextView searchTextTipo = view.findViewById(R.id.spinner_preguntatipo);
                            TextView searchTextLabel = view.findViewById(R.id.spinner_pregunta);
                            TextView searchTextId = view.findViewById(R.id.spinner_txtpreguntaid);
                            // The placeholder is recognized by its label text, ignoring case. Any
                            // other row stores its trimmed label as the answer.
                            if (searchTextLabel.getText().toString().equalsIgnoreCase("Seleccionar...")){
                                listaRespuestas.put(Integer.parseInt(searchTextId.getText().toString()),"");
                            }else{
                                listaRespuestas.put(Integer.parseInt(searchTextId.getText().toString()),searchTextLabel.getText().toString().trim());
                            }
                            // Finds the companion text box through the question id given to it
                            // with setId further down.
                            EditText searchEdText = findViewById(Integer.parseInt(searchTextId.getText().toString()));
                            // For a tipo A option the box is shown and cleared. Clearing fires its
                            // text watcher, which overwrites the label just stored with an empty
                            // string, so the answer becomes whatever the user types. Any other
                            // option hides the box and keeps the label as the answer.
                            if (searchTextTipo.getText().toString().equalsIgnoreCase("A")) {
                                searchEdText.setVisibility(View.VISIBLE);
                                searchEdText.requestFocus();
                                searchEdText.setText("");
                            } else {
                                searchEdText.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    EditText edPregunta = new EditText(contexto);
                    edPregunta.setMinHeight(60);
                    edPregunta.setPadding(40, 20, 0, 20);
                    edPregunta.setMaxLines(1);
                    edPregunta.setLines(1);
                    // Uses the question id as the view id so that the spinner listener can find
                    // this box.
                    edPregunta.setId(pregunta.get("id").getAsInt());
                    edPregunta.setSingleLine(true);
                    edPregunta.setSelectAllOnFocus(true);
                    edPregunta.setHint("Especifique");
                    edPregunta.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2500)});
                    edPregunta.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_text));
                    edPregunta.setTextColor(ContextCompat.getColor(contexto, R.color.colorEditText));
                    edPregunta.setHintTextColor(ContextCompat.getColor(contexto, R.color.colorEditTextPlacerHolder));
                    edPregunta.setFocusable(true);
                    layoutControles.addView(edPregunta);
                    // Hidden until an option of tipo A is chosen.
                    edPregunta.setVisibility(View.GONE);
                    edPregunta.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Writes to the same map entry as the spinner, so typed text replaces
                            // the chosen label.
                            listaRespuestas.put(pregunta.get("id").getAsInt(),s.toString().trim());
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }

            }

            final Button boton = new Button(contexto);
            boton.setLayoutParams(layoutParamsButton);
            boton.setText("Enviar Encuesta");
            boton.setWidth(250);
            boton.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_button));
            boton.setTextColor(ContextCompat.getColor(contexto, R.color.colorButton));
            boton.setFocusable(true);
            layoutControles.addView(boton);
            boton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new array is built on every click. It is filled even when validation
                    // fails, and is then discarded.
                    JsonArray respuestas=new JsonArray();
                    boolean validado=true;
                    // Entries follow HashMap iteration order, not question order. Each answer
                    // carries its question id under the key pregunta.
                    for (Map.Entry<Integer,String> entry : listaRespuestas.entrySet()){
                        Integer key = entry.getKey();
                        String value = entry.getValue();
                        value=value.trim();
                        // Any empty answer blocks sending. For example, three questions with one
                        // left untouched leave validado false, and the alert is shown.
                        if (value.isEmpty()){
                            validado=false;
                        }
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("pregunta",key);
                        jsonObject.addProperty("respuesta",value);
                        respuestas.add(jsonObject);
                    }
                    if (!validado){
                        Configuration.showAlert(contexto, "Responda todas las preguntas");
                    }else {
                        // Sending only happens after the user confirms. No just cancels the dialog
                        // and keeps the form as it is.
                        new AlertDialog.Builder(contexto)
                                .setTitle(R.string.title)
                                .setMessage("¿Enviar la encuesta?")
                                .setNegativeButton("No", (dialog, which) -> dialog.cancel())
                                .setPositiveButton("Confirmar", (dialog, which) -> {
                                    JsonObject enviarDatos = new JsonObject();
                                    enviarDatos.addProperty("accion", "getEncuestasRegistrar");
                                    enviarDatos.addProperty("g_from", Configuration.getG_from());
                                    enviarDatos.addProperty("token", Configuration.getToken());
                                    enviarDatos.addProperty("alumnoCode", Configuration.alumno_codigo);
                                    enviarDatos.addProperty("nivel", Configuration.getNivel());
                                    enviarDatos.addProperty("muestraid", muestraid);
                                    enviarDatos.addProperty("usuarioApp", Configuration.getUsuario());
                                    // The answers go as a nested JSON array, while the other
                                    // fields are plain properties. The whole object is then
                                    // serialized under opciones.
                                    enviarDatos.add("respuestas", respuestas);


                                    JsonObject postData = new JsonObject();
                                    postData.addProperty("opciones", enviarDatos.toString());
                                    WebServices web = new WebServices() {
                                        AlertDialog pd;
                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            // A dialog from Configuration.getDialogo is shown
                                            // during the request. It is dismissed in onPostExecute
                                            // before the reply is processed.
                                            pd=Configuration.getDialogo(contexto);
                                            pd.show();
                                        }

                                        @Override
                                        protected void onPostExecute(String result) {
                                            pd.dismiss();
                                            setProcessResult(result);
                                        }

                                        @Override
                                        protected String doInBackground(Object... args) {
                                            return super.doInBackground(args);
                                        }
                                    };

                                    web.execute("getServicio", postData);
                                }).setIcon(R.mipmap.ic_launcher).show();
                    }
                }
            });

        }
    }

    private void setProcessResult(String result) {
        JsonObject jsonResultado = Configuration.getParseElement(result).getAsJsonObject();
        // An error reply and an unexpected reply both use showAlert, while an ok reply goes to
        // showAlertClose with the server's message.
        if (jsonResultado.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(jsonResultado.get("error").getAsString()));
        } else {
            if (jsonResultado.has("ok")) {
                //Ok, mostrar y regresar a la lista.
                Configuration.showAlertClose(contexto, jsonResultado.get("ok").getAsString());
            } else {
                Configuration.showAlert(contexto, "AUTApp- Información recibida no válida");
            }
        }
    }

}

/*
 * Shows the student record that frmAsistencias left in Configuration.jsonObject and lets the user
 * register attendance, a late arrival or an absence for that student, or notify the tutors about a
 * missing home filter capture. onCreate fills the fields and wires the buttons. procesaAsistencia
 * confirms and then sends "getAsistenciaRegistrar", while the notify button sends
 * "getFiltroEscolarNotificar". Both requests go through WebServices behind a progress dialog, and
 * their replies are read by setProcessResult and setProcessResultNotificacion.
 * Configuration.jsonObject must be set before this screen opens, since onCreate reads it at once.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

public class frmAsistenciasDetalles extends AppCompatActivity {
    private final Context contexto = this;
    /**
     * Kept as a field so the confirm handler in procesaAsistencia reads the text as edited at the
     * moment Registrar is pressed.
     */
    EditText txtObservaciones;
    /**
     * Student id taken from the record once in onCreate and sent with both the registration and
     * the notification requests.
     */
    private String alumno_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmasistenciasdetalles);

        Configuration.backToolBar(this);

        // Gson returns null for a missing key, so a record without "id" makes this line throw and
        // the screen fails to open.
        alumno_id = Configuration.jsonObject.get("id").getAsString();

        LinearLayout layoutFiltro = findViewById(R.id.layoutFiltro);
        // The filter section appears only when the attendance module's config is "RevisarFiltro"
        // and the record carries "hogarhoy"; every other case hides it.
        if (Configuration.appModuloConfig(contexto, Configuration.appModulos.appAsistencia).equalsIgnoreCase("RevisarFiltro")) {
            if (Configuration.jsonObject.has("hogarhoy")) {
                TextView txtFiltroSI = findViewById(R.id.txtFiltroSI);
                TextView txtFiltroNO = findViewById(R.id.txtFiltroNO);
                Button btnNotificar = findViewById(R.id.cmdFiltroNotificar);
                // A value of "1" shows only the yes text; any other value shows the no text and a
                // notify button.
                if (Configuration.jsonObject.get("hogarhoy").getAsString().equalsIgnoreCase("1")) {
                    txtFiltroNO.setVisibility(View.GONE);
                    btnNotificar.setVisibility(View.GONE);
                } else {
                    txtFiltroSI.setVisibility(View.GONE);
                    btnNotificar.setOnClickListener(view -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
                        builder.setCancelable(true);
                        builder.setTitle(R.string.title);
                        builder.setMessage("¿Notificar a los tutores del alumno la falta de la captura del Filtro Hogar?");
                        builder.setPositiveButton("Notificar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JsonObject opcionesRestAPI = new JsonObject();
                                opcionesRestAPI.addProperty("accion", "getFiltroEscolarNotificar");
                                opcionesRestAPI.addProperty("g_from", Configuration.getG_from());
                                opcionesRestAPI.addProperty("token", Configuration.getToken());
                                opcionesRestAPI.addProperty("nivel", Configuration.getNivel());
                                opcionesRestAPI.addProperty("alumno_id", alumno_id);
                                opcionesRestAPI.addProperty("usuarioApp", Configuration.getUsuario());

                                JsonObject opcionesRestDumy = new JsonObject();
                                opcionesRestDumy.addProperty("opciones", opcionesRestAPI.toString());

                                WebServices asyncTask = new WebServices() {
                                    AlertDialog progressDialog;

                                    @Override
                                    protected String doInBackground(Object... opciones) {
                                        return super.doInBackground(opciones);
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        progressDialog = Configuration.getDialogo(contexto);
                                        progressDialog.show();
                                    }

                                    @Override
                                    protected void onPostExecute(String resultado) {
                                        progressDialog.dismiss();
                                        setProcessResultNotificacion(resultado);
                                    }
                                };
                                asyncTask.execute("getServicio", opcionesRestDumy);
                            }
                        });
                        builder.setNegativeButton("No", (dialog, which) -> {
                        });
                        // The dialog-level setCancelable(false) is applied after the builder's
                        // true, so back presses and outside taps don't close it and the user must
                        // pick a button.
                        AlertDialog dialog = builder.create();
                        dialog.setCancelable(false);
                        dialog.show();
                    });
                }
            } else {
                layoutFiltro.setVisibility(View.GONE);
            }
        } else {
            layoutFiltro.setVisibility(View.GONE);
        }

        TextView txtMatricula = findViewById(R.id.txtMatricula);
        TextView txtAlumno = findViewById(R.id.txtAlumno);
        TextView txtNivel = findViewById(R.id.txtNivel);
        TextView txtGradoGrupo = findViewById(R.id.txtGradoGrupo);
        TextView txtAsistencia = findViewById(R.id.txtAsistencia);

        txtObservaciones = findViewById(R.id.txtObservaciones);

        txtMatricula.setText(Configuration.jsonObject.get("matricula").getAsString());
        txtAlumno.setText(Configuration.jsonObject.get("nombre").getAsString());
        txtNivel.setText(Configuration.jsonObject.get("nivel").getAsString());
        // The observations box starts with the stored text, so an unchanged box sends the same
        // observations back when registering.
        txtObservaciones.setText(Configuration.jsonObject.get("observaciones").getAsString());
        txtGradoGrupo.setText(Configuration.jsonObject.get("grado").getAsString() + " " + Configuration.jsonObject.get("grupo").getAsString());
        Button cmdRetardo = findViewById(R.id.cmdRetardo);
        Button cmdAsistencia = findViewById(R.id.cmdAsistencia);
        Button cmdFalta = findViewById(R.id.cmdFalta);

        // Any code other than A or R, including an empty one, is shown as an absence.
        if (Configuration.jsonObject.get("asistencia").getAsString().equalsIgnoreCase("A"))
            txtAsistencia.setText("Asistencia");
        else if (Configuration.jsonObject.get("asistencia").getAsString().equalsIgnoreCase("R"))
            txtAsistencia.setText("Retardo");
        else
            txtAsistencia.setText("Falta");

        cmdFalta.setOnClickListener(view -> procesaAsistencia("F"));
        cmdRetardo.setOnClickListener(view -> procesaAsistencia("R"));
        cmdAsistencia.setOnClickListener(view -> procesaAsistencia("A"));

    }

    /**
     * The tipo letter picks the message and is sent unchanged as "tipo"; a letter other than R or
     * F gets the attendance wording.
     */
    private void procesaAsistencia(String tipo) {
        String mensaje = "";
        if (tipo.equalsIgnoreCase("R"))
            mensaje = "¿Registrar el Retardo del alumno?";
        else if (tipo.equalsIgnoreCase("F"))
            mensaje = "¿Registrar la Falta del alumno?";
        else
            mensaje = "¿Registrar la Asistencia del alumno?";

        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        builder.setCancelable(true);
        builder.setTitle(R.string.title);
        builder.setMessage(mensaje);
        builder.setPositiveButton("Registrar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JsonObject opcionesRestAPI = new JsonObject();
                opcionesRestAPI.addProperty("accion", "getAsistenciaRegistrar");
                opcionesRestAPI.addProperty("g_from", Configuration.getG_from());
                opcionesRestAPI.addProperty("token", Configuration.getToken());
                opcionesRestAPI.addProperty("usuarioApp", Configuration.getUsuario());
                opcionesRestAPI.addProperty("nivel", Configuration.getNivel());
                opcionesRestAPI.addProperty("tipo", tipo);
                // Read only when Registrar is pressed, with surrounding spaces trimmed.
                opcionesRestAPI.addProperty("observaciones", txtObservaciones.getText().toString().trim());
                opcionesRestAPI.addProperty("alumno", alumno_id);

                JsonObject opcionesRestDumy = new JsonObject();
                opcionesRestDumy.addProperty("opciones", opcionesRestAPI.toString());

                WebServices asyncTask = new WebServices() {
                    AlertDialog progressDialog;

                    @Override
                    protected String doInBackground(Object... opciones) {
                        return super.doInBackground(opciones);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Shown before the background call and dismissed before the reply is
                        // handled, including when the reply is an error text.
                        progressDialog = Configuration.getDialogo(contexto);
                        progressDialog.show();
                    }

                    @Override
                    protected void onPostExecute(String resultado) {
                        progressDialog.dismiss();
                        setProcessResult(resultado);
                    }
                };
                asyncTask.execute("getServicio", opcionesRestDumy);
            }
        });
        builder.setNegativeButton("No", (dialog, which) -> {
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * An "error" key is checked first and wins over "ok"; an "ok" reply goes to showAlertClose,
     * unlike the notification reply below.
     */
    private void setProcessResult(String resultado) {
        JsonObject objJson = Configuration.getParseElement(resultado).getAsJsonObject();
        if (objJson.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(objJson.get("error").getAsString()));
        } else if (objJson.has("ok")) {
            Configuration.showAlertClose(contexto, objJson.get("ok").getAsString());
        } else
            Configuration.showAlert(contexto, "QRAsis- Información recibida no válida");
    }

    /**
     * Same key order as setProcessResult, but the "ok" text is shown with plain showAlert.
     */
    private void setProcessResultNotificacion(String resultado) {
        JsonObject objJson = Configuration.getParseElement(resultado).getAsJsonObject();
        if (objJson.has("error")) {
            Configuration.showAlert(contexto, Configuration.getError(objJson.get("error").getAsString()));
        } else if (objJson.has("ok")) {
            Configuration.showAlert(contexto, objJson.get("ok").getAsString());
        } else
            Configuration.showAlert(contexto, "QRAsis- Información recibida no válida");
    }
}

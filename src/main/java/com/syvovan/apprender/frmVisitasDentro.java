/*
 * Shows the visit entries the server returns under "pendientes" as one card each, and lets the
 * user register an exit for any of them. onCreate posts a getVisitaDentro request through
 * WebServices, with a progress dialog shown in onPreExecute and dismissed in onPostExecute before
 * the raw reply goes to setProcessResult, which builds the cards. Each card's button calls
 * registrarSalida, which asks for confirmation and then posts getVisitaSalida with that entry's
 * id, sending the reply to setProcessResultSalida. Both requests carry the same session fields
 * from Configuration and wrap the request object as a string under "opciones".
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class frmVisitasDentro extends AppCompatActivity {
    /**
     * The activity itself, kept in a field so anonymous classes and lambdas can use it as a
     * Context, since inside them "this" would be the inner object.
     */
    Context contexto = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmvisitasdentro);

        Configuration.backToolBar(frmVisitasDentro.this);

        JsonObject jsoDatos = new JsonObject();

        jsoDatos.addProperty("accion", "getVisitaDentro");
        jsoDatos.addProperty("g_from", Configuration.getG_from());
        jsoDatos.addProperty("token", Configuration.getToken());
        jsoDatos.addProperty("nivel", Configuration.getNivel());
        jsoDatos.addProperty("usuarioApp",Configuration.getUsuario());

        JsonObject jsoParametros = new JsonObject();
        // The service expects the request as a JSON string nested inside another object, so
        // jsoDatos is serialised with toString rather than added as a child object.
        jsoParametros.addProperty("opciones", jsoDatos.toString());

        new WebServices()
        {
            // Created in onPreExecute and dismissed in onPostExecute, so onPostExecute depends on
            // onPreExecute having run first for this task instance.
            AlertDialog pd;

            @Override
            protected String doInBackground(Object... params)
            {
                return super.doInBackground(params);
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                pd = Configuration.getDialogo(contexto);
                pd.show();
            }

            @Override
            protected void onPostExecute(String resultado)
            {
                pd.dismiss();
                setProcessResult(resultado);
            }
        }.execute("getServicio", jsoParametros);
    }

    private void setProcessResult(String resultado)
    {
        JsonObject jso;

        // The reply must parse to a JSON object; getAsJsonObject is called on it without a type
        // check.
        jso = Configuration.getParseElement(resultado).getAsJsonObject();

        // "error" is checked first, so a reply carrying both "error" and "pendientes" shows only
        // the error and builds no cards.
        if (jso.has("error"))
        {
            Configuration.showAlertClose(contexto, Configuration.getError(jso.get("error").getAsString()));
        }
        else if (jso.has("pendientes"))
        {
            JsonArray jsaPendientes = jso.get("pendientes").getAsJsonArray();
            // An empty list shows a message instead of an empty screen; the cards below are built
            // only when at least one entry exists.
            if (jsaPendientes.size() == 0)
            {
                Configuration.showAlertClose(contexto, "No hay visitas registradas pendientes de salir");
            }
            else
            {
                // Cards are appended to layoutControles without clearing it first, so each call
                // adds to whatever views the layout already holds.
                LinearLayout layoutControles = findViewById(R.id.layoutControles);
                // One LayoutParams instance is shared by every label in every card; the 10-pixel
                // bottom margin spaces the rows inside a card.
                LinearLayout.LayoutParams layoutControlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutControlParams.setMargins(20, 0, 20, 10);

                LinearLayout.LayoutParams layoutBotonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The button's 50-pixel bottom margin is what separates one card from the next.
                layoutBotonParams.setMargins(20, 0, 20, 50);

                LinearLayout layoutInfo;
                TextView lblDato;
                Button cmdSalida;

                for (int i = 0; i < jsaPendientes.size(); i++)
                {
                    // jso is reused to hold the current entry; the keys read below (vigilante,
                    // entrada, nombre, area, estutor, comentario, id) are fetched with
                    // getAsString, so each entry is expected to carry them.
                    jso = jsaPendientes.get(i).getAsJsonObject();

                    layoutInfo = new LinearLayout(contexto);
                    layoutInfo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    layoutInfo.setOrientation(LinearLayout.VERTICAL);
                    // The colour index is 1-based: the first entry (i = 0) passes 1, the second
                    // passes 2, and so on.
                    layoutInfo.setBackgroundColor(Configuration.getColorLista(contexto, i + 1));

                    // Each field is shown as a bold caption TextView followed by a plain TextView
                    // holding the value, both added in order to the card's vertical layout.
                    lblDato = new TextView(contexto);
                    lblDato.setLayoutParams(layoutControlParams);
                    lblDato.setText("Vigilante recepción");
                    lblDato.setTextColor(ContextCompat.getColor(contexto, R.color.black));
                    lblDato.setTypeface(null, Typeface.BOLD);
                    lblDato.setTextSize(20);
                    layoutInfo.addView(lblDato);
                    lblDato = new TextView(contexto);
                    lblDato.setLayoutParams(layoutControlParams);
                    lblDato.setText(jso.get("vigilante").getAsString());
                    lblDato.setTextColor(ContextCompat.getColor(contexto, R.color.black));
                    lblDato.setTextSize(20);
                    layoutInfo.addView(lblDato);
                    lblDato = new TextView(contexto);
                    lblDato.setLayoutParams(layoutControlParams);
                    lblDato.setText("Entrada");
                    lblDato.setTextColor(ContextCompat.getColor(contexto, R.color.black));
                    lblDato.setTypeface(null, Typeface.BOLD);
                    lblDato.setTextSize(20);
                    layoutInfo.addView(lblDato);
                    lblDato = new TextView(contexto);
                    lblDato.setLayoutParams(layoutControlParams);
                    lblDato.setText(jso.get("entrada").getAsString());
                    lblDato.setTextColor(ContextCompat.getColor(contexto, R.color.black));
                    lblDato.setTextSize(20);
                    layoutInfo.addView(lblDato);
                    lblDato = new TextView(contexto);
                    lblDato.setLayoutParams(layoutControlParams);
                    lblDato.setText("Nombre");
                    lblDato.setTextColor(ContextCompat.getColor(contexto, R.color.black));
                    lblDato.setTypeface(null, Typeface.BOLD);
                    lblDato.setTextSize(20);
                    layoutInfo.addView(lblDato);
                    lblDato = new TextView(contexto);
                    lblDato.setLayoutParams(layoutControlParams);
                    lblDato.setText(jso.get("nombre").getAsString());
                    lblDato.setTextColor(ContextCompat.getColor(contexto, R.color.black));
                    lblDato.setTextSize(20);
                    layoutInfo.addView(lblDato);
                    lblDato = new TextView(contexto);
                    lblDato.setLayoutParams(layoutControlParams);
                    lblDato.setText("Area visita");
                    lblDato.setTextColor(ContextCompat.getColor(contexto, R.color.black));
                    lblDato.setTypeface(null, Typeface.BOLD);
                    lblDato.setTextSize(20);
                    layoutInfo.addView(lblDato);
                    lblDato = new TextView(contexto);
                    lblDato.setLayoutParams(layoutControlParams);
                    lblDato.setText(jso.get("area").getAsString());
                    lblDato.setTextColor(ContextCompat.getColor(contexto, R.color.black));
                    lblDato.setTextSize(20);
                    layoutInfo.addView(lblDato);
                    lblDato = new TextView(contexto);
                    lblDato.setLayoutParams(layoutControlParams);
                    lblDato.setText("Es tutor");
                    lblDato.setTextColor(ContextCompat.getColor(contexto, R.color.black));
                    lblDato.setTypeface(null, Typeface.BOLD);
                    lblDato.setTextSize(20);
                    layoutInfo.addView(lblDato);
                    lblDato = new TextView(contexto);
                    lblDato.setLayoutParams(layoutControlParams);
                    lblDato.setText(jso.get("estutor").getAsString());
                    lblDato.setTextColor(ContextCompat.getColor(contexto, R.color.black));
                    lblDato.setTextSize(20);
                    layoutInfo.addView(lblDato);

                    // The comment caption and value are added only when the server's comentario
                    // string is non-empty, so cards without a comment have one pair fewer.
                    if (!jso.get("comentario").getAsString().isEmpty())
                    {
                        lblDato = new TextView(contexto);
                        lblDato.setLayoutParams(layoutControlParams);
                        lblDato.setText("Comentario");
                        lblDato.setTextColor(ContextCompat.getColor(contexto, R.color.black));
                        lblDato.setTypeface(null, Typeface.BOLD);
                        lblDato.setTextSize(20);
                        layoutInfo.addView(lblDato);
                        lblDato = new TextView(contexto);
                        lblDato.setLayoutParams(layoutControlParams);
                        lblDato.setText(jso.get("comentario").getAsString());
                        lblDato.setTextColor(ContextCompat.getColor(contexto, R.color.black));
                        lblDato.setTextSize(20);
                        layoutInfo.addView(lblDato);
                    }

                    cmdSalida = new Button(contexto);
                    cmdSalida.setLayoutParams(layoutBotonParams);
                    cmdSalida.setText("Registrar salida");
                    cmdSalida.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_button));
                    cmdSalida.setTextColor(ContextCompat.getColor(contexto, R.color.colorButton));
                    cmdSalida.setTextSize(20);
                    // The lambda needs an effectively final variable, and jso is reassigned on
                    // every pass, so the current entry is copied into visita for the listener to
                    // capture.
                    JsonObject visita = jso;
                    // The id and nombre are read from the captured entry when the button is
                    // clicked, so each button always refers to its own card's visit.
                    cmdSalida.setOnClickListener(v -> registrarSalida(visita.get("id").getAsString(),visita.get("nombre").getAsString()));
                    layoutInfo.addView(cmdSalida);
                    layoutControles.addView(layoutInfo);
                }


            }
        }
        else
        {
            // Reached when the reply has neither "error" nor "pendientes".
            Configuration.showAlertClose(contexto, "VisDen- Información recibida no válida");
        }
    }

    /**
     * Shows a confirmation dialog naming the visitor; only the Confirmar button sends the exit
     * request, and the id passed in is what identifies the visit to the server.
     */
    private void registrarSalida(String id, String nombre)
    {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contexto);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setTitle(R.string.title);
        alertDialogBuilder.setMessage("¿Confirma registrar la salida de " + nombre + "?");
        alertDialogBuilder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                JsonObject jsoDatos = new JsonObject();

                jsoDatos.addProperty("accion", "getVisitaSalida");
                jsoDatos.addProperty("g_from", Configuration.getG_from());
                jsoDatos.addProperty("token", Configuration.getToken());
                jsoDatos.addProperty("nivel", Configuration.getNivel());
                // The visit id taken from the tapped card is the only per-visit field in this
                // request; the rest matches the listing request.
                jsoDatos.addProperty("id", id);
                jsoDatos.addProperty("usuarioApp",Configuration.getUsuario());

                JsonObject jsoParametros = new JsonObject();
                jsoParametros.addProperty("opciones", jsoDatos.toString());

                new WebServices()
                {
                    AlertDialog pd;

                    @Override
                    protected String doInBackground(Object... params)
                    {
                        return super.doInBackground(params);
                    }

                    @Override
                    protected void onPreExecute()
                    {
                        super.onPreExecute();
                        pd = Configuration.getDialogo(contexto);
                        pd.show();
                    }

                    @Override
                    protected void onPostExecute(String resultado)
                    {
                        pd.dismiss();
                        setProcessResultSalida(resultado);
                    }
                }.execute("getServicio", jsoParametros);
            }
        });
        // The No button has an empty handler; the dialog closes on the button press without any
        // request being sent.
        alertDialogBuilder.setNegativeButton("No",  new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {}
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // This call on the created dialog overrides the builder's setCancelable(true), so the Back
        // key cannot dismiss the confirmation and the user must choose a button.
        alertDialog.setCancelable(false);
        alertDialog.show();



    }

    /**
     * Unlike the listing reply, an error here is shown with showAlert rather than showAlertClose,
     * while a successful "ok" message is passed to showAlertClose; "error" takes precedence when
     * both keys are present.
     */
    private void setProcessResultSalida(String resultado)
    {
        JsonObject jso;

        jso = Configuration.getParseElement(resultado).getAsJsonObject();

        if (jso.has("error"))
        {
            Configuration.showAlert(contexto, Configuration.getError(jso.get("error").getAsString()));
        }
        else if (jso.has("ok"))
        {
            Configuration.showAlertClose(contexto, jso.get("ok").getAsString());
        }
        else
        {
            Configuration.showAlert(contexto, "VisDen- Información recibida no válida");
        }
    }
}

/*
 * Shows one stored message chosen by Configuration.mensaje_id, with its date, title, content and
 * an optional attachment button. The message can be deleted after confirmation, which also tells
 * the list screen to close. Opening an unread message marks it read locally and reports that to
 * the server.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.syvovan.apprender.database.Adjuntos;
import com.syvovan.apprender.database.Mensajes;

import java.util.LinkedList;

public class frmMensajesDetalles extends AppCompatActivity {
    Context contexto = this;
    /**
     * Copied once in onCreate, so the delete action uses the id shown even if
     * Configuration.mensaje_id changes later.
     */
    String mensaje_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmmensajesdetalles);
        Configuration.backToolBar(this);

        mensaje_id = Configuration.mensaje_id;
        Mensajes mensaje = Configuration.getMensaje(contexto, mensaje_id);

        // If the lookup returns nothing, an alert is shown and no view is filled.
        if (mensaje == null) {
            Configuration.showAlertClose(contexto, "Ocurrió un problema al recuperar el mensaje.");
        } else {

            final TextView txtFecha = findViewById(R.id.txtAvisoDetalleFecha);
            txtFecha.setText(mensaje.getFecha() + " hrs.");

            final TextView txtTitulo = findViewById(R.id.txtAvisoDetalleTitulo);
            txtTitulo.setText(mensaje.getTitulo());

            final TextView txtContenido = findViewById(R.id.txtAvisoDetalleContenido);
            txtContenido.setText(mensaje.getContenido());

            final LinearLayout layoutAdjunto = findViewById(R.id.layoutAdjuntos);

            // The attachment area is hidden when the flag is 0 or when no attachment rows are
            // stored. Otherwise only the first attachment's address is opened in the browser.
            if (mensaje.getAdjunto() == 0) {
                layoutAdjunto.setVisibility(View.GONE);
            } else {
                LinkedList<Adjuntos> adjuntos = Configuration.getAdjuntos(contexto, mensaje.getServerid());
                if (adjuntos.isEmpty()) {
                    layoutAdjunto.setVisibility(View.GONE);
                } else {
                    layoutAdjunto.setVisibility(View.VISIBLE);
                    final String url = adjuntos.getFirst().getAdjunto();

                    final Button btnVerAdjunto = findViewById(R.id.cmdVerAdjunto);
                    btnVerAdjunto.setOnClickListener(v -> {
                        Intent intent = Configuration.getIntentBrowser(url);
                        startActivity(intent);
                    });
                }

            }

            ScrollView scroll = findViewById(R.id.scroll_detalle);
            // The content may be long, so the scroll view is moved back to the top.
            scroll.smoothScrollTo(0, 0);

            final Button btnEliminar = findViewById(R.id.cmdEliminar);
            btnEliminar.setOnClickListener(v -> new AlertDialog.Builder(contexto).setTitle(R.string.title)
                    .setMessage("¿Eliminar el mensaje actual?").setNegativeButton("No", (dialog, which) -> dialog.cancel())
                    .setPositiveButton("Eliminar", (dialog, which) -> {
                        Configuration.getVaciarMensajesNew(contexto, Configuration.getUsuario(), mensaje_id, false);
                        // Setting isReturning makes frmMensajes finish in its onStart, so the user
                        // does not return to a list that still shows the deleted message.
                        Configuration.isReturning = true;
                        finish();
                    }).setIcon(R.mipmap.ic_launcher).show());


            // The local store is updated first, so later openings see leido as nonzero and do not
            // send the server update again.
            if (mensaje.getLeido() == 0) {
                Configuration.getUpdateMensaje(contexto, mensaje_id, "leido");

                //Actualiza el servidor online
                JsonObject jo = new JsonObject();
                jo.addProperty("accion", "getMensajesLeer");
                jo.addProperty("g_from", Configuration.getG_from());
                jo.addProperty("token", Configuration.getToken());
                jo.addProperty("id", mensaje_id);
                jo.addProperty("nivel", Configuration.getNivel());
                jo.addProperty("usuarioApp",Configuration.getUsuario());

                JsonObject params = new JsonObject();
                params.addProperty("opciones", jo.toString());
                // The read notice is not awaited and its response is ignored.
                WebServices ws = new WebServices();
                ws.execute("getServicio", params);
            }
        }
    }

}

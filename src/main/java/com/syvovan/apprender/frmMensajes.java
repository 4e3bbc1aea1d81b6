/*
 * Shows the user's stored messages in a list, fetching new ones from the server first when
 * Configuration.leerNuevos is set. With the flag set, onCreate sends a "getMensajes" request
 * behind a progress dialog. setProcessResult saves any returned messages locally, sends a
 * "getMensajesActualizar" acknowledgement with the returned ids, and then builds the list.
 * Building the list sets leerNuevos again, so only the first opening after the flag is cleared
 * skips the fetch. Tapping a row passes the message's server id to frmMensajesDetalles through the
 * shared Configuration.mensaje_id. The detail screen sets Configuration.isReturning when it
 * deletes a message, and onStart here then closes this list.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.syvovan.apprender.database.Mensajes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class frmMensajes extends AppCompatActivity {
    Context contexto = this;

    @Override
    protected void onStart() {
        super.onStart();
        // The list is built only in onCreate, so after the detail screen deletes a message this
        // screen closes instead of showing the removed row. The flag is cleared first so it cannot
        // close the next screen that checks it.
        if (Configuration.isReturning) {
            Configuration.isReturning = false;
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmmensajes);
        Configuration.backToolBar(this);

        // A false leerNuevos means the local store is shown without contacting the server.
        if (!Configuration.leerNuevos) {
            setMostrarMensajes();
        } else {
            JsonObject jo = new JsonObject();
            jo.addProperty("accion", "getMensajes");
            jo.addProperty("g_from", Configuration.getG_from());
            jo.addProperty("token", Configuration.getToken());
            jo.addProperty("nivel", Configuration.getNivel());
            jo.addProperty("usuarioApp",Configuration.getUsuario());

            JsonObject params = new JsonObject();
            // The server receives the request as one "opciones" property holding the whole request
            // serialized as a JSON string.
            params.addProperty("opciones", jo.toString());
            // A dialog stays up from before the request until its result arrives, and the result
            // is then handed to setProcessResult.
            WebServices ws = new WebServices() {
                AlertDialog pd;

                @Override
                protected String doInBackground(Object... args) {
                    return super.doInBackground(args);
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

            };
            ws.execute("getServicio",params);
        }
    }

    /**
     * An "error" key shows the translated error and closes. Otherwise the list is shown whether or
     * not the response carried "mensajes".
     */
    private void setProcessResult(String respuesta) {
        JsonObject jo = Configuration.getParseElement(respuesta).getAsJsonObject();
        if (jo.has("error")) {
            Configuration.showAlertClose(contexto, Configuration.getError(jo.get("error").getAsString()));
        } else {

            if (jo.has("mensajes")) {
                // New messages are saved before the list is read back from local storage, so they
                // appear in the same display.
                Configuration.getGuardarMensajesNew(contexto, jo.get("mensajes").getAsJsonArray(), Configuration.getUsuario());

                JsonObject joActualizar = new JsonObject();
                joActualizar.addProperty("accion", "getMensajesActualizar");
                joActualizar.addProperty("g_from", Configuration.getG_from());
                joActualizar.addProperty("token", Configuration.getToken());
                joActualizar.addProperty("ids", jo.get("ids").getAsString());
                joActualizar.addProperty("nivel", Configuration.getNivel());
                joActualizar.addProperty("usuarioApp",Configuration.getUsuario());

                JsonObject params = new JsonObject();
                params.addProperty("opciones", joActualizar.toString());
                // The acknowledgement uses a plain WebServices with no callbacks, so its response
                // is never read and the list does not wait for it.
                WebServices ws = new WebServices();
                ws.execute("getServicio", params);
            }
            setMostrarMensajes();
        }
    }

    private void setMostrarMensajes() {
        // Setting the flag here makes the next opening of this screen fetch from the server again.
        Configuration.leerNuevos = true;
        // The same five type codes pick the row icon below. Any code other than P, C, CI or T,
        // such as "A", gets the aviso icon.
        String[] tipos = {"A", "CI", "C", "P", "T"};
        final LinkedList<Mensajes> mensajes = Configuration.getMensajes(contexto, tipos, Configuration.getUsuario());
        final Button btnVaciar = findViewById(R.id.cmdVaciar);

        // With no messages, a single text row is shown and the empty-all button is hidden, so its
        // listener is never needed.
        if (mensajes.isEmpty()) {
            String[] sinMensajes = new String[] {"No hay mensajes disponibles"};

            ListView lv = findViewById(R.id.lstMensajes);
            lv.setAdapter(new ArrayAdapter<String>(this,R.layout.simple_list_1, sinMensajes));

            btnVaciar.setVisibility(View.GONE);

        } else {
            btnVaciar.setOnClickListener(v -> vaciarMensajes());

            HashMap<String, Object> item;
            List<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();

            for (int i = 0; i < mensajes.size(); i++) {
                item = new HashMap<String, Object>();

                // A leido value of 0 selects the "nuevo" icon variant. For example, an unread "T"
                // gets ic_iconotareanuevo and a read one gets ic_iconotarea.
                if (mensajes.get(i).getLeido() == 0) {
                    if (mensajes.get(i).getTipo().equals("P")) {
                        item.put("listview_image", R.drawable.ic_iconopagonuevo);
                    } else if (mensajes.get(i).getTipo().equals("C")) {
                        item.put("listview_image", R.drawable.ic_iconocitanuevo);
                    } else if (mensajes.get(i).getTipo().equals("CI")) {
                        item.put("listview_image", R.drawable.ic_iconociclonuevo);
                    } else if (mensajes.get(i).getTipo().equals("T")) {
                        item.put("listview_image", R.drawable.ic_iconotareanuevo);
                    } else { // aviso
                        item.put("listview_image", R.drawable.ic_iconoavisonuevo);
                    }
                } else {
                    if (mensajes.get(i).getTipo().equals("P")) {
                        item.put("listview_image", R.drawable.ic_iconopago);
                    } else if (mensajes.get(i).getTipo().equals("C")) {
                        item.put("listview_image", R.drawable.ic_iconocita);
                    } else if (mensajes.get(i).getTipo().equals("CI")) {
                        item.put("listview_image", R.drawable.ic_iconociclo);
                    } else if (mensajes.get(i).getTipo().equals("T")) {
                        item.put("listview_image", R.drawable.ic_iconotarea);
                    } else { // aviso
                        item.put("listview_image", R.drawable.ic_iconoaviso);
                    }
                }

                // Every row gets the clip key: the clip icon when adjunto is 1, otherwise an empty
                // string.
                if (mensajes.get(i).getAdjunto() == 1) {
                    item.put("listview_image_clip", R.drawable.ic_iconoclip);
                }else{
                    item.put("listview_image_clip", "");
                }

                // The server id is bound to the row's listview_item_id view so the click handler
                // can read it back from the row.
                item.put("listview_id", String.valueOf(mensajes.get(i).getServerid()));
                item.put("listview_title", mensajes.get(i).getFecha() + " " + mensajes.get(i).getTitulo());
                item.put("listview_description", mensajes.get(i).getContenidoCorto(40));

                aList.add(item);
            }

            // from and to are matched by index, so each key's position must line up with its view
            // id.
            String[] from = {"listview_id", "listview_title", "listview_description", "listview_image", "listview_image_clip"};
            int[] to = {R.id.listview_item_id, R.id.listview_item_title, R.id.listview_item_short_description, R.id.listview_image, R.id.listview_image_clip};

            // The background is set after super.getView on every call, so recycled rows also get
            // the color for their current position.
            SimpleAdapter adaptador = new SimpleAdapter(contexto, aList, R.layout.listview_mensajes, from, to) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    view.setBackgroundColor(Configuration.getColorLista(contexto, position));
                    return view;
                }
            };

            ListView lv = findViewById(R.id.lstMensajes);
            lv.setAdapter(adaptador);
            // The id travels to the detail screen through the static Configuration.mensaje_id
            // rather than Intent extras. The "**Nuevo**" marker is removed from the visible row
            // title.
            lv.setOnItemClickListener((parent, v, position, id) -> {
                Configuration.isReturning = false;
                final TextView txtId = v.findViewById(R.id.listview_item_id);
                final TextView txtTitulo = v.findViewById(R.id.listview_item_title);
                String texto = txtTitulo.getText().toString();
                txtTitulo.setText(texto.replace("**Nuevo**", ""));

                Intent intent = new Intent(contexto, frmMensajesDetalles.class);
                Configuration.mensaje_id = txtId.getText().toString();
                startActivity(intent);

            });

        }

    }

    /**
     * Deletion is confirmed first. "Vaciar" calls getVaciarMensajesNew with an empty id, where the
     * detail screen passes a single message's id, and then closes this screen.
     */
    public void vaciarMensajes() {
        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        builder.setCancelable(true);
        builder.setTitle(R.string.title);
        builder.setMessage("Se eliminarán todos los mensajes. ¿Continuar?");
        builder.setPositiveButton("Vaciar", (dialog, which) -> {
            Configuration.getVaciarMensajesNew(contexto, Configuration.getUsuario(), "", false);
            finish();
        });
        builder.setNegativeButton("No",(dialog, which) -> {

        });
        AlertDialog alert = builder.create();
        // setCancelable(false) on the built dialog overrides the builder's true, so only the two
        // buttons can close it.
        alert.setCancelable(false);
        alert.show();

    }

}

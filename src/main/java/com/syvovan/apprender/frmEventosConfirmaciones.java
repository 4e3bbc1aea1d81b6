/*
 * Shows a scanned participant's reservation for an activity and lets the operator register how
 * many of the reserved seats are entering. The participant data comes from the shared
 * Configuration.jsonObject, which frmEventosMenu fills from the QR lookup reply before starting
 * this screen, so that field must be set before launch. onCreate fills the labels, builds a seat
 * spinner from 1 up to "apartado", preselects the pending count, and wires the register button to
 * a confirmation dialog. Confirming sends the chosen count through WebServices, and
 * setProcessResult turns the reply into an alert.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class frmEventosConfirmaciones extends AppCompatActivity {
	/**
	 * Kept as a field so the click listeners and the anonymous WebServices below can use the
	 * activity as their Context.
	 */
	Context contexto = this;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frmeventosconfirmaciones);
		Configuration.backToolBar(this);
		// The reference is read once and captured by the register listener, so the request uses
		// this object even if the shared field is reassigned later.
		final JsonObject evento = Configuration.jsonObject;
		
		TextView txtActividad = findViewById(R.id.txtActividad);
		TextView txtNombre = findViewById(R.id.txtNombre);
		TextView txtCelular = findViewById(R.id.txtCelular);
		TextView txtCorreo = findViewById(R.id.txtCorreo);
		TextView txtApartados = findViewById(R.id.txtApartados);
		TextView txtIngresados = findViewById(R.id.txtIngresados);
		
		txtActividad.setText(evento.get("actividad").getAsString());
		txtNombre.setText(evento.get("nombre").getAsString());
		txtCelular.setText(evento.get("celular").getAsString());
		txtCorreo.setText(evento.get("correo").getAsString());
		txtApartados.setText(evento.get("apartado").getAsString());
		txtIngresados.setText(evento.get("ingresado").getAsString());
		
		// One entry per reserved seat
		List<Integer> list = new ArrayList<>();
		// For example, "apartado" 3 gives the spinner the entries 1, 2 and 3, while 0 or less
		// leaves the list empty.
		for (int icup = 1; icup <= evento.get("apartado").getAsInt(); icup++){
			list.add(icup);
		}
		ArrayAdapter<Integer> adapter = new ArrayAdapter<>(contexto, R.layout.spinner_layout, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner cboCupos = findViewById(R.id.cbo_cupos);
		cboCupos.setAdapter(adapter);
		
		// Selects the entry equal to the pending count, e.g. 3 reserved with "pendiente" 2 selects
		// the entry 2; getPosition matches by value, not by index.
		if (evento.get("pendiente").getAsInt()>0){
			cboCupos.setSelection(adapter.getPosition(evento.get("pendiente").getAsInt()));
		}
		
		// When nothing is pending, the spinner keeps its default first entry and the alert only
		// informs, because registering more entries is still allowed.
		if (evento.get("pendiente").getAsInt()<=0){
			String msgAlert = "Ya han ingresado todos los cupos apartados del participante." +
				"\n\nPuedes seguir registrando ingresos aunque excedan el límite establecido.";
			Configuration.showAlert(contexto, msgAlert);
		}
		
		Button cmdIngresar = findViewById(R.id.cmdIngresar);
		cmdIngresar.setOnClickListener(clickView -> {
			AlertDialog.Builder dialogo = new AlertDialog.Builder(contexto);
			dialogo.setCancelable(true);
			dialogo.setTitle(R.string.title);
			dialogo.setMessage("¿Registrar el ingreso a la Actividad con la información actual?");
			dialogo.setPositiveButton("Registrar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					JsonObject parametros = new JsonObject();
					parametros.addProperty("accion", "getEventosParticipacionv2");
					parametros.addProperty("g_from", Configuration.getG_from());
					parametros.addProperty("token", Configuration.getToken());
					parametros.addProperty("usuarioApp", Configuration.getUsuario());
					parametros.addProperty("nivel", Configuration.getNivel());
					parametros.addProperty("registro", evento.get("registro").getAsString());
					// The spinner value is sent as text under "maximo", read when the operator
					// confirms.
					parametros.addProperty("maximo", cboCupos.getSelectedItem().toString());
					
					JsonObject opciones = new JsonObject();
					// The whole parameter set travels as a single JSON string under the "opciones"
					// key.
					opciones.addProperty("opciones", parametros.toString());
					
					WebServices wsr = new WebServices() {
						AlertDialog pd;
						// The progress dialog is created here and dismissed in onPostExecute, so
						// these two overrides must stay paired.
						protected void onPreExecute() {
							super.onPreExecute();
							pd = Configuration.getDialogo(contexto);
							pd.show();
						}
						protected String doInBackground(Object... params){
							return super.doInBackground(params);
						}
						protected void onPostExecute(String result){
							pd.dismiss();
							setProcessResult(result);
						}
					};
					wsr.execute("getServicio", opciones);
				}
			});
			dialogo.setNegativeButton("No", (dialog, id) -> {
			});
			AlertDialog alerta = dialogo.create();
			alerta.setCancelable(false);
			alerta.show();
		});
	}
	
	/**
	 * A reply with "error" takes precedence over "ok", and its code is mapped through
	 * Configuration.getError before being shown. An "ok" reply goes to showAlertClose, and any
	 * other reply gets a fixed invalid-reply message tagged "QRAct-".
	 */
	private void setProcessResult(String result){
		JsonObject element = Configuration.getParseElement(result).getAsJsonObject();
		if (element.has("error")){
			Configuration.showAlert(contexto, Configuration.getError(element.get("error").getAsString()));
		} else {
			if (element.has("ok")){
				Configuration.showAlertClose(contexto, element.get("ok").getAsString());
			} else {
				Configuration.showAlert(contexto, "QRAct- Información recibida no válida");
			}
		}
	}
}

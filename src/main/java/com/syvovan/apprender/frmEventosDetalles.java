/*
 * Shows one activity's details for the current student and either displays the confirmed entry
 * code or lets the student reserve seats. The activity comes as JSON text in
 * Configuration.seleccionId and is parsed once in onCreate; its "muestraid" and "id" are kept in
 * fields for the reservation request. Three states are chosen from that JSON. An already
 * registered student sees a QR image built from the MD5 of "detalleid", with a share button. A
 * full activity shows a red notice. Otherwise a seat spinner and a register button appear.
 * Registering confirms in a dialog, sends the request through WebServices, and setProcessResult
 * reports the reply.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.google.zxing.WriterException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class frmEventosDetalles extends AppCompatActivity {
	Context contexto = this;
	/**
	 * Filled from the activity JSON in onCreate and read later, when the register request is
	 * built.
	 */
	String muestraid = "";
	/**
	 * "id" is read as an int and stored as decimal text, e.g. 42 becomes "42".
	 */
	String eventoid = "";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frmeventosdetalles);
		Configuration.isReturning = true;
		Configuration.backToolBar(this);
		
		JsonObject elementDetalles = Configuration.getParseElement(Configuration.seleccionId).getAsJsonObject();
		muestraid = elementDetalles.get("muestraid").getAsString();
		eventoid = Integer.toString(elementDetalles.get("id").getAsInt());
		
		TextView txtNombre = findViewById(R.id.txtNombre);
		TextView txtFecha = findViewById(R.id.txtFecha);
		TextView txtHora = findViewById(R.id.txtHora);
		TextView txtTitulo = findViewById(R.id.txtTitulo);
		TextView txtDescripcion = findViewById(R.id.txtDescripcion);
		TextView txtEstatus = findViewById(R.id.txtEstatus);
		
		final Button cmdRegistrar = findViewById(R.id.cmdRegistrar);
		final LinearLayout layoutCupos = findViewById(R.id.layoutCupos);
		final ImageView imgQR = findViewById(R.id.imgQR);
		// The QR image and share button start hidden and are made visible only after the code
		// bitmap has been built in the registered branch.
		imgQR.setVisibility(View.GONE);
		final Button cmdCompartir = findViewById(R.id.cmdCompartir);
		cmdCompartir.setVisibility(View.GONE);
		
		txtNombre.setText(Configuration.alumno_nombre);
		txtFecha.setText(elementDetalles.get("fecha").getAsString());
		txtHora.setText(elementDetalles.get("hora").getAsString());
		txtTitulo.setText(elementDetalles.get("titulo").getAsString());
		txtDescripcion.setText(elementDetalles.get("descripcion").getAsString());
		
		// Only "registrado" equal to 1 selects the confirmed view; any other value falls through
		// to the seat-availability check.
		if (elementDetalles.get("registrado").getAsInt() == 1){
			txtEstatus.setText("PARTICIPACION CONFIRMADA\nCON " + elementDetalles.get("apartados").getAsInt() + " CUPO(S)");
			txtEstatus.setBackground(ContextCompat.getDrawable(contexto, R.drawable.round_button));
			txtEstatus.setTextColor(ContextCompat.getColor(contexto, R.color.colorButton));
			cmdRegistrar.setVisibility(View.GONE);
			layoutCupos.setVisibility(View.GONE);
			
			try {
				// The QR encodes the MD5 of "detalleid" rather than the raw value. If encoding
				// throws WriterException, the visibility calls below are skipped, so the image and
				// share button stay hidden.
				String strMD5 = Configuration.getMD5(elementDetalles.get("detalleid").getAsString());
				Bitmap bitmap = Configuration.TextToImageEncode(contexto, strMD5);
				imgQR.setImageBitmap(bitmap);
				imgQR.setVisibility(View.VISIBLE);
				cmdCompartir.setVisibility(View.VISIBLE);
				cmdCompartir.setOnClickListener(v -> {
					// Hide the share button so it does not appear in the screenshot
					cmdCompartir.setVisibility(View.INVISIBLE);
					// screenShot draws the window's root view, so the capture covers the whole
					// screen including the QR image.
					Bitmap captura = screenShot(getWindow().getDecorView().getRootView());
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/png");
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					captura.compress(Bitmap.CompressFormat.PNG, 100, bytes);
					// The image that gets shared is the one inserted into the media store under
					// the title "ActividadQR"; its returned URI string is what goes into
					// EXTRA_STREAM.
					String path = MediaStore.Images.Media.insertImage(getContentResolver(), captura, "ActividadQR", null);
					// null when the media store could not take the image: nothing to share.
					if (path == null) {
						cmdCompartir.setVisibility(View.VISIBLE);
						Configuration.showAlert(contexto, "No se pudo guardar la imagen para compartir.");
						return;
					}
					Uri imageUri = Uri.parse(path);
					intent.putExtra(Intent.EXTRA_STREAM, imageUri);
					startActivity(Intent.createChooser(intent, "Compartir el Código de Actividad"));
					// Restored after the chooser starts, so the button is visible again when the
					// user comes back.
					cmdCompartir.setVisibility(View.VISIBLE);
				});
			}catch(WriterException e){
			}
		}else{
			// The activity counts as full once reserved seats reach capacity. For example,
			// "reservado" 30 with "cupos" 30 shows the notice and hides registration, while 29 of
			// 30 still allows it.
			if (elementDetalles.get("reservado").getAsInt() >= elementDetalles.get("cupos").getAsInt()){
				txtEstatus.setText("YA NO HAY CUPOS DISPONIBLES");
				txtEstatus.setBackgroundColor(Color.RED);
				txtEstatus.setTextColor(ContextCompat.getColor(contexto, R.color.colorButton));
				cmdRegistrar.setVisibility(View.GONE);
				layoutCupos.setVisibility(View.GONE);
			}else{
				txtEstatus.setVisibility(View.GONE);
				
				List<Integer> list = new ArrayList<>();
				// Seats a student may request run from 1 to "maximo", so 4 gives the entries 1
				// through 4.
				for (int icup = 1; icup <= elementDetalles.get("maximo").getAsInt(); icup++){
					list.add(icup);
				}
				ArrayAdapter<Integer> adapter = new ArrayAdapter<>(contexto, R.layout.spinner_layout, list);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				final Spinner cboCupos = findViewById(R.id.cbo_cupos);
				cboCupos.setAdapter(adapter);
				cmdRegistrar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The selection is read here for the question and read again inside the
						// confirm handler for the request.
						String message = "¿Confirmar la participación con " + cboCupos.getSelectedItem().toString() + " cupo(s)?";
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(contexto);
						alertDialog
							.setTitle(R.string.title)
							.setMessage(message)
							.setNegativeButton("No", (dialog, which) -> dialog.cancel())
							.setPositiveButton("Confirmar", (dialog, which) -> {
								JsonObject parametros = new JsonObject();
								// Unlike the entry screen, this request identifies the student by
								// Configuration.alumno_codigo and the activity by the stored
								// muestraid and eventoid.
								parametros.addProperty("accion", "getEventosRegistrar");
								parametros.addProperty("g_from", Configuration.getG_from());
								parametros.addProperty("token", Configuration.getToken());
								parametros.addProperty("alumnoCode", Configuration.alumno_codigo);
								parametros.addProperty("nivel", Configuration.getNivel());
								parametros.addProperty("muestraid", muestraid);
								parametros.addProperty("eventoid", eventoid);
								parametros.addProperty("maximo", cboCupos.getSelectedItem().toString());
								parametros.addProperty("usuarioApp", Configuration.getUsuario());
								
								JsonObject opciones = new JsonObject();
								opciones.addProperty("opciones", parametros.toString());
								
								WebServices wsr = new WebServices() {
									AlertDialog pd;
									// The progress dialog is created here and dismissed in
									// onPostExecute before the reply is handled.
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
							}).setIcon(R.mipmap.ic_launcher).show();
					}
				});
			}
		}
	}
	
	/**
	 * A reply with "error" wins and is mapped through getError. A reply with "ok" goes to
	 * showAlertClose, and anything else shows an invalid-reply alert tagged "AUTApp-".
	 */
	private void setProcessResult(String result){
		JsonObject element = Configuration.getParseElement(result).getAsJsonObject();
		if (element.has("error")){
			Configuration.showAlert(contexto, Configuration.getError(element.get("error").getAsString()));
		} else {
			if (element.has("ok")){
				Configuration.showAlertClose(contexto, element.get("ok").getAsString());
			} else {
				Configuration.showAlert(contexto, "AUTApp- Información recibida no válida");
			}
		}
	}
	
	/**
	 * Draws the view into a new ARGB_8888 bitmap of its current size. The view must already be
	 * laid out, because Bitmap.createBitmap throws when the width or height is zero.
	 */
	public Bitmap screenShot(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}
}

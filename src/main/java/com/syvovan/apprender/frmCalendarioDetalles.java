/*
 * Shows the text passed in the "evento" intent extra in a single view, closing the screen when
 * that extra is missing or empty.
 */
package com.syvovan.apprender;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class frmCalendarioDetalles extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frmcalendariodetalles);

        Bundle extras = getIntent().getExtras();
        String evento = "";
        if (extras != null) {
            evento = extras.getString("evento", "");
        }

        // finish() does not stop onCreate, so the toolbar and the empty text are still set before
        // the screen closes.
        if (evento.isEmpty())
            finish();

        Configuration.backToolBar(this);

        TextView txtCalendarioDetalle = findViewById(R.id.txtCalendarioDetalle);
        txtCalendarioDetalle.setText(evento);
    }
}

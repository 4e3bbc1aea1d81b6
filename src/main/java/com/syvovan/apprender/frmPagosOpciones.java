/*
 * Payment menu: one button opens frmPagos to upload a receipt, and another opens frmNavegador with
 * auxiliar set to pago_linea. Tutors also get a history button that opens frmNavegador with
 * historialpagos. Each handler sets auxiliar before its startActivity call.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class frmPagosOpciones extends AppCompatActivity {

    Context contexto = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmpagosopciones);

        Configuration.backToolBar(this);

        Button cmdHistorialPagos = findViewById(R.id.cmdHistorialPagos);

        // Non-tutors lose the history button entirely, the same rule frmPagos applies.
        if (Configuration.isTutor()) {

            cmdHistorialPagos.setOnClickListener(
                    (v) -> {
                        Configuration.auxiliar = "historialpagos";
                        startActivity(new Intent(contexto, frmNavegador.class));
                    }
            );
        }
        else cmdHistorialPagos.setVisibility(View.GONE);

        Button cmdEnviarComprobante = findViewById(R.id.cmdEnviarComprobante);
        cmdEnviarComprobante.setOnClickListener(
                (v) -> {
                    startActivity(new Intent(contexto, frmPagos.class));
                }
        );

        Button cmdPagoLinea = findViewById(R.id.cmdPagoLinea);
        cmdPagoLinea.setOnClickListener(
                (v) -> {

                    // This value is what separates the online payment page from the history page,
                    // which also opens frmNavegador.
                    Configuration.auxiliar = "pago_linea";

                    startActivity(new Intent(contexto, frmNavegador.class));

                }
        );

    }

}

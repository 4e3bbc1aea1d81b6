/*
 * Menu screen with a back toolbar and two buttons: one opens the school calendar view
 * (frmCalendarioEscolar) and the other opens calendar administration (frmCalendarioAdministrar),
 * each started as a new activity on top of this one.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class frmCalendarioOpciones extends AppCompatActivity {
    Context contexto = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmcalendarioopciones);
        Configuration.backToolBar(this);

        findViewById(R.id.cmdCalendarioVer).setOnClickListener(view -> {
            Intent intent = new Intent(contexto, frmCalendarioEscolar.class);
            startActivity(intent);
        });
        findViewById(R.id.cmdCalendarioAdministrar).setOnClickListener(view -> {
            Intent intent = new Intent(contexto, frmCalendarioAdministrar.class);
            startActivity(intent);
        });
    }
}

/*
 * Task menu with two buttons: one opens the task list frmTareas and closes this menu, the other
 * opens frmNavegador after setting shared Configuration fields.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class frmTareasMenu extends AppCompatActivity {
    Context contexto = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmtareasmenu);
        Configuration.backToolBar(this);

        final Button cmdNuevo = findViewById(R.id.cmdTareasNuevo);
        cmdNuevo.setOnClickListener(v -> {
            Configuration.jsonArray = null; // a list left by another screen (e.g. notices) must not be shown as tasks
            startActivity(new Intent(contexto, frmTareas.class));
            // The menu is finished, so going back from the list skips it.
            finish();
        });

        final Button cmdConsulta = findViewById(R.id.cmdTareasConsulta);
        cmdConsulta.setOnClickListener(v -> {
            // These shared fields are set just before the launch, overwriting values left by other
            // screens.
            Configuration.urlAuxiliar = "";
            Configuration.auxiliar = "profesor_tareas";
            startActivity(new Intent().setClass(contexto, frmNavegador.class));
        });
    }
}

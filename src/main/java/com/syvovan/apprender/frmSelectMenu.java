/*
 * Lets the user choose between the classic menu and the side menu. Both buttons call selectMenu,
 * which saves the choice, sets Configuration.nuevoMenu and opens the matching main screen in a
 * fresh task.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class frmSelectMenu extends AppCompatActivity {

    Context contexto=this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmselectmenu);

        Button cmdClasico = this.findViewById(R.id.cmdClasico);
        cmdClasico.setOnClickListener(v -> {
            selectMenu("false");
        });

        Button cmdLateral = this.findViewById(R.id.cmdLateral);
        cmdLateral.setOnClickListener(v -> {
            selectMenu("true");
        });
    }

    /**
     * The choice is stored as the text "true" or "false" under "menuNuevo", the same key frmSplash
     * reads at start.
     */
    private void selectMenu(String selectMenu){
        Configuration.getUpdateConfiguracion(contexto, "menuNuevo", selectMenu);
        Configuration.nuevoMenu = selectMenu.equalsIgnoreCase("true");

        Intent intent;

        if (Configuration.nuevoMenu) {
            intent = new Intent().setClass(contexto, frmPrincipalNuevo.class);
        } else {
            intent = new Intent().setClass(contexto, frmPrincipal.class);
        }
        // CLEAR_TASK together with NEW_TASK drops the existing back stack, so Back from the main
        // screen does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK |  Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);
        finish();
    }
}

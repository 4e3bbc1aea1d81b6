/*
 * Menu screen with three buttons. "Add" and "Express" both open frmAutorizacionesAgregar and
 * differ only in the static Configuration.isExpress flag set before the launch, which that screen
 * reads. "View" opens frmAutorizacionesVer.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class frmAutorizaciones extends AppCompatActivity{
    Context contexto = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmautorizaciones);
        Configuration.backToolBar(this);

        Button cmdAgregar = findViewById(R.id.cmdAgregar);
        cmdAgregar.setOnClickListener(v -> {
            Intent intent = new Intent(contexto, frmAutorizacionesAgregar.class);
            // The flag has to be reset to false here, since an earlier Express tap may have left
            // it true.
            Configuration.isExpress = false;
            startActivity(intent);
        });

        Button cmdVer = findViewById(R.id.cmdVer);
        cmdVer.setOnClickListener(v -> {
            Intent intent = new Intent(contexto, frmAutorizacionesVer.class);
            startActivity(intent);
        });

        Button cmdExpress = findViewById(R.id.cmdExpress);
        cmdExpress.setOnClickListener(v -> {
            Intent intent = new Intent(contexto, frmAutorizacionesAgregar.class);
            Configuration.isExpress = true;
            startActivity(intent);
        });
    }


}

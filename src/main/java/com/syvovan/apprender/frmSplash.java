/*
 * Shows the splash layout, loads the saved menu choice into Configuration.nuevoMenu and calls
 * Configuration.getToken. After Configuration.SPLASH_SCREEN_DELAY milliseconds, a timer opens the
 * login screen or one of the two main screens, then finishes the splash.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class frmSplash extends AppCompatActivity {

    Context contexto=this;
    // Cancelled when the splash is destroyed, so a splash left early opens nothing later.
    private final Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmsplash);

        // Any saved value other than "true", in any letter case, selects the classic menu.
        Configuration.nuevoMenu = Configuration.getConfiguracion(contexto, "menuNuevo").getValor().equalsIgnoreCase("true");

        Configuration.getToken();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Intent intent;
                if(Configuration.login) {
                    if (Configuration.nuevoMenu) {
                        intent = new Intent().setClass(contexto, frmPrincipalNuevo.class);
                    } else {
                        intent = new Intent().setClass(contexto, frmPrincipal.class);
                    }
                }
                else{
                    intent = new Intent().setClass(contexto, frmLogin.class);
                }
                // Only NEW_TASK and TASK_ON_HOME are set, with no CLEAR_TASK; the finish() call
                // that follows removes the splash itself.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                startActivity(intent);
                finish();
            }
        };

        timer.schedule(timerTask, Configuration.SPLASH_SCREEN_DELAY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }
}

package com.syvovan.apprender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.Servidor;

/**
 * The start: the app run in its host (Robolectric) from the manifest's launcher against the web-service stand-in.
 * It does the host's part only: starts the stand-in and points the app at it, installs the Firebase provider,
 * launches the launcher activity, lets the app's own timers run, starts each activity the app asks for and saves
 * a screenshot of each under target/start/. With -Dstart.usuario and -Dstart.contrasena it types them on the
 * login screen and presses its button, and with -Dstart.menu=clasico|lateral it presses that choice on the menu
 * selection screen, as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Servidor ws = Servidor.iniciar(Integer.getInteger("start.port", 8095));
        System.setProperty("apprender.ws", ws.url());
        try {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.syvovan.apprender.firebaseinitprovider");
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            String usuario = System.getProperty("start.usuario");
            String menu = System.getProperty("start.menu");
            Activity activity = null;
            for (int n = 1; intent != null && n <= 8; n++) {
                activity = lanzar(intent);
                System.out.println("start: screen " + n + " " + activity.getClass().getSimpleName()
                        + " -> " + guardar(activity, n + "-" + activity.getClass().getSimpleName()));
                if (activity instanceof frmLogin && usuario != null) {
                    ((EditText) activity.findViewById(R.id.txtCorreo)).setText(usuario);
                    ((EditText) activity.findViewById(R.id.txtContrasena)).setText(System.getProperty("start.contrasena", ""));
                    activity.findViewById(R.id.cmdIngresar).performClick();
                    usuario = null;
                }
                if (activity instanceof frmSelectMenu && menu != null) {
                    activity.findViewById(menu.equals("lateral") ? R.id.cmdLateral : R.id.cmdClasico).performClick();
                    menu = null;
                }
                intent = siguiente(activity);
            }
            System.out.println("start: reached " + (activity == null ? "nothing" : activity.getClass().getName()));
        } finally {
            ws.detener();
        }
    }

    static Activity lanzar(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(clase, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits (up to 5 s of real time, for timers and server calls) for the next activity the app starts. */
    static Intent siguiente(Activity activity) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) return intent;
            Thread.sleep(20);
        }
        return null;
    }

    static File guardar(Activity activity, String nombre) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        File archivo = new File(dir, nombre + ".png");
        try (FileOutputStream out = new FileOutputStream(archivo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return archivo;
    }
}

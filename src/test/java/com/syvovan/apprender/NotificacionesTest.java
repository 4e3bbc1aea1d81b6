/*
 * Plays the push server for the app's messaging service by calling MyAndroidFirebaseMsgService
 * directly with RemoteMessage bundles. One test checks that only a message with notification
 * fields posts a notification, and that tapping it opens frmSplash. The other swaps
 * FirebaseMessaging for the TemasFcm shadow to record the topic a new token subscribes to.
 */
package com.syvovan.apprender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.syvovan.apprender.firebase.MyAndroidFirebaseMsgService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Push: the host plays the push server and hands the app's messaging service what it would deliver. */
public class NotificacionesTest extends PruebaApp {
    @Test
    public void laNotificacionRecibidaSeMuestraYAbreElSplash() throws PendingIntent.CanceledException {
        // The login screen's start creates the notification channel, which the posted notification
        // must name.
        Robolectric.buildActivity(frmLogin.class).setup(); // the app's start, which creates the channel
        MyAndroidFirebaseMsgService servicio = Robolectric.buildService(MyAndroidFirebaseMsgService.class).create().get();
        NotificationManager nm = contexto().getSystemService(NotificationManager.class);

        Bundle soloDatos = new Bundle();
        soloDatos.putString("tipo", "A");
        // A data-only bundle, with no "gcm.n." notification keys, must post nothing.
        servicio.onMessageReceived(new RemoteMessage(soloDatos));
        assertEquals(0, shadowOf(nm).size());

        Bundle push = new Bundle();
        // These "gcm.n." keys are how FCM carries notification fields in the bundle, so the
        // message gets a notification part.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Suspensión de clases");
        push.putString("gcm.n.body", "El viernes no habrá clases.");
        servicio.onMessageReceived(new RemoteMessage(push));
        // The notification is expected under id 1.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(Configuration.channel_id, n.getChannelId());
        assertNotNull(nm.getNotificationChannel(Configuration.channel_id));
        assertEquals("Suspensión de clases", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("El viernes no habrá clases.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notificacion, n.getSmallIcon().getResId());

        // Sending the content intent plays a tap; the next activity started from the application
        // must be frmSplash.
        n.contentIntent.send();
        Intent abre = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(frmSplash.class.getName(), abre.getComponent().getClassName());
    }

    /**
     * instrumentedPackages lets Robolectric shadow the library class, so subscribeToTopic reaches
     * TemasFcm.
     */
    @Test
    @Config(shadows = NotificacionesTest.TemasFcm.class, instrumentedPackages = "com.google.firebase.messaging")
    public void unTokenNuevoSuscribeAlTema() {
        // The list is static and outlives each test, so it is emptied first.
        TemasFcm.temas.clear();
        Robolectric.buildService(MyAndroidFirebaseMsgService.class).create().get().onNewToken("token-nuevo");
        assertEquals(Arrays.asList("Android-apprender"), TemasFcm.temas);
    }

    /** FCM's side of a topic subscription (the host's part; Play services are absent here): records the topics asked for. */
    @Implements(FirebaseMessaging.class)
    public static class TemasFcm {
        /**
         * Static because the shadow is tied to the library's instance, which the test never holds.
         */
        static final List<String> temas = new ArrayList<>();

        @Implementation
        protected Task<Void> subscribeToTopic(String tema) {
            temas.add(tema);
            // A completed task, so the caller sees the subscription succeed.
            return Tasks.forResult(null);
        }
    }
}

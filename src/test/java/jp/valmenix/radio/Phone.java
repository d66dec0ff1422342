package jp.valmenix.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import jp.welleno.service.PlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the phone's part for the app under Robolectric: launches it from the manifest's launcher
 * intent and hands each service intent it starts to PlayerService, as the system would.
 * Run alone ("mvn test -Dtest=Phone"), it starts the app and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static ServiceController<PlayerService> service;
    private static ActivityController<? extends Activity> activity;
    private static int startId;

    public static Activity launch(Bundle extras) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        activity = Robolectric.buildActivity(type, intent).setup();
        deliverServices();
        return activity.get();
    }

    /** Runs the started services' requests and the main looper's tasks until none is left. */
    public static PlayerService deliverServices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        return service == null ? null : service.get();
    }

    /** Closes the activity and lets go of the static player, which outlives a test. */
    public static void finish() {
        if (activity != null) {
            activity.destroy();
            activity = null;
        }
        if (PlayerService.player != null) {
            PlayerService.player.release();
            PlayerService.player = null;
        }
        service = null;
        ShadowRecordingWebView.loadedUrls.clear();
    }

    @After
    public void tearDown() {
        finish();
    }

    @Test
    public void start() throws Exception {
        launch(null);
        for (String url : ShadowRecordingWebView.loadedUrls) {
            System.out.println("WebView loaded: " + url);
        }
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            System.out.println("Notification posted: " + posted.getId());
        }
        if (service != null) {
            System.out.println("PlayerService in the foreground with notification "
                    + shadowOf(service.get()).getLastForegroundNotificationId()
                    + ", player " + (PlayerService.player != null ? "built" : "none"));
        }
    }
}

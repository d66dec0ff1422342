/*
 * Handles two broadcast actions: a click sends PlayerService a start request, which the service
 * treats as a play-or-stop toggle, while a delete is only logged.
 */
package jp.welleno.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.welleno.service.PlayerService;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * These strings must match the actions set on intents aimed at this receiver, since onReceive
     * compares them with equals.
     */
    public static final String CLICK_NOTIFICATION = "click_notification";
    public static final String DELETE_NOTIFICATION = "delete_notification";

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();

        if (CLICK_NOTIFICATION.equals(action)) {
            Log.e("*NotificationReceiver", "CLICK_NOTIFICATION");
            Intent startIntent = new Intent(context, PlayerService.class);
            startIntent.putExtra(PlayerService.REQUEST_TYPE, PlayerService.REQUEST_PROCESS_START);
            context.startService(startIntent);
        } else if (DELETE_NOTIFICATION.equals(action)) {
            Log.e("*NotificationReceiver", "DELETE_NOTIFICATION");
        }

    }
}

/*
 * Hosts a Cordova web app and keeps a PlayerService in step with the network state and the
 * activity lifecycle. onCreate sets up Firebase and the Facebook SDK, registers a call-state
 * listener and a connectivity receiver, starts PlayerService and then loads the launch URL.
 * Network changes pass through onConnectedChanged, which uses the static streamSwich flag to
 * remember whether playback was running when the connection dropped. onStreemStop and
 * onStreemStart drive the page through JavaScript, and showNotification posts a notification that
 * reopens this activity.
 */
package jp.valmenix.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jp.welleno.receive.IncomingCallReceiver;
import jp.welleno.service.PlayerService;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    /**
     * Set in onCreate and never cleared, so getInstance returns null only before the first
     * onCreate.
     */
    private static MainActivity mainActivityInstance = null;
    public static MainActivity getInstance(){ return mainActivityInstance; }

    private BroadcastReceiver connectivityActionReceiver;
    /**
     * Last known connection state; seeding it in onCreate makes onConnectedChanged ignore a first
     * broadcast that reports the same state.
     */
    private boolean connected = false;
    /**
     * Static, so the flag outlives any single activity instance; true means the next reconnect
     * sends a start request.
     */
    private static boolean streamSwich = false;
    IncomingCallReceiver myPhoneStateListener;

    TelephonyManager manager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(getApplicationContext());
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(this);
        setTheme(R.style.AppTheme);

        Bundle bundle = getIntent().getExtras();
        // With cdvStartInBackground set, the task goes to the back, but the rest of the setup
        // still runs.
        if(bundle != null && bundle.getBoolean("cdvStartInBackground", false)){
            this.moveTaskToBack(true);
        }

        myPhoneStateListener = new IncomingCallReceiver(MainActivity.this);
        manager = (TelephonyManager) MainActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state events go to the IncomingCallReceiver built with this activity; onDestroy
        // turns them off with LISTEN_NONE.
        manager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        mainActivityInstance = this;
        //現在のネットワーク接続状態を取得する
        ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
        connected = (networkInfo != null && networkInfo.isConnected());
        // Each broadcast re-reads the active network from the captured ConnectivityManager instead
        // of using the intent extras.
        connectivityActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo activeNetwork = connectionManager.getActiveNetworkInfo();
                onConnectedChanged(activeNetwork != null && activeNetwork.isConnected());
            }
        };
        registerReceiver(connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        Intent i = new Intent(this, PlayerService.class);
        // Started without a REQUEST_TYPE extra.
        startService(i);

        closeAndroidPDialog();

        loadUrl(this.launchUrl);//起動！

    }

    /**
     * Uses reflection to set the field mHiddenApiWarningShown to true on the current
     * ActivityThread; the first block only looks up a constructor and makes it accessible. Each
     * block catches and prints its own exception, so a failure never stops onCreate.
     */
    private void closeAndroidPDialog(){
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isConnected(){
        return this.connected;
    }

    /**
     * Example: connected is true and the player is playing when the network drops, so value is
     * false, streamSwich becomes true and a stop request goes out; on reconnect streamSwich is
     * true, so a start request is sent.
     */
    private void onConnectedChanged(boolean value)
    {
        // Repeated broadcasts with an unchanged state return here and send no intent.
        if (value == connected) return;
        connected = value;

        Context context = getApplicationContext();
        Intent intent = new Intent(context, PlayerService.class);

        if (connected)
        {
            Log.d("onConnectedChanged", "Connect");
            if (streamSwich)
            {
                intent.putExtra(PlayerService.REQUEST_TYPE, PlayerService.REQUEST_PROCESS_START);
                streamSwich = true;
            }
        }
        else
        {
            // When nothing was playing, clearing the flag keeps a later reconnect from starting
            // playback.
            if (!PlayerService.getPlayerStatus())
            {
                streamSwich = false;
            }
            else
            {
                Log.d("onConnectedChanged", "CLOSE");
                //再生中の場合は一度ストップする
                streamSwich = true;
                // A stop request ends playback. streamSwich records that it was playing, so the
                // connected branch can send a start request later.
                intent.putExtra(PlayerService.REQUEST_TYPE, PlayerService.REQUEST_ACTION_STOP);
            }
        }
        // Sent in every changed case, even when no REQUEST_TYPE extra was added, for example on a
        // reconnect with streamSwich false.
        startService(intent);
    }

    @Override
    public void onStart()
    {
        Log.d("MainActivity", "onStart");
        super.onStart();
    }

    @Override
    public void onResume()
    {
        Log.d("MainActivity", "onResume");
        super.onResume();
    }

    @Override
    public void onPause()
    {
        Log.d("MainActivity", "onPause");
        super.onPause();
    }

    @Override
    public void onStop()
    {
        Log.d("MainActivity", "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        Log.d("MainActivity", "onDestroy");
        // Undoes the registrations made in onCreate before asking the service to stop.
        unregisterReceiver(connectivityActionReceiver);
        manager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        Intent intent = new Intent(getApplicationContext(), PlayerService.class);
        intent.putExtra(PlayerService.REQUEST_TYPE, PlayerService.REQUEST_ACTION_STOP);
        // Because the flag is static, a later instance's reconnect will request a start after this
        // stop.
        streamSwich = true;
        startService(intent);
        super.onDestroy();
    }
    /**
     * Runs two page functions in order: Wrep.startBtn, then WSocket.disconnect.
     */
    public void onStreemStop()
    {
        Log.d("MainActivity", "onStreemError");
        loadUrl("javascript:Wrep.startBtn()");
        loadUrl("javascript:WSocket.disconnect()");

    }
    /**
     * Mirror of onStreemStop: runs Wrep.stopBtn, then WSocket.open.
     */
    public void onStreemStart()
    {
        Log.d("MainActivity", "onStreemError");
        loadUrl("javascript:Wrep.stopBtn()");
        loadUrl("javascript:WSocket.open()");
    }

    public void showNotification(CharSequence message)
    {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // updates it in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = getNotificationBuilder(pendingIntent, message);

        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id NOTICE_ID makes each call replace the previous notification instead of adding
        // another.
        manager.notify(PlayerService.NOTICE_ID, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder(PendingIntent pendingIntent, CharSequence message)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentIntent(pendingIntent);
        builder.setTicker("WZBR");
        builder.setSmallIcon(R.drawable.start_icon);
        builder.setContentTitle("WZBR");
        builder.setContentText(message);
        // The timestamp is the moment of the call, so each replacement shows a fresh time.
        builder.setWhen(System.currentTimeMillis());
        return builder;
    }

}

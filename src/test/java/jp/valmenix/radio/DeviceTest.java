/*
 * Robolectric tests for the app's device-facing behaviour: connectivity broadcasts that stop and
 * restart playback, DeviceInfoPlugin actions reached through the Cordova bridge, the notification
 * the main activity posts, and a launch that starts in the background. Each test launches the app
 * through Phone, and tearDown calls Phone.finish so the static player and the recorded URLs do not
 * carry into the next test.
 */
package jp.valmenix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import jp.welleno.service.PlayerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Phone.finish();
    }

    /**
     * Makes Wi-Fi the active network in the given state, broadcasts the connectivity change and
     * idles the main looper so the receivers run. It then returns the next started service intent
     * without removing it from the queue, or null when the change started none, so a later
     * deliverServices still runs it.
     */
    private Intent networkChange(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).peekNextStartedService();
    }

    @Test
    public void networkLossStopsPlaybackAndReturnRestartsIt() throws Exception {
        Phone.launch(null);
        assertNotNull(PlayerService.player);

        // Losing the network must queue a stop request; -1 is only the default when REQUEST_TYPE
        // is missing.
        assertEquals(PlayerService.REQUEST_ACTION_STOP, networkChange(false).getIntExtra(PlayerService.REQUEST_TYPE, -1));
        Phone.deliverServices();
        assertNull(PlayerService.player);
        // With the player already gone, a second loss starts no service at all.
        assertNull(networkChange(false));

        // Getting the network back asks for a process start, and delivering that request builds a
        // new player.
        assertEquals(PlayerService.REQUEST_PROCESS_START, networkChange(true).getIntExtra(PlayerService.REQUEST_TYPE, -1));
        Phone.deliverServices();
        assertNotNull(PlayerService.player);
    }

    @Test
    public void getDeviceApplicationFlagsKnownLabelsAndListsAll() throws Exception {
        // Installs three packages with labels set directly through nonLocalizedLabel, so the
        // package manager reports them without resources.
        for (String label : new String[] {"Facebook", "Twitter", "Notes"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = "app." + label.toLowerCase();
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = label;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        Activity activity = Phone.launch(null);

        String reply = Bridge.exec(activity, "DeviceInfoPlugin", "getDeviceApplication", "[]");
        // The reply carries message framing before the JSON payload, so parsing starts at the
        // first brace.
        JSONObject dto = new JSONObject(reply.substring(reply.indexOf('{')));
        // With these three packages installed, keys 1 and 2 are true and key 3 is false.
        assertTrue(dto.getBoolean("1"));
        assertTrue(dto.getBoolean("2"));
        assertFalse(dto.getBoolean("3"));
        String all = dto.getJSONArray("all").toString();
        // WZBR is expected in the list too, although the test did not install it.
        for (String label : new String[] {"Facebook", "Twitter", "Notes", "WZBR"}) {
            assertTrue(all.contains("\"" + label + "\""));
        }
    }

    @Test
    public void getVersionAnswersManifestVersionName() throws Exception {
        Activity activity = Phone.launch(null);
        String reply = Bridge.exec(activity, "DeviceInfoPlugin", "getVersion", "[]");
        // Only the tail is checked: the version 1.0.0 preceded by s, as it appears in the encoded
        // reply.
        assertTrue(reply, reply.endsWith(" s1.0.0"));
    }

    @Test
    public void showNotificationPostsMessageThatOpensMainActivity() throws Exception {
        Phone.launch(null);
        MainActivity.getInstance().showNotification("On air");

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fetches the notification by the id the activity posts under; a null here fails on the
        // next line.
        Notification posted = shadowOf(notifications).getNotification(33333);
        assertEquals("WZBR", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("On air", posted.extras.getString(Notification.EXTRA_TEXT));
        posted.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startInBackgroundMovesTaskBackAndStillStartsPlayer() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("cdvStartInBackground", true);
        Activity activity = Phone.launch(extras);

        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertNotNull(PlayerService.player);
    }
}

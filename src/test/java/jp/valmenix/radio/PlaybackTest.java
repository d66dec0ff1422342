/*
 * Robolectric tests for starting and stopping playback through PlayerService requests, the page's
 * PlayerPlugin, phone call states, notification broadcasts, closing the activity, and the player's
 * own state changes and errors. Each check reads the URLs the WebView loaded, such as the
 * Wrep.startBtn and Wrep.stopBtn page updates, together with the static PlayerService.player,
 * which the tests expect to be null after a stop.
 */
package jp.valmenix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.List;

import jp.welleno.service.PlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final List<String> page = ShadowRecordingWebView.loadedUrls;
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Phone.launch(null);
        assertNotNull(PlayerService.player);
        // Clearing the list after the launch leaves only the URLs loaded during the test itself.
        page.clear();
    }

    @After
    public void tearDown() {
        Phone.finish();
    }

    /**
     * Starts PlayerService with the given REQUEST_TYPE and delivers the request at once, so the
     * player state is settled on return.
     */
    private void request(int requestType) {
        app.startService(new Intent(app, PlayerService.class).putExtra(PlayerService.REQUEST_TYPE, requestType));
        Phone.deliverServices();
    }

    @Test
    public void pagePlayPluginTogglesPlayback() throws Exception {
        // Keeps the running service object, which stays readable after Phone drops its controller
        // once the service stops itself.
        PlayerService playing = Phone.deliverServices();

        // Playback is already running from setUp, so the first start call stops it and the second
        // starts it again.
        Bridge.exec(activity, "PlayerPlugin", "start", "[]");
        Phone.deliverServices();
        assertNull(PlayerService.player);
        assertTrue(page.contains("javascript:Wrep.startBtn()"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(PlayerService.NOTICE_ID));
        assertTrue(shadowOf(playing).isStoppedBySelf());

        page.clear();
        Bridge.exec(activity, "PlayerPlugin", "start", "[]");
        Phone.deliverServices();
        assertNotNull(PlayerService.player);
        assertEquals("javascript:Wrep.stopBtn()", page.get(0));
    }

    @Test
    public void everyCallStateStopsPlayback() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK,
                TelephonyManager.CALL_STATE_IDLE}) {
            // Playback is restarted before each state, so every state, idle included, is checked
            // against a running player.
            if (PlayerService.player == null) {
                request(PlayerService.REQUEST_PROCESS_START);
            }
            shadowOf(telephony).setCallState(state);
            // The intent is peeked rather than taken, so deliverServices below still runs the stop
            // request.
            Intent sent = shadowOf(app).peekNextStartedService();
            assertEquals(PlayerService.REQUEST_ACTION_STOP, sent.getIntExtra(PlayerService.REQUEST_TYPE, -1));
            Phone.deliverServices();
            assertNull(PlayerService.player);
        }
    }

    @Test
    public void recreatedActivityStopsOnceForACall() throws Exception {
        // Finishing and launching again creates two activities in this test, yet one ringing call
        // must start exactly one service.
        Phone.finish();
        Phone.launch(null);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationClickTogglesAndDeleteStartsNothing() {
        app.sendBroadcast(new Intent("delete_notification"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedService());

        // Clicks toggle playback: the first stops the player started in setUp, and the second
        // starts it again.
        app.sendBroadcast(new Intent("click_notification"));
        Phone.deliverServices();
        assertNull(PlayerService.player);
        app.sendBroadcast(new Intent("click_notification"));
        Phone.deliverServices();
        assertNotNull(PlayerService.player);
    }

    @Test
    public void closingActivitySendsStopRequest() {
        // Destroying the activity must leave a stop request as the next started service.
        Phone.finish();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.REQUEST_ACTION_STOP, sent.getIntExtra(PlayerService.REQUEST_TYPE, -1));
    }

    @Test
    public void stateChangeTellsPageStreamStarted() {
        // The page list was cleared in setUp, so the stopBtn URL checked below comes from the
        // state change made here.
        PlayerService.player.setPlayWhenReady(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.contains("javascript:Wrep.stopBtn()"));
    }

    @Test
    public void playbackErrorReleasesPlayer() throws Exception {
        // Waits for the player to be released on its own for up to 400 rounds. Each round moves
        // the main looper 500 ms forward and sleeps 20 ms of real time, so the wait is at most 200
        // s of looper time and 8 s of sleep.
        for (int i = 0; i < 400 && PlayerService.player != null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertNull(PlayerService.player);
        assertTrue(page.contains("javascript:Wrep.startBtn()"));
    }

    @Test
    public void stopRequestWithoutPlayerStillShowsStartButton() {
        // The first stop releases the player; the second finds no player and must still send the
        // start button as its first page update.
        request(PlayerService.REQUEST_ACTION_STOP);
        assertNull(PlayerService.player);
        page.clear();
        request(PlayerService.REQUEST_ACTION_STOP);
        assertEquals("javascript:Wrep.startBtn()", page.get(0));
    }
}

/*
 * Robolectric test that a single launch loads the page first, builds the player, sends the stopBtn
 * page update and runs PlayerService in the foreground under its notice id.
 */
package jp.valmenix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import jp.welleno.service.PlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        Phone.finish();
    }

    @Test
    public void launchLoadsPageStartsPlayerAndPostsNotification() throws Exception {
        Phone.launch(null);
        // The launch has already delivered the pending requests, so this call only returns the
        // service that is running.
        PlayerService service = Phone.deliverServices();

        assertEquals("file:///android_asset/www/index.html", ShadowRecordingWebView.loadedUrls.get(0));
        assertNotNull(PlayerService.player);
        assertTrue(ShadowRecordingWebView.loadedUrls.contains("javascript:Wrep.stopBtn()"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(PlayerService.NOTICE_ID));
        // The notification the manager holds must be the same one the service went to the
        // foreground with.
        assertEquals(PlayerService.NOTICE_ID, shadowOf(service).getLastForegroundNotificationId());
    }
}

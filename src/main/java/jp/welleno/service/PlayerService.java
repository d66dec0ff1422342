/*
 * Runs radio playback as a started service around one static ExoPlayer, driven by an int request
 * extra. A start request goes through startPlayer, which builds and prepares a player if none
 * exists and otherwise releases it, then attaches a media notification that moves the service into
 * the foreground. A stop request releases the player. releasePlayer is the shared teardown, also
 * reached from errors, onDestroy and notification dismissal, and it always reports a stop to
 * MainActivity.
 */
package jp.welleno.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;

import jp.valmenix.radio.MainActivity;
import jp.valmenix.radio.R;

public class PlayerService extends Service implements Player.EventListener {
    /**
     * Extra key read by onStartCommand; its value selects one of the two request codes below, and
     * any other value falls through the switch with no action.
     */
    public static final String REQUEST_TYPE = "requestType";
    public static final int REQUEST_PROCESS_START = 0;
    public static final int REQUEST_ACTION_STOP = 1;
    /**
     * Buffer thresholds in milliseconds: the player keeps between 15000 and 50000 ms buffered,
     * needs 2500 ms before first starting and 5000 ms after running dry before resuming.
     */
    private static final int MIN_BUFFER_DURATION = 15000;
    private static final int MAX_BUFFER_DURATION = 50000;
    private static final int MIN_PLAYBACK_START_BUFFER = 2500;
    private static final int MIN_PLAYBACK_RESUME_BUFFER = 5000;
    /**
     * Static and public, so the player outlives each onStartCommand call; null means nothing is
     * playing, which getPlayerStatus and the start/stop toggle both rely on.
     */
    public static SimpleExoPlayer player = null;
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private PlayerNotificationManager playerNotificationManager = null;
    private DataSource.Factory mediaDataSourceFactory;
    private Handler mainHandler;
    public static final int NOTICE_ID = 33333;
    public static String PLAY_STATUS;
    private final String STREAMING_URL = "http://stream.radio.example/stream";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("PlayerService service", "IBinder");
        return null;
    }

    @Override
    public void onCreate() {
        Log.d("PlayerService service", "onCreate");
        super.onCreate();
    }

    /**
     * Returns a {@link DataSource.Factory}.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return new DefaultDataSourceFactory(
                this, Util.getUserAgent(this, "RadioPlayer"), useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    public static boolean getPlayerStatus() {
        return (player != null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent is treated as a start request instead of failing on getIntExtra.
            int requestType = intent != null ? intent.getIntExtra(REQUEST_TYPE, REQUEST_PROCESS_START) : REQUEST_PROCESS_START;
            switch (requestType) {
                case REQUEST_PROCESS_START:
                    // 再生中でなければ開始、再生中なら停止する
                    startPlayer();

                    // The channel id is the app_name resource id written as a decimal string, and
                    // the manager below passes the same string, so the notification lands on this
                    // channel.
                    NotificationUtil.createNotificationChannel(
                            this,
                            String.valueOf(R.string.app_name),
                            R.string.app_name,
                            R.string.app_name,
                            NotificationUtil.IMPORTANCE_LOW);

                    // custom notification and background service
                    playerNotificationManager = new PlayerNotificationManager(this,
                            String.valueOf(R.string.app_name),
                            NOTICE_ID,
                            new PlayerNotificationManager.MediaDescriptionAdapter() {
                                @Override
                                public String getCurrentContentTitle(Player player) {
                                    // Reads the "radio_name" extra and uses its value as the key
                                    // of a second extra, so the title is the extra named by
                                    // "radio_name"; the content text uses the same lookup.
                                    return intent.getStringExtra(intent.getStringExtra("radio_name"));
                                }

                                @Nullable
                                @Override
                                public String getCurrentContentText(Player player) {
                                    return intent.getStringExtra(intent.getStringExtra("radio_name"));
                                }

                                @Nullable
                                @Override
                                public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                                    return BitmapFactory.decodeResource(PlayerService.this.getResources(), R.drawable.icon);
                                }

                                @Nullable
                                @Override
                                public PendingIntent createCurrentContentIntent(Player player) {
                                    return null;
                                }
                            },
                            new PlayerNotificationManager.NotificationListener() {
                                @Override
                                public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                                    // Posting the notification promotes the service to the
                                    // foreground under that notification, keeping playback alive
                                    // while the app is in the background.
                                    startForeground(notificationId, notification);
                                }

                                @Override
                                public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                                    // Stopping the service on cancellation leads to onDestroy,
                                    // which releases the player.
                                    stopSelf();
                                }
                            }
                    );

                    playerNotificationManager.setPlayer(player);
                    break;
                case REQUEST_ACTION_STOP:
                    releasePlayer();
                    break;
            }
        } catch (Exception ex) {
            // Any failure while handling a request reports a stop to MainActivity and tears the
            // player down; releasePlayer then reports the stop again from its finally block.
            MainActivity.getInstance().onStreemStop();
            releasePlayer();
        }
        return Service.START_NOT_STICKY;
    }

    private void startPlayer() {
        Log.d("PlayerService service", "startPlayer");
        try {
            if (null == player) {
                Log.d("PlayerService", "start proc");

                // The user agent is built from this app's visible label; the load control that
                // follows uses an allocator that trims on reset, with 16-byte segments.
                DefaultHttpDataSourceFactory factory = new DefaultHttpDataSourceFactory(
                        Util.getUserAgent(this, getApplicationInfo().loadLabel(getPackageManager()).toString())
                );

                // C.LENGTH_UNSET leaves the byte target unset, and time thresholds take
                // precedence over size thresholds.
                DefaultLoadControl defaultLoadControl = new DefaultLoadControl.Builder().
                        setAllocator(new DefaultAllocator(true, 16)).
                        setBufferDurationsMs(MIN_BUFFER_DURATION, MAX_BUFFER_DURATION,
                                MIN_PLAYBACK_START_BUFFER, MIN_PLAYBACK_RESUME_BUFFER).
                        setTargetBufferBytes(C.LENGTH_UNSET).
                        setPrioritizeTimeOverSizeThresholds(true).createDefaultLoadControl();

                ProgressiveMediaSource progressiveMediaSource = new ProgressiveMediaSource
                        .Factory(factory)
                        .createMediaSource(Uri.parse(STREAMING_URL));
                player = new SimpleExoPlayer.Builder(this).setLoadControl(defaultLoadControl).build();
                player.addListener(this);
                player.prepare(progressiveMediaSource);
                player.setPlayWhenReady(true);
                // MainActivity hears of the start at once, before any audio is buffered;
                // onPlayerStateChanged repeats it on later state changes.
                MainActivity.getInstance().onStreemStart();
            } else {
                // 2回目以降来たときは停止を行う
                Log.d("PlayerService", "stop proc");
                releasePlayer();

            }
        } catch (Exception e) {
            Log.e("PlayerService", e.getMessage(), e);
            // Any failure while building or preparing falls back to a full release, so the static
            // field does not keep a partly set up player.
            releasePlayer();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("PlayerService service", "onDestroy");
        releasePlayer();
    }

    public void releasePlayer() {
        try {
            // Because of this check, a stop when nothing plays only reaches the finally block.
            if (null != player) {
                player.release();
                player = null;
                super.onDestroy();
                playerNotificationManager.setPlayer(null);
            }
        } catch (Exception e) {
            // If release throws, player is still cleared, so the next start request builds a new
            // instance instead of toggling to stop.
            player = null;
        } finally {
            // Runs on every call, even when player was already null, so MainActivity hears a stop
            // each time.
            MainActivity.getInstance().onStreemStop();
        }
    }


    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.d("PlayerService", "onTracksChanged");
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d("PlayerService", "onLoadingChanged");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d("PlayerService", "onPlayerStateChanged");
        // Fires on each playback state change, buffering and ended included, and every one while a
        // player exists reports a start to MainActivity.
        if (null != player) {
            MainActivity.getInstance().onStreemStart();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.d("PlayerService", "onPlayerError");
        // Any playback error ends in a full release, so the next start request builds a fresh
        // player.
        releasePlayer();
    }
}

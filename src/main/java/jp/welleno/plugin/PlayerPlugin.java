/*
 * Starts PlayerService with a start request whenever the web layer calls this plugin, whatever the
 * action or arguments. The service treats that request as a toggle, so a second call stops
 * playback.
 */
package jp.welleno.plugin;

import android.app.Activity;
import android.content.Intent;

import jp.welleno.service.PlayerService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PlayerPlugin extends CordovaPlugin {
    /**
     * 端末からのアクション要求に対応
     *
     * @param action リクエストされたアクション
     * @param args   入力データ
     * @param cbc    コールバックを呼び出す対象
     * @return サービス起動に成功したら true
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cbc) throws JSONException {
        try {
            Activity activity = this.cordova.getActivity();
            Intent intent = new Intent(activity.getApplicationContext(), PlayerService.class);
            intent.putExtra(PlayerService.REQUEST_TYPE, PlayerService.REQUEST_PROCESS_START);
            activity.startService(intent);
            return true;
        } catch (Exception e) {
            // If starting the service throws, the callback receives the service's static
            // PLAY_STATUS string and Cordova gets false.
            cbc.error(PlayerService.PLAY_STATUS);
            return false;
        }
    }
}

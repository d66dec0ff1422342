/*
 * Listens for telephony call-state changes and stops playback on each of the idle, off-hook and
 * ringing states. It does this by starting PlayerService with a stop request, built from the
 * context passed to the constructor.
 */
package jp.welleno.receive;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import jp.welleno.service.PlayerService;

public class IncomingCallReceiver extends PhoneStateListener {
    Context ctx = null;

    public IncomingCallReceiver(Context context) {
        super();
        // コンストラクタ
        ctx = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // One intent is built up front and only gets its request extra inside a matched case; any
        // other state value leaves it unsent.
        Intent intent = new Intent(this.ctx, PlayerService.class);
        super.onCallStateChanged(state, incomingNumber);
        switch (state) {
            // Idle also sends stop, so nothing here restarts playback once a call ends.
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d("IncomingCallReceiver", "CALL_STATE_IDLE");
                intent.putExtra(PlayerService.REQUEST_TYPE, PlayerService.REQUEST_ACTION_STOP);
                this.ctx.startService(intent);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d("IncomingCallReceiver", "CALL_STATE_OFFHOOK");
                intent.putExtra(PlayerService.REQUEST_TYPE, PlayerService.REQUEST_ACTION_STOP);
                this.ctx.startService(intent);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d("IncomingCallReceiver", "CALL_STATE_RINGING");
                intent.putExtra(PlayerService.REQUEST_TYPE, PlayerService.REQUEST_ACTION_STOP);
                this.ctx.startService(intent);
                break;
        }
        super.onCallStateChanged(state, incomingNumber);
    }
}

/*
 * Starts CallBackService once the device finishes booting; any other action is only logged.
 */
package com.welnerex.forcallback_free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DEBUG","onReceive");
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startService(new Intent(context, CallBackService.class));
            Log.d("DEBUG","onReceiveOK");
            Log.v(getClass().getName(), "Service started while device boot completed.");
        }
    }
}

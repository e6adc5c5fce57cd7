/*
 * Each received broadcast starts AfterDeviceBootService through startService; only the broadcast's
 * action is copied onto the new intent, not its extras or data.
 */
package ru.talvovan.app_288000042592.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts AfterDeviceBootService with the boot action it gets. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, AfterDeviceBootService.class).setAction(intent.getAction()));
    }
}

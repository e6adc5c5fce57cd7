/*
 * Started service that acts only on boot-completed or reboot intents. It starts another service
 * through ServiceHelper, then shows notification 6 through SubscriptionManager if the stored flag
 * "load_with_device_ini_param" is set. Any other action is only logged. onBind returns null, so
 * the service cannot be bound.
 */
package ru.talvovan.app_288000042592.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import text.StringUtils;

import helpers.Utils;

import util.Logger;
import app.animation.PreferenceStore;
import core.ServiceHelper;
import app.animation.SubscriptionManager;

public class AfterDeviceBootService extends Service {

     @Override
     public IBinder onBind(Intent intent) {
          return null;
     }

     @Override
     public void onDestroy() {
          super.onDestroy();
          Logger.info("BOOT", "AfterDeviceBootService destroyed");
     }

     @Override
     public int onStartCommand(Intent intent, int flags, int startId) {
          try {
               // A null intent is handled like an unrecognised action, and the method logs its
               // action as "null".
               String action = intent != null ? intent.getAction() : null;
               if(action != null && (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_REBOOT))) {
                    Logger.info("BOOT", "AfterDeviceBootService Started ");

                    Logger.debug("adbs after device boot run");
                    ServiceHelper.startService(this, "service.afterDeviceBootService", true, true);
                    // The flag defaults to false when absent, so the notification is skipped
                    // unless the flag was stored as true.
                    boolean load_with_device_ini_param = PreferenceStore.getBoolean(system.AppSettings.PREFS_FILE, "load_with_device_ini_param", false, true);
                    if(load_with_device_ini_param) {
                         Utils.log("BOOT", "create notification from service");

                         SubscriptionManager manager = SubscriptionManager.getInstance();
                         manager.showNotification(6, null);
                    }
               } else {
                    Logger.info("BOOT", "AfterDeviceBootService not started action=" + StringUtils.orDefault(action, "null"));
               }
          } catch(Exception e) {
               Logger.logException(e);
               Logger.error("BOOT", "AfterDeviceBootService.onStartCommand except", e);
          }
          // The superclass default start mode is returned in every branch, even after a caught
          // exception.
          return super.onStartCommand(intent, flags, startId);
     }
}

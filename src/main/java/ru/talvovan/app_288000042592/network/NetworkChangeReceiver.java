/*
 * On each broadcast, builds one log line that lists every network the ConnectivityManager reports,
 * appends the AccountHelper summary, and logs it under the "NCR" tag. Utils.isSdkAtLeast(21) picks
 * the path: one path asks for each Network's NetworkInfo, the other walks the getAllNetworkInfo
 * array. Exceptions raised in the body are logged rather than propagated to the caller.
 */
package ru.talvovan.app_288000042592.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import util.AccountHelper;
import helpers.Utils;

import util.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {

     @Override
     public void onReceive(final Context context, final Intent intent) {
          try {
               // Every branch only appends to this builder, so each broadcast ends in exactly one
               // log call.
               StringBuilder sb = new StringBuilder();

               ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
               if(connManager != null) {
                    if(Utils.isSdkAtLeast(21)) {
                         Network[] networks = connManager.getAllNetworks();
                         if(networks != null && networks.length > 0) {
                              for(int i=0; i<networks.length; i++) {
                                   NetworkInfo info = connManager.getNetworkInfo(networks[i]);
                                   // Entries have no separator between them, so two networks where
                                   // the second has no info give "network 0 : <info>network 1 info
                                   // null".
                                   sb.append(String.format("network %s", String.valueOf(i)));
                                   sb.append(info != null ? String.format(" : %s", info.toString()) : " info null");
                              }
                         } else {
                              sb.append("!no AvailableNetworks!");
                         }

                    } else {
                         NetworkInfo[] netInfos = connManager.getAllNetworkInfo();
                         if(netInfos != null && netInfos.length > 0) {
                              for(int i=0; i<netInfos.length; i++) {
                                   NetworkInfo info = netInfos[i];
                                   // Null entries are skipped silently and no index is written, so
                                   // this path's output cannot be matched to positions the way the
                                   // branch above can.
                                   if(info != null) {
                                        sb.append(String.format(" : %s", info.toString()));
                                   }
                              }
                         } else {
                              sb.append("!no AvailableNetworks!");
                         }
                    }
               } else {
                    sb.append("!no ConnectivityManager!");
               }

               // The " | " separator and summary are appended after whatever text was built,
               // including the "!no ...!" markers.
               Logger.info("NCR", sb.append(" | ").append(AccountHelper.getSummary()).toString());

          } catch(Exception e) {
               Logger.logException(e);
               Logger.error("NCR", "NetworkChangeReceiver.onReceive except", e);
          }
     }
}

/*
 * Reacts to system broadcasts. A connectivity change reads the current network type and passes it
 * to the ConnectionManager singleton, which may restart or stop its worker. A finished boot starts
 * BroadcastsService, unless that service's static running flag says it is already up.
 */
package com.dravora.cwt.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dravora.cwt.AppUtils;
import com.dravora.cwt.services.BroadcastsService;

/**
 * Handle connection and broadcast state changed events.
 * <br/>
 * {@link ConnectionManager} connection switcher is used to notify it about changes.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("RMC_Debug", intent.getAction());
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            Log.d("RMC_Debug", "NET ACTION");
            final int connectionType = AppUtils.getNetworkType(context);
            // getInstance creates the manager if needed, so this works even when nothing else has
            // touched the network code yet.
            ConnectionManager.getInstance(context).onConnectionTypeChanged(context, connectionType);
        } else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Log.d("RMC_Debug", "BOOT ACTION");
            // Checking the flag first avoids another startService call when the service already
            // reports itself running.
            if (!BroadcastsService.running) {
                Intent i = new Intent(context, BroadcastsService.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(i);
            }
        }
    }
}

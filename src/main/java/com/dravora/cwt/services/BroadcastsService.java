/*
 * Keeps a screen-state listener alive while the service runs. Turning the screen off stops the
 * ConnectionManager. Turning it on reconnects only when the current Wi-Fi SSID equals the default
 * config's secret. onStartCommand registers the receiver and sets the static running flag;
 * onDestroy clears the flag and unregisters the receiver.
 */
package com.dravora.cwt.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.dravora.cwt.SettingsDatabase;
import com.dravora.cwt.network.ConnectionManager;
import com.dravora.cwt.network.NetworkConfig;

public class BroadcastsService extends Service
{
	private BroadcastReceiver screenReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			// The filter admits only SCREEN_OFF and SCREEN_ON, so any other action arriving here
			// is handled as screen-on.
			if (intent.getAction().equals("android.intent.action.SCREEN_OFF"))
			{
				ConnectionManager.stop();
				Log.d("RMC_Debug", "Screenoff");
				return;
			}
			Log.d("RMC_Debug", "ScreenON");
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null)
			{
				String ssid = wifiManager.getConnectionInfo().getSSID();
				NetworkConfig config = SettingsDatabase.getDefaultConfig(context);
				// reconnect only when still on the configured network
				if (ssid != null && config != null && ssid.equals(config.getSecret()))
					ConnectionManager.getInstance(context).connect(context);
			}
		}
	};

	public static boolean running;

	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; the service can only be started.
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
		intentFilter.addAction("android.intent.action.SCREEN_ON");
		running = true;
		registerReceiver(this.screenReceiver, intentFilter);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		running = false;
		// Pairs with the registration made in onStartCommand.
		unregisterReceiver(this.screenReceiver);
		super.onDestroy();
	}
}

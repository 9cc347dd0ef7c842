package com.dravora.cwt.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.dravora.cwt.AppUtils;
import com.dravora.cwt.R;
import com.dravora.cwt.RMCApp;
import com.dravora.cwt.network.ConnectionManager;

/**
 * base class to show ads on activities and also to start the connection.
 * <p/>
 * The ad is hidden while ads are disabled.
 */

public abstract class BaseAdActivity extends AppCompatActivity {

    protected Context appContext;
    private AdView adView;

    /**
     * The layout must be set before the ad view is looked up. An ad is requested here only if ads
     * are enabled at creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        setContentView(getLayoutId());

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher);
        }

        adView = (AdView) findViewById(R.id.adView);

        if (RMCApp.areAdsEnabled())
            adView.loadAd(AppUtils.buildAdRequest());

        // Connects only when no worker is alive, so recreating an activity does not start a second
        // connection.
        if (!ConnectionManager.getInstance(appContext).isWorkerAlive())
            ConnectionManager.getInstance(appContext).connect(getApplicationContext());
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the ad status action. A null intent is dropped before its action is
            // read.
            if (intent == null || !intent.getAction().equals("BROADCAST_ACTION_REFRESH_AD_STATUS"))
                return;

            updateAdVisibility();
        }
    };

    /**
     * Called when ads may have been toggled. Disabling sets the view to GONE, so it takes no
     * layout space.
     */
    protected void updateAdVisibility() {
        if (adView != null) {
            if (RMCApp.areAdsEnabled()) {
                adView.setVisibility(View.VISIBLE);
                if (!adView.isLoading()) {
                    adView.loadAd(AppUtils.buildAdRequest());
                }
            } else
                adView.setVisibility(View.GONE);
        }
    }

    public abstract int getLayoutId();

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        IntentFilter statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction("BROADCAST_ACTION_REFRESH_AD_STATUS");
        registerReceiver(statusReceiver, statusIntentFilter);
    }

    /**
     * The receiver is registered in onResume but unregistered in both onPause and onDestroy. The
     * second call throws "Receiver not registered", which is logged and ignored. Any other
     * IllegalArgumentException is rethrown.
     */
    private void unregisterStatusReceiver() {
        try {
            unregisterReceiver(statusReceiver);
        } catch (IllegalArgumentException e) {

            if (e.getMessage().contains("Receiver not registered")) {
                // Ignore this exception. This is exactly what is desired
                Log.d("RMC_Debug", "Tried to unregister the reciver when it's not " +
                        "registered");
            } else {
                // unexpected, re-throw
                throw e;
            }
        }
    }

    /**
     * Same tolerance for receivers registered by subclasses.
     */
    protected void unregisterReceiverSafely(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {

            if (e.getMessage().contains("Receiver not registered")) {
                // Ignore this exception. This is exactly what is desired
                Log.d("RMC_Debug", "Tried to unregister the reciver when it's not " +
                        "registered");
            } else {
                // unexpected, re-throw
                throw e;
            }
        }
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy() {
        // The ad view is handled before super, then the status receiver is unregistered.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        unregisterStatusReceiver();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        unregisterStatusReceiver();
    }
}

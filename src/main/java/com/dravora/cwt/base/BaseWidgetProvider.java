/*
 * Drives a home screen widget whose buttons send commands through ConnectionManager. onUpdate
 * fills a RemoteViews from the subclass layout, shows the default config name and gives each
 * button a broadcast addressed to this provider's own class, carrying one action string. Those
 * broadcasts come back through onReceive to handleAction, which WidgetFragment also calls directly
 * for its in-app copy of the buttons. handleAction starts BroadcastsService if it is not running.
 * It then either sends a single command byte or, for the screen, controls and config actions,
 * opens an activity once the connection check passes.
 */
package com.dravora.cwt.base;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.dravora.cwt.AppUtils;
import com.dravora.cwt.R;
import com.dravora.cwt.SettingsDatabase;
import com.dravora.cwt.UiHelper;
import com.dravora.cwt.network.ConnectionManager;
import com.dravora.cwt.services.BroadcastsService;

/**
 * Subclasses supply only the layout, through getLayoutId.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * handleAction matches these strings with equals. The fields are not final, so changing a
     * value here changes which branch a click reaches.
     */
    public static String actionRefresh = "ActionReceiverRefresh";
    public static String actionSettings = "ActionReceiverSettings";
    public static String actionNext = "ActionReceiverNext";
    public static String actionPrev = "ActionReceiverPrev";
    public static String actionMute = "ActionReceivermute";
    public static String actionPlayPause = "ActionReceiverplayPause";
    public static String actionTurnOffScreen = "ActionReceiverturnOffScreen";
    public static String actionTurnOffPc = "ActionReceiverturnOffPc";
    public static String actionControls = "ActionReceiverControls";
    public static String actionConfigs = "ActionReceiverConfigs";


    /**
     * buttonIds and buttonActions are parallel arrays read by WidgetFragment: the view at
     * buttonIds[i] runs buttonActions[i], so volumePlus runs actionRefresh. The pairs match the
     * bindings in onUpdate; the mouse button and the config name are bound only there.
     */
    public static final int[] buttonIds = new int[]{R.id.volumePlus, R.id.volumeMinus, R.id.prevTrack, R.id.nextTrack, R.id.mute, R.id.playPause, R.id.turnOff};
    public static final String[] buttonActions = new String[]{actionRefresh, actionSettings, actionPrev, actionNext, actionMute, actionPlayPause, actionTurnOffScreen};

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
        views.setTextViewText(R.id.configName, SettingsDatabase.getDefaultConfig(context).getName());

        ConnectionManager.stop();

        Intent intent = new Intent(context, getClass());
        intent.setAction(actionRefresh);
        // All nine PendingIntents share request code 0. Intents with different actions do not
        // count as equal when PendingIntents are matched, so each button keeps its own intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.volumePlus, pendingIntent);

        Intent intent2 = new Intent(context, getClass());
        intent2.setAction(actionSettings);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent2, 0);
        views.setOnClickPendingIntent(R.id.volumeMinus, pendingIntent2);

        Intent intent3 = new Intent(context, getClass());
        intent3.setAction(actionPrev);
        PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context, 0, intent3, 0);
        views.setOnClickPendingIntent(R.id.prevTrack, pendingIntent3);

        Intent intent4 = new Intent(context, getClass());
        intent4.setAction(actionNext);
        PendingIntent pendingIntent4 = PendingIntent.getBroadcast(context, 0, intent4, 0);
        views.setOnClickPendingIntent(R.id.nextTrack, pendingIntent4);

        Intent intent5 = new Intent(context, getClass());
        intent5.setAction(actionMute);
        PendingIntent pendingIntent5 = PendingIntent.getBroadcast(context, 0, intent5, 0);
        views.setOnClickPendingIntent(R.id.mute, pendingIntent5);

        Intent intent6 = new Intent(context, getClass());
        intent6.setAction(actionPlayPause);
        PendingIntent pendingIntent6 = PendingIntent.getBroadcast(context, 0, intent6, 0);
        views.setOnClickPendingIntent(R.id.playPause, pendingIntent6);

        Intent intent7 = new Intent(context, getClass());
        intent7.setAction(actionTurnOffScreen);
        PendingIntent pendingIntent7 = PendingIntent.getBroadcast(context, 0, intent7, 0);
        views.setOnClickPendingIntent(R.id.turnOff, pendingIntent7);

        Intent intent8 = new Intent(context, getClass());
        intent8.setAction(actionControls);
        PendingIntent pendingIntent8 = PendingIntent.getBroadcast(context, 0, intent8, 0);
        views.setOnClickPendingIntent(R.id.mouseButton, pendingIntent8);

        Intent intent9 = new Intent(context, getClass());
        intent9.setAction(actionConfigs);
        PendingIntent pendingIntent9 = PendingIntent.getBroadcast(context, 0, intent9, 0);
        views.setOnClickPendingIntent(R.id.configName, pendingIntent9);

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        handleAction(context, action);
        // Standard widget broadcasts also pass through handleAction first. They match no branch
        // there but still reach the vibrate call and the service start. super.onReceive then
        // dispatches them, for example an update broadcast to onUpdate.
        super.onReceive(context, intent);
    }

    public static void handleAction(Context context, String action) {
        // A null or empty action returns before any vibration, service start or command.
        if (TextUtils.isEmpty(action))
            return;

        AppUtils.vibrateForAction(context, action);

        // running is static state of BroadcastsService; the service is started only while it reads
        // false.
        if (!BroadcastsService.running) {
            Intent intentService = new Intent(context, BroadcastsService.class);
            intentService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(intentService);
        }

        // Each of these six actions sends one command byte, with no payload, through
        // sendOrConnect.
        if (action.equals(actionRefresh))
            ConnectionManager.sendOrConnect(context, (byte) 2, null);
        else if (action.equals(actionSettings))
            ConnectionManager.sendOrConnect(context, (byte) 3, null);
        else if (action.equals(actionMute))
            ConnectionManager.sendOrConnect(context, (byte) 1, null);
        else if (action.equals(actionPlayPause))
            ConnectionManager.sendOrConnect(context, (byte) 7, null);
        else if (action.equals(actionPrev))
            ConnectionManager.sendOrConnect(context, (byte) 5, null);
        else if (action.equals(actionNext))
            ConnectionManager.sendOrConnect(context, (byte) 4, null);
        else if (action.equals(actionTurnOffScreen)) {
            // For the three actions below, nothing is sent or opened unless
            // startActivityUnlessConnected returns true.
            if (UiHelper.startActivityUnlessConnected(context, 1, true, true)) {
                ConnectionManager.sendOrConnect(context, (byte) 16, null);
                context.startActivity(UiHelper.createIntent(context, 4, true, false, null));
            }
        } else if (action.equals(actionControls)) {
            if (UiHelper.startActivityUnlessConnected(context, 1, true, true)) {
                ConnectionManager.sendOrConnect(context, (byte) 16, null);
                context.startActivity(UiHelper.createIntent(context, 2, true, true, null));
            }
        } else if (action.equals(actionConfigs)) {
            // Unlike the two branches above, the config action sends no command byte before
            // opening its activity.
            if (UiHelper.startActivityUnlessConnected(context, 1, true, true))
                context.startActivity(UiHelper.createIntent(context, 3, true, true, null));
        }
    }

    public abstract int getLayoutId();
}

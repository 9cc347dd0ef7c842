/*
 * Robolectric tests that place each widget variant on the shadow AppWidgetManager, click its
 * buttons and check the command text the server receives, the activity started and whether
 * BroadcastsService is started. placeWidget turns a provider and layout into a live view. click
 * performs a click and drains the main looper, so the work it posted has run before the assertion.
 * startedActivity pops the next started activity as its class name followed by its dialog type.
 * Tests that need a link call connectTo from AppTest first and read each sent command back, in
 * order, with nextCommand; screen, connectivity and boot intents go out through screen(), which
 * also drains the looper.
 */
package com.dravora.cwt.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.dravora.cwt.AppTest;
import com.dravora.cwt.R;
import com.dravora.cwt.activities.ControlsActivity;
import com.dravora.cwt.activities.SettingsActivity;
import com.dravora.cwt.base.BaseWidgetProvider;
import com.dravora.cwt.base.DialogActivity;
import com.dravora.cwt.network.ConnectionManager;
import com.dravora.cwt.services.BroadcastsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.TimeUnit;

public class WidgetTest extends AppTest {

    private View placeWidget(Class<? extends BaseWidgetProvider> provider, int layout) {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // createWidget gives the id of a new widget for the provider, and getViewFor returns that
        // widget's view, so clicks on it go to the provider.
        return shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(provider, layout));
    }

    private void click(View widget, int id) {
        widget.findViewById(id).performClick();
        // Without idling, the broadcast or service work queued by the click would not have run
        // when the test asserts on commands or started components.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A missing extra reads as 0, so ControlsActivity started with no dialog type yields its
        // class name plus "0"; if no activity was started, getNextStartedActivity gives null and
        // this line throws.
        return intent.getComponent().getClassName() + intent.getIntExtra("DialogActivity.DIALOG_TYPE", 0);
    }

    @Test
    public void widgetButtonsSendCommandsAndOpenScreens() throws Exception {
        connectTo("pw", "pw");
        // newInstance only reads each provider's layout id; the same checks run for all three
        // variants.
        for (Class<? extends BaseWidgetProvider> provider : new Class[] {WidgetBlue.class, WidgetDark.class, WidgetLight.class}) {
            View widget = placeWidget(provider, provider.newInstance().getLayoutId());
            assertEquals("Home PC", ((TextView) widget.findViewById(R.id.configName)).getText().toString());
            int[] ids = {R.id.volumePlus, R.id.volumeMinus, R.id.prevTrack, R.id.nextTrack, R.id.mute, R.id.playPause};
            // commands[i] is the text recorded for a click on ids[i], e.g. volumePlus gives "2"
            // and playPause gives "7".
            String[] commands = {"2", "3", "5", "4", "1", "7"};
            for (int i = 0; i < ids.length; i++) {
                click(widget, ids[i]);
                assertEquals(commands[i], nextCommand());
            }
            // Pops the first queued service start, which the button clicks above caused.
            assertEquals(BroadcastsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            click(widget, R.id.turnOff);
            // turnOff and mouseButton both send "16" before opening a screen: turnOff opens dialog
            // type 1 and mouseButton ControlsActivity with no type, while configName opens dialog
            // type 2.
            assertEquals("16", nextCommand());
            assertEquals(DialogActivity.class.getName() + 1, startedActivity());
            click(widget, R.id.mouseButton);
            assertEquals("16", nextCommand());
            assertEquals(ControlsActivity.class.getName() + 0, startedActivity());
            click(widget, R.id.configName);
            assertEquals(DialogActivity.class.getName() + 2, startedActivity());
            ConnectionManager.stop();
        }
    }

    @Test
    public void withoutAConfigTheWidgetOpensTheSettings() {
        // No connectTo here, so every button that would open a screen opens SettingsActivity
        // instead.
        View widget = placeWidget(WidgetBlue.class, R.layout.widget_blue);
        for (int id : new int[] {R.id.turnOff, R.id.mouseButton, R.id.configName}) {
            click(widget, id);
            assertEquals(SettingsActivity.class.getName() + 0, startedActivity());
        }
    }

    @Test
    public void actionsStartTheServiceOnceAndVibrate() {
        // An action name with no handler leaves the vibrator off, yet still starts
        // BroadcastsService.
        BaseWidgetProvider.handleAction(app, "ActionReceiverNoSuchAction");
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(BroadcastsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With the service created and started here, the mute action queues no further service
        // start and vibrates for 40 ms.
        Robolectric.buildService(BroadcastsService.class).create().startCommand(0, 0);
        BaseWidgetProvider.handleAction(app, BaseWidgetProvider.actionMute);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(40, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
    }

    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffStopsAndScreenOnOnTheConfiguredWifiReconnects() throws Exception {
        connectTo("pw", "pw");
        Robolectric.buildService(BroadcastsService.class).create().startCommand(0, 0);
        ConnectionManager.sendOrConnect(app, (byte) 51, null);
        assertEquals("51", nextCommand());
        screen(Intent.ACTION_SCREEN_OFF);
        ConnectionManager.sendPacket((byte) 50, null);
        screen(Intent.ACTION_SCREEN_ON);
        ConnectionManager.sendPacket((byte) 50, null);
        // After screen off, and after a screen-on while the Wi-Fi SSID is not the configured one,
        // both packets are lost, so no command arrives within 500 ms.
        assertNull(server.getCommands().poll(500, TimeUnit.MILLISECONDS));

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // With the SSID set to "Home", the next screen-on reconnects and the packet then arrives
        // as "50".
        shadowOf(wifi).setSSID("Home");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        screen(Intent.ACTION_SCREEN_ON);
        ConnectionManager.sendPacket((byte) 50, null);
        assertEquals("50", nextCommand());
    }

    @Test
    public void aNetworkChangeRestartsTheWorkerAndBootStartsTheService() throws Exception {
        connectTo("pw", "pw");
        ConnectionManager.sendOrConnect(app, (byte) 51, null);
        assertEquals("51", nextCommand());
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        screen(ConnectivityManager.CONNECTIVITY_ACTION);
        // After the connectivity broadcast, getConnectionType is expected to give 1, and a packet
        // sent afterwards still arrives.
        assertEquals(1, ConnectionManager.getInstance(app).getConnectionType());
        ConnectionManager.sendPacket((byte) 50, null);
        assertEquals("50", nextCommand());

        // A boot-completed broadcast on its own starts BroadcastsService.
        screen(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(BroadcastsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

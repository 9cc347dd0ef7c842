/*
 * Tests SettingsActivity, where PC configs are entered, saved, tested and deleted, together with
 * SettingsDatabase and the DialogActivity pickers. Pressing connect saves the form into
 * SettingsDatabase at once and then runs a connection test whose outcome comes back as broadcasts.
 * The screen turns those broadcasts into its status line, a feedback dialog and the start of
 * ControlsActivity. Most checks drive views directly and then idle the main looper, because dialog
 * clicks, broadcast receivers and fragment work are posted rather than run at once. Saved configs
 * outlive the activity, so several tests check the database rather than the widgets.
 */
package com.dravora.cwt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravora.cwt.AppTest;
import com.dravora.cwt.R;
import com.dravora.cwt.SettingsDatabase;
import com.dravora.cwt.UiHelper;
import com.dravora.cwt.base.DialogActivity;
import com.dravora.cwt.network.ConnectionManager;
import com.dravora.cwt.network.NetworkConfig;
import com.dravora.cwt.pcserver.PcServer;
import com.dravora.cwt.services.BroadcastsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

public class SettingsActivityTest extends AppTest {

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static AlertDialog latestDialog() {
        // Returns the most recent dialog, which must be a support AlertDialog; the cast fails for
        // any other kind.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void chooseItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The item view is built through the list's own adapter so the click goes through the same
        // listener as a user tap, and the looper is idled afterwards so its effects have run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(SettingsActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void aNewPcIsSavedTestedAndMadeTheDefault() throws Exception {
        WifiConfiguration lab = new WifiConfiguration();
        // A saved network's SSID is stored quoted, as WifiConfiguration keeps it, while the
        // connected WifiInfo reports it bare; the spinner then shows Lab selected and None as its
        // second item.
        lab.SSID = "\"Lab\"";
        app.getSystemService(WifiManager.class).addNetwork(lab);
        WifiInfo onLab = ShadowWifiInfo.newInstance();
        shadowOf(onLab).setSSID("Lab");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(onLab);
        // Port 0 lets the system choose a free port, which the endpoint below reads back with
        // getPort.
        server = new PcServer(0, "pw").start();
        SettingsActivity activity = open();
        Spinner wifi = activity.findViewById(R.id.wifiSpinner);
        assertEquals("Lab", wifi.getSelectedItem());
        assertEquals("None", wifi.getItemAtPosition(1));

        fill(activity, R.id.name, "Office");
        fill(activity, R.id.endpoint, "127.0.0.1:" + server.getPort());
        fill(activity, R.id.password, "pw");
        // Connect saves the config at once, before the test result, storing the chosen network's
        // SSID in its quoted form.
        activity.findViewById(R.id.connect).performClick();
        assertEquals("\"Lab\"", SettingsDatabase.getConfig("Office", app).getSecret());
        TextView status = activity.findViewById(R.id.status);
        assertEquals("Connecting…", status.getText().toString());

        // Once the test succeeds, the new config becomes the default, the status reads Connected,
        // the feedback dialog is up and the controls screen has been started.
        waitFor(() -> "Office".equals(SettingsDatabase.getDefaultConfig(app).getName()));
        assertEquals("Connected", status.getText().toString());
        assertTrue(latestDialog().isShowing());
        assertEquals(ControlsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A screen off and on seen by BroadcastsService must leave the connection usable, so a
        // packet sent afterwards still arrives.
        Robolectric.buildService(BroadcastsService.class).create().startCommand(0, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        ConnectionManager.sendPacket((byte) 50, null);
        assertEquals("50", nextCommand());

        // Choosing None stores an empty secret and connects again.
        wifi.setSelection(1);
        activity.findViewById(R.id.connect).performClick();
        assertEquals("", SettingsDatabase.getConfig("Office", app).getSecret());
        waitFor(() -> "Connected".equals(status.getText().toString()));
        assertEquals("None", wifi.getSelectedItem());
    }

    @Test
    public void anInvalidEndpointIsRefusedAndOneNetworkBoxStaysChecked() {
        SettingsActivity activity = open();
        fill(activity, R.id.name, "Office");
        // An endpoint that does not parse sets an error on the field, and nothing is saved.
        fill(activity, R.id.endpoint, "my pc");
        activity.findViewById(R.id.connect).performClick();
        assertTrue(((EditText) activity.findViewById(R.id.endpoint)).getError() != null);
        assertTrue(SettingsDatabase.getConfigNames(app).isEmpty());

        CheckBox wifiOnly = activity.findViewById(R.id.wifiOnly);
        CheckBox internetOk = activity.findViewById(R.id.internetOk);
        // Unchecking both network boxes leaves the last one checked, so at least one option always
        // stays on.
        wifiOnly.setChecked(false);
        internetOk.setChecked(false);
        assertTrue(internetOk.isChecked());
    }

    @Test
    public void deletingTheDefaultConfigReloadsAndMovesTheDefault() throws Exception {
        // connectTo stores Home PC as the default, and Work PC is added before the screen opens so
        // both are listed.
        connectTo("pw", "pw");
        SettingsDatabase.saveConfig(new NetworkConfig("Work PC", null, null, true, true, null, null), app);
        SettingsActivity activity = open();
        Spinner configs = activity.findViewById(R.id.configsSpinner);
        assertEquals("Home PC", configs.getSelectedItem());
        assertEquals("Home PC", ((EditText) activity.findViewById(R.id.name)).getText().toString());

        activity.findViewById(R.id.delete).performClick();
        // Confirming the delete removes Home PC, reloads the spinner and makes the remaining Work
        // PC both the selected item and the default.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, configs.getCount());
        assertEquals("Work PC", configs.getSelectedItem());
        assertEquals("Work PC", SettingsDatabase.getDefaultConfig(app).getName());
        assertNull(SettingsDatabase.getConfig("Home PC", app));
    }

    @Test
    public void connectionResultsShowInTheStatusLine() {
        SettingsActivity activity = open();
        TextView status = activity.findViewById(R.id.status);
        // Each connection broadcast maps to a status text; the lost-packet texts include the
        // attempt number from the extras, and the plain lost-packet text prints null where no
        // address is given.
        UiHelper.broadcastAction(app, "com.dravora.cwt.BROADCAST_ACTION_WRONG_PASSWORD", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wrong password", status.getText().toString());
        UiHelper.broadcastAction(app, "com.dravora.cwt.BROADCAST_ACTION_LOST_PACKET",
                UiHelper.addInt(null, "BROADCAST_ACTION_EXTRA_ATTEMPT", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No answer from null (attempt 3)", status.getText().toString());
        android.os.Bundle lost = UiHelper.addInt(null, "BROADCAST_ACTION_EXTRA_ATTEMPT", 2);
        lost.putString("BROADCAST_ACTION_EXTRA_ADDR", "127.0.0.1:9050");
        UiHelper.broadcastAction(app, "com.dravora.cwt.BROADCAST_ACTION_LOST_PACKET_TRY_BROADCAST", lost);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No answer, trying 127.0.0.1:9050 (attempt 2)", status.getText().toString());
        UiHelper.broadcastAction(app, "com.dravora.cwt.BROADCAST_ACTION_UNAVALIABLE", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The PC is unavailable.", status.getText().toString());
    }

    private void connected(String name) {
        // Sends a successful connection broadcast carrying a config and runs its receiver, then
        // clears the activity starts it caused so only the starts from the following step are
        // seen.
        UiHelper.broadcastAction(app, "com.dravora.cwt.BROADCAST_ACTION_CONNECTED", UiHelper.addSerializable(null,
                "BROADCAST_ACTION_EXTRA_CONFIG", new NetworkConfig(name, null, "pw", true, true, null, null)));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void theFeedbackDialogOpensTheStoreUntilDontShowIsPressed() {
        SettingsActivity activity = open();
        connected("Office");
        // Each successful connection shows the feedback dialog, and its positive button first
        // tries the store app's market link.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.dravora.cwt", shadowOf(activity).getNextStartedActivity().getDataString());

        // checkActivities(true) makes starting an intent that no activity resolves fail, so the
        // market link fails and the web link, which resolves to the fake browser registered here,
        // is the one started.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dravora.cwt"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        connected("Office");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());

        connected("Office");
        AlertDialog shown = latestDialog();
        // The neutral button is the don't-show choice: after it, another connection shows no new
        // dialog, so the latest dialog is still the same object.
        press(shown, DialogInterface.BUTTON_NEUTRAL);
        connected("Office");
        assertTrue(latestDialog() == shown);
    }

    private ActivityController<DialogActivity> dialogActivity(int type) {
        // createIntent's type picks which dialog DialogActivity shows; the tests below use type 3
        // as the config picker and type 4 as the PC menu.
        return Robolectric.buildActivity(DialogActivity.class, UiHelper.createIntent(app, type, true, true, null)).setup();
    }

    @Test
    public void theConfigPickerMakesTheChosenConfigTheDefault() throws Exception {
        connectTo("pw", "pw");
        SettingsDatabase.saveConfig(new NetworkConfig("Work PC", null, null, true, true, null, null), app);
        DialogActivity activity = dialogActivity(3).get();
        AlertDialog picker = latestDialog();
        // The current default, Home PC, is checked at position 0; choosing position 1 makes Work
        // PC the default, closes the picker and finishes the activity.
        assertEquals(0, picker.getListView().getCheckedItemPosition());
        chooseItem(picker, 1);
        assertEquals("Work PC", SettingsDatabase.getDefaultConfig(app).getName());
        assertFalse(picker.isShowing());
        assertTrue(activity.isFinishing());

        dialogActivity(3);
        // The picker's positive button opens the settings screen.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePcMenuTurnsOffTheScreenOrThePc() throws Exception {
        connectTo("pw", "pw");
        dialogActivity(4);
        // The first menu item sends command 8 and the second sends 9.
        chooseItem(latestDialog(), 0);
        assertEquals("8", nextCommand());
        dialogActivity(4);
        chooseItem(latestDialog(), 1);
        assertEquals("9", nextCommand());
    }

    @Test
    public void configsGetUniqueNamesAndTheDefaultIsNeverNull() {
        // With nothing saved, the default config is still an object, only an incomplete one.
        assertFalse(SettingsDatabase.getDefaultConfig(app).isComplete());
        assertEquals("New PC", SettingsDatabase.generateUniqueName("New PC", app));
        SettingsDatabase.saveConfig(new NetworkConfig("New PC", null, null, true, true, null, null), app);
        // A taken name gets a space and 2 appended, while a free one comes back unchanged.
        assertEquals("New PC 2", SettingsDatabase.generateUniqueName("New PC", app));
        // A default name with no saved config behind it also yields an incomplete config rather
        // than null.
        SettingsDatabase.setDefaultConfig("Gone", app);
        assertFalse(SettingsDatabase.getDefaultConfig(app).isComplete());
    }
}

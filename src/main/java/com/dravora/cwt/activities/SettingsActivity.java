/*
 * Screen for editing saved PC configs: a spinner picks a saved config or a new one, the fields
 * show it, and Connect saves what the fields hold and starts a test connection through
 * DirectSenderThread. Results come back as global broadcasts that statusReceiver turns into status
 * text; a successful one saves the config again, makes it the default and opens ControlsActivity.
 * Spinner positions are always the saved names shifted by one because item 0 is the new-PC entry,
 * so every index passed to reloadConfigs is an index from getConfigNames plus one.
 */
package com.dravora.cwt.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dravora.cwt.AppUtils;
import com.dravora.cwt.FeedbackDialogs;
import com.dravora.cwt.R;
import com.dravora.cwt.SettingsDatabase;
import com.dravora.cwt.UiHelper;
import com.dravora.cwt.activities.dialogs.DialogHelper;
import com.dravora.cwt.network.DirectSenderThread;
import com.dravora.cwt.network.Endpoint;
import com.dravora.cwt.network.NetworkConfig;

import java.util.List;

/**
 * Edits the saved PC configs and tests the connection to one: a working connection makes it the
 * default config and opens the controls.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private AppCompatSpinner configsSpinner;
    private AppCompatSpinner wifiSpinner;
    private EditText nameField;
    private EditText endpointField;
    private EditText passwordField;
    private CheckBox wifiOnlyBox;
    private CheckBox internetOkBox;
    private TextView statusText;
    private List<String> wifiSsids;
    /**
     * The config last shown in the fields; readConfig takes its password slot from here, as no
     * field edits it.
     */
    private NetworkConfig shownConfig = new NetworkConfig();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        configsSpinner = (AppCompatSpinner) findViewById(R.id.configsSpinner);
        wifiSpinner = (AppCompatSpinner) findViewById(R.id.wifiSpinner);
        nameField = (EditText) findViewById(R.id.name);
        endpointField = (EditText) findViewById(R.id.endpoint);
        passwordField = (EditText) findViewById(R.id.password);
        wifiOnlyBox = (CheckBox) findViewById(R.id.wifiOnly);
        internetOkBox = (CheckBox) findViewById(R.id.internetOk);
        statusText = (TextView) findViewById(R.id.status);
        findViewById(R.id.connect).setOnClickListener(this);
        findViewById(R.id.scan).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);

        // Linked before any config is shown, so showConfig's setChecked calls go through the link.
        DialogHelper.linkCheckBoxes(wifiOnlyBox, internetOkBox);
        // Loaded once; showConfig and readConfig match SSIDs by position in this list.
        wifiSsids = AppUtils.getConfiguredWifiSsids(this);
        AppUtils.setupSpinner(this, wifiSpinner, wifiSsids, null);
        // A default missing from the saved names gives -1 + 1 = 0, the new-PC item.
        reloadConfigs(SettingsDatabase.getConfigNames(this)
                .indexOf(SettingsDatabase.getDefaultConfig(this).getName()) + 1);

        IntentFilter filter = new IntentFilter("com.dravora.cwt.BROADCAST_ACTION_RELOAD_CONFIGS");
        filter.addAction("com.dravora.cwt.BROADCAST_ACTION_CONNECTED");
        filter.addAction("com.dravora.cwt.BROADCAST_ACTION_WRONG_PASSWORD");
        filter.addAction("com.dravora.cwt.BROADCAST_ACTION_LOST_PACKET");
        filter.addAction("com.dravora.cwt.BROADCAST_ACTION_LOST_PACKET_TRY_BROADCAST");
        filter.addAction("com.dravora.cwt.BROADCAST_ACTION_UNAVALIABLE");
        // Registered here and removed in onDestroy, so status broadcasts are received for the
        // whole life of the activity, even while it is stopped.
        registerReceiver(statusReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    // Item 0 stands for a new PC, the saved configs follow.
    private void reloadConfigs(int selection) {
        List<String> names = SettingsDatabase.getConfigNames(this);
        // names is a fresh list from the query, so inserting the new-PC item changes nothing
        // stored.
        names.add(0, getString(R.string.config_newpc));
        AppUtils.setupSpinner(this, configsSpinner, names, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A saved name deleted in the meantime reads as null and is shown as an empty
                // config.
                NetworkConfig config = position == 0 ? null : SettingsDatabase.getConfig(
                        (String) parent.getItemAtPosition(position), SettingsActivity.this);
                showConfig(config != null ? config : new NetworkConfig());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        configsSpinner.setSelection(selection);
    }

    private void showConfig(NetworkConfig config) {
        shownConfig = config;
        nameField.setText(config.getName());
        endpointField.setText(config.getEndpoint() != null ? config.getEndpoint().toString() : "");
        // The password field shows the address slot, which readConfig fills from that same field.
        passwordField.setText(config.getAddress());
        // A new config takes the current network (item 0), a saved one without a network shows "None".
        String secret = config.getSecret() != null ? config.getSecret().replaceAll("\"", "") : "";
        // A name not in the list gives -1, which Math.max turns into item 0.
        int ssid = config.isConfigured() ? wifiSsids.indexOf(secret.isEmpty() ? getString(R.string.nope) : secret) : 0;
        wifiSpinner.setSelection(Math.max(ssid, 0));
        // Linked boxes: one stays checked while the other is set, a new config gets both.
        wifiOnlyBox.setChecked(true);
        internetOkBox.setChecked(config.isInternetOk() || !config.isConfigured());
        wifiOnlyBox.setChecked(config.isWifiOnly() || !config.isConfigured());
    }

    // Returns the config the fields describe, or null with an error on an invalid host:port.
    private NetworkConfig readConfig() {
        // Endpoint.parse returning null marks the text as invalid, and nothing is saved.
        Endpoint endpoint = Endpoint.parse(endpointField.getText().toString().trim());
        if (endpoint == null) {
            endpointField.setError(getString(R.string.invalid_endpoint));
            return null;
        }
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) {
            // An empty name gets a free name built on the new-PC label, such as the label plus "
            // 2" when the label itself is taken.
            name = SettingsDatabase.generateUniqueName(getString(R.string.config_newpc), this);
        }
        // Kept as WifiInfo.getSSID() reports it, in quotes, for BroadcastsService to compare.
        String ssid = (String) wifiSpinner.getSelectedItem();
        // The "none" entry is stored as an empty SSID.
        ssid = ssid.equals(getString(R.string.nope)) ? "" : "\"" + ssid + "\"";
        // Argument order follows NetworkConfig: the password field's text goes into the address
        // slot, then the kept password slot, then the quoted SSID as secret.
        return new NetworkConfig(name, endpoint, passwordField.getText().toString(),
                wifiOnlyBox.isChecked(), internetOkBox.isChecked(), shownConfig.getPassword(), ssid);
    }

    private void saveAndSelect(NetworkConfig config) {
        SettingsDatabase.saveConfig(config, this);
        // Reloading after the save lists the name and selects it, with + 1 skipping the new-PC
        // item; a renamed config is saved as a new row and the old name stays saved.
        reloadConfigs(SettingsDatabase.getConfigNames(this).indexOf(config.getName()) + 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect:
                NetworkConfig config = readConfig();
                if (config != null) {
                    // Saved before the test, so the config stays saved whether or not the
                    // connection works.
                    saveAndSelect(config);
                    statusText.setText(R.string.status_connecting);
                    // The broadcast address of the current network goes along with the config; the
                    // outcome appears when one of the registered status broadcasts arrives.
                    DirectSenderThread.launch(config, AppUtils.getBroadcastAddress(this), this);
                }
                break;
            case R.id.scan:
                DialogHelper.createAdviceDialog(this).show();
                break;
            case R.id.delete:
                DialogInterface.OnClickListener listener =
                        DialogHelper.createConfigSelectionListener(this, configsSpinner);
                // The question names the selected spinner item, which is the new-PC label while
                // item 0 is selected.
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.delete_config, configsSpinner.getSelectedItem()))
                        .setPositiveButton(R.string.Ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data for request 131 counts; a cancelled one changes nothing.
        if (requestCode == 131 && resultCode == Activity.RESULT_OK && data != null) {
            saveAndSelect((NetworkConfig) data.getSerializableExtra("CameraNew.EXTRA_CONFIG"));
        }
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.dravora.cwt.BROADCAST_ACTION_RELOAD_CONFIGS":
                    // Without the extra, selection 0 shows the new-PC item.
                    reloadConfigs(intent.getIntExtra("BROADCAST_ACTION_RELOAD_CONFIGS_EXTRA_SELECTION_ID", 0));
                    break;
                case "com.dravora.cwt.BROADCAST_ACTION_CONNECTED":
                    NetworkConfig config = (NetworkConfig) intent.getSerializableExtra("BROADCAST_ACTION_EXTRA_CONFIG");
                    // Saved and selected before becoming the default, so the spinner and the
                    // stored default agree.
                    saveAndSelect(config);
                    SettingsDatabase.setDefaultConfig(config.getName(), SettingsActivity.this);
                    statusText.setText(R.string.status_connected);
                    if (!SettingsDatabase.isFeedbackDismissed(SettingsActivity.this)) {
                        FeedbackDialogs.createFeedbackDialog(SettingsActivity.this).show();
                    }
                    // clearTop closes activities above an existing ControlsActivity in the task
                    // instead of stacking a new one on top.
                    startActivity(UiHelper.createIntent(SettingsActivity.this, 2, false, true, null));
                    break;
                case "com.dravora.cwt.BROADCAST_ACTION_WRONG_PASSWORD":
                    statusText.setText(R.string.status_wrong_password);
                    break;
                case "com.dravora.cwt.BROADCAST_ACTION_LOST_PACKET":
                case "com.dravora.cwt.BROADCAST_ACTION_LOST_PACKET_TRY_BROADCAST":
                    // Both lost-packet actions share this branch: the action suffix picks the
                    // string, and both get the attempt number (0 when missing) and the address.
                    statusText.setText(getString(intent.getAction().endsWith("TRY_BROADCAST")
                                    ? R.string.status_try_broadcast : R.string.status_lost_packet,
                            intent.getIntExtra("BROADCAST_ACTION_EXTRA_ATTEMPT", 0),
                            intent.getStringExtra("BROADCAST_ACTION_EXTRA_ADDR")));
                    break;
                default:
                    // Reached by BROADCAST_ACTION_UNAVALIABLE, the only other registered action.
                    statusText.setText(R.string.status_unavailable);
            }
        }
    };
}

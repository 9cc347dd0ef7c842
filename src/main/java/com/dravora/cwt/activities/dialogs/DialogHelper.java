/*
 * Supplies three dialog building blocks to activities and keeps no state of its own.
 * linkCheckBoxes wires two check boxes so that they cannot both end up cleared. createAdviceDialog
 * returns a builder whose content depends on whether Wi-Fi is connected.
 * createConfigSelectionListener returns a click handler that deletes the config selected in a
 * spinner from SettingsDatabase, first reloading the config list and moving the default config
 * elsewhere when needed.
 */
package com.dravora.cwt.activities.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.dravora.cwt.R;
import com.dravora.cwt.SettingsDatabase;
import com.dravora.cwt.UiHelper;

/**
 * A helper class to facilitate managing dialogs.
 */

public class DialogHelper {

    /**
     * Keeps at least one of the two boxes checked: clearing the only checked box while the other
     * is already clear checks it again at once. Any change listeners the boxes had before are
     * replaced.
     */
    public static void linkCheckBoxes(final CheckBox check1, final CheckBox check2) {
        check1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked && !check2.isChecked()) {
                    // This call fires the same listener again with isChecked true, which matches
                    // no branch, so there is no loop.
                    check1.setChecked(true);
                }
            }
        });
        check2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked && !check1.isChecked()) {
                    check2.setChecked(true);
                }
            }
        });
    }

    /**
     * The caller must still create and show the returned builder. With Wi-Fi connected it shows
     * the inflated image layout, a message and an OK button that starts an activity for result.
     * Otherwise it shows a title and a message asking to turn Wi-Fi on, and its OK button only
     * closes the dialog.
     */
    public static AlertDialog.Builder createAdviceDialog(final AppCompatActivity activity) {
        ConnectivityManager connManager = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        AlertDialog.Builder b = null;
        // The themed constructor exists only from API 11 on, so older devices get the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            b = new AlertDialog.Builder(activity, R.style.AdviceDialog);
        } else {
            b = new AlertDialog.Builder(activity);
        }
        View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.ad_image, null);

        if (wifi != null && wifi.isConnected()) {
            b.setView(dialogLayout);
            b.setMessage(R.string.hint_cam_message);
            b.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.startActivityForResult(UiHelper.createIntent(activity, 5, false, false, null), 131);
                }
            });
        } else {
            b.setTitle(R.string.hint_cam);
            b.setMessage(R.string.turnonwifi);
            b.setPositiveButton(R.string.Ok, null);
        }

        return b;
    }

    /**
     * Only the positive button is handled; any other button index falls through the switch and
     * does nothing.
     */
    public static DialogInterface.OnClickListener createConfigSelectionListener(final Context context, final Spinner spinner) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String deleteConfig = (String) spinner.getSelectedItem();

                        try {
                            // With more than two entries, the reload broadcast selects index 1,
                            // and a deleted default config passes the default to the config that
                            // will stand there. Otherwise it selects index 0, and a deleted
                            // default config leaves the default name as an empty string.
                            if (spinner.getCount() > 2) {
                                UiHelper.broadcastAction(context, "com.dravora.cwt.BROADCAST_ACTION_RELOAD_CONFIGS", UiHelper.addInt(null, "BROADCAST_ACTION_RELOAD_CONFIGS_EXTRA_SELECTION_ID", 1));
                                // The new default is the neighbouring entry that is not being
                                // deleted. With the selection at position 1 the default moves to
                                // position 2; with any other selection, such as 0 or 3, it moves
                                // to position 1.
                                if (deleteConfig.equals(SettingsDatabase.getDefaultConfig(context).getName()))
                                    SettingsDatabase.setDefaultConfig((String) spinner.getItemAtPosition(spinner.getSelectedItemPosition() == 1 ? 2 : 1), context);
                            } else {
                                UiHelper.broadcastAction(context, "com.dravora.cwt.BROADCAST_ACTION_RELOAD_CONFIGS", UiHelper.addInt(null, "BROADCAST_ACTION_RELOAD_CONFIGS_EXTRA_SELECTION_ID", 0));
                                if (deleteConfig.equals(SettingsDatabase.getDefaultConfig(context).getName()))
                                    SettingsDatabase.setDefaultConfig("", context);
                            }

                            // Deletion runs last, so an exception in any earlier step is caught
                            // below and skips it.
                            SettingsDatabase.deleteConfig(deleteConfig, context);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                }
            }
        };

        return listener;
    }
}

/*
 * Static helpers for broadcasts to the app's receivers, Bundle builders that may start from null,
 * an intent factory keyed by a small type number, and two dialogs. The config picker reads saved
 * names and the default from SettingsDatabase; a choice writes the new default and stops
 * ConnectionManager. The PC menu sends a command byte through ConnectionManager. Both dialogs pass
 * through show, which hands the dismissal to the activity when it listens for it.
 */
package com.dravora.cwt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.dravora.cwt.activities.CameraNew;
import com.dravora.cwt.activities.ControlsActivity;
import com.dravora.cwt.activities.SettingsActivity;
import com.dravora.cwt.base.DialogActivity;
import com.dravora.cwt.network.ConnectionManager;

import java.io.Serializable;
import java.util.List;

/**
 * Helpers shared by the activities, widgets and the network code: broadcasts, intents and the
 * config picker and PC menu dialogs.
 */
public class UiHelper {

  // Sends a global broadcast, as the receivers are registered with registerReceiver.
  public static void broadcastAction(Context context, String action, Bundle extras) {
    Intent intent = new Intent(action);
    // Null extras send a bare action.
    if (extras != null) {
      intent.putExtras(extras);
    }
    context.sendBroadcast(intent);
  }

  public static Bundle addInt(Bundle bundle, String key, int value) {
    // Starting from null makes a fresh Bundle, so calls nest: addInt(addSerializable(null, k1, v),
    // k2, 3) gives one Bundle holding both keys.
    Bundle result = bundle != null ? bundle : new Bundle();
    result.putInt(key, value);
    return result;
  }

  public static Bundle addSerializable(Bundle bundle, String key, Serializable value) {
    Bundle result = bundle != null ? bundle : new Bundle();
    result.putSerializable(key, value);
    return result;
  }

  // Types: 1 settings, 2 controls, 3 config picker, 4 PC menu, 5 code scanner.
  public static Intent createIntent(Context context, int type, boolean newTask, boolean clearTop,
                                    Bundle extras) {
    Intent intent;
    // Type 5 and any unknown number fall to default and open CameraNew; types 3 and 4 both open
    // DialogActivity, with DIALOG_TYPE 2 and 1 respectively.
    switch (type) {
      case 1:
        intent = new Intent(context, SettingsActivity.class);
        break;
      case 2:
        intent = new Intent(context, ControlsActivity.class);
        break;
      case 3:
        intent = new Intent(context, DialogActivity.class).putExtra("DialogActivity.DIALOG_TYPE", 2);
        break;
      case 4:
        intent = new Intent(context, DialogActivity.class).putExtra("DialogActivity.DIALOG_TYPE", 1);
        break;
      default:
        intent = new Intent(context, CameraNew.class);
    }
    if (newTask) {
      // Starting an activity from a context that is not an activity needs this flag on Android.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    if (clearTop) {
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    if (extras != null) {
      intent.putExtras(extras);
    }
    return intent;
  }

  // Returns true when the default config is complete; otherwise starts the activity of the
  // given type and returns false.
  public static boolean startActivityUnlessConnected(Context context, int type, boolean newTask,
                                                     boolean clearTop) {
    // getDefaultConfig never returns null, so isComplete can be called on its result directly.
    if (SettingsDatabase.getDefaultConfig(context).isComplete()) {
      return true;
    }
    context.startActivity(createIntent(context, type, newTask, clearTop, null));
    return false;
  }

  // Lists the saved configs with the default one checked; the chosen one becomes the default.
  public static void showConfigPicker(final AppCompatActivity activity) {
    final List<String> names = SettingsDatabase.getConfigNames(activity);
    // When the default name is not among the saved ones, indexOf gives -1 and the list opens with
    // nothing checked.
    int checked = names.indexOf(SettingsDatabase.getDefaultConfig(activity).getName());
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(R.string.choose_pc)
        .setSingleChoiceItems(names.toArray(new String[0]), checked,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // which indexes names in the same order as the array passed to
                // setSingleChoiceItems.
                SettingsDatabase.setDefaultConfig(names.get(which), activity);
                // The next command connects to the new default config.
                ConnectionManager.stop();
                dialog.dismiss();
              }
            })
        .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Type 1 opens SettingsActivity with neither new-task nor clear-top.
            activity.startActivity(createIntent(activity, 1, false, false, null));
          }
        });
    show(activity, builder);
  }

  // Lists the commands that turn off the PC's screen (8) or the PC (9).
  public static void showPcMenu(final AppCompatActivity activity) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(R.string.pc_menu)
        .setItems(R.array.pc_menu_items, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // which is the tapped row of pc_menu_items, so row 0 sends byte 8 and row 1 sends byte
            // 9.
            ConnectionManager.sendOrConnect(activity.getApplicationContext(), (byte) (8 + which),
                null);
          }
        });
    show(activity, builder);
  }

  // The activity learns of the dismissal when it listens for it.
  private static void show(AppCompatActivity activity, AlertDialog.Builder builder) {
    if (activity instanceof DialogInterface.OnDismissListener) {
      builder.setOnDismissListener((DialogInterface.OnDismissListener) activity);
    }
    builder.show();
  }
}

/*
 * Builds, but does not show, a themed dialog asking the user for feedback. The neutral button
 * stores a dismissal flag, Cancel only closes the dialog, and Yes opens this app's store listing
 * by its package name.
 */
package com.dravora.cwt;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class FeedbackDialogs {
  public static AlertDialog.Builder createFeedbackDialog(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(
        context, R.style.AdviceDialog);

    builder.setTitle(R.string.post_feedback_title);
    builder.setMessage(R.string.post_feedback_message);
    builder.setNeutralButton(R.string.post_feedback_dontshow,
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Only records the choice in SettingsDatabase; nothing in this dialog reads the flag
            // back.
            SettingsDatabase.setFeedbackDismissed(true, context);
          }

        });
    // A null listener means Cancel just dismisses the dialog.
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.setPositiveButton(android.R.string.yes,
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Open the app's store page, falling back to the web page.
            String packageName = context.getPackageName();
            try {
              context.startActivity(new Intent(Intent.ACTION_VIEW,
                  Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
              // Reached only when no installed activity handles the market: URI.
              context.startActivity(new Intent(Intent.ACTION_VIEW,
                  Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
          }

        });

    // Callers must still call create() and show(), and may change the builder first.
    return builder;
  }
}

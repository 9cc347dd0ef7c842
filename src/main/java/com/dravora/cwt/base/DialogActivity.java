/*
 * Shows a dialog picked by the int extra "DialogActivity.DIALOG_TYPE": 1 opens the PC menu, 2 the
 * config picker, and any other value or a missing extra shows nothing. onDismiss finishes the
 * activity, so it closes when a dialog that reports its dismissal to this listener goes away.
 */
package com.dravora.cwt.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;

import com.dravora.cwt.UiHelper;

//this activity hosts a dialog chosen by the intent extra and finishes when it is dismissed
public class DialogActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("DialogActivity.DIALOG_TYPE")) {
            if (getIntent().getIntExtra("DialogActivity.DIALOG_TYPE", 1) == 1)
                UiHelper.showPcMenu(this);
            else if (getIntent().getIntExtra("DialogActivity.DIALOG_TYPE", 2) == 2)
                UiHelper.showConfigPicker(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        finish();
    }
}

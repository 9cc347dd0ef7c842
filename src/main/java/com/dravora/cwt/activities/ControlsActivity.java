/*
 * Turns touchpad gestures, on-screen buttons and typed text into ConnectionManager packets, each
 * marked by a byte code. onCreate finishes the activity unless
 * UiHelper.startActivityUnlessConnected returns true, and only then binds the views and wires up
 * the input field. The input field always holds one leading space as a buffer: afterTextChanged
 * sends a backspace key when that space is deleted, or the typed text without the space, and then
 * resets the field to " ". A broadcast receiver, registered in onResume and removed in onPause and
 * onDestroy, empties the field, which runs the same backspace path. The touchpad sensitivity is
 * read from SettingsDatabase and saved again whenever the seek bar is released.
 */
package com.dravora.cwt.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravora.cwt.R;
import com.dravora.cwt.SettingsDatabase;
import com.dravora.cwt.UiHelper;
import com.dravora.cwt.base.BaseAdActivity;
import com.dravora.cwt.fix.ZanyEditText;
import com.dravora.cwt.network.ConnectionManager;
import com.dravora.cwt.views.TouchPadView;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class ControlsActivity extends BaseAdActivity implements TextWatcher, SeekBar.OnSeekBarChangeListener, TextView.OnEditorActionListener, TouchPadView.TouchpadEventListener {


    private View rootLayout;
    private ScrollView scrollView;
    private ZanyEditText inputField;
    private SeekBar sensitivityBar;
    private TouchPadView touchPad;
    private View helpRoot;
    private TextView helpText;

    @Override
    public int getLayoutId(){
        return R.layout.controls;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns false the activity finishes without binding its views, so every view
        // field stays null.
        if (!UiHelper.startActivityUnlessConnected(this, 1, true, true)) {
            finish();
        } else {
            bindViews();

            if (inputField != null) {
                // Putting the cursor after the seed space means a backspace deletes the space and
                // leaves empty text, which afterTextChanged treats as a backspace key.
                inputField.setText(" ");
                inputField.setSelection(1);
                inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean retval = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            // Keys are sent as the hexadecimal text of their number in the default
                            // charset under packet code 54; for example 13 becomes "d".
                            String keycodeString = Integer.toString(13, 16);
                            ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 54, keycodeString.getBytes());
                            retval = true;
                        }
                        return retval;
                    }
                });
                // Registered after the field is seeded, so the initial " " raises no callback.
                inputField.addTextChangedListener(this);
            }
        }
    }

    // clears the input box when a backspace broadcast arrives:
    private BroadcastReceiver backspaceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals("BROADCAST_ACTION_BACKSPACE")) {
                    if (inputField != null) {
                        // Because the text watcher is attached, setting "" runs afterTextChanged
                        // on empty text, which sends a backspace key and puts the seed space back.
                        inputField.setText("");
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This also runs after onPause has already removed the receiver, so on a normal shutdown
        // it is asked to remove a receiver that is already gone.
        unregisterReceiverSafely(backspaceReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter statusFilter = new IntentFilter();
        statusFilter.addAction("BROADCAST_ACTION_BACKSPACE");
        // Registered on every resume and paired with the removal in onPause.
        registerReceiver(backspaceReceiver, statusFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiverSafely(backspaceReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home and back are consumed; any other key is consumed only when super handled it.
        boolean handled = super.onKeyDown(keyCode, event);
        // super.onKeyDown runs first for every key. Home and back then both stop the connection
        // and close the screen.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            ConnectionManager.stop();
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            ConnectionManager.stop();
            finish();
        } else {
            return handled;
        }
        return true;
    }

    private void bindViews() {
        helpRoot = findViewById(R.id.helpRoot);
        helpText = (TextView) findViewById(R.id.helpTouchText);

        touchPad = (TouchPadView) findViewById(R.id.mousePad);
        scrollView = (ScrollView) findViewById(R.id.controls_container);
        sensitivityBar = (SeekBar) findViewById(R.id.seekBar1);
        inputField = (ZanyEditText) findViewById(R.id.inputControls);
        rootLayout = findViewById(R.id.controlsRoot);
        // Must run after all lookups, because setupViews uses helpRoot, helpText, touchPad and
        // sensitivityBar without null checks.
        setupViews();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {

    }

    // OnEditorListener event handler
    @Override
    public boolean onEditorAction(TextView v, int actionId,
                                  KeyEvent event) {

        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // skip the space character that exists only to provide a never ending buffer
        // for backspace detection:
        if (TextUtils.equals(s.toString(), " ")) {
            return;
        }

        // Empty text means the seed space was deleted, so the backspace key is sent as hex "8"
        // under code 54.
        if (s.toString().length() == 0) {
            String keycodeString = Integer.toString(8, 16);
            ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 54, keycodeString.getBytes());
            Log.d("RMC_Debug", "backspace");
        } else {
            try {
                // remove the first char, which is the space
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 56, s.toString().substring(1).getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // clear input box and reappend space:
        if (inputField != null) {
            // Setting " " runs afterTextChanged again, which returns at the " " check, so the
            // reset does not loop or send anything.
            inputField.setText(" ");
            inputField.setSelection(1);
        }
    }

    private void setupViews() {
        helpRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the overlay hides it and records that it was shown, so it stays hidden
                // on later starts.
                SettingsDatabase.setHelpShown(ControlsActivity.this, true);
                helpRoot.setVisibility(View.GONE);
            }
        });
        helpText.setText(Html.fromHtml(getString(R.string.controls_help_header)));
        // The overlay is shown automatically only until the user has dismissed it once.
        if (!SettingsDatabase.isHelpShown(ControlsActivity.this)) {
            helpRoot.setVisibility(View.VISIBLE);
        }


        if (scrollView != null) {
            // Scrolls the controls container to its bottom.
            scrollView.fullScroll(View.FOCUS_DOWN);
        }

        touchPad.setSensitivity(SettingsDatabase.getSensitivity(this));
        touchPad.setOnTouchpadEventListener(this);

        // The bar starts at the touchpad's value, which was just loaded from SettingsDatabase.
        sensitivityBar.setProgress(touchPad.getSensitivity());
        sensitivityBar.setOnSeekBarChangeListener(this);
    }

    private void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Focus on inputField is used as the signal for whether the soft keyboard is open.
        if (!inputField.isFocused()) {
            //If the native keyboard was hidden, open it and focus on the textview
            rootLayout.clearFocus();
            inputField.requestFocus();
            imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
        } else {
            //If the native keyboard was shown, hide it and clear focus from the textview
            inputField.clearFocus();
            rootLayout.requestFocus();
            imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        }
    }

    public void commandClicked(View v) {

        // Most buttons send a fixed packet code with no payload, and any other view id is ignored.
        // controls_remote opens RemoteDialogFragment. controls_setttings opens the config picker
        // only when startActivityUnlessConnected returns true.
        switch (v.getId()) {
            case R.id.controls_maximize:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 51, null);
                break;

            case R.id.controls_minimize:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 50, null);
                break;

            case R.id.controls_desktop:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 55, null);
                break;

            case R.id.controls_winkey:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 25, null);
                break;

            case R.id.controls_mouse_right:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 20, null);
                break;

            case R.id.controls_left_double:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 48, null);
                break;

            case R.id.controls_zoom_in:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 21, null);
                break;

            case R.id.controls_zoom_out:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 22, null);
                break;

            case R.id.controls_remote:
                new RemoteDialogFragment().show(getSupportFragmentManager(), "");
                break;

            case R.id.controls_setttings:
                if (UiHelper.startActivityUnlessConnected(this, 1, true, true)) {
                    UiHelper.showConfigPicker(this);
                }
                break;
        }
    }

    public void buttonClicked(View v) {
        // Tab, Esc, PgUp, PgDn, Home and End send their number as hex text under code 54; for
        // example, 33 becomes "21". The arrows use their own codes with no payload. Help toggles
        // the overlay without saving that it was seen.
        switch (v.getId()) {
            case R.id.keyboard_button_tab:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 54, Integer.toString(9, 16).getBytes());
                break;
            case R.id.keyboard_button_esc:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 54, Integer.toString(27, 16).getBytes());
                break;
            case R.id.keyboard_button_pgup:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 54, Integer.toString(33, 16).getBytes());
                break;
            case R.id.keyboard_button_arrow_up:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 35, null);
                break;
            case R.id.keyboard_button_pgdn:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 54, Integer.toString(34, 16).getBytes());
                break;
            case R.id.keyboard_button_help:
                helpRoot.setVisibility(helpRoot.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                break;
            case R.id.keyboard_button_home:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 54, Integer.toString(36, 16).getBytes());
                break;
            case R.id.keyboard_button_end:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 54, Integer.toString(35, 16).getBytes());
                break;
            case R.id.keyboard_button_arrow_left:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 38, null);
                break;
            case R.id.keyboard_button_arrow_dn:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 37, null);
                break;
            case R.id.keyboard_button_arrow_right:
                ConnectionManager.sendOrConnect(getApplicationContext(), (byte) 36, null);
                break;
            case R.id.keyboard_button_keyboard:
                toggleKeyboard();
                break;

        }
    }

    @Override
    public void onSingleTap() {
        // Touchpad events go through sendPacket directly instead of sendOrConnect.
        ConnectionManager.sendPacket((byte) 19, null);
    }

    @Override
    public void onMove(int x, int y) {
        // The payload is "x y" in decimal, and Locale.ENGLISH keeps the digits in ASCII; for
        // example, (5, -3) gives "5 -3".
        ConnectionManager.sendPacket((byte) 18, String.format(Locale.ENGLISH, "%d %d", x, y).getBytes(), false);
    }

    @Override
    public void onDrag(boolean down) {
        // Press and release of a drag use separate codes, 52 and 53.
        if (down){
            ConnectionManager.sendPacket((byte) 52, null);
        } else {
            ConnectionManager.sendPacket((byte) 53, null);

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The new sensitivity is applied and saved only when the finger leaves the bar, so values
        // passed while dragging are not used.
        touchPad.setSensitivity(seekBar.getProgress());
        SettingsDatabase.setSensitivity(seekBar.getProgress(), getApplicationContext());
    }

}

/*
 * Checks what ControlsActivity sends to a test PC server. Each button, typed text, special key,
 * touchpad gesture and widget-panel action must produce one exact command string, and nextCommand
 * reads these back in order. Most tests call open(), which first sets up a connected config with
 * connectTo, because without a config the screen finishes and opens the settings instead. A
 * command reads as its packet type followed by any payload, so a failing assertion shows both the
 * command and the data. Pad sensitivity and the hidden help overlay are also checked to carry over
 * to the next start of the screen.
 */
package com.dravora.cwt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravora.cwt.AppTest;
import com.dravora.cwt.R;
import com.dravora.cwt.base.WidgetFragment;
import com.dravora.cwt.network.ConnectionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class ControlsActivityTest extends AppTest {

    private ControlsActivity open() throws Exception {
        // The connection must exist before the activity is built, because without a config the
        // activity closes straight away.
        connectTo("pw", "pw");
        return Robolectric.buildActivity(ControlsActivity.class).setup().get();
    }

    /**
     * Each click is expected to send exactly one command, which nextCommand returns in the order
     * the server received it.
     */
    private String clickAndReceive(ControlsActivity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        return nextCommand();
    }

    @Test
    public void typedTextDoneAndDeleteAreSent() throws Exception {
        connectTo("pw", "pw");
        // The pause and resume cycle before typing checks that the input listeners still work
        // after the screen comes back.
        ControlsActivity activity = Robolectric.buildActivity(ControlsActivity.class).setup().pause().resume().get();
        EditText input = activity.findViewById(R.id.inputControls);
        // Typed text goes out as type 56 with the text, including non-ASCII characters, and the
        // field is reset to a single space.
        input.append("hé");
        assertEquals("56 hé", nextCommand());
        assertEquals(" ", input.getText().toString());
        // Removing that space is how a backspace is detected, and it sends 54 with 8; Done on the
        // keyboard sends 54 with d.
        input.setText("");
        assertEquals("54 8", nextCommand());
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("54 d", nextCommand());
        // Text after the leading space is sent without the space.
        input.setText(" x");
        assertEquals("56 x", nextCommand());
        // A hardware delete key through the input connection sends the same backspace command and
        // leaves the field at the single space again.
        input.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("54 8", nextCommand());
        assertEquals(" ", input.getText().toString());
    }

    @Test
    public void commandButtonsSendTheirCommands() throws Exception {
        ControlsActivity activity = open();
        // The ids and expected commands are matched by position, so both arrays must keep the same
        // order and length.
        int[] ids = {R.id.controls_maximize, R.id.controls_minimize, R.id.controls_desktop, R.id.controls_winkey,
                R.id.controls_mouse_right, R.id.controls_left_double, R.id.controls_zoom_in, R.id.controls_zoom_out};
        String[] commands = {"51", "50", "55", "25", "20", "48", "21", "22"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(commands[i], clickAndReceive(activity, ids[i]));
        }
        // The settings button shows a dialog instead of sending a command.
        activity.findViewById(R.id.controls_setttings).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void keyboardButtonsSendKeysAndToggleHelpAndKeyboard() throws Exception {
        ControlsActivity activity = open();
        int[] ids = {R.id.keyboard_button_tab, R.id.keyboard_button_esc, R.id.keyboard_button_pgup, R.id.keyboard_button_pgdn,
                R.id.keyboard_button_home, R.id.keyboard_button_end, R.id.keyboard_button_arrow_up,
                R.id.keyboard_button_arrow_left, R.id.keyboard_button_arrow_dn, R.id.keyboard_button_arrow_right};
        // Special keys go out as type 54 with a key code, while the arrow keys have commands of
        // their own; the arrays again pair by position.
        String[] commands = {"54 9", "54 1b", "54 21", "54 22", "54 24", "54 23", "35", "38", "37", "36"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(commands[i], clickAndReceive(activity, ids[i]));
        }
        // The help overlay starts visible, so the first press hides it and the second shows it
        // again.
        View help = activity.findViewById(R.id.helpRoot);
        activity.findViewById(R.id.keyboard_button_help).performClick();
        assertEquals(View.GONE, help.getVisibility());
        activity.findViewById(R.id.keyboard_button_help).performClick();
        assertEquals(View.VISIBLE, help.getVisibility());

        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        // The keyboard button toggles the soft keyboard on and off.
        activity.findViewById(R.id.keyboard_button_keyboard).performClick();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        activity.findViewById(R.id.keyboard_button_keyboard).performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    private static void touch(View pad, int action, float x, float y) {
        // Each event gets the current uptime as both down time and event time, so gestures are
        // timed by the looper clock that the test advances with idleFor.
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void touchpadMovesTapsAndDrags() throws Exception {
        ControlsActivity activity = open();
        View pad = activity.findViewById(R.id.mousePad);
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        // Moving from (10,10) to (20,6) is a shift of 10 and -4; the pad sends type 18 with 15 and
        // -6, one and a half times the finger's movement.
        touch(pad, MotionEvent.ACTION_MOVE, 20, 6);
        assertEquals("18 15 -6", nextCommand());
        touch(pad, MotionEvent.ACTION_UP, 20, 6);
        // A lone tap is sent only after a delay, so the looper is run 300 ms ahead before command
        // 19 is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("19", nextCommand());

        // A tap followed at once by a second touch down makes the second down start a drag with
        // 52, and lifting ends it with 53.
        touch(pad, MotionEvent.ACTION_DOWN, 20, 6);
        touch(pad, MotionEvent.ACTION_UP, 20, 6);
        touch(pad, MotionEvent.ACTION_DOWN, 20, 6);
        assertEquals("52", nextCommand());
        touch(pad, MotionEvent.ACTION_UP, 20, 6);
        String line;
        while ((line = nextCommand()).equals("52")) {
            // the drag start reaches the PC from the pad and from its listener
        }
        assertEquals("53", line);
    }

    @Test
    public void sensitivityAndHelpAreKeptForTheNextStart() throws Exception {
        ControlsActivity activity = open();
        // Help is shown on the first start, and tapping it hides it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.helpRoot).getVisibility());
        activity.findViewById(R.id.helpRoot).performClick();
        SeekBar bar = activity.findViewById(R.id.seekBar1);
        bar.setProgress(80);
        // setProgress does not call the seek bar's tracking callbacks, so the save that happens
        // when the user lets go is triggered directly.
        activity.onStopTrackingTouch(bar);

        // A second activity in the same test reads back the stored sensitivity and the hidden
        // help.
        ControlsActivity next = Robolectric.buildActivity(ControlsActivity.class).setup().get();
        assertEquals(80, ((SeekBar) next.findViewById(R.id.seekBar1)).getProgress());
        assertEquals(View.GONE, next.findViewById(R.id.helpRoot).getVisibility());
    }

    @Test
    public void withoutAConfigTheSettingsOpen() {
        // There is no connectTo here, so no complete config exists.
        ControlsActivity activity = Robolectric.buildActivity(ControlsActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backStopsTheConnectionAndCloses() throws Exception {
        ControlsActivity activity = open();
        activity.findViewById(R.id.controls_maximize).performClick();
        assertEquals("51", nextCommand());
        // Back finishes the screen and stops the connection, so a packet sent afterwards does not
        // reach the server within the 300 ms wait.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        ConnectionManager.sendPacket((byte) 19, null);
        assertNull(server.getCommands().poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void theWidgetPanelRunsWidgetActions() throws Exception {
        ControlsActivity activity = open();
        // The remote button opens RemoteDialogFragment with an empty tag once the looper has run
        // the fragment transaction.
        activity.findViewById(R.id.controls_remote).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RemoteDialogFragment panel = (RemoteDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
        Fragment widget = panel.getChildFragmentManager().findFragmentById(R.id.widgetContainer);
        // The panel starts with the blue widget layout, whose mute and next-track buttons send 1
        // and 4.
        assertEquals(R.layout.widget_blue, ((WidgetFragment) widget).getLayoutId());
        widget.getView().findViewById(R.id.mute).performClick();
        assertEquals("1", nextCommand());
        widget.getView().findViewById(R.id.nextTrack).performClick();
        assertEquals("4", nextCommand());

        // The mouse button swaps the widget in the container for the dark layout, so the fragment
        // must be looked up again.
        widget.getView().findViewById(R.id.mouseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        widget = panel.getChildFragmentManager().findFragmentById(R.id.widgetContainer);
        assertEquals(R.layout.widget_dark, ((WidgetFragment) widget).getLayoutId());

        // In this layout the configName label reads CLOSE; clicking it removes the panel and sends
        // no command.
        TextView label = widget.getView().findViewById(R.id.configName);
        assertEquals("CLOSE", label.getText().toString());
        label.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(""));
        assertNull(server.getCommands().poll(200, TimeUnit.MILLISECONDS));
    }
}

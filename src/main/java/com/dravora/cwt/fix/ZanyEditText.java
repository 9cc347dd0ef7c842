/*
 * Turns the Backspace key press into an app-wide broadcast. The text field wraps its input
 * connection so that a Backspace key-down event sent through it is announced to listeners and is
 * not passed on. Key-up events and every other key still reach the field as usual.
 */
package com.dravora.cwt.fix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.dravora.cwt.UiHelper;

public class ZanyEditText extends EditText {

    public ZanyEditText(Context c){
        super(c);
    }

    public ZanyEditText(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    public ZanyEditText(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // The wrapper is mutable (true), so the keyboard may update its target. Every connection
        // the field hands out goes through the key filter below.
        return new BackspaceInputConnection(super.onCreateInputConnection(editorInfo), true);
    }

    private class BackspaceInputConnection extends InputConnectionWrapper {

        public BackspaceInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only the down half of Delete is caught, so one press gives one broadcast; the
            // matching up event falls through to the field.
            if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                UiHelper.broadcastAction(getContext(), "BROADCAST_ACTION_BACKSPACE", null);
                // Returning false without calling super means the default deletion never runs.
                // Editing on Backspace is left to whoever receives the broadcast.
                return false;
            }

            return super.sendKeyEvent(event);
        }
    }
}

/*
 * Dialog fragment that inflates remote_dialog and puts a WidgetFragment for one of three widget
 * layouts into its widgetContainer, replacing it on each switch. widgetIndex picks the layout and
 * advances cyclically when the mouseButton view is clicked, while a click on configName closes the
 * dialog.
 */
package com.dravora.cwt.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravora.cwt.R;
import com.dravora.cwt.base.WidgetFragment;

/**
 * The in-app widget panel: shows one widget layout at a time in a WidgetFragment, which hands
 * its label (CLOSE) and next-widget clicks to this fragment.
 */
public class RemoteDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The order sets the cycle: blue, dark, light, then blue again.
     */
    private static final int[] widgetLayouts = {R.layout.widget_blue, R.layout.widget_dark, R.layout.widget_light};
    private int widgetIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.remote_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the view exists, since the replace needs widgetContainer in the hierarchy.
        showWidget();
    }

    private void showWidget() {
        Bundle args = new Bundle();
        // WidgetFragment receives the layout as an argument under this key.
        args.putInt("WidgetFragment.ARGUMENT_LAYOUT_ID", widgetLayouts[widgetIndex]);
        WidgetFragment widget = new WidgetFragment();
        widget.setArguments(args);
        // replace drops the previous WidgetFragment, so only one widget is shown at a time.
        getChildFragmentManager().beginTransaction().replace(R.id.widgetContainer, widget).commit();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.configName) {
            dismiss();
        } else if (v.getId() == R.id.mouseButton) {
            // Example: from index 2 of 3 layouts, (2 + 1) % 3 gives 0.
            widgetIndex = (widgetIndex + 1) % widgetLayouts.length;
            showWidget();
        }
    }
}

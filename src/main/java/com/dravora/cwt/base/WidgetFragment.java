/*
 * Displays a widget layout inside a fragment, taking the layout resource id from the
 * "WidgetFragment.ARGUMENT_LAYOUT_ID" argument. After the view is created, each button listed in
 * BaseWidgetProvider.buttonIds gets its matching action string as a tag. A click passes that tag
 * to BaseWidgetProvider.handleAction, the same path that widget broadcasts take. Clicks on the
 * config name view, whose text is set to "CLOSE", and on the mouse button are instead forwarded to
 * the parent fragment.
 */
package com.dravora.cwt.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravora.cwt.R;

/**
 * A fragment that shows a widget layout given in its arguments.
 * <p/>
 * The widget buttons run the widget actions; clicks on the config name and the mouse button
 * are passed on to the parent fragment.
 */

public class WidgetFragment extends Fragment {

    /**
     * Stays 0 when the argument is missing, and onCreateView inflates whatever value this holds.
     */
    private int layoutId;

    private TextView configNameView;
    private ImageView imageButton;

    public int getLayoutId() {
        return layoutId;
    }

    private void bindButtons(View mainView) {
        for (int i = 0; i < BaseWidgetProvider.buttonIds.length; i++) {
            View button = mainView.findViewById(BaseWidgetProvider.buttonIds[i]);
            // Ids that are absent from the layout are skipped, so a smaller layout binds only the
            // buttons it has.
            if (button != null) {
                button.setOnClickListener(buttonClickListener);
                button.setTag(BaseWidgetProvider.buttonActions[i]);
            }
        }
    }

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null && view.getTag() instanceof String) {
                BaseWidgetProvider.handleAction(getActivity(), view.getTag().toString());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null && args.containsKey("WidgetFragment.ARGUMENT_LAYOUT_ID")) {
            layoutId = args.getInt("WidgetFragment.ARGUMENT_LAYOUT_ID");
        }

        return inflater.inflate(getLayoutId(), null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindButtons(view);

        configNameView = (TextView) view.findViewById(R.id.configName);
        imageButton = (ImageView) view.findViewById(R.id.mouseButton);

        // Both views must exist in the layout: if either id is missing, findViewById returns null
        // and these calls throw.
        configNameView.setOnClickListener(parentClickListener);
        configNameView.setText("CLOSE");
        imageButton.setImageResource(R.mipmap.ic_next_widget);
        imageButton.setColorFilter(getResources().getColor(R.color.primary_text));
        imageButton.setOnClickListener(parentClickListener);
    }

    /**
     * let the parent fragment handle the user's click when it listens for clicks
     */
    View.OnClickListener parentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment parent = getParentFragment();
            // If there is no parent fragment, or the parent does not implement
            // View.OnClickListener, these clicks do nothing.
            if (parent != null && parent instanceof View.OnClickListener) {
                View.OnClickListener parentListener = (View.OnClickListener) parent;
                parentListener.onClick(v);
            }
        }
    };
}

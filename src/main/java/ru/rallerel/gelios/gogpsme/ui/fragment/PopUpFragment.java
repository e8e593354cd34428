/*
 * Popup window titled with a unit's name that holds a PopUpInfoFragment for the same unit id in
 * its info_fragment container. Both values come from the arguments under UNIT_ID and UNIT_NAME,
 * which the caller must set. The close button removes the popup from its parent fragment's child
 * manager.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.rallerel.gelios.gogpsme.R;

public class PopUpFragment extends Fragment {
    public static final String UNIT_ID = "unit_id";
    public static final String UNIT_NAME = "unit";

    private long mId = -1;
    private String mName;
    private TextView titleTextView;
    private View closeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_popup, container, false);

        // A missing id gives getLong's default of 0; a missing name becomes an empty title.
        mId = getArguments().getLong(UNIT_ID);
        mName = getArguments().getString(UNIT_NAME);
        if (mName == null) mName = "";

        findViews(view);
        init();

        return view;
    }

    private void findViews(View view) {
        titleTextView = view.findViewById(R.id.window_title);
        closeButton = view.findViewById(R.id.close_window_button);
    }

    private void init() {
        titleTextView.setText(mName);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a parent fragment, since the popup removes itself through that parent's
                // child manager.
                getParentFragment()
                        .getChildFragmentManager()
                        .beginTransaction()
                        .remove(PopUpFragment.this)
                        .commit();
            }
        });
        // replace, not add, keeps a single info fragment in the container when the view is built
        // again.
        PopUpInfoFragment fragment = PopUpInfoFragment.buildFragment(mId);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.info_fragment, fragment)
                .commit();
    }
}

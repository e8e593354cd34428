/*
 * Collects a zone's name, radius, group and unit, and reports them to the containing fragment or
 * activity through OnZoneParamsListener. Form state lives in fields, and the instance is retained,
 * so each new view is refilled from those fields by init. When the fragment resumes, it asks the
 * listener to load any group or unit list it does not yet hold; setGroupsList and setUnitList then
 * bind the lists to the spinners. Text edits push onParameterChanged, and the button checks the
 * input before calling onConfirmParameter.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.List;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GroupOfZone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;

public class ZoneParameterFragment extends Fragment {

    /**
     * Form values are kept here rather than read from the views, so they outlast a destroyed view;
     * radius 0 means not entered, and ids stay -1 until a spinner reports a selection.
     */
    private String name = "";
    private float radius = 0;
    private long groupId = -1;
    private long unitId = -1;
    private TextView titleTextView;
    private EditText nameEditText;
    private EditText radiusEditText;
    private Spinner groupSpinner;
    private Spinner unitSpinner;
    private Button executeButton;
    private OnZoneParamsListener listener;
    /**
     * Null means not yet supplied, which onResume uses to decide whether to request the list.
     */
    private List<GroupOfZone> groupList;
    private List<Unit> unitList;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeping the instance across host recreation preserves the fields and lists, so a new
        // view can be refilled without loading again.
        this.setRetainInstance(true);
    }


    /**
     * The container's contract: the load methods are called from onResume only while the matching
     * list is null, onParameterChanged is called on edits, and onConfirmParameter is called only
     * after the button's checks pass.
     */
    public interface OnZoneParamsListener {
        void loadZoneGroupList();
        void loadUnitList();
        void onParameterChanged(String name, float radius, long groupId);
        void onConfirmParameter(String name, float radius, long groupId, long unitId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is resolved again on each attach, so a recreated host replaces the one
        // cleared in onDetach.
        onAttachToParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Sets the listener to this Fragment's parent Fragment, or to the hosting Activity
     * if there is no parent. The container must implement {@link OnZoneParamsListener}.
     */
    public void onAttachToParentFragment() {
        try {


            // A parent fragment takes precedence over the activity; a container that does not
            // implement the interface ends in a ClassCastException.
            if(getParentFragment() != null)
            {
                listener = (ZoneParameterFragment.OnZoneParamsListener) getParentFragment();
            } else {
                listener = (ZoneParameterFragment.OnZoneParamsListener) getActivity();
            }

        } catch (ClassCastException castException) {
            throw new ClassCastException("AddZoneFragment container must " +
                    "implement OnPlayerSelectionSetListener");
        }



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.content_zone_parametr, container, false);
        // findViews must run before init, because init uses every view field.
        findViews(view);
        init();
        return  view;
    }

    private void findViews(View view) {
        titleTextView = view.findViewById(R.id.window_title);
        nameEditText = view.findViewById(R.id.zone_name_edit_text);
        radiusEditText = view.findViewById(R.id.zone_radius);
        groupSpinner = view.findViewById(R.id.group_spinner);
        unitSpinner = view.findViewById(R.id.unit_spinner);
        executeButton = view.findViewById(R.id.execute_button);
    }

    private void init() {
        nameEditText.setText(name);
        // A zero radius counts as unset, so the field stays blank instead of showing "0.0".
        if (radius != 0)
            radiusEditText.setText(String.valueOf(radius));
        // Lists that were received earlier are bound again to the spinners of the new view.
        if (groupList != null)
            fillGroupSpinner();
        if (unitList != null)
            fillUnitSpinner();
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item's id is stored only; it reaches the listener with the next
                // text change or confirmation.
                groupId = ((GroupOfZone) parent.getAdapter().getItem(position)).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                unitId = ((Unit) parent.getAdapter().getItem(position)).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        radiusEditText.addTextChangedListener(radiusChangeListener);
        nameEditText.addTextChangedListener(nameChangeListener);
        executeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name is checked before radius; for example, a radius of 4.5 is rejected with a
                // message, while 5 passes.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(getContext(), R.string.zone_name_empty_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (radius < 5) {
                    Toast.makeText(getContext(), R.string.zone_radius_empty_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                listener.onConfirmParameter(name, radius, groupId, unitId);
            }
        });
    }

    private TextWatcher radiusChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty field, or one not yet a number such as ".", maps to radius 0, the same as
            // unset.
            if (s == null || TextUtils.isEmpty(s)) {
                radius = 0;
            } else {
                try {
                    radius = Float.parseFloat(s.toString());
                } catch (NumberFormatException e) {
                    radius = 0;
                }
            }
            // Only radii above 5 are forwarded; typing "12" sets radius 1 after the first key (no
            // callback), then 12 (callback).
            if (radius > 5)
                listener.onParameterChanged(name, radius, groupId);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher nameChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every keystroke notifies the listener, passing the current radius and groupId, even
            // when radius is still 0.
            name = s.toString();
            listener.onParameterChanged(name, radius, groupId);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onDestroyView() {
        // The watchers are fields that outlive this view and are added to the next view in init,
        // so they are detached from the discarded views here.
        nameEditText.removeTextChangedListener(nameChangeListener);
        radiusEditText.removeTextChangedListener(radiusChangeListener);
        executeButton.setOnClickListener(null);
        super.onDestroyView();
    }

    private void fillGroupSpinner() {
        // ArrayAdapter renders each item with its toString; the list is passed in, not copied by
        // this code.
        ArrayAdapter<GroupOfZone> dataAdapter = new ArrayAdapter<GroupOfZone>(
                this.getContext(), android.R.layout.simple_spinner_item, groupList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(dataAdapter);
    }

    private void fillUnitSpinner() {
        ArrayAdapter<Unit> dataAdapter = new ArrayAdapter<Unit>(
                this.getContext(), android.R.layout.simple_spinner_item, unitList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(dataAdapter);
    }

    public void setGroupsList(List<GroupOfZone> groupsList) {
        // The spinners are filled straight away, so this relies on the view already existing.
        this.groupList = groupsList;
        fillGroupSpinner();
    }

    public void setUnitList(List<Unit> unitList) {
        this.unitList = unitList;
        fillUnitSpinner();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Lists that are already held, for example after recreation of a retained instance, are
        // not requested again.
        if (groupList == null)
        listener.loadZoneGroupList();
        if (unitList == null)
        listener.loadUnitList();

    }


}

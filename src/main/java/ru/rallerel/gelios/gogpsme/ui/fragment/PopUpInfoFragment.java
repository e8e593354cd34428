/*
 * Short info card for one unit with address, time since the last message, speed and battery. Each
 * onResume fetches the unit from the presenter, renders it and registers a Realm change listener
 * that renders it again on every change until onPause removes it. Each onResume also asks the
 * presenter to refresh the unit, and the progress state is shown through showProgress. Rendering
 * and listener handling are guarded by isDataValid.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.RealmChangeListener;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Message;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.presenter.UnitDetailsPresenter;
import ru.rallerel.gelios.gogpsme.mvp.presenter.UnitDetailsPresenterImpl;
import ru.rallerel.gelios.gogpsme.mvp.views.UnitDetailsView;
import ru.rallerel.gelios.utils.Utils;

public class PopUpInfoFragment extends BaseFragment<UnitDetailsPresenter> implements UnitDetailsView {
    private long mId = -1;
    private TextView addressTextView;
    private TextView lastTimeTextView;
    private TextView speedTextView;
    private TextView batteryView;
    private View batteryContainer;
    private ViewGroup progressView;
    private ViewGroup contentView;
    private Unit mUnit = null;

    /**
     * Kept in a field so that onPause removes the same listener instance that onResume added.
     */
    private RealmChangeListener<Unit> unitChangedListener = new RealmChangeListener<Unit>() {
        @Override
        public void onChange(Unit unit) {
            renderUnit(unit);
        }
    };

    public static PopUpInfoFragment buildFragment(long unitId) {
        PopUpInfoFragment fragment = new PopUpInfoFragment();
        Bundle args = new Bundle();
        // The literal key "id" must match the one read in onCreateView.
        args.putLong("id", unitId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_info_short, container, false);

        mId = getArguments().getLong("id");

        findViews(v);
        init();
        // The presenter is set after the views are bound, so its callbacks can use them.
        setPresenter(new UnitDetailsPresenterImpl(getContext(), this));
        return v;
    }

    private void findViews(View view) {
        contentView = view.findViewById(R.id.content_container);
        progressView = view.findViewById(R.id.progress_bar);
        addressTextView = view.findViewById(R.id.info_address);
        lastTimeTextView = view.findViewById(R.id.info_last_time);
        speedTextView = view.findViewById(R.id.info_speed);
        batteryView = view.findViewById(R.id.info_battery_level);
        batteryContainer = view.findViewById(R.id.info_battery_container);
    }

    private void init() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The unit is fetched again on each resume; when it is not valid, no listener is added, so
        // nothing is drawn until a later resume finds a valid unit.
        mUnit = getPresenter().onGetUnitInfo(mId);
        if (isDataValid()) {
            mUnit.addChangeListener(unitChangedListener);
            renderUnit(mUnit);
        }
        // The refresh is requested even when no valid local unit was found.
        getPresenter().onUpdateUnitInfo(mId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removal uses the same guard; if the unit became invalid while resumed, the removal is
        // skipped.
        if (isDataValid()) mUnit.removeChangeListener(unitChangedListener);
    }

    public void renderUnit(final Unit unit) {
        // The guard checks mUnit, not the argument. Nothing is drawn once the object is deleted or
        // unmanaged, nor while the unit has no message yet.
        if (!isDataValid() || unit.getLastMessage() == null) return;

        // The battery row is hidden for free units, a test made on mUnit rather than on the
        // argument.
        batteryContainer.setVisibility(mUnit.isFree() ? View.GONE : View.VISIBLE);

        Message lastMessage = unit.getLastMessage();

        // Shown as "-" when the unit has no battery value.
        String batteryText = "-";
        if (unit.getBattery() != null) {
            batteryText = getString(R.string.dashboard_battery_template, unit.getBattery());
        }

        // The message time is unboxed with longValue, so a null time would throw here.
        String lastTimeText = String.format("%s", Utils.timeAgoFormat(getContext(), lastMessage.getTime().longValue()));

        addressTextView.setText(unit.getLastMessage().getAddress());
        lastTimeTextView.setText(lastTimeText);
        batteryView.setText(batteryText);
        speedTextView.setText(Utils.speedFormat(getContext(),
                lastMessage.getSpeed().intValue()));
    }

    @Override
    public void showProgress(boolean show) {
        contentView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void unitDeleted() {
    }

    private boolean isDataValid() {
        // The null check must come first; requiring isManaged also rules out unmanaged unit
        // objects.
        return (mUnit != null) && mUnit.isManaged() && mUnit.isValid();
    }
}

/*
 * Shows a list of notifications for a time range passed in the launching intent. onCreate reads
 * the range, wires the views and creates the presenter. onStart and swipe-to-refresh both ask the
 * presenter for notifications over that same range. The presenter reports back through the
 * NotificationsView callbacks: showProgress drives the refresh spinner and showNotifications puts
 * the results in the list. The presenter must exist before onStart, and it is released in
 * onDestroy.
 */
package ru.rallerel.gelios.gogpsme.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Notification;
import ru.rallerel.gelios.gogpsme.mvp.presenter.NotificationsPresenter;
import ru.rallerel.gelios.gogpsme.mvp.presenter.NotificationsPresenterImpl;
import ru.rallerel.gelios.gogpsme.mvp.views.NotificationsView;
import ru.rallerel.gelios.gogpsme.ui.adapter.NotificationsListAdapter;

public class NotificationsListActivity extends BaseAppCompatActivity implements NotificationsView {

    /**
     * Intent extra keys for the range bounds, read as longs in onCreate; callers must put long
     * values under these keys.
     */
    public static final String TIME_FROM_KEY = "from";
    public static final String TIME_TO_KEY = "to";

    /**
     * Both bounds stay 0 when the intent lacks the extras, because getLongExtra falls back to its
     * default of 0.
     */
    long timeFrom = 0;
    long timeTo = 0;

    private Toolbar toolbar;
    private RecyclerView listView;
    private SwipeRefreshLayout refreshLayout;
    private NotificationsListAdapter listAdapter;

    private NotificationsPresenter mPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);

        // The range is fixed for the life of this activity; every load and refresh reuses these
        // two values.
        timeFrom = getIntent().getLongExtra(TIME_FROM_KEY, 0);
        timeTo = getIntent().getLongExtra(TIME_TO_KEY, 0);

        findViews();
        init();

        // Created after init has set the refresh listener, which reads mPresenter only when a
        // swipe happens; the first load happens in onStart, after this line.
        mPresenter = new NotificationsPresenterImpl(getApplicationContext(), this);
    }

    private void findViews() {
        // The shared recycler layout has a header block that this screen does not use, so it is
        // hidden.
        findViewById(R.id.header_container).setVisibility(View.GONE);
        toolbar = findViewById(R.id.toolbar);
        listView = findViewById(R.id.list_unit);
        refreshLayout = findViewById(R.id.swipe_refresh_unit);
    }

    private void init() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.analytic_notification_list_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

        // A pull-to-refresh repeats the same query; the spinner stops only when the presenter
        // calls showProgress(false).
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mPresenter.onGetNotifications(timeFrom, timeTo);
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        listView.setLayoutManager(llm);

        DividerItemDecoration verticalDecoration = new DividerItemDecoration(listView.getContext(),
                                                                             llm.getOrientation());
        listView.addItemDecoration(verticalDecoration);

        // Starts with an empty adapter so the list is valid before the first result arrives.
        listAdapter = new NotificationsListAdapter(getApplicationContext(), new ArrayList<Notification>());
        listView.setAdapter(listAdapter);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Reloads every time the screen becomes visible. The presenter is stopped only in
        // onDestroy.
        mPresenter.onGetNotifications(timeFrom, timeTo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy so the presenter stops only once the activity has been torn
        // down.
        mPresenter.onStop();
    }

    @Override
    public void showNotifications(List<Notification> unitList) {
        listAdapter = new NotificationsListAdapter(getApplicationContext(), unitList);
        listView.setAdapter(listAdapter);
    }

    @Override
    public void showProgress(boolean b) {
        // The swipe layout's spinner serves as the progress indicator for both the first load and
        // swipe refreshes.
        refreshLayout.setRefreshing(b);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}

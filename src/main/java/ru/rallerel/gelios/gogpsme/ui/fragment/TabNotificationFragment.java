/*
 * Lists the notifications of the last thirty days in a swipe-to-refresh list. Each created view
 * gets a new NotificationsPresenterImpl with this fragment as its view; refresh asks it for the
 * range from thirty days ago to now in Unix seconds, and the presenter answers through
 * showNotifications and showProgress. A refresh runs on resume, on tab selection and on swipe,
 * while reselecting the tab does nothing. The presenter is stopped and dropped in onDestroyView.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class TabNotificationFragment extends BaseFragment implements NotificationsView, TabFragment  {

    private NotificationsListAdapter listAdapter;

    private RecyclerView listView;

    private SwipeRefreshLayout refreshLayout;

    private View helpButton;

    private NotificationsPresenter mPresenter;

    /**
     * 30 × 24 × 60 × 60 = 2,592,000 seconds, thirty days in the same seconds unit refresh uses for
     * now.
     */
    private final long timeInterval = 30 *24 * 60 * 60;

    public TabNotificationFragment() {
        setTitleResourceId(R.string.tab_notification_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across configuration changes, while the views, adapter and presenter are rebuilt on
        // each onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications_list, container, false);
        findViews(view);
        init();
        // refresh dereferences mPresenter, so it must run only while the view exists, between here
        // and onDestroyView.
        mPresenter = new NotificationsPresenterImpl(getContext(), this);
        return view;
    }

    @Override
    public void onDestroyView() {
        helpButton.setOnClickListener(null);
        refreshLayout.setOnRefreshListener(null);

        // Stopped and cleared with the view; the next onCreateView makes a new one.
        mPresenter.onStop();
        mPresenter = null;

        super.onDestroyView();
    }

    private void findViews(View view) {
        listView = view.findViewById(R.id.list_unit);
        refreshLayout = view.findViewById(R.id.swipe_refresh_unit);
        helpButton = view.findViewById(R.id.toolbar_right_button);
    }
    private void init() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listView.getContext(),
                mLayoutManager.getOrientation());
        listView.addItemDecoration(dividerItemDecoration);
        // Starts with an empty adapter so the list has one attached before the first result
        // arrives.
        listAdapter =  new NotificationsListAdapter(getContext(), new ArrayList<>());
        listView.setAdapter(listAdapter);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessage(getString(R.string.analytic_notification_help));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void tabSelected() {
        refresh();
    }

    @Override
    public void tabReSelected() { }

    private void refresh() {
        long timeNow = System.currentTimeMillis()/1000;
        // At now = 1,000,000,000 the request covers 997,408,000 to 1,000,000,000.
        mPresenter.onGetNotifications(timeNow-timeInterval, timeNow);
    }

    @Override
    public void showNotifications(List<Notification> notificationsList) {
        // Each result replaces the adapter with a new one rather than updating the old one.
        listAdapter = new NotificationsListAdapter(getContext(), notificationsList);
        listView.setAdapter(listAdapter);
    }

    @Override
    public void showProgress(boolean show) {
        // Driven by the presenter, so it also ends the spinner that a swipe started.
        refreshLayout.setRefreshing(show);
    }
}

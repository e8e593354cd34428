/*
 * Hosts the main screen: a pager with paging turned off, filled by SectionsPagerAdapter with four
 * tab fragments, and a TabLayout bound to it with a custom view per tab. Page selection and tab
 * reselection are passed on to the live fragment if it is a TabFragment. A START_SCREEN extra of
 * "notification" selects tab 2; onCreate stores it in currentPage for onStart to apply, while
 * onNewIntent applies it at once. onCreate starts the photo loader and chat scanner singletons,
 * which onDestroy stops. The EventBus registration lasts from onStart to onStop, and a launch
 * counter decides when to ask for an in-app review.
 */
package ru.rallerel.gelios.gogpsme.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.rallerel.gelios.gogpsme.LoadPhotoInteractorImpl;
import ru.rallerel.gelios.gogpsme.MainPrefs;
import ru.rallerel.gelios.gogpsme.PostNotificationsPermissionManager;
import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.chat.ChatInteractorImpl;
import ru.rallerel.gelios.gogpsme.ui.custom_view.NonSwipeableViewPager;
import ru.rallerel.gelios.gogpsme.ui.events.FocusOnItemEvent;
import ru.rallerel.gelios.gogpsme.ui.fragment.BaseFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.TabDashboardFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.TabFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.TabInfoFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.TabMapFragment;
import ru.rallerel.gelios.gogpsme.ui.fragment.TabNotificationFragment;

public class MainActivity extends BaseThemeActivity implements BaseFragment.ProgressDialogListener {

    /**
     * Intent extra key naming the tab to open; only the value "notification" is acted on, which
     * maps to position 2.
     */
    public static String START_SCREEN = "start";
    public static String USER_BALANCE = "balance";

    public static String USER_RESTRICTED = "user_stricted";

    public static String LAST_SELECTED_UNIT = "last_select_unit";

    public static String LAST_SELECTED_ZONE = "last_select_zone";

    private NonSwipeableViewPager mViewPager;
    private TabLayout tabLayout;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ProgressBar progress;

    /**
     * Pending page index for onStart; -1 means no switch is pending.
     */
    private int currentPage = -1;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Switches at once, as onStart does not run again while the screen is in front.
        if (intent.hasExtra(START_SCREEN)) {
            String screen = intent.getStringExtra(START_SCREEN);
            if (screen.equals("notification"))
                mViewPager.setCurrentItem(2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (getIntent().hasExtra(START_SCREEN)) {
            String screen = getIntent().getStringExtra(START_SCREEN);
            // Only stored here: the pager is set up later in init, which also selects page 0, so
            // onStart applies this afterwards.
            if (screen.equals("notification"))
                currentPage = 2;
        }
        findViews();
        init();
        LoadPhotoInteractorImpl.getInstance().start();
        ChatInteractorImpl.getInstance().startScan();
        getReviews();

        PostNotificationsPermissionManager postNotificationsPermissionManager = new PostNotificationsPermissionManager(this);
        postNotificationsPermissionManager.startPermissionChecking(() -> {
            return null;
        });
    }

    private void findViews() {
        mViewPager = findViewById(R.id.container);
        tabLayout = findViewById(R.id.tabs);
        progress = findViewById(R.id.progress_bar);
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Keeps the drawer closed and unopenable by gesture.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void init() {

        mViewPager.setPagingEnabled(false);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // A limit equal to the page count (4) keeps every tab's fragment alive, so
        // getRegisteredFragment finds each tab once it has been created.
        mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount());
        tabLayout.setupWithViewPager(mViewPager);
        // Tabs exist only after setupWithViewPager, and indices 0–3 must match the adapter
        // positions used in getItem.
        tabLayout.getTabAt(0).setCustomView(R.layout.tab_dashboard);
        tabLayout.getTabAt(1).setCustomView(R.layout.tab_map);
        tabLayout.getTabAt(2).setCustomView(R.layout.tab_notification);
        tabLayout.getTabAt(3).setCustomView(R.layout.tab_info);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int pos = mViewPager.getCurrentItem();
                // Can be null if the fragment at that position is not created yet, hence the check
                // before notifying.
                Fragment fr = mSectionsPagerAdapter.getRegisteredFragment(pos);
                if (fr != null && fr instanceof TabFragment) ((TabFragment) fr).tabReSelected();
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Fragment fr = mSectionsPagerAdapter.getRegisteredFragment(position);
                if (fr != null && fr instanceof TabFragment) ((TabFragment) fr).tabSelected();

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Opens on the dashboard; a pending start page is applied later in onStart.
        mViewPager.setCurrentItem(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void showProgressDialog() {
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressDialog() {
        progress.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so events arrive only while the screen is
        // visible.
        EventBus.getDefault().register(this);
        if (currentPage >= 0) {
            // Applied once and then reset, so later returns to the foreground keep whatever tab
            // the user picked.
            mViewPager.setCurrentItem(currentPage);
            currentPage = -1;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the two singletons started in onCreate, then drops listeners and the adapter
        // before the activity goes away.
        LoadPhotoInteractorImpl.getInstance().stop();
        ChatInteractorImpl.getInstance().forceStop();
        tabLayout.clearOnTabSelectedListeners();
        mViewPager.clearOnPageChangeListeners();
        mViewPager.setAdapter(null);
        super.onDestroy();
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps pager position to the live fragment; filled in instantiateItem and cleared in
         * destroyItem, so it only holds fragments the pager currently keeps.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Positions outside 0–3 give null; getCount returning 4 keeps the pager inside that
            // range.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new TabDashboardFragment();
                    break;
                case 1:
                    fragment = new TabMapFragment();
                    break;
                case 2:
                    fragment = new TabNotificationFragment();
                    break;
                case 3:
                    fragment = new TabInfoFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position outside 0–3 falls back to the app name.
            int titleResId = R.string.app_name;
            switch (position) {
                case 0:
                    titleResId = R.string.tab_dashboard_title;
                    break;
                case 1:
                    titleResId = R.string.tab_map_title;
                    break;
                case 2:
                    titleResId = R.string.tab_notification_title;
                    break;
                case 3:
                    titleResId = R.string.tab_info_title;
                    break;
            }
            return MainActivity.this.getApplicationContext().getResources().getString(titleResId);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // super may return a fragment the FragmentManager already holds, for example one
            // restored after recreation, so the map stores that instance and not a new one from
            // getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {

            return registeredFragments.get(position);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FocusOnItemEvent event) {
    }

    @Override
    public void onBackPressed() {
        int pos = mViewPager.getCurrentItem();
        Fragment fr = mSectionsPagerAdapter.getRegisteredFragment(pos);
        // On the map tab, Back is consumed when closeFullInfo returns true; otherwise normal Back
        // handling runs.
        if (fr.getClass().equals(TabMapFragment.class)) {
            if (((TabMapFragment) fr).closeFullInfo()) {
                return;
            }
        }
        super.onBackPressed();
    }

    private void getReviews() {
        int current = MainPrefs.INSTANCE.getCounterAppLaunch();
        // Example: a stored counter of 60 with feedback not yet sent starts the review request; a
        // counter of 61 only moves it on to 62.
        boolean execute = (current % 30 == 0);
        if (!MainPrefs.INSTANCE.isSendFeedBack() && execute) {
            ReviewManager manager = ReviewManagerFactory.create(this);
            Task request = manager.requestReviewFlow();
            // The review flow is launched only if getting the ReviewInfo succeeds; a failed
            // request leaves the flag and the counter as they were.
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = (ReviewInfo) task.getResult();

                    Task flow = manager.launchReviewFlow(this, reviewInfo);
                    flow.addOnCompleteListener(rs -> {
                        // Set when the launched flow completes, whatever the user did in it, so
                        // the prompt path is not taken again.
                        MainPrefs.INSTANCE.setSendFeedBack(true);
                    });
                }
            });
        } else {
            // The counter is advanced only in this branch, so it stays put on the launches where
            // the review request is made.
            MainPrefs.INSTANCE.setCounterAppLaunch(current + 1);
        }
    }
}

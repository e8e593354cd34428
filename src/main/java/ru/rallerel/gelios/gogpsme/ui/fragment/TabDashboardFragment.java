/*
 * Pages through a collection of units, showing one child detail fragment per unit, with next and
 * previous arrows to move between them. Each time the fragment resumes it asks the presenter for
 * units, and the answer arrives through showDataUnits. That method stores the collection, moves
 * the change listener onto it, rebuilds the pager adapter and restores the current page. The
 * change listener is added in onResume and updateData and removed in onPause; it rebuilds the
 * pages when units are inserted or deleted. Each selected page writes its unit id into the
 * activity intent.
 */
package ru.rallerel.gelios.gogpsme.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollection;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.List;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ExpListGroupInterface;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Geozone;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.Unit;
import ru.rallerel.gelios.gogpsme.mvp.presenter.SelectUnitsAndZonePresenter;
import ru.rallerel.gelios.gogpsme.mvp.presenter.SelectUnitsPresenterImpl;
import ru.rallerel.gelios.gogpsme.mvp.views.SelectUnitsView;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;
import ru.rallerel.gelios.gogpsme.ui.adapter.CustomAdapter;

public class TabDashboardFragment extends BaseFragment<SelectUnitsAndZonePresenter> implements SelectUnitsView, TabFragment {

	private ProgressBar progress;
	private ImageView nextButton;
	private ImageView previousButton;
	private ViewPager mViewPager;
	private SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * The fragment's own reference to the units; it sets the arrow bounds and decides where the
	 * change listener is registered. It is kept apart from the adapter's copy.
	 */
	private OrderedRealmCollection<Unit> data;

	/**
	 * Registered only between onResume and onPause; it publishes the id of the unit on the newly
	 * selected page.
	 */
	ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {

			long itemId = mSectionsPagerAdapter.getItemId(position);
			setSelectedUnitId(itemId);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	private final OrderedRealmCollectionChangeListener<OrderedRealmCollection<Unit>> dataChangedListener = new OrderedRealmCollectionChangeListener<OrderedRealmCollection<Unit>>() {
		@Override
		public void onChange(OrderedRealmCollection<Unit> collection, OrderedCollectionChangeSet changeSet) {
			// Before onCreateView runs there is no pager or adapter to refresh.
			if (mViewPager != null) {
				// only structural changes require the pages to be rebuilt
				if (changeSet.getDeletions().length > 0 || changeSet.getDeletionRanges().length > 0
						|| changeSet.getInsertionRanges().length > 0 || changeSet.getInsertions().length > 0) {
					mSectionsPagerAdapter.notifyDataSetChanged();
					checkNextButtonVisibility();
				}
			}
		}
	};


	public TabDashboardFragment() {
		setTitleResourceId(R.string.tab_dashboard_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps the collection and its listener across configuration changes,
		// while onCreateView rebuilds the views.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_dashboard, container, false);
		findViews(view);
		// init needs the views that findViews has just looked up.
		init(inflater);
		setPresenter(new SelectUnitsPresenterImpl(this));
		return view;
	}

	private void findViews(View view) {
		mViewPager = (ViewPager)view.findViewById(R.id.container_analytic);
		progress = (ProgressBar)view.findViewById(R.id.progress_bar);
		nextButton = (ImageView)view.findViewById(R.id.dashboard_next_unit);
		previousButton = (ImageView)view.findViewById(R.id.dashboard_previous_unit);
		
	}

	private void init(LayoutInflater inflater) {
		// This adapter starts with no data, so getCount is 0 until showDataUnits installs a filled
		// adapter.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(mSectionsPagerAdapter);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int currentPage = mViewPager.getCurrentItem();
				// With 5 units lastPage is 4: from page 3 the arrow moves to page 4, and from page
				// 4 it does nothing. With no valid data lastPage is 0.
				int lastPage = isDataValid() ? data.size() -1 : 0 ;
				if(++currentPage <= lastPage){
					mViewPager.setCurrentItem(currentPage);
				}
			}
		});
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int previousPage = mViewPager.getCurrentItem();
				// Stops at the first page instead of going below index 0.
				if(--previousPage >= 0){
					mViewPager.setCurrentItem(previousPage);
				}
			}
		});
		// This listener stays through pause and resume, and only clearOnPageChangeListeners in
		// onDestroyView removes it.
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				checkNextButtonVisibility();
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}


	@Override
	public void onDestroyView() {
		nextButton.setOnClickListener(null);
		previousButton.setOnClickListener(null);
		// Removes both the anonymous arrow listener and pageListener.
		mViewPager.clearOnPageChangeListeners();
		mViewPager.setAdapter(null);

		mSectionsPagerAdapter = null;

		super.onDestroyView();
	}

	/**
	 * Example: 3 units on page 2 gives lastPage 2, so next is hidden and previous is shown. A
	 * single unit hides both arrows.
	 */
	private void checkNextButtonVisibility() {
		int currentItem = mViewPager.getCurrentItem();
		int lastPage = isDataValid() ? data.size()-1 : 0;
		if(currentItem < lastPage){
			nextButton.setVisibility(View.VISIBLE);
		}else{
			nextButton.setVisibility(View.GONE);
		}
		if(currentItem > 0){
			previousButton.setVisibility(View.VISIBLE);
		}else{
			previousButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Puts back the change listener that onPause removed.
		if (isDataValid()) {
			addListener(data);
		}
		mViewPager.addOnPageChangeListener(pageListener);

		// The result comes back asynchronously through showDataUnits or showRefreshData.
		getPresenter().onGetUnits("");
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isDataValid()) {
			removeListener(data);
		}

		mViewPager.removeOnPageChangeListener(pageListener);
	}

    /**
     * Maps each pager position to a detail fragment for the unit at that index in its own
     * collection.
     */
    public class SectionsPagerAdapter extends CustomAdapter {

		private OrderedRealmCollection<Unit> data;

		public SectionsPagerAdapter(FragmentManager fm) {
			this(fm, null);
		}

		public SectionsPagerAdapter(FragmentManager fm, OrderedRealmCollection<Unit> data) {
			super(fm);
			this.data = data;
		}
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			if (!isDataValid()) {
				return UnitDetailFragment.newInstance();
			}
			Unit unit = data.get(position);
			// The tracker flag picks TrackerDetailFragment; other units get UnitDetailFragment.
			if(!unit.getTracker()){
				return UnitDetailFragment.newInstance(unit);
			}else{
				return TrackerDetailFragment.newInstance(unit);
			}
		}
		/**
		 * Changes the collection passed to the constructor in place, then refreshes the pages.
		 */
		void addData(List<Unit> elements) {
			data.addAll(elements);
			notifyDataSetChanged();
		}

		void replaceData(List<Unit> elements) {
			data.clear();
			data.addAll(elements);
			notifyDataSetChanged();
		}
        @Override
        public int getCount() {
			return isDataValid() ? data.size() : 0;
        }

		@Override
		public CharSequence getPageTitle(int position) {
			return data.get(position).getName();
		}

		/**
		 * Returns -1 when there is no valid data or the position is out of range; callers store it
		 * unchanged.
		 */
		public long getItemId(int position) {
			if(isDataValid() && position < data.size())
				return data.get(position).getId();
			else
				return -1;
		}
		private boolean isDataValid() {
			return data != null && data.isValid();
		}
	}

	@Override
	public void showData(OrderedRealmCollection<? extends ExpListGroupInterface> data) {


	}

	@Override
	public void showDataUnits(OrderedRealmCollection<Unit> data) {

		// Moves the change listener from the old collection to the new one before the adapter is
		// rebuilt.
		updateData(data);
		// The page is read before setAdapter so it can be restored on the new adapter.
		int currentItem = mViewPager.getCurrentItem();
		mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager(), data);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mSectionsPagerAdapter.notifyDataSetChanged();
		// The same page index is kept while it still fits. For example, page 4 with a new list of
		// 3 units falls back to page 0. For an empty list the stored id is -1.
		if(currentItem < data.size()){
			mViewPager.setCurrentItem(currentItem);
			setSelectedUnitId(mSectionsPagerAdapter.getItemId(currentItem));
		}else {
			mViewPager.setCurrentItem(0);
			setSelectedUnitId(mSectionsPagerAdapter.getItemId(0));
		}
		checkNextButtonVisibility();
	}

	@Override
	public void showDataZones(OrderedRealmCollection<Geozone> data) {

	}

	@Override
	public void showRefreshData(Boolean show) {
		if(show){
			showProgressDialog();
		}else {
			hideProgressDialog();
		}
	}

	private void addListener(OrderedRealmCollection<Unit> data) {
		if (data instanceof RealmResults) {
			RealmResults<Unit> results = (RealmResults<Unit>) data;
			results.addChangeListener(dataChangedListener);
		} else if (data instanceof RealmList) {
			RealmList<Unit> list = (RealmList<Unit>) data;
			list.addChangeListener(dataChangedListener);
		} else {
			throw new IllegalArgumentException("RealmCollection not supported: " + data.getClass());
		}
	}

	private void removeListener(OrderedRealmCollection<Unit> data) {
		if (data instanceof RealmResults) {
			RealmResults<Unit> results = (RealmResults<Unit>) data;
			results.removeChangeListener(dataChangedListener);
		} else if (data instanceof RealmList) {
			RealmList<Unit> list = (RealmList<Unit>) data;
			list.removeChangeListener(dataChangedListener);
		} else {
			throw new IllegalArgumentException("RealmCollection not supported: " + data.getClass());
		}
	}

	/**
	 * Unregisters from the current collection only if it is still valid, then registers on the new
	 * one only if it is non-null and valid. The field is replaced in every case.
	 */
	public void updateData(OrderedRealmCollection<Unit> data) {
		if (dataChangedListener != null) {
			if (isDataValid()) {
				removeListener(this.data);
			}
			if (data != null && data.isValid()) {
				addListener(data);
			}
		}
		this.data = data;
	}

	private boolean isDataValid() {
		return data != null && data.isValid();
	}
	private void setSelectedUnitId(long id){
		// Needs the fragment to be attached; the id goes into the hosting activity's intent
		// extras.
		getActivity().getIntent().putExtra(MainActivity.LAST_SELECTED_UNIT, id);
	}

	@Override
	public void tabSelected() {
		// Publishes the current page's unit again when this tab becomes active, because
		// pageListener only fires when the page changes.
		int currentItem = mViewPager.getCurrentItem();
		setSelectedUnitId(mSectionsPagerAdapter.getItemId(currentItem));
	}

	@Override
	public void tabReSelected() {

	}

	@Override
	public void enableButton(boolean enabled) {

	}
}

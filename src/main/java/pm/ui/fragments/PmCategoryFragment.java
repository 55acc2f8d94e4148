/*
 * Shows one store category as three swipeable tabs: subcategories, top sellers and new issues. The
 * category travels in the arguments from newInstance and is read in onCreateView. onResume then
 * builds the pager, sets the action-bar title and records an analytics screen. The options menu
 * adds the category menu and wires search through the base class.
 */
package pm.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.thebestyou.bestyou.R;

import analytics.AnalyticsTracker;
import com.astuetz.PagerSlidingTabStrip;

public class PmCategoryFragment extends PmBaseFragment {
	private static final String SCREEN_NAME = "PMCategoryPage";

	public static final String ARG_STORE_CATEGORY = "storecategory";

	/**
	 * These indices must follow the order of the pm_store_category_page_titles array, because
	 * getPageTitle looks up titles by position.
	 */
	private static final int PAGE_SUBCATEGORIES = 0;
	private static final int PAGE_TOP_SELLERS = 1;
	private static final int PAGE_NEW_ISSUES = 2;

	private ViewPager pager;
	private PagerSlidingTabStrip tabStrip;

	private StoreCategory category;

	public static PmCategoryFragment newInstance(StoreCategory cat) {
		PmCategoryFragment fragment = new PmCategoryFragment();
		Bundle args = new Bundle();

		args.putParcelable(ARG_STORE_CATEGORY, cat);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Without this call, onCreateOptionsMenu is never called and search is not set up.
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fragment_pm_store_category, container, false);

		// This is null when the arguments carry no category. onResume then skips setupPager and
		// the pager stays empty.
		category = getArguments().getParcelable(ARG_STORE_CATEGORY);

		bindViews(rootView);
		return rootView;
	}

	private void bindViews(View root) {
		pager = (ViewPager) root.findViewById(R.id.pm_store_category_page_pager);
		tabStrip = (PagerSlidingTabStrip) root.findViewById(R.id.pm_store_category_page_tabs);
	}

	/**
	 * Runs on every resume, so each return sets a fresh adapter, resets the title and logs the
	 * screen again. The pager reopens on the top-sellers tab, not the leftmost one.
	 */
	private void setupPager() {
		((BaseActivity) getActivity()).getSupportActionBar().setTitle(category.Name);
		AnalyticsTracker.getInstance(getActivity()).trackScreen("Store Category - " + category.Name);
		pager.setAdapter(new StoreCategoryPagerAdapter(getChildFragmentManager()));
		pager.setCurrentItem(PAGE_TOP_SELLERS);
		// With only three pages, a limit of 3 keeps every page alive once it has been created.
		pager.setOffscreenPageLimit(3);
		tabStrip.setViewPager(pager);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (category != null) {
			setupPager();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.pm_category, menu);
		setupSearchMenu(menu);
	}

	public class StoreCategoryPagerAdapter extends FragmentStatePagerAdapter {

		private String[] pageTitles;
		private float pageWidth;
		private final static int PAGE_COUNT = 3;

		public StoreCategoryPagerAdapter(FragmentManager fm) {
			super(fm);
			// The array must hold at least PAGE_COUNT entries, or getPageTitle throws
			// ArrayIndexOutOfBoundsException.
			pageTitles = getResources().getStringArray(R.array.pm_store_category_page_titles);
			TypedValue value = new TypedValue();
			// The resource is resolved and read as a raw float, meaning a fraction of the pager
			// width. For example, 0.5 would make the subcategory page take half the screen, with
			// the next tab showing beside it.
			getResources().getValue(R.dimen.pm_subcat_page_width, value, true);
			pageWidth = value.getFloat();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			// A position outside 0 to 2 would return null. getCount keeps the pager within that
			// range.
			switch (position) {
				case PAGE_SUBCATEGORIES:
					fragment = StoreCategoryFragment.newInstance(category);
					break;
				case PAGE_TOP_SELLERS:
					fragment = TitleListFragment.newInstance(TitleListFragment.TYPE_TOP_SELLERS, category.Id, false);
					break;
				case PAGE_NEW_ISSUES:
					fragment = TitleListFragment.newInstance(TitleListFragment.TYPE_NEW_ISSUES, category.Id, false);
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public float getPageWidth(int position) {
			// Only the subcategory page uses the custom width. The other pages keep the default
			// full width.
			return position == PAGE_SUBCATEGORIES ? pageWidth : super.getPageWidth(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pageTitles[position];
		}

	}
}

/*
 * Magazine detail page. A header shows the title, synopsis, country flag, language and a
 * width-scaled cover, followed by lists of similar magazines and of other titles from the same
 * publisher. Each list is added only when its Volley request returns a non-empty result.
 * newInstance supplies the magazine as an argument. onCreateView binds views, fills the header,
 * starts both requests, logs an analytics screen view and sets up the action bar. Results are
 * cached in IssueCache before their FeaturedList is appended to contentLayout, so section order
 * follows which response arrives first.
 */
package pm.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.datamodel.v5.GetPublisherTitles;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import analytics.AnalyticsTracker;
import api.IssueApi;
import pm.utils.GridUtils;
import pm.cache.IssueCache;
import pm.helpers.PmCardHelper;
import pm.ui.activities.ActivityPmHome;
import pm.views.FeaturedList;
import views.NotifyingScrollView;

public class TitleInfoFragment extends PmBaseFragment {

	private static final  String KEY_MAGAZINE = "keymagazine";
	private ActivityPmHome homeActivity;
	private  Context context;
	private Drawable headerBackground;
	private TextView titleView, synopsisView, languageView;
	private LinearLayout contentLayout;
	private ImageView coverImage, countryImage;
	private FrameLayout frameLayout;
	private Magazine magazine;
	private ArrayList<Magazine> similarMagazines;
	private ArrayList<Magazine> publisherTitles;

	public static TitleInfoFragment newInstance(Magazine magazine) {
		TitleInfoFragment fragment = new TitleInfoFragment();
		Bundle args = new Bundle();
		args.putParcelable(KEY_MAGAZINE, magazine);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// An unchecked cast, so the host must be an ActivityPmHome.
		homeActivity = (ActivityPmHome) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pm_title_info, container, false);
		context = getActivity();

		// When the magazine is null, the header stays empty and both requests are skipped, since
		// each of those methods checks it.
		magazine = getArguments().getParcelable(KEY_MAGAZINE);
		bindViews(v);
		populateHeader();
		loadSimilarMagazines();
		loadPublisherTitles();

		AnalyticsTracker.getInstance(context).trackScreenWithMagazine("Magazine Info", magazine);

		setupActionBar(v);
		return v;
	}

	private void setupActionBar(View v) {
			headerBackground = getResources().getDrawable(R.drawable.actionbar_default);
			((BaseActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(headerBackground);
			final NotifyingScrollView scrollView = (NotifyingScrollView) v.findViewById(R.id.scroll_view);
			scrollView.setScrollListener(scrollListener);

			// Below API 17 the drawable gets drawableCallback, which sets it on the action bar
			// again whenever it invalidates.
			if (Build.VERSION.SDK_INT < 17) {
				headerBackground.setCallback(drawableCallback);
			}
	}

	private void bindViews(View v) {
		titleView = (TextView) v.findViewById(R.id.pm_publisher_info_title_text);
		synopsisView = (TextView) v.findViewById(R.id.pm_publisher_info_synopsis);
		countryImage = (ImageView) v.findViewById(R.id.pm_publisher_info_image_country);
		languageView = (TextView) v.findViewById(R.id.pm_publisher_info_text_language_value);
		contentLayout = (LinearLayout) v.findViewById(R.id.pm_publisher_info_linlayout);
		frameLayout = (FrameLayout) v.findViewById(R.id.pm_publisher_info_fl);
		// Built in code so that setFrame can be overridden. On each layout, the matrix scales by
		// view width over drawable intrinsic width, anchored at the top-left; for example, a 1080
		// px wide view and a 540 px cover give 2.0.
		coverImage = new ImageView(context) {
			@Override
			protected boolean setFrame(int l, int t, int r, int b) {
				// scale the cover to the view's width
				if (getDrawable() != null){
					Matrix m = getImageMatrix();
					float scaleFactor = (float) getWidth() / (float) getDrawable().getIntrinsicWidth();
					m.setScale(scaleFactor, scaleFactor, 0, 0);
					setImageMatrix(m);
				}
				return super.setFrame(l, t, r, b);
			}
		};
		// MATRIX scale type makes the view draw with the matrix set in setFrame instead of its own
		// fitting.
		coverImage.setScaleType(ImageView.ScaleType.MATRIX);
		coverImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		frameLayout.addView(coverImage);

		// Up navigation is enabled only when the host has a support action bar.
		if (((BaseActivity) getActivity()).getSupportActionBar() != null) {
			((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			((BaseActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	private void populateHeader() {
		//load in some details
		if (magazine != null){
			((BaseActivity)getActivity()).getSupportActionBar().setTitle(magazine.getName());
			titleView.setText(magazine.getName());
			synopsisView.setText(magazine.getTitleSynopsis());
			PmCardHelper.loadCountryFlag(context, magazine.CountryCode, countryImage);
			PmCardHelper.setLanguageText(magazine.CountryCode, magazine.LanguageCode, languageView);
			final ImageLoader loader = ImageLoader.getInstance(context, 1, true);
			// A cover is requested only for URLs starting with http, which includes https; a null
			// or other URL leaves the image empty.
			if (magazine.getMidCoverUrl() != null && magazine.getMidCoverUrl().startsWith("http")) {
				loader.load(magazine.getMidCoverUrl(), coverImage, true, false);
			}
		}
	}

	private void loadPublisherTitles(){
		if (magazine != null){
			IssueApi.getInstance(context).fetchPublisherTitles(context, magazine.getTitleGuid(),
					new Response.Listener<GetPublisherTitles>(){
						@Override
						public void onResponse(GetPublisherTitles response) {
							// A missing or empty response adds no section.
							if (response == null || response.value == null || response.value.PublisherTitlesInfo == null || response.value.PublisherTitlesInfo.size() <= 0){
								return;
							}
							publisherTitles = response.value.PublisherTitlesInfo;
							//remove the current mag if dupped
							Magazine toRemove = null;
							for (Magazine title: publisherTitles){
								if (title.getTitleId() == magazine.getTitleId()){
									toRemove = title;
									break;
								}
							}
							if (toRemove != null){
								publisherTitles.remove(toRemove);
							}
							//don't show if empty
							if (publisherTitles.size() == 0){
								return;
							}
							IssueCache.cacheMagazines(publisherTitles);
							showPublisherTitles();
						}},
					new Response.ErrorListener()
							{@Override
							 public void onErrorResponse(VolleyError volleyError) {
							}});
		}
	}

	protected void showPublisherTitles() {
		// Any exception while building the section drops it without notice.
		try{
			FeaturedList list = new FeaturedList(context, this);
			// Columns are sized from contentLayout's current width, which is 0 if the layout has
			// not been measured yet.
			list.updateColumnCount(contentLayout.getWidth());
			list.setMagazines(publisherTitles, false, TitleListFragment.TYPE_TITLES);
			list.setTitle(getString(R.string.menu_more_from_publisher));
			contentLayout.addView(list);
		} catch (Exception e){
		}
	}

	private void loadSimilarMagazines(){
		if (magazine != null){
			IssueApi.getInstance(context).fetchSimilarMagazines(context, magazine,
					new Response.Listener<GetMagazines>(){
						@Override
						public void onResponse(GetMagazines response) {
							// Unlike the publisher list, the current title is not filtered out of
							// these results.
							if (response == null || response.value == null || response.value.size() <= 0){
								return;
							}
							similarMagazines = response.value;
							IssueCache.cacheMagazines(similarMagazines);
							showSimilarMagazines();
						}},
					new Response.ErrorListener()
							{@Override
							 public void onErrorResponse(VolleyError volleyError) {
							}}, false);
		}
	}

	protected void showSimilarMagazines() {
		try{
			FeaturedList list = new FeaturedList(context, this);
			list.updateColumnCount(contentLayout.getWidth());
			list.setMagazines(similarMagazines, false, TitleListFragment.TYPE_TITLES);
			list.setTitle(getString(R.string.pm_store_similar_magazines));
			contentLayout.addView(list);
		} catch (Exception e){
		}
	}


	@Override
	public void showMagazines(int type, ArrayList<Magazine> magazines, String title) {
		// Lists opened from a section are forwarded to the home activity only on tablet layouts;
		// elsewhere this call does nothing.
		if (GridUtils.isTabletLayout(context)) {
			homeActivity.showMagazineList(type, magazines, title);
		}
	}


	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	//custom actionbar
	private Drawable.Callback drawableCallback = new Drawable.Callback() {
		// Setting the invalidated drawable again as the action bar background makes its changes
		// show; scheduling calls are ignored.
		@Override
		public void invalidateDrawable(Drawable who) {
			((BaseActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(who);
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
		}

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
		}
	};

	private NotifyingScrollView.OnScrollListener scrollListener = new NotifyingScrollView.OnScrollListener() {
		// Attached in setupActionBar, but it takes no action on scroll.
		@Override
			public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
		} };
}

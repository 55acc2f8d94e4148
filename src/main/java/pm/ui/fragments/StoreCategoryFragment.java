/*
 * Shows the subcategories of one store category as a vertical list of buttons and passes a tapped
 * subcategory to the hosting home activity. newInstance stores the StoreCategory as a parcelable
 * argument, and onCreateView reads it back. onCreateView then builds the RecyclerView in code and
 * gives the inner adapter the category's subcategory list plus a click callback. The adapter
 * labels each row's button with the subcategory's Name and reports the row position through that
 * callback. The callback looks the subcategory up again in the same list, so onAttach must already
 * have set the activity.
 */
package pm.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreSubCategory;
import com.thebestyou.bestyou.R;

import java.util.ArrayList;

import pm.ui.activities.ActivityPmHome;
import ui.callbacks.PositionClickListener;

public class StoreCategoryFragment extends Fragment {

	private static final  String categoryKey = "category";

	private StoreCategory category;
	private Context context;

	/**
	 * Set in onAttach by an unchecked cast, so attaching to any other activity type throws
	 * ClassCastException.
	 */
	private ActivityPmHome activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (ActivityPmHome) activity;
	}

	/**
	 * The category travels in the arguments bundle so that it survives recreation of the fragment;
	 * onCreateView reads it from there rather than from a field.
	 */
	public static StoreCategoryFragment newInstance(StoreCategory storeCategory){
		StoreCategoryFragment fragment = new StoreCategoryFragment();
		final Bundle args = new Bundle();
		args.putParcelable(categoryKey, storeCategory);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Read again on every view creation; a fragment built without newInstance has no
		// arguments, so getArguments() returns null here.
		category = getArguments().getParcelable(categoryKey);
		context = getActivity();
		final RecyclerView rv = new RecyclerView(getActivity());
		rv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		final LinearLayoutManager lm = new LinearLayoutManager(getActivity());
		lm.setOrientation(LinearLayoutManager.VERTICAL);
		rv.setLayoutManager(lm);
		// Fixed size tells the RecyclerView that adapter changes never resize the view itself;
		// this code sets the list once and never changes it.
		rv.setHasFixedSize(true);
		rv.setAdapter(new SubCategoryAdapter(category.SubCategories, new PositionClickListener() {
			@Override
			public void onPositionSelected(final int position) {
				// The position maps back into the same list the adapter was built from, so adapter
				// row i is category.SubCategories index i.
				activity.showSubCategory(category.SubCategories.get(position));
			}
		}));
		return rv;
	}

	private class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryAdapter.SubCategoryViewHolder> {

		public ArrayList<StoreSubCategory> subCategories;
		public PositionClickListener listener;

		@Override
		public void onBindViewHolder(SubCategoryViewHolder viewHolder, int i) {
			bindItem(viewHolder, i);
		}

		@Override
		public SubCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return createItemViewHolder(viewGroup, i);
		}

		public SubCategoryAdapter(ArrayList<StoreSubCategory> subCategories, PositionClickListener listener){
			this.subCategories = subCategories;
			this.listener = listener;
		}

		public SubCategoryViewHolder createItemViewHolder(ViewGroup viewGroup, int i) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.pm_drawer_categories_list_item, viewGroup, false);
			return new SubCategoryViewHolder(v);
		}

		public void bindItem(SubCategoryViewHolder viewHolder, final int position) {
			// The click listener reports the position captured when this row was bound.
			viewHolder.categoryButton.setText(subCategories.get(position).Name);
			viewHolder.categoryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onPositionSelected(position);
				}
			});
		}

		@Override
		public int getItemCount() {
			// An empty subcategory list shows no rows.
			return subCategories.size();
		}

		public class SubCategoryViewHolder extends RecyclerView.ViewHolder {
			public Button categoryButton;

			public SubCategoryViewHolder(View v) {
				super(v);
				categoryButton = (Button) v.findViewById(R.id.categories_button);
			}
		}
	}

}

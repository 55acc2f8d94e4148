/*
 * Receives the home screen's requests. HomeAdapter hands one instance to each FeaturedList it
 * creates and to HomeBanner when it shows a banner, issue or magazine. The methods cover opening
 * lists, loading covers into image views, opening store categories and asking for more rows at a
 * position.
 */
package pm.listeners;

import android.widget.ImageView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;

import java.util.ArrayList;

public interface HomeCallback {

	public void showIssues(int position, ArrayList<Issue> issues, String title);

	public void loadIssueCover(Issue issue, ImageView image);

	public void loadMagazineCover(Magazine magazine, ImageView image,
			boolean greyscale);

	public void showStoreCategory(int position, StoreCategory category);
	
	public void onStoreCategoryClicked(StoreCategory category);

	public void showMagazines(int position, ArrayList<Magazine> magazines,
			String title);

	public void onLoadMore(int position);

	public void showRecommended(int position,
			ArrayList<RecommendedTitle> recommended);

}

/*
 * Holds one row of the home screen: a type code, the data for that type and the display settings.
 * The data can be issue or magazine lists, a single issue or magazine, recommended titles, a store
 * category or a carousel callback. getViewType folds the eight type codes into view types for
 * recycling, and compareTo orders rows by sortOrder. The Parcelable methods write and read the
 * fields in one fixed order.
 */
package pm.adapters;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;

import java.util.ArrayList;

import pm.views.RegisterCard.RegisterCallback;

public class HomeViewItem implements Parcelable, Comparable {

    public static final int TYPE_ISSUES = 0;

    public static final int TYPE_BANNER = 1;

    public static final int TYPE_SINGLE_ISSUE = 2;

    public static final int TYPE_MAGAZINES = 3;

    public static final int TYPE_SINGLE_MAGAZINE = 4;

    public static final int TYPE_CAROUSEL = 5;

    public static final int TYPE_RECOMMENDED = 6;
    public static final int TYPE_FEATURED_ISSUES = 7;

    public static final int VIEW_TYPE_ISSUES = 0;

    public static final int VIEW_TYPE_ITEM = 1;

    public static final int VIEW_TYPE_CAROUSEL = 2;
    public static final int VIEW_TYPE_FEATURED_ISSUES = 3;
	
	public ArrayList<Issue> issues;

	public ArrayList<Magazine> magazines;

	public Issue singleIssue;

	public Magazine singleMagazine;

	public boolean showHeader;

	public int sortOrder;

	public boolean showDate;

	public boolean showFree;

	public boolean showOwned;

	public StoreCategory storeCategory;

	public String title;

	public String subtitle;

	public int type;

	public RegisterCallback carouselData;

	public ArrayList<RecommendedTitle> recommendedTitles;

	@Override
	public int compareTo(Object other) {
		// Rows sort by ascending sortOrder; an argument that isn't a HomeViewItem throws
		// ClassCastException.
		return compareByOrder((HomeViewItem) other);
	}

	/**
	 * Issue, magazine and recommended rows share one list view. The carousel gets its own view and
	 * the featured issues get their own as well. Banner and single rows fall to VIEW_TYPE_ITEM.
	 */
	public int getViewType() {
		switch (type) {
		case TYPE_CAROUSEL:
			return VIEW_TYPE_CAROUSEL;
		case TYPE_FEATURED_ISSUES:
			return VIEW_TYPE_FEATURED_ISSUES;
		case TYPE_ISSUES:
		case TYPE_MAGAZINES:
		case TYPE_RECOMMENDED:
			return VIEW_TYPE_ISSUES;
		default:
			return VIEW_TYPE_ITEM;
		}
	}

	public int getType() {
		return type;
	}

	/**
	 * Returns the first issue in list order that isn't owned, or null when the list is null, empty
	 * or fully owned.
	 */
	public Issue getFirstUnownedIssue() {
		if (issues != null) {
			for (Issue issue : issues) {
				if (!issue.isOwned()) {
					return issue;
				}
			}
		}
		return null;
	}

	public int compareByOrder(HomeViewItem another) {
		// Example: an order of 2 against 5 gives -3, placing the row with order 2 first.
		return sortOrder - another.sortOrder;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The constructor that takes a Parcel must read the fields in exactly this order and with
	 * matching methods. carouselData is not written, so a rebuilt item has it null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(issues);
		dest.writeTypedList(magazines);
		dest.writeParcelable(singleIssue, flags);
		dest.writeParcelable(singleMagazine, flags);
		// Booleans go through writeValue as boxed values; the reading side casts them back to
		// Boolean and unboxes them.
		dest.writeValue(showHeader);
		dest.writeInt(sortOrder);
		dest.writeValue(showDate);
		dest.writeValue(showFree);
		dest.writeValue(showOwned);
		dest.writeParcelable(storeCategory, flags);
		dest.writeString(title);
		dest.writeString(subtitle);
		dest.writeInt(type);
		dest.writeTypedList(recommendedTitles);
	}

	public HomeViewItem(Parcel in) {
		// A fresh list is created before each readTypedList, which fills the list it is given.
		issues = new ArrayList<>();
		in.readTypedList(issues, Issue.CREATOR);
		magazines = new ArrayList<>();
		in.readTypedList(magazines, Magazine.CREATOR);
		singleIssue = in.readParcelable(Issue.class.getClassLoader());
		singleMagazine = in.readParcelable(Magazine.class.getClassLoader());
		showHeader = (Boolean) in.readValue(null);
		sortOrder = in.readInt();
		showDate = (Boolean) in.readValue(null);
		showFree = (Boolean) in.readValue(null);
		showOwned = (Boolean) in.readValue(null);
		storeCategory = in.readParcelable(StoreCategory.class.getClassLoader());
		title = in.readString();
		subtitle = in.readString();
		type = in.readInt();
		recommendedTitles = new ArrayList<>();
		in.readTypedList(recommendedTitles, RecommendedTitle.CREATOR);
	}

	/**
	 * Empty constructor for rows built in code; every field starts at its default.
	 */
	public HomeViewItem() {
	}

	public static final Parcelable.Creator<HomeViewItem> CREATOR = new Parcelable.Creator() {
		public HomeViewItem createFromParcel(Parcel in) {
			return new HomeViewItem(in);
		}

		public HomeViewItem[] newArray(int size) {
			return new HomeViewItem[size];
		}
	};
}

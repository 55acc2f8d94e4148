/*
 * Describes a title and derives its cover URLs from the latest issue's folder through
 * Issue.pageUrl, so both classes share one file-naming rule. A Magazine can be built from an
 * issue, which copies only the title fields and the issue's folder URL, or from explicit values.
 * getAppLink picks a store listing by a build resource. The Parcelable methods copy every field,
 * the active subscriptions included, in one fixed order.
 */
package com.dorvavo.magclonerreader.datamodel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A title (magazine), as the store server sends it. Its covers are those of the latest issue,
 * found under LatestIssueUrl the same way as Issue's pages.
 */
public class Magazine implements Parcelable {

    public String CountryCode;
    public String LanguageCode;

    private int TitleId;
    private String TitleGuid;
    private String Name;
    private String TitleSynopsis;
    private String LatestIssueUrl;
    private String AndroidAppLink;
    private String AmazonAppLink;
    private String BasicSubInAppString;
    private ArrayList<GetSubscriptions.GetSubscriptionsValue> ListActiveSubscriptionInfoAppData;

    public Magazine() {
    }

    public Magazine(Issue issue) {
        // A null TitleId becomes 0, since TitleId here is a primitive int.
        TitleId = issue.TitleId != null ? issue.TitleId : 0;
        TitleGuid = issue.TitleGuid;
        Name = issue.TitleName;
        TitleSynopsis = issue.TitleSynopsis;
        CountryCode = issue.CountryCode;
        LatestIssueUrl = issue.IssueUrl;
    }

    public Magazine(String titleGuid, String name, String titleSynopsis, String countryCode, Integer titleId,
                    String languageCode, String latestIssueUrl, String androidAppLink, String amazonAppLink,
                    String basicSubInAppString) {
        TitleGuid = titleGuid;
        Name = name;
        TitleSynopsis = titleSynopsis;
        CountryCode = countryCode;
        TitleId = titleId != null ? titleId : 0;
        LanguageCode = languageCode;
        LatestIssueUrl = latestIssueUrl;
        AndroidAppLink = androidAppLink;
        AmazonAppLink = amazonAppLink;
        BasicSubInAppString = basicSubInAppString;
    }

    public int getTitleId() {
        return TitleId;
    }

    public String getTitleGuid() {
        return TitleGuid;
    }

    public String getName() {
        return Name;
    }

    public String getTitleSynopsis() {
        return TitleSynopsis;
    }

    public String getBasicSubInAppString() {
        return BasicSubInAppString;
    }

    public ArrayList<GetSubscriptions.GetSubscriptionsValue> getListActiveSubscriptionInfoAppData() {
        return ListActiveSubscriptionInfoAppData;
    }

    /**
     * With a null LatestIssueUrl this still returns a relative path, low/0000.bin, rather than
     * null.
     */
    public String getLowCoverUrl() {
        return Issue.pageUrl(LatestIssueUrl, "low/", 0);
    }

    public String getMidCoverUrl() {
        return Issue.pageUrl(LatestIssueUrl, "mid/", 0);
    }

    /** The store listing of this title's own app: Amazon on tablet builds, Google Play otherwise; null when it has none. */
    public String getAppLink(Context context) {
        // Same switch as AppUtils.isTablet: the app's bool resource is_tablet
        int tabletId = context.getResources().getIdentifier("is_tablet", "bool", context.getPackageName());
        // getIdentifier gives 0 when the app has no is_tablet resource, and the Google Play link
        // is then used.
        boolean amazon = tabletId != 0 && context.getResources().getBoolean(tabletId);
        String link = amazon ? AmazonAppLink : AndroidAppLink;
        // An empty link string is treated as no link, so callers need only a null check.
        return link == null || link.length() == 0 ? null : link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor exactly, or every later field is misread.
        dest.writeString(CountryCode);
        dest.writeString(LanguageCode);
        dest.writeInt(TitleId);
        dest.writeString(TitleGuid);
        dest.writeString(Name);
        dest.writeString(TitleSynopsis);
        dest.writeString(LatestIssueUrl);
        dest.writeString(AndroidAppLink);
        dest.writeString(AmazonAppLink);
        dest.writeString(BasicSubInAppString);
        // Each active subscription is written by GetSubscriptionsValue.writeToParcel; a null list
        // comes back null through createTypedArrayList.
        dest.writeTypedList(ListActiveSubscriptionInfoAppData);
    }

    protected Magazine(Parcel in) {
        CountryCode = in.readString();
        LanguageCode = in.readString();
        // TitleId comes back as a plain int; an id that was null when the Magazine was built reads
        // as 0.
        TitleId = in.readInt();
        TitleGuid = in.readString();
        Name = in.readString();
        TitleSynopsis = in.readString();
        LatestIssueUrl = in.readString();
        AndroidAppLink = in.readString();
        AmazonAppLink = in.readString();
        BasicSubInAppString = in.readString();
        ListActiveSubscriptionInfoAppData = in.createTypedArrayList(GetSubscriptions.GetSubscriptionsValue.CREATOR);
    }

    /**
     * Rebuilds a Magazine from a Parcel through the protected constructor; newArray sizes typed
     * arrays.
     */
    public static final Parcelable.Creator<Magazine> CREATOR = new Parcelable.Creator<Magazine>() {
        @Override
        public Magazine createFromParcel(Parcel in) {
            return new Magazine(in);
        }

        @Override
        public Magazine[] newArray(int size) {
            return new Magazine[size];
        }
    };
}

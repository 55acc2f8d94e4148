/*
 * Describes one issue of a title and builds its page image URLs from one folder URL, with
 * getPageNumber turning reading positions into page numbers for right-to-left issues. An issue can
 * also be rebuilt from a bookmark row, which restores only its names, GUIDs and folder URL, so Id
 * stays 0 and the other fields stay unset. Identity is the numeric Id alone, and the Parcelable
 * methods copy every field, the device-side price included, in one fixed order.
 */
package com.dorvavo.magclonerreader.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.datamodel.pocketmags.PMBookmarkIssue;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One issue of a title, as the store server sends it. Page images live under IssueUrl (a folder
 * URL ending with "/") as low/, mid/ and custom/ followed by the four-digit page file name;
 * page 0 is the cover.
 */
public class Issue implements Parcelable {

    public int Id;
    public String Guid;
    public String Name;
    public Integer TitleId;
    public String TitleGuid;
    public String TitleName;
    public String TitleSynopsis;
    public String IssueSynopsis;
    public String CountryCode;
    public int PricingTier;
    public String AndroidInAppPurchaseString;
    public String AmazonSku;
    public String ContentSubCategoryName;
    public int ContentSubCategoryOrder;
    public boolean IsSpecial;
    public boolean Custom;
    public boolean CustomOnly;
    public boolean CustomRetina;
    public boolean AllowSearch;
    public int NumberOfPages;
    public ArrayList<Integer> PreviewPages;

    String IssueUrl; // package access: Magazine(Issue) takes the cover from it
    private boolean IsRtl;
    private boolean IsOwned;

    // Filled in on the device from the app store's price lookup, not sent by the server
    public String humanPrice;
    public int priceMicros;
    public String currencyLocale;

    public Issue() {
    }

    /**
     * Id stays 0 here, so any two issues rebuilt from bookmarks are equal under equals whatever
     * their GUIDs.
     */
    public Issue(PMBookmarkIssue bookmark) {
        Guid = bookmark.issueGuid;
        Name = bookmark.issueName;
        TitleGuid = bookmark.titleGuid;
        TitleName = bookmark.titleName;
        IssueUrl = bookmark.issueUrl;
    }

    public boolean isOwned() {
        return IsOwned;
    }

    /**
     * Pricing tier 0 counts as free; any other tier, negative included, does not.
     */
    public boolean isFree() {
        return PricingTier == 0;
    }

    public boolean getIsRtl() {
        return IsRtl;
    }

    /** Maps a reading position to a page number; right-to-left issues run from the last page. */
    public int getPageNumber(int index) {
        // For a 10-page right-to-left issue, index 0 gives page 9 and index 9 gives page 0;
        // left-to-right issues pass the index through unchanged.
        return IsRtl ? NumberOfPages - 1 - index : index;
    }

    public String getLowCoverUrl() {
        return pageUrl(IssueUrl, "low/", 0);
    }

    public String getMidCoverUrl() {
        return pageUrl(IssueUrl, "mid/", 0);
    }

    public String getLowPageUrl(int page) {
        return pageUrl(IssueUrl, "low/", page);
    }

    public String getMidPageUrl(Integer page) {
        return pageUrl(IssueUrl, "mid/", page);
    }

    public String getCustomPageUrl(int page) {
        return pageUrl(IssueUrl, "custom/", page);
    }

    /** A page image in any of the issue's page folders ("high/", "custom/retina/" ...), for the downloader. */
    public String getPageUrl(String folder, int page) {
        return pageUrl(IssueUrl, folder, page);
    }

    /**
     * Pads the page to four digits: page 7 under folder low/ gives IssueUrl + "low/0007.bin",
     * while page 12345 gives "12345.bin" unpadded. A null base URL yields just the relative path,
     * such as "low/0000.bin". Locale.US keeps the digits ASCII whatever the device locale.
     */
    static String pageUrl(String baseUrl, String folder, int page) {
        return (baseUrl == null ? "" : baseUrl) + folder + String.format(Locale.US, "%04d.bin", page);
    }

    // Issues are the same issue when their ids match, whichever copy (list, parcel) they come from
    @Override
    public boolean equals(Object other) {
        return other instanceof Issue && ((Issue) other).Id == Id;
    }

    /**
     * Returns Id so that issues equal under equals share a hash, as HashMap and HashSet need.
     */
    @Override
    public int hashCode() {
        return Id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly; a field added to one and not
        // the other shifts every later read.
        dest.writeInt(Id);
        dest.writeString(Guid);
        dest.writeString(Name);
        // writeValue keeps a null TitleId null, which writeInt could not.
        dest.writeValue(TitleId);
        dest.writeString(TitleGuid);
        dest.writeString(TitleName);
        dest.writeString(TitleSynopsis);
        dest.writeString(IssueSynopsis);
        dest.writeString(CountryCode);
        dest.writeInt(PricingTier);
        dest.writeString(AndroidInAppPurchaseString);
        dest.writeString(AmazonSku);
        dest.writeString(ContentSubCategoryName);
        dest.writeInt(ContentSubCategoryOrder);
        dest.writeByte((byte) (IsSpecial ? 1 : 0));
        dest.writeByte((byte) (Custom ? 1 : 0));
        dest.writeByte((byte) (CustomOnly ? 1 : 0));
        dest.writeByte((byte) (CustomRetina ? 1 : 0));
        dest.writeByte((byte) (AllowSearch ? 1 : 0));
        dest.writeInt(NumberOfPages);
        // Writes -1 for a null preview list so the reader can tell it apart from an empty one; the
        // pages follow as one int each.
        dest.writeInt(PreviewPages == null ? -1 : PreviewPages.size());
        if (PreviewPages != null) {
            for (Integer page : PreviewPages) {
                dest.writeInt(page);
            }
        }
        dest.writeString(IssueUrl);
        dest.writeByte((byte) (IsRtl ? 1 : 0));
        dest.writeByte((byte) (IsOwned ? 1 : 0));
        dest.writeString(humanPrice);
        dest.writeInt(priceMicros);
        dest.writeString(currencyLocale);
    }

    protected Issue(Parcel in) {
        Id = in.readInt();
        Guid = in.readString();
        Name = in.readString();
        TitleId = (Integer) in.readValue(Integer.class.getClassLoader());
        TitleGuid = in.readString();
        TitleName = in.readString();
        TitleSynopsis = in.readString();
        IssueSynopsis = in.readString();
        CountryCode = in.readString();
        PricingTier = in.readInt();
        AndroidInAppPurchaseString = in.readString();
        AmazonSku = in.readString();
        ContentSubCategoryName = in.readString();
        ContentSubCategoryOrder = in.readInt();
        // Booleans come back true for any non-zero byte, matching the 1 or 0 written.
        IsSpecial = in.readByte() != 0;
        Custom = in.readByte() != 0;
        CustomOnly = in.readByte() != 0;
        CustomRetina = in.readByte() != 0;
        AllowSearch = in.readByte() != 0;
        NumberOfPages = in.readInt();
        int previewCount = in.readInt();
        // A count of -1 leaves PreviewPages null, as it was before writing; a count of 0 gives an
        // empty list.
        if (previewCount >= 0) {
            PreviewPages = new ArrayList<>();
            for (int i = 0; i < previewCount; i++) {
                PreviewPages.add(in.readInt());
            }
        }
        IssueUrl = in.readString();
        IsRtl = in.readByte() != 0;
        IsOwned = in.readByte() != 0;
        humanPrice = in.readString();
        priceMicros = in.readInt();
        currencyLocale = in.readString();
    }

    public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>() {
        @Override
        public Issue createFromParcel(Parcel in) {
            return new Issue(in);
        }

        @Override
        public Issue[] newArray(int size) {
            return new Issue[size];
        }
    };
}

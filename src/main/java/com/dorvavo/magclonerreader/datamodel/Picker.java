package com.dorvavo.magclonerreader.datamodel;

import com.dorvavo.magclonerreader.datamodel.v5.IssueGalleryImage;

import java.util.ArrayList;

/**
 * A tappable area on a page (link, video, audio, popup gallery ...), from the issue hyperlinks
 * answer. LinkTypeId says which kind it is.
 */
public class Picker {

    public int Id;
    public String Name;
    public int PageNumber;
    public int LinkTypeId;
    public String Hyperlink;
    public boolean IsHotSpot;
    // The tappable area on its page, as fractions of the page's width and height
    public float Left, Top, Width, Height;
    public ArrayList<IssueGalleryImage> ListIssueGalleryImageAppData;

    // Set on the device while the page shows the hotspot
    public boolean isHotSpotVisible;

    /** A popup with no gallery images has nothing to open. */
    public boolean isNonExpandable() {
        return ListIssueGalleryImageAppData == null || ListIssueGalleryImageAppData.isEmpty();
    }
}

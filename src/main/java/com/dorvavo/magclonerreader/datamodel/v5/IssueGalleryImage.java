package com.dorvavo.magclonerreader.datamodel.v5;

import com.dorvavo.magclonerreader.datamodel.Picker;

import java.util.ArrayList;

/**
 * One image of a picker's gallery. Path is the image as shown on the page, OriginalPath the full
 * size one; the image can carry pickers of its own.
 */
public class IssueGalleryImage {

    private String Path;
    private String OriginalPath;
    private ArrayList<Picker> ListGalleryPickerItems;

    public String getPath() {
        return Path;
    }

    public String getOriginalPath() {
        return OriginalPath;
    }

    public ArrayList<Picker> getListGalleryPickerItems() {
        return ListGalleryPickerItems;
    }
}

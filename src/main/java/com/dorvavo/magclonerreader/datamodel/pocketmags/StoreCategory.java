/*
 * Makes a store category parcelable. writeToParcel sends Id, then Name, then the sub-category
 * list, and the Parcel constructor rebuilds them in that same order.
 */
package com.dorvavo.magclonerreader.datamodel.pocketmags;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A store category and its sub-categories.
 */
public class StoreCategory implements Parcelable {

    public int Id;
    public String Name;
    public ArrayList<StoreSubCategory> SubCategories;

    public StoreCategory() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(Name);
        // A null SubCategories list is written as an absent list, and createTypedArrayList then
        // gives null back, so a missing list stays missing.
        dest.writeTypedList(SubCategories);
    }

    protected StoreCategory(Parcel in) {
        Id = in.readInt();
        Name = in.readString();
        // Each element is rebuilt by StoreSubCategory.CREATOR, and this read order must match
        // writeToParcel.
        SubCategories = in.createTypedArrayList(StoreSubCategory.CREATOR);
    }

    public static final Parcelable.Creator<StoreCategory> CREATOR = new Parcelable.Creator<StoreCategory>() {
        @Override
        public StoreCategory createFromParcel(Parcel in) {
            return new StoreCategory(in);
        }

        @Override
        public StoreCategory[] newArray(int size) {
            return new StoreCategory[size];
        }
    };
}

/*
 * Parcels a sub-category's Id and Name, so that StoreCategory can write its SubCategories as a
 * typed list and rebuild them through CREATOR.
 */
package com.dorvavo.magclonerreader.datamodel.pocketmags;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sub-category of a store category. Parcelable so that a parcelled StoreCategory keeps them.
 */
public class StoreSubCategory implements Parcelable {

    public int Id;
    public String Name;

    public StoreSubCategory() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(Name);
    }

    protected StoreSubCategory(Parcel in) {
        // Reads Id and then Name, the order writeToParcel uses. Swapping them, or adding a field
        // on only one side, corrupts every element after it in the parent list.
        Id = in.readInt();
        Name = in.readString();
    }

    public static final Parcelable.Creator<StoreSubCategory> CREATOR = new Parcelable.Creator<StoreSubCategory>() {
        @Override
        public StoreSubCategory createFromParcel(Parcel in) {
            return new StoreSubCategory(in);
        }

        @Override
        public StoreSubCategory[] newArray(int size) {
            return new StoreSubCategory[size];
        }
    };
}

/*
 * Carries a recommended title through a Parcel. The superclass writes and reads the Magazine part,
 * and ReferredName is appended after it.
 */
package com.dorvavo.magclonerreader.datamodel.pocketmags;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.datamodel.Magazine;

/**
 * A recommended title. ReferredName is the title it was recommended from; null means a top
 * seller.
 */
public class RecommendedTitle extends Magazine {

    public String ReferredName;

    public RecommendedTitle() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // This is written after the Magazine fields, so the Parcel constructor below may read it
        // only after super(in) has consumed them.
        dest.writeString(ReferredName);
    }

    protected RecommendedTitle(Parcel in) {
        super(in);
        ReferredName = in.readString();
    }

    public static final Parcelable.Creator<RecommendedTitle> CREATOR = new Parcelable.Creator<RecommendedTitle>() {
        @Override
        public RecommendedTitle createFromParcel(Parcel in) {
            return new RecommendedTitle(in);
        }

        @Override
        public RecommendedTitle[] newArray(int size) {
            return new RecommendedTitle[size];
        }
    };
}

/*
 * Describes one subscription plan from the server, together with the price details the device
 * adds. It is parcelable: writeToParcel and the Parcel constructor move all ten fields in one
 * fixed order, with booleans as single bytes.
 */
package com.dorvavo.magclonerreader.datamodel.v5;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One subscription plan: auto-renewing for NumberOfMonths, or a credit of NumberOfIssues issues.
 */
public class SubsInfoAppData implements Parcelable {

    public int SubscriptionId;
    public String InAppPurchaseString;
    public boolean IsAutorenewable;
    public int NumberOfMonths;
    public int NumberOfIssues;
    public boolean HasFreeTrial;

    // Filled in on the device: display name and the app store's price
    public String name;
    public String humanPrice;
    /**
     * It is kept as an int, so a value above 2,147,483,647 cannot be stored or parcelled.
     */
    public int priceMicros;
    public String currencyLocale;

    public SubsInfoAppData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(SubscriptionId);
        dest.writeString(InAppPurchaseString);
        // A boolean goes as one byte, 1 for true and 0 for false, and the reader treats any
        // nonzero byte as true.
        dest.writeByte((byte) (IsAutorenewable ? 1 : 0));
        dest.writeInt(NumberOfMonths);
        dest.writeInt(NumberOfIssues);
        dest.writeByte((byte) (HasFreeTrial ? 1 : 0));
        // The device-side fields travel too, so a plan passed to another screen keeps its
        // looked-up name and price.
        dest.writeString(name);
        dest.writeString(humanPrice);
        dest.writeInt(priceMicros);
        dest.writeString(currencyLocale);
    }

    /**
     * These reads must follow writeToParcel's order exactly. A mismatch shifts every later value,
     * for example reading NumberOfMonths into SubscriptionId.
     */
    protected SubsInfoAppData(Parcel in) {
        SubscriptionId = in.readInt();
        InAppPurchaseString = in.readString();
        IsAutorenewable = in.readByte() != 0;
        NumberOfMonths = in.readInt();
        NumberOfIssues = in.readInt();
        HasFreeTrial = in.readByte() != 0;
        name = in.readString();
        humanPrice = in.readString();
        priceMicros = in.readInt();
        currencyLocale = in.readString();
    }

    public static final Parcelable.Creator<SubsInfoAppData> CREATOR = new Parcelable.Creator<SubsInfoAppData>() {
        @Override
        public SubsInfoAppData createFromParcel(Parcel in) {
            return new SubsInfoAppData(in);
        }

        @Override
        public SubsInfoAppData[] newArray(int size) {
            return new SubsInfoAppData[size];
        }
    };
}

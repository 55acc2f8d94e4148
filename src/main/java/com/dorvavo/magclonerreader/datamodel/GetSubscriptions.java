/*
 * Carries a title's subscription answer: value holds the user's subscription state and the plans
 * on offer, and getSubsInfoAppData reaches the plan list through it so callers need no null check
 * of value. GetSubscriptionsValue is Parcelable so it can be written into a Parcel, as Magazine
 * does for its active subscriptions. Its write method and its Parcel constructor must keep the
 * same field order.
 */
package com.dorvavo.magclonerreader.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;

import java.util.ArrayList;

/**
 * The server's answer to a title's subscription request: the user's subscription state and the
 * plans on offer.
 */
public class GetSubscriptions {

    public GetSubscriptionsValue value;

    /**
     * Null when there is no value, and also when the value has no plan list.
     */
    public ArrayList<SubsInfoAppData> getSubsInfoAppData() {
        return value != null ? value.getListSubsInfoAppData() : null;
    }

    public static class GetSubscriptionsValue implements Parcelable {

        private boolean HasActiveSubscription;
        private int SubsRemaining;
        // Renewal time in epoch milliseconds, as text
        private String AndroidAutorenewableExpiryTime;
        // Issues a year
        private int Frequency;
        // Length of the longest free trial on offer
        private int MaxFreeTrialLength;
        private boolean FreeIssueForTrial;
        private String SubButtonText;
        private ArrayList<SubsInfoAppData> ListSubsInfoAppData;

        public GetSubscriptionsValue() {
        }

        public boolean isHasActiveSubscription() {
            return HasActiveSubscription;
        }

        public int getSubsRemaining() {
            return SubsRemaining;
        }

        public String getAndroidAutorenewableExpiryTime() {
            return AndroidAutorenewableExpiryTime;
        }

        public int getFrequency() {
            return Frequency;
        }

        public int getMaxFreeTrialLength() {
            return MaxFreeTrialLength;
        }

        public boolean getFreeIssueForTrial() {
            return FreeIssueForTrial;
        }

        public String getSubButtonText() {
            return SubButtonText;
        }

        public ArrayList<SubsInfoAppData> getListSubsInfoAppData() {
            return ListSubsInfoAppData;
        }

        /**
         * True as soon as one plan offers a free trial; false for a null or empty plan list.
         */
        public boolean hasFreeTrial() {
            if (ListSubsInfoAppData != null) {
                for (SubsInfoAppData sub : ListSubsInfoAppData) {
                    if (sub.HasFreeTrial) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields go out in declaration order, and the Parcel constructor reads them back in
            // exactly this order. A field added or moved here must be added or moved there too, or
            // every later field is misread.
            dest.writeByte((byte) (HasActiveSubscription ? 1 : 0));
            dest.writeInt(SubsRemaining);
            dest.writeString(AndroidAutorenewableExpiryTime);
            dest.writeInt(Frequency);
            dest.writeInt(MaxFreeTrialLength);
            dest.writeByte((byte) (FreeIssueForTrial ? 1 : 0));
            dest.writeString(SubButtonText);
            // A null plan list is written as a marker that createTypedArrayList reads back as
            // null, so null survives the round trip.
            dest.writeTypedList(ListSubsInfoAppData);
        }

        protected GetSubscriptionsValue(Parcel in) {
            // Any non-zero byte reads as true, matching the 1 or 0 written for each boolean.
            HasActiveSubscription = in.readByte() != 0;
            SubsRemaining = in.readInt();
            AndroidAutorenewableExpiryTime = in.readString();
            Frequency = in.readInt();
            MaxFreeTrialLength = in.readInt();
            FreeIssueForTrial = in.readByte() != 0;
            SubButtonText = in.readString();
            ListSubsInfoAppData = in.createTypedArrayList(SubsInfoAppData.CREATOR);
        }

        /**
         * Lets Parcel readers, and createTypedArrayList as Magazine uses it, rebuild values and
         * arrays of them.
         */
        public static final Parcelable.Creator<GetSubscriptionsValue> CREATOR = new Parcelable.Creator<GetSubscriptionsValue>() {
            @Override
            public GetSubscriptionsValue createFromParcel(Parcel in) {
                return new GetSubscriptionsValue(in);
            }

            @Override
            public GetSubscriptionsValue[] newArray(int size) {
                return new GetSubscriptionsValue[size];
            }
        };
    }
}

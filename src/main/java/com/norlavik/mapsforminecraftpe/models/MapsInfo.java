/*
 * Holds two counters, views and downloads. Firebase can fill it through the public no-argument
 * constructor and fields, and extra database properties are ignored. Through Parcelable it can
 * also pass between Android components. The Parcel constructor must read fields in the same order
 * writeToParcel writes them.
 */
package com.norlavik.mapsforminecraftpe.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class MapsInfo implements Parcelable {

    public int countView;
    public int countDownload;

    public MapsInfo() {}

    public MapsInfo(int countView, int countDownload) {
        this.countView = countView;
        this.countDownload = countDownload;
    }

    /**
     * Reads in write order, countView then countDownload; swapping either side would swap the two
     * counters.
     */
    protected MapsInfo(Parcel in) {
        countView = in.readInt();
        countDownload = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(countView);
        dest.writeInt(countDownload);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Android looks up this static field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<MapsInfo> CREATOR = new Parcelable.Creator<MapsInfo>() {
        @Override
        public MapsInfo createFromParcel(Parcel in) {
            return new MapsInfo(in);
        }

        @Override
        public MapsInfo[] newArray(int size) {
            return new MapsInfo[size];
        }
    };
}

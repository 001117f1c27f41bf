/*
 * Holds one item's id, text fields, rating, image URL list and a newskin flag, and makes it
 * Parcelable. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order, because Parcel data has no field names. The no-argument constructor starts with an empty
 * image list.
 */
package com.norlavik.mapsforminecraftpe.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParseJsonModel implements Parcelable {

    public int id;
    public String name;
    public String category;
    public String desc;
    public String urlDownload;
    public double rating;
    public String urlYoutube;
    public ArrayList<String> urlsImages;
    public boolean newskin;

    /**
     * Starts with an empty list so callers can add image URLs without a null check.
     */
    public ParseJsonModel() {
        this.urlsImages = new ArrayList<>();
    }

    protected ParseJsonModel(Parcel in) {
        // This list is replaced by the one read below. If a null list was written, urlsImages ends
        // up null.
        urlsImages = new ArrayList<>();
        id = in.readInt();
        name = in.readString();
        category = in.readString();
        desc = in.readString();
        urlDownload = in.readString();
        rating = in.readDouble();
        urlYoutube = in.readString();
        urlsImages = in.createStringArrayList();
        // The flag was written as byte 1 or 0, and any nonzero byte reads back as true.
        newskin = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(category);
        dest.writeString(desc);
        dest.writeString(urlDownload);
        dest.writeDouble(rating);
        dest.writeString(urlYoutube);
        dest.writeStringList(urlsImages);
        // A Parcel has no boolean write here, so the flag is stored as a single byte.
        dest.writeByte((byte) (newskin ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParseJsonModel> CREATOR = new Creator<ParseJsonModel>() {
        @Override
        public ParseJsonModel createFromParcel(Parcel in) {
            return new ParseJsonModel(in);
        }

        @Override
        public ParseJsonModel[] newArray(int size) {
            return new ParseJsonModel[size];
        }
    };
}

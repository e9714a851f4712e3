/*
 * Parcelable list of Location points tagged with an index, nested inside SolbedexFenceView.
 */
package com.solbedex.classes;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of one part of a fence's geometry.
 */
public class SolbedexGeometryItem implements Parcelable {

    private final int index;
    private final List<Location> points;

    public SolbedexGeometryItem(int index, List<Location> points) {
        this.index = index;
        // The list is kept, not copied, so later changes to it show in this item and in what gets
        // written.
        this.points = points;
    }

    /**
     * Mirrors writeToParcel: the index first, then the points.
     */
    protected SolbedexGeometryItem(Parcel in) {
        index = in.readInt();
        points = new ArrayList<>();
        // Location is itself Parcelable, so its CREATOR rebuilds each point.
        in.readTypedList(points, Location.CREATOR);
    }

    public int getIndex() {
        return index;
    }

    public List<Location> getPoints() {
        return points;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeTypedList(points);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SolbedexGeometryItem> CREATOR = new Creator<SolbedexGeometryItem>() {
        @Override
        public SolbedexGeometryItem createFromParcel(Parcel in) {
            return new SolbedexGeometryItem(in);
        }

        @Override
        public SolbedexGeometryItem[] newArray(int size) {
            return new SolbedexGeometryItem[size];
        }
    };
}

/*
 * Parcelable carrier of a fence's name, type, radius and geometry parts, so a list of them can
 * travel in an Intent.
 */
package com.solbedex.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The outline of a fence, sent to the app in the SOLBEDEX_NEW_FENCE_LIST broadcast.
 */
public class SolbedexFenceView implements Parcelable {

    private final String name;
    private final String type;
    private final int radius;
    private final List<SolbedexGeometryItem> points;

    public SolbedexFenceView(String name, String type, int radius, List<SolbedexGeometryItem> points) {
        this.name = name;
        this.type = type;
        this.radius = radius;
        this.points = points;
    }

    /**
     * Reads the fields in the order writeToParcel writes them (name, type, radius, points);
     * changing one side without the other misreads every later field.
     */
    protected SolbedexFenceView(Parcel in) {
        name = in.readString();
        type = in.readString();
        radius = in.readInt();
        points = new ArrayList<>();
        // readTypedList fills the new list through SolbedexGeometryItem.CREATOR, one item for each
        // written element.
        in.readTypedList(points, SolbedexGeometryItem.CREATOR);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getRadius() {
        return radius;
    }

    public List<SolbedexGeometryItem> getPoints() {
        return points;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeInt(radius);
        dest.writeTypedList(points);
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing written holds a file descriptor.
        return 0;
    }

    /**
     * Android looks up this public static CREATOR by name when it unparcels the class.
     */
    public static final Creator<SolbedexFenceView> CREATOR = new Creator<SolbedexFenceView>() {
        @Override
        public SolbedexFenceView createFromParcel(Parcel in) {
            return new SolbedexFenceView(in);
        }

        @Override
        public SolbedexFenceView[] newArray(int size) {
            return new SolbedexFenceView[size];
        }
    };
}

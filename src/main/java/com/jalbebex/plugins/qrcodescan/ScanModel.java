/*
 * Parcelable value object that carries a scan tab's name, description, type and icon between
 * activities, together with the decoded value and format. writeToParcel and the Parcel constructor
 * must write and read the six fields in the same order and with the same types. A field added to
 * one but not the other would shift every later read.
 */
package com.jalbebex.plugins.qrcodescan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tab of the multi-function scan page, and the result it returns: type 1 is a camera scan,
 * type 2 picks an image from the gallery. value and format hold the decoded code.
 */
public class ScanModel implements Parcelable {
    private String name;
    private String desc;
    private int type;
    private String icon;
    private String value;
    private int format;

    public ScanModel() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: String, String, int,
     * String, String, int.
     */
    protected ScanModel(Parcel in) {
        name = in.readString();
        desc = in.readString();
        type = in.readInt();
        icon = in.readString();
        value = in.readString();
        format = in.readInt();
    }

    /**
     * The Parcelable machinery finds this static CREATOR field by name and uses it to rebuild
     * instances.
     */
    public static final Creator<ScanModel> CREATOR = new Creator<ScanModel>() {
        @Override
        public ScanModel createFromParcel(Parcel in) {
            return new ScanModel(in);
        }

        @Override
        public ScanModel[] newArray(int size) {
            // Returns an array of nulls of the requested size, as Parcel expects for typed arrays.
            return new ScanModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeInt(type);
        dest.writeString(icon);
        dest.writeString(value);
        dest.writeInt(format);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }
}

/*
 * Holds the name, key, type and byte size of a picked file in final fields. It can be passed
 * between Android components as a Parcelable or through Java serialization.
 */
package com.pridenor.rc2module.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class FilePickerFile implements Parcelable, Serializable {
    private final String filename;
    private final String key;
    private final String type;
    private final long size;

    public String getFilename() {
        return this.filename;
    }

    public String getKey() {
        return this.key;
    }

    public String getType() {
        return this.type;
    }

    public long getSize() {
        return this.size;
    }

    /**
     * Writes filename, key, type and then size. The Parcel constructor must read them back in
     * exactly this order because a Parcel carries no field names, so adding a field means changing
     * both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.filename);
        dest.writeString(this.key);
        dest.writeString(this.type);
        dest.writeLong(this.size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected FilePickerFile(Parcel in) {
        this.filename = in.readString();
        this.key = in.readString();
        this.type = in.readString();
        this.size = in.readLong();
    }

    /**
     * Android looks up this static CREATOR field to rebuild single objects and arrays of them from
     * a Parcel.
     */
    public static final Parcelable.Creator<FilePickerFile> CREATOR = new Parcelable.Creator<FilePickerFile>() {

        @Override
        public FilePickerFile createFromParcel(Parcel source) {
            return new FilePickerFile(source);
        }

        @Override
        public FilePickerFile[] newArray(int size) {
            return new FilePickerFile[size];
        }
    };
}

/*
 * Carries eight string fields describing a device and lets Android pass them across a Parcel.
 * writeToParcel writes the fields in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order. Any field added must go into both at the same
 * position, or every later field is read shifted.
 */
package com.hpplay.common.sendcontrol;

import android.os.Parcel;
import android.os.Parcelable;

public class DongleInfo implements Parcelable {

    public String sn;
    public String uuid;
    public String mac;
    public String ip;
    public String type;
    public String version;
    public String memory;
    public String flash;

    public DongleInfo(String sn, String uuid, String mac, String ip, String type, String version, String memory, String flash) {
        this.sn=sn;
        this.uuid = uuid;
        this.mac = mac;
        this.ip = ip;
        this.type = type;
        this.version = version;
        this.memory = memory;
        this.flash = flash;
    }

    protected DongleInfo(Parcel in) {
        sn = in.readString();
        uuid = in.readString();
        mac = in.readString();
        ip = in.readString();
        type = in.readString();
        version = in.readString();
        memory = in.readString();
        flash = in.readString();
    }

    /**
     * Android finds this static factory by name when unparcelling; newArray supplies typed arrays
     * for parcelled lists.
     */
    public static final Creator<DongleInfo> CREATOR = new Creator<DongleInfo>() {
        @Override
        public DongleInfo createFromParcel(Parcel in) {
            return new DongleInfo(in);
        }

        @Override
        public DongleInfo[] newArray(int size) {
            return new DongleInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(sn);
        parcel.writeString(uuid);
        parcel.writeString(mac);
        parcel.writeString(ip);
        parcel.writeString(type);
        parcel.writeString(version);
        parcel.writeString(memory);
        parcel.writeString(flash);
    }
}

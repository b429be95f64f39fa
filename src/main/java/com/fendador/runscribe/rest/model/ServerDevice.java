/*
 * Describes a device as the server reports it. Its string color, foot and placement are turned by
 * ledColorKey, footKey and placementKey into an LED key and the Foot and Placement enums. It can
 * be written to and read back from an Android Parcel, and equals and hashCode compare only id,
 * serial and Bluetooth address.
 */
package com.fendador.runscribe.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.Placement;

/**
 * This class corresponds to a device entry returned by the server.
 */

public class ServerDevice implements Parcelable {
    /**
     * Server strings for placement and side, which ScalingFactor also uses for conversion in both
     * directions.
     */
    public static final String PLACEMENT_HEEL = "heel";
    public static final String PLACEMENT_SACRAL = "sacrum";
    public static final String PLACEMENT_LACES = "laces";
    public static final String SIDE_LEFT = "left";
    public static final String SIDE_RIGHT = "right";

    public int id;
    public String serial;
    public String name;
    public String color;
    @SerializedName("bt_address")
    public String bluetoothAddress;
    public String foot;
    public String placement;

    /**
     * Maps green to 1, yellow to 2, blue to 3 and purple to 4. Null, any other name and a
     * different case such as "Green" all give 0.
     */
    public int ledColorKey() {
        if (color == null) {
            return 0;    // Default LED color key
        } else if (color.equals("green")) {
            return 1;
        } else if (color.equals("yellow")) {
            return 2;
        } else if (color.equals("blue")) {
            return 3;
        } else if (color.equals("purple")) {
            return 4;
        } else {
            return 0;
        }
    }

    /**
     * A null or unrecognized foot gives Foot.UNKNOWN instead of throwing, unlike
     * ScalingFactor.getFoot.
     */
    public Foot footKey() {
        if (foot == null) {
            return Foot.UNKNOWN;
        } else if (foot.equals(SIDE_LEFT)) {
            return Foot.LEFT;
        } else if (foot.equals(SIDE_RIGHT)) {
            return Foot.RIGHT;
        } else {
            return Foot.UNKNOWN;
        }
    }

    /**
     * The same null-tolerant lookup for placement: heel, laces and sacrum are recognized, and
     * everything else gives Placement.UNKNOWN.
     */
    public Placement placementKey() {
        if (placement == null) {
            return Placement.UNKNOWN;
        } else if (placement.equals(PLACEMENT_HEEL)) {
            return Placement.HEEL;
        } else if (placement.equals(PLACEMENT_LACES)) {
            return Placement.LACES;
        } else if (placement.equals(PLACEMENT_SACRAL)) {
            return Placement.SACRAL;
        } else {
            return Placement.UNKNOWN;
        }
    }

    @Override
    public String toString() {
        return "ServerDevice{" +
                "id=" + id +
                ", serial='" + serial + '\'' +
                ", name='" + name + '\'' +
                ", color='" + color + '\'' +
                ", bluetoothAddress='" + bluetoothAddress + '\'' +
                ", foot='" + foot + '\'' +
                ", placement='" + placement + '\'' +
                '}';
    }

    /**
     * Kept explicitly because declaring the Parcel constructor removes the implicit no-argument
     * one.
     */
    public ServerDevice() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, serial, name, color,
     * address, foot, placement. Changing one order without the other shifts every later field.
     */
    private ServerDevice(Parcel in) {
        id = in.readInt();
        serial = in.readString();
        name = in.readString();
        color = in.readString();
        bluetoothAddress = in.readString();
        foot = in.readString();
        placement = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0, so no content flags such as a file descriptor are declared for the fields.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(serial);
        dest.writeString(name);
        dest.writeString(color);
        dest.writeString(bluetoothAddress);
        dest.writeString(foot);
        dest.writeString(placement);
    }

    /**
     * Parcelable requires this public static CREATOR to rebuild single devices and arrays of
     * devices from a Parcel.
     */
    public static final Creator<ServerDevice> CREATOR = new Creator<ServerDevice>() {
        @Override
        public ServerDevice createFromParcel(Parcel in) {
            return new ServerDevice(in);
        }

        @Override
        public ServerDevice[] newArray(int size) {
            return new ServerDevice[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServerDevice that = (ServerDevice) o;

        // Name, color, foot and placement are ignored, so a renamed or recolored device with the
        // same id, serial and address still counts as equal.
        if (id != that.id) return false;
        if (serial != null ? !serial.equals(that.serial) : that.serial != null) return false;
        return bluetoothAddress != null ? bluetoothAddress.equals(that.bluetoothAddress) : that.bluetoothAddress == null;

    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal devices always hash alike.
        int result = id;
        result = 31 * result + (serial != null ? serial.hashCode() : 0);
        result = 31 * result + (bluetoothAddress != null ? bluetoothAddress.hashCode() : 0);
        return result;
    }
}

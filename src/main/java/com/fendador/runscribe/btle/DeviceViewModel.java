/*
 * Holds what a Bluetooth scan has seen of one device (name, address, scan record, first and last
 * timestamps, and RSSI readings) and parcels that state so it can be passed to DeviceInfoFragment.
 * Readings go in through addRssi, which keeps the first and latest values plus a history of the
 * last 50 readings for the average. The history is not parcelled: writeToParcel stores the average
 * instead, and calculateAverageRssi on a copy made from a parcel returns that stored value.
 */
package com.fendador.runscribe.btle;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.Date;
import java.util.LinkedList;

public class DeviceViewModel implements Parcelable {
    public static final Parcelable.Creator<DeviceViewModel> CREATOR = new Parcelable.Creator<DeviceViewModel>() {
        @Override
        public DeviceViewModel createFromParcel(Parcel in) {
            return new DeviceViewModel(in);
        }

        @Override
        public DeviceViewModel[] newArray(int size) {
            return new DeviceViewModel[size];
        }
    };
    private String mName;
    private String mAddress;

    public View.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public void setOnClickListener(View.OnClickListener mOnClickListener) {
        this.mOnClickListener = mOnClickListener;
    }

    /**
     * Not parcelled, so a copy made from a parcel has no listener.
     */
    private View.OnClickListener mOnClickListener;
    /**
     * Set only from a parcel. A model built with the no-argument constructor keeps 0 here.
     */
    private int mAvgRssiValue;

    public int getAvgRssiValue() {
        return mAvgRssiValue;
    }

    // This queue discards old rssi values
    private LimitedQueue<Integer> rssiList = new LimitedQueue<>(50);
    /**
     * Boxed so that null can mean no reading yet. addRssi sets it only on the first reading, and
     * writeValue keeps a null through parcelling.
     */
    private Integer firstRssi;
    private int lastRssi;
    private Date mFirstTimestamp;

    public Date getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(Date mLastUpdated) {
        this.mLastUpdated = mLastUpdated;
    }

    private Date mLastUpdated;

    public DeviceViewModel() {

    }

    private DeviceViewModel(Parcel in) {
        this.mName = in.readString();
        this.mAddress = in.readString();
        this.mAvgRssiValue = in.readInt();
        this.firstRssi = (Integer) in.readValue(Integer.class.getClassLoader());
        this.lastRssi = in.readInt();
        long lastUpdated = in.readLong();
        // -1 is the marker writeToParcel writes for a null date.
        this.mLastUpdated = lastUpdated == -1 ? null : new Date(lastUpdated);
        long firstTimestamp = in.readLong();
        this.mFirstTimestamp = firstTimestamp == -1 ? null : new Date(firstTimestamp);
        this.mScanRecord = in.createByteArray();
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public Integer getFirstRssi() {
        return this.firstRssi;
    }

    public int getLastRssi() {
        return this.lastRssi;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    /**
     * Returns the stored parcel average when the history is empty, otherwise the mean of the
     * history. The sum is divided as integers before rounding, so the quotient is truncated toward
     * zero: -60 and -61 give -121 / 2 = -60.
     */
    public int calculateAverageRssi() {
        if (rssiList.isEmpty()) {
            return mAvgRssiValue;
        }
        long total = 0;
        for (int rssi : rssiList) {
            total += rssi;
        }
        return Math.round(total / rssiList.size());
    }

    public void addRssi(int rssi) {
        rssiList.add(rssi);
        if (firstRssi == null) {
            firstRssi = rssi;
        }
        lastRssi = rssi;
    }

    public Date getFirstTimestamp() {
        return mFirstTimestamp;
    }

    public void setFirstTimestamp(Date mTimestamp) {
        this.mFirstTimestamp = mTimestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }

    public void setScanRecord(byte[] mScanRecord) {
        this.mScanRecord = mScanRecord;
    }

    private byte[] mScanRecord;

    /**
     * Fields must be written in the same order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mName);
        dest.writeString(this.mAddress);
        // Stores the average at write time. With no RSSI added, the held average is written.
        dest.writeInt(calculateAverageRssi());
        dest.writeValue(this.firstRssi);
        dest.writeInt(this.lastRssi);
        dest.writeLong(mLastUpdated != null ? mLastUpdated.getTime() : -1);
        dest.writeLong(mFirstTimestamp != null ? mFirstTimestamp.getTime() : -1);
        dest.writeByteArray(this.mScanRecord);
    }

    public class LimitedQueue<E> extends LinkedList<E> {

        private int limit;

        public LimitedQueue(int limit) {
            this.limit = limit;
        }

        @Override
        public boolean add(E o) {
            super.add(o);
            while (size() > limit) {
                // remove takes the head, which is the oldest entry, so the 51st reading pushes out
                // the first one.
                super.remove();
            }
            return true;
        }
    }
}

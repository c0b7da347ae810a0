/*
 * Holds one beacon sighting, identified by UUID, major and minor joined into a colon-separated
 * key, along with its latest event time, distance, proximity, region state, transmit power, RSSI
 * and optional GPS coordinates. Instances are built either by parsing a key or from the three
 * identifiers, and both start out exited with unknown proximity. It is Parcelable so it can move
 * between Android components, with writeToParcel and the Parcel constructor sharing one field
 * order. copy gives an independent instance, and strRegion and strSignal turn the numeric state
 * into short labels.
 */
package com.galdelia.service;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.galdelia.JBCPManager;

import java.util.Date;

/**
 * ビーコン情報
 */
public class BeaconEvent implements Parcelable {
    private static final String TAG = "BeaconEvent";

    public String uuid;
    public int major;
    public int minor;
    public long eventTime; // 最終イベント時間。
    public double distance; // 距離
    public int signal; // 信号強度 0:不明、1:遠い、2:近い、3:すぐ近く
    public int region; // region 1:Enter 2:Exit
    public int power; // TxPower
    public int rssi; // RSSI

    // 位置情報
    public Double gpsLatitude = null;
    public Double gpsLongitude = null;

    private String key;

    /**
     * Expects "uuid:major:minor", and the key is kept as given. A key with fewer than three parts
     * throws ArrayIndexOutOfBoundsException, and a non-numeric major or minor throws
     * NumberFormatException.
     */
    public BeaconEvent(String key) {
        this.eventTime = new Date().getTime();
        this.key = key;
        String[] value = this.key.split(":");
        this.uuid = value[0];
        // parseInt accepts the zero padding that makeKey writes, so "00012" gives 12.
        this.major = Integer.parseInt(value[1]);
        this.minor = Integer.parseInt(value[2]);
        // Starts at 1000.0, while the other constructor starts at -1.
        this.distance = 1000.0;
        this.signal = JBCPManager.PROXIMITY_UNKNOWN;
        this.region = JBCPManager.EXIT_REGION;
    }

    public BeaconEvent(String uuid, int major, int minor) {
        this.eventTime = System.currentTimeMillis();
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.key = makeKey(this.uuid,this.major,this.minor);
        this.distance = -1;
        this.signal = JBCPManager.PROXIMITY_UNKNOWN;
        this.region = JBCPManager.EXIT_REGION;
        this.power = 0;
        this.rssi = 0;
    }

    /**
     * Pads major and minor to five digits, so uuid "U" with major 12 and minor 3 gives
     * "U:00012:00003".
     */
    public static String makeKey(String uuid, int major, int minor){
        return String.format("%1$s:%2$05d:%3$05d",uuid,major,minor);
    }

    /**
     * ディープコピー
     */
    public BeaconEvent copy() {
        // The key is rebuilt here by makeKey rather than copied from this instance.
        BeaconEvent dest = new BeaconEvent(uuid, major, minor);
        dest.eventTime = eventTime;
        dest.distance = distance;
        dest.signal = signal;
        dest.region = region;
        dest.power = power;
        dest.rssi = rssi;
        dest.gpsLatitude = gpsLatitude;
        dest.gpsLongitude = gpsLongitude;
        return dest;
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them, or every later value is
     * read from the wrong bytes.
     */
    protected BeaconEvent(Parcel in) {
        key = in.readString();
        eventTime = in.readLong();
        uuid = in.readString();
        major = in.readInt();
        minor = in.readInt();
        distance = in.readDouble();
        signal = in.readInt();
        region = in.readInt();
        power = in.readInt();
        rssi = in.readInt();
        gpsLatitude = (Double)in.readSerializable();
        gpsLongitude = (Double)in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getKey(){
        // Builds the key from the fields when none is stored, for example after a parcel carried a
        // null key.
        return key != null ? key : makeKey(uuid,major,minor);
    }

    /**
     *　位置情報セット
     */
    public void setLocation(Location loc){
        // A null location leaves any earlier coordinates unchanged.
        if ( loc != null ) {
            gpsLatitude = loc.getLatitude();
            gpsLongitude = loc.getLongitude();
        }
    }

    /**
     * Region文字列変換
     */
    public String strRegion(){
        // Any value other than ENTER_REGION reads as "out".
        return (region == JBCPManager.ENTER_REGION) ? "in" : "out";
    }

    /**
     * 信号強度文字列
     */
    public String strSignal(){
        String ret;
        switch (signal){
            case JBCPManager.PROXIMITY_FAR:
                ret = "far";
                break;
            case JBCPManager.PROXIMITY_NEAR:
                ret = "near";
                break;
            case JBCPManager.PROXIMITY_IMMEDIATE:
                ret = "immediate";
                break;
            default:
                // Unknown proximity and any other value both map to "area".
                ret = "area";
                break;
        }
        return ret;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeLong(eventTime);
        dest.writeString(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeDouble(distance);
        dest.writeInt(signal);
        dest.writeInt(region);
        dest.writeInt(power);
        dest.writeInt(rssi);
        // Written as Serializable so that null coordinates come back as null.
        dest.writeSerializable(gpsLatitude);
        dest.writeSerializable(gpsLongitude);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<BeaconEvent> CREATOR = new Parcelable.Creator<BeaconEvent>() {
        @Override
        public BeaconEvent createFromParcel(Parcel in) {
            return new BeaconEvent(in);
        }

        @Override
        public BeaconEvent[] newArray(int size) {
            return new BeaconEvent[size];
        }
    };

}

/*
 * Carries the scan settings across a Parcel, so that they can go in an Intent or Bundle to
 * JBCPScanService. The constructor with all fields fills the object on the sending side;
 * writeToParcel flattens it, and CREATOR calls the Parcel constructor to rebuild it on the
 * receiving side. That constructor reads the values in exactly the order writeToParcel writes
 * them, because a Parcel holds no field names. Any new field must be added at the same position in
 * both places.
 */
package com.galdelia.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The scan parameters that JBCPManager hands to JBCPScanService.
 */
public class JBCPServiceParameter implements Parcelable {

    public int baseTxPower;
    public double distanceImmediate;
    public double distanceNear;
    public double distanceFar;
    public int scanMode;
    public int gpsInterval;
    public int gpsDistance;
    public int distanceCalculationType;
    public String packageName;
    public String proxyUrl;
    public int proxyPort;
    public long maxStorageSize;
    public String logStorageDirPath;

    /**
     * Android uses this static field, which must be named CREATOR, to rebuild instances and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<JBCPServiceParameter> CREATOR = new Parcelable.Creator<JBCPServiceParameter>() {

        @Override
        public JBCPServiceParameter createFromParcel(Parcel in) {
            return new JBCPServiceParameter(in);
        }

        @Override
        public JBCPServiceParameter[] newArray(int size) {
            return new JBCPServiceParameter[size];
        }
    };

    public JBCPServiceParameter(int baseTxPower, double distanceImmediate, double distanceNear,
                                double distanceFar, int scanMode, int gpsInterval, int gpsDistance,
                                int distanceCalculationType, String packageName, String proxyUrl,
                                int proxyPort, long maxStorageSize, String logStorageDirPath) {
        this.baseTxPower = baseTxPower;
        this.distanceImmediate = distanceImmediate;
        this.distanceNear = distanceNear;
        this.distanceFar = distanceFar;
        this.scanMode = scanMode;
        this.gpsInterval = gpsInterval;
        this.gpsDistance = gpsDistance;
        this.distanceCalculationType = distanceCalculationType;
        this.packageName = packageName;
        this.proxyUrl = proxyUrl;
        this.proxyPort = proxyPort;
        this.maxStorageSize = maxStorageSize;
        this.logStorageDirPath = logStorageDirPath;
    }

    /**
     * Reads in the order that writeToParcel writes.
     */
    protected JBCPServiceParameter(Parcel in) {
        // Java evaluates arguments left to right, so the reads run in the listed order: one int,
        // three doubles, four ints, two strings, one int, one long, one string.
        this(in.readInt(), in.readDouble(), in.readDouble(), in.readDouble(), in.readInt(),
                in.readInt(), in.readInt(), in.readInt(), in.readString(), in.readString(),
                in.readInt(), in.readLong(), in.readString());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    /**
     * Each field is written at a fixed position. If a write is added, dropped or reordered without
     * the same change in the Parcel constructor, every later value is read from the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(baseTxPower);
        dest.writeDouble(distanceImmediate);
        dest.writeDouble(distanceNear);
        dest.writeDouble(distanceFar);
        dest.writeInt(scanMode);
        dest.writeInt(gpsInterval);
        dest.writeInt(gpsDistance);
        dest.writeInt(distanceCalculationType);
        // writeString accepts null, so packageName, proxyUrl and logStorageDirPath may be null and
        // come back as null.
        dest.writeString(packageName);
        dest.writeString(proxyUrl);
        dest.writeInt(proxyPort);
        dest.writeLong(maxStorageSize);
        dest.writeString(logStorageDirPath);
    }
}

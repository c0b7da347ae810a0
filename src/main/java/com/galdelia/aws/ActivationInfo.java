/*
 * Carries AWS credentials, stream identifiers, tokens and the API base URL as a Parcelable, so
 * Android can flatten the object into a Parcel and rebuild it, for example in another component.
 * writeToParcel and the Parcel constructor must handle the nine strings in the same order.
 */
package com.galdelia.aws;

import android.os.Parcel;
import android.os.Parcelable;

public class ActivationInfo implements Parcelable {

    // identification information
    public String awsAccessKeyId;
    public String awsSecretAccessKey;
    public String awsSessionToken;
    public String userId;

    // aws stream information
    public String kinesisStream;
    public String kinesisHash;

    // authentication information
    public String requestToken;
    public String secretToken;

    // web api base url
    public String apiHostUrl;

    /**
     * Android looks up this static CREATOR to rebuild instances from a Parcel and to allocate
     * typed arrays.
     */
    public static final Parcelable.Creator<ActivationInfo> CREATOR = new Parcelable.Creator<ActivationInfo>() {

        @Override
        public ActivationInfo createFromParcel(Parcel in) {
            return new ActivationInfo(in);
        }

        @Override
        public ActivationInfo[] newArray(int size) {
            return new ActivationInfo[size];
        }
    };

    public ActivationInfo(String awsAccessKeyId, String awsSecretAccessKey, String awsSessionToken,
                          String userId, String kinesisStream, String kinesisHash,
                          String requestToken, String secretToken, String apiHostUrl) {

        this.awsAccessKeyId = awsAccessKeyId;
        this.awsSecretAccessKey = awsSecretAccessKey;
        this.awsSessionToken = awsSessionToken;
        this.userId = userId;
        this.kinesisStream = kinesisStream;
        this.kinesisHash = kinesisHash;
        this.requestToken = requestToken;
        this.secretToken = secretToken;
        this.apiHostUrl = apiHostUrl;

    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side would put values
     * into the wrong fields.
     */
    protected ActivationInfo(Parcel in) {
        this.awsAccessKeyId = in.readString();
        this.awsSecretAccessKey = in.readString();
        this.awsSessionToken = in.readString();
        this.userId = in.readString();
        this.kinesisStream = in.readString();
        this.kinesisHash = in.readString();
        this.requestToken = in.readString();
        this.secretToken = in.readString();
        this.apiHostUrl = in.readString();
    }


    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the nine strings in the order the Parcel constructor reads them back.
        dest.writeString(awsAccessKeyId);
        dest.writeString(awsSecretAccessKey);
        dest.writeString(awsSessionToken);
        dest.writeString(userId);
        dest.writeString(kinesisStream);
        dest.writeString(kinesisHash);
        dest.writeString(requestToken);
        dest.writeString(secretToken);
        dest.writeString(apiHostUrl);
    }
}

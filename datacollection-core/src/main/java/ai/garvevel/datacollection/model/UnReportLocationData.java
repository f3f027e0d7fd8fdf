/*
 * Pairs a local record name with the locations stored under it, in the form returned by
 * IAssetCollect.getLastUnUploadRecordData, and travels as a Parcelable. Both fields are public and
 * mutable. isValid reports whether there is anything to upload.
 */
package ai.garvevel.datacollection.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class UnReportLocationData implements Parcelable {
    public String recordName;
    public List<LocationData> locationData;

    public UnReportLocationData(String recordName, List<LocationData> locationData) {
        this.recordName = recordName;
        this.locationData = locationData;
    }

    /**
     * Reads in the order writeToParcel writes: the name first, then the list.
     */
    public UnReportLocationData(Parcel in) {
        recordName = in.readString();
        // matches writeTypedList in writeToParcel
        locationData = in.createTypedArrayList(LocationData.CREATOR);
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public List<LocationData> getLocationData() {
        return locationData;
    }

    public void setLocationData(List<LocationData> locationData) {
        this.locationData = locationData;
    }

    public boolean isValid() {
        // False for a null or empty list, so a record with no locations counts as nothing to
        // report.
        return locationData != null && locationData.size() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(recordName);
        // A null list is written as a count of -1, which createTypedArrayList reads back as null.
        dest.writeTypedList(locationData);
    }

    public static final Creator<UnReportLocationData> CREATOR = new Creator<UnReportLocationData>() {
        @Override
        public UnReportLocationData createFromParcel(Parcel in) {
            return new UnReportLocationData(in);
        }

        @Override
        public UnReportLocationData[] newArray(int size) {
            return new UnReportLocationData[size];
        }
    };
}

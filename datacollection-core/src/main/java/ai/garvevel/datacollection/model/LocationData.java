/*
 * Location sample (time, accuracy, speed, bearing, altitude and coordinates) built through Builder
 * and passed around as a Parcelable, alone or inside UnReportLocationData lists. The coordinates
 * are stored as lat and lon and wrapped in a SimpleLocation. That wrapper is rebuilt from those
 * two values in each constructor rather than parceled. Builder sets coordinates only through
 * setLocation, so a sample built without it carries latitude and longitude 0.0.
 */
package ai.garvevel.datacollection.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * POJO class representing data collection for user's location over
 * time.
 */
public class LocationData implements Parcelable {
    /**
     * Not final because it is assigned after lat and lon are known; once constructed it holds the
     * same coordinates as lat and lon.
     */
    private SimpleLocation location;
    private final long timeStamp;
    private final float accuracy;
    private final float speed;
    private final float bearing;
    private final double altitude;
    private final double lat;
    private final double lon;

    /**
     * Create a LocationData object.
     *
     * @param builder {@link LocationData.Builder} that is built into a {@link LocationData} object.
     */
    private LocationData(Builder builder) {
        this.location = builder.location;
        this.timeStamp = builder.timeStamp;
        this.accuracy = builder.accuracy;
        this.speed = builder.speed;
        this.bearing = builder.bearing;
        this.altitude = builder.altitude;
        lat = builder.lat;
        lon = builder.lon;
        // Replaces the Builder's instance with a new SimpleLocation built from the copied
        // coordinates, so getLocation never returns the object the caller passed in.
        this.location = new SimpleLocation(lat, lon);
    }

    /**
     * Reads fields in the order writeToParcel writes them: one long, three floats, three doubles.
     * Changing either side alone shifts every later value.
     */
    public LocationData(Parcel in) {
        this.timeStamp = in.readLong();
        this.accuracy = in.readFloat();
        this.speed = in.readFloat();
        this.bearing = in.readFloat();
        this.altitude = in.readDouble();
        this.lat = in.readDouble();
        this.lon = in.readDouble();
        this.location = new SimpleLocation(lat, lon);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor; location is not written because the
        // reader rebuilds it from lat and lon.
        dest.writeLong(timeStamp);
        dest.writeFloat(accuracy);
        dest.writeFloat(speed);
        dest.writeFloat(bearing);
        dest.writeDouble(altitude);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        this.location = new SimpleLocation(lat, lon);
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    /**
     * Required by Parcelable; UnReportLocationData passes it to createTypedArrayList to read its
     * list.
     */
    public static final Creator<LocationData> CREATOR = new Creator<LocationData>() {
        @Override
        public LocationData createFromParcel(Parcel in) {
            return new LocationData(in);
        }

        @Override
        public LocationData[] newArray(int size) {
            return new LocationData[size];
        }
    };

    /**
     * The user's latitude and longitude coordinate
     *
     * @return the location
     */
    public SimpleLocation getLocation() {
        return location;
    }

    /**
     * Timestamp value of when this sample was taken
     *
     * @return a timestamp of a geolocation sample
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * radial position accuracy
     *
     * @return the accuracy
     */
    public float getAccuracy() {
        return accuracy;
    }

    /**
     * Retrieves the current speed of the user.
     *
     * @return the speed
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * Retrieves the bearing of the user.
     *
     * @return the bearing value
     */
    public float getBearing() {
        return bearing;
    }

    /**
     * Retrieves the altitude of the user.
     *
     * @return the altitude
     */
    public double getAltitude() {
        return altitude;
    }

    @Override
    public String toString() {
        // lat and lon are not printed on their own; they appear inside the location text.
        return "LocationData{" +
                "location=" + location +
                ", timeStamp=" + timeStamp +
                ", accuracy=" + accuracy +
                ", speed=" + speed +
                ", bearing=" + bearing +
                ", altitude=" + altitude +
                '}';
    }

    public static class Builder {

        private SimpleLocation location;
        private long timeStamp;
        private float accuracy;
        private float speed;
        private float bearing;
        private double altitude;
        private double lat;
        private double lon;
        private Map<String, Object> metadata = new HashMap<>();

        /**
         * The only way to set coordinates: copies lat and lon from the given location. A null
         * argument stores null but leaves the previous coordinates in place.
         */
        public Builder setLocation(SimpleLocation location) {
            this.location = location;
            if (location != null) {
                lat = location.lat;
                lon = location.lon;
            }
            return this;
        }

        public Builder setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public Builder setAccuracy(float accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public Builder setSpeed(float speed) {
            this.speed = speed;
            return this;
        }

        public Builder setBearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public Builder setAltitude(double altitude) {
            this.altitude = altitude;
            return this;
        }

        public Builder setMetadata(Map<String, Object> metadata) {
            this.metadata = metadata;
            return this;
        }

        public LocationData build() {
            return new LocationData(this);
        }
    }

    /**
     * Plain coordinate pair; Builder.setLocation reads its private fields directly, which Java
     * allows because both classes are nested in LocationData.
     */
    public static class SimpleLocation {
        private final double lat;
        private final double lon;

        public SimpleLocation(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public String toString() {
            return "SimpleLocation{" +
                    "lat=" + lat +
                    ", lon=" + lon +
                    '}';
        }
    }
}

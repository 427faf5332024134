/*
 * Carries one weather reading with location, temperatures, wind, cloud, precipitation, place names
 * and sunrise and sunset times, and moves it between components as a Parcelable. A Parcel stores
 * no field names, so writeToParcel and the Parcel constructor must handle the same fields in the
 * same order and types. A new field must go at the same position in both. CREATOR rebuilds
 * instances through that constructor, and toString gives a one-line name=value dump.
 */
package app.sensor.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class WeatherData implements Parcelable {
    public long localTime;

    public double lat;

    public double lon;

    public double temperature;

    public double temperatureMin;

    public double temperatureMax;

    public double humidity;

    public double pressure;

    public double windSpeed;

    public double windDirection;

    /**
     * String fields start empty, but the Parcel constructor stores whatever readString returns,
     * which is null if null was written.
     */
    public String windDirectionCode = "";

    public int clouds;

    public double precipitationValue;

    public String precipitationMode = "";

    public int weatherId;

    public String provider = "";

    public String city = "";

    public String country = "";

    /**
     * Sunset is written and read before sunrise; swapping one side only would exchange the two
     * times.
     */
    public long sunsetTime;
    public long sunriseTime;

    public boolean valid;

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(localTime);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeDouble(temperature);
        dest.writeDouble(temperatureMin);
        dest.writeDouble(temperatureMax);
        dest.writeDouble(humidity);
        dest.writeDouble(pressure);
        dest.writeDouble(windSpeed);
        dest.writeDouble(windDirection);
        dest.writeString(windDirectionCode);
        dest.writeInt(clouds);
        dest.writeDouble(precipitationValue);
        dest.writeString(precipitationMode);
        dest.writeInt(weatherId);
        dest.writeString(provider);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeLong(sunsetTime);
        dest.writeLong(sunriseTime);
        // The boolean travels as one byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        dest.writeByte((byte) (valid ? 1 : 0));
    }

    /**
     * Leaves numbers at zero, strings empty and valid false, so callers fill the fields directly.
     */
    public WeatherData() {
    }

    public WeatherData(Parcel in) {
        localTime = in.readLong();
        lat = in.readDouble();
        lon = in.readDouble();
        temperature = in.readDouble();
        temperatureMin = in.readDouble();
        temperatureMax = in.readDouble();
        humidity = in.readDouble();
        pressure = in.readDouble();
        windSpeed = in.readDouble();
        windDirection = in.readDouble();
        windDirectionCode = in.readString();
        clouds = in.readInt();
        precipitationValue = in.readDouble();
        precipitationMode = in.readString();
        weatherId = in.readInt();
        provider = in.readString();
        city = in.readString();
        country = in.readString();
        sunsetTime = in.readLong();
        sunriseTime = in.readLong();
        valid = in.readByte() != 0;
    }

    public static final Creator<WeatherData> CREATOR = new Creator<WeatherData>() {
        @Override
        public WeatherData createFromParcel(Parcel in) {
            return new WeatherData(in);
        }

        @Override
        public WeatherData[] newArray(int size) {
            // Returns an array of nulls of the requested size, as the Parcelable contract expects.
            return new WeatherData[size];
        }
    };

    @Override
    public String toString() {
        return "localTime=" + localTime +
                " lat=" + lat +
                " lon=" + lon +
                " temperature=" + temperature +
                " temperatureMin=" + temperatureMin +
                " temperatureMan=" + temperatureMax +
                " humidity=" + humidity +
                " preasure=" + pressure +
                " windSpeed=" + windSpeed +
                " windDirection=" + windDirection +
                " windDirectionCode=" + windDirectionCode +
                " clouds=" + clouds +
                " precipitationValue=" + precipitationValue +
                " precipitationMode=" + precipitationMode +
                " weatherId=" + weatherId +
                " provider=" + provider +
                " city=" + city +
                " country=" + country +
                " sunsetTime=" + sunsetTime +
                " sunriseTime=" + sunriseTime +
                " valid=" + valid;
    }
}

/*
 * Holds one weather reading in public fields and lets Android pass it between components through a
 * Parcel. writeToParcel writes the fields in a fixed order, and the Parcel constructor reads them
 * back in exactly that order. The framework rebuilds instances through CREATOR, which calls that
 * constructor. A Parcel stores no field names, so the write order and the read order must always
 * be changed together.
 */
package com.jalsarix.global.utils;

import android.os.Parcel;
import android.os.Parcelable;

/*
 *  Weather Class
 * 
 */
public class Weather implements Parcelable{

	public long localTime;
	public double lat;
	public double lon;
	public double temperature;
	public double temperatureMin;
	public double temperatureMax;
	public double humidity;
	public double preasure;
	public double windSpeed;
	public double windDirection;
	/**
	 * The string fields start as empty strings, so a Weather built with the no-arg constructor
	 * holds no null text; after unparceling they hold whatever writeToParcel wrote.
	 */
	public String windDirectionCode = "";	// W, E, NE...
	public int clouds;
	public double precipitationValue;
	public String precipitationMode = "";
	public int weatherId;
	public long sunsetTime;
	public long sunriseTime;
	public String provider = "";
	public String city = "";
	public String country = "";

	
	
	/**
	 * Travels through the Parcel as a single byte rather than as a boolean.
	 */
	public boolean valid;
	

	public Weather(){
		
	}
	
	/**
	 * Reads in the same order writeToParcel writes; one read out of place shifts every later
	 * value. For example, sunsetTime and sunriseTime come after the country string, not beside
	 * localTime.
	 */
	public Weather( Parcel psrc )
	{
		localTime = psrc.readLong();
		lat = psrc.readDouble();
		lon = psrc.readDouble();
		temperature = psrc.readDouble();
		temperatureMin = psrc.readDouble();
		temperatureMax = psrc.readDouble();
		humidity = psrc.readDouble();
		preasure = psrc.readDouble();
		windSpeed = psrc.readDouble();
		windDirection = psrc.readDouble();
		windDirectionCode = psrc.readString();
		clouds = psrc.readInt();
		precipitationValue = psrc.readDouble();
		precipitationMode = psrc.readString();
		weatherId = psrc.readInt();
		provider = psrc.readString();
		city = psrc.readString();
		country = psrc.readString();
		sunsetTime = psrc.readLong();
		sunriseTime = psrc.readLong();
		
		// Any non-zero byte reads as true; the writer only ever writes 1 for true and 0 for false.
		valid = psrc.readByte() != 0;
	}
		
	
	@Override
	public String toString() {
		// Debug text that lists every field as name=value pairs, separated by spaces.
		String string = "localTime=" + localTime
				+ " lat=" + lat
				+ " lon=" + lon
				+ " temperature=" + temperature
				+ " temperatureMin=" + temperatureMin
				+ " temperatureMan=" + temperatureMax
				+ " humidity=" + humidity
				+ " preasure=" + preasure
				+ " windSpeed=" + windSpeed
				+ " windDirection=" + windDirection
				+ " windDirectionCode=" + windDirectionCode
				+ " clouds=" + clouds
				+ " precipitationValue=" + precipitationValue
				+ " precipitationMode=" + precipitationMode
				+ " weatherId=" + weatherId
				+ " provider=" + provider
				+ " city=" + city
				+ " country=" + country
				+ " sunsetTime=" + sunsetTime
				+ " sunriseTime=" + sunriseTime
				+ " valid=" + valid;
		return string;
	}

	
	
	@Override
	public int describeContents() {		
		// Returns 0 because the parcel carries only primitives and strings, with no file
		// descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the reads in the Parcel constructor, field for field.
		dest.writeLong(localTime);
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeDouble(temperature);
		dest.writeDouble(temperatureMin);
		dest.writeDouble(temperatureMax);
		dest.writeDouble(humidity);
		dest.writeDouble(preasure);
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
		
		// Stores the boolean as a byte: 1 for true, 0 for false.
		dest.writeByte((byte) (valid ? 1 : 0));		
	}
	
	/**
	 * class creator implementation
	 * 
	 */
	public static final Parcelable.Creator<Weather> CREATOR = new Parcelable.Creator<Weather>() {
        // Delegates to the Parcel constructor, which reads the fields back in write order.
        @Override
        public Weather createFromParcel(Parcel in) {
            return new Weather(in);
        }

        @Override
        public Weather[] newArray(int size) {
            // Returns an array of nulls for the framework to fill.
            return new Weather[size];
        }
    };

	
	

}

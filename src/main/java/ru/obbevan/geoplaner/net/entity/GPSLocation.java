/*
 * Holds a latitude and longitude as nullable boxed doubles; clone builds a new instance from the
 * same two values.
 */
package ru.obbevan.geoplaner.net.entity;

import java.io.Serializable;

/**
 * A point given by latitude and longitude in degrees.
 */
public class GPSLocation implements Serializable {

	private Double latitude;
	private Double longitude;

	/**
	 * The no-argument constructor leaves both coordinates null.
	 */
	public GPSLocation() {
	}

	public GPSLocation(Double latitude, Double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}
	public Double getLongitude() {
		return longitude;
	}

	@Override
	public GPSLocation clone() {
		return new GPSLocation(latitude, longitude);
	}
}

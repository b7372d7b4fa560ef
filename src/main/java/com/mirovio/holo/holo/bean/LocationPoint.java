/*
 * Named point with latitude, longitude and altitude, of which only the name can be read back.
 */
package com.mirovio.holo.holo.bean;

public class LocationPoint {
	private String name;
	/**
	 * The coordinates are primitive doubles, so an unset one holds 0.0 rather than null.
	 */
	private double latitude;
	private double longitude;
	private double altitude;

	public String getName() {
		return name;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
}

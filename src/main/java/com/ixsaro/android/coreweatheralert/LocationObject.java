/*
 * Plain holder for one watched place, filled by setters and stored by
 * AlertDbAdapter.createLocation, which maps each field to a column of the locations table.
 */
package com.ixsaro.android.coreweatheralert;

/**
 * A place whose county's alerts are watched.
 */
public class LocationObject {
	private String name;
	private String city;
	private String state;
	private String county;
	/**
	 * Must be set before storing: the column is NOT NULL, and alerts are matched to locations by
	 * this code.
	 */
	private String countyFips;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getCountyFips() {
		return countyFips;
	}

	public void setCountyFips(String countyFips) {
		this.countyFips = countyFips;
	}
}

package ru.obbevan.geoplaner.net.entity;

/**
 * A wi-fi network bound to a place: SSID as name, BSSID as wifiId, and the place's coordinates.
 */
public class HomeWifiStationsDTO {

	private String name;
	/**
	 * The BSSID tells access points apart even when several share one SSID, which this class
	 * stores as name.
	 */
	private String wifiId;
	private Double gpsLatitude;
	private Double gpsLongitude;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getWifiId() {
		return wifiId;
	}
	public void setWifiId(String wifiId) {
		this.wifiId = wifiId;
	}
	public Double getGpsLatitude() {
		return gpsLatitude;
	}
	public void setGpsLatitude(Double gpsLatitude) {
		this.gpsLatitude = gpsLatitude;
	}
	public Double getGpsLongitude() {
		return gpsLongitude;
	}
	public void setGpsLongitude(Double gpsLongitude) {
		this.gpsLongitude = gpsLongitude;
	}
}

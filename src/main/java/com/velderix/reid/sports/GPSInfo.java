/*
 * Holds one gpsinfo row as plain strings plus a nullable Integer key, so values pass between the
 * database service and the history screen without conversion. The six-argument constructor leaves
 * the key null, as for a row not yet inserted, while the seven-argument one carries the key read
 * back from a cursor.
 */
package com.velderix.reid.sports;

public class GPSInfo{
	/**
	 * Stays null until set or passed in; the service's insert never writes it, so SQLite assigns
	 * the key itself.
	 */
	private Integer gpsinfoid;
	/**
	 * The history screen parses this text as a JSON array of objects with longitude, latitude and
	 * altitude keys.
	 */
	private String location;
	private String timeInterval;
	private String distance;
	private String time;
	private String topspeed;
	private String avgspeed;


	public GPSInfo(String location, String timeInterval, String distance, String time, String topspeed, String avgspeed) {
		this.location = location;
		this.timeInterval = timeInterval;
		this.distance = distance;
		this.time = time;
		this.topspeed = topspeed;
		this.avgspeed = avgspeed;
	}
	public GPSInfo(){}

	public GPSInfo(Integer gpsinfoid, String location, String timeInterval, String distance, String time, String topspeed,String avgspeed) {
		this.gpsinfoid = gpsinfoid;
		this.location = location;
		this.timeInterval = timeInterval;
		this.distance = distance;
		this.time = time;
		this.topspeed = topspeed;
		this.avgspeed = avgspeed;
	}

	

	public Integer getId() {
		return gpsinfoid;
	}

	public void setId(Integer gpsinfoid) {
		this.gpsinfoid = gpsinfoid;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}


	public String getTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(String timeInterval) {
		this.timeInterval = timeInterval;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getTopspeed() {
		return topspeed;
	}

	public String getAvgspeed() {
		return avgspeed;
	}

	public void setTopspeed(String topspeed) {
		this.topspeed = topspeed;
	}

	public void setAvgspeed(String avgspeed) {
		this.avgspeed = avgspeed;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public String toString() {
		// Null fields print as the text null, because string concatenation converts them that way.
		return "GPSInfo [gpsinfoid=" + gpsinfoid + ", location=" + location
				 + ", timeInterval="
				+ timeInterval + ", distance=" + distance + ", time=" + time
				+ ", topspeed=" + topspeed + ", avgspeed=" + avgspeed + "]";
	}
	
	


	
}

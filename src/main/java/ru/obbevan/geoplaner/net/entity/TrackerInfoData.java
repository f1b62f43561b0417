/*
 * Mutable holder for a tracker's name and color; toString prints both, for logging.
 */
package ru.obbevan.geoplaner.net.entity;

public class TrackerInfoData {

	private String name;

	private ProfileTrackerColor color;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ProfileTrackerColor getColor() {
		return color;
	}

	public void setColor(ProfileTrackerColor color) {
		this.color = color;
	}

	@Override
	public String toString() {
		return "TrackerInfoData [name=" + name + ", color=" + color + "]";
	}

}

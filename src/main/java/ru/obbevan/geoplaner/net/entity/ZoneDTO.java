package ru.obbevan.geoplaner.net.entity;

import java.io.Serializable;

/**
 * Base of the zone shapes (circle, polygon). Its JSON has no type key; ZoneDTODeserializer picks
 * the subtype by the keys present.
 */
public abstract class ZoneDTO implements Serializable {

	/**
	 * id has no setter here; inside this class only cloneCommon writes it.
	 */
	private Long id;
	private String name;

	public Long getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public abstract ZoneType getType();

	public abstract boolean isDefined();

	/**
	 * This zone as a circle, or null if it is another shape.
	 */
	public ZoneCircleDTO getCircleZone() {
		return this instanceof ZoneCircleDTO ? (ZoneCircleDTO) this : null;
	}

	/**
	 * This zone as a polygon, or null if it is another shape.
	 */
	public ZonePolygonDTO getPolygonZone() {
		return this instanceof ZonePolygonDTO ? (ZonePolygonDTO) this : null;
	}

	/**
	 * Copies the fields kept here (id, name) into target.
	 */
	protected void cloneCommon(ZoneDTO target) {
		target.id = id;
		target.name = name;
	}

	/**
	 * Redeclared abstract and returning ZoneDTO, so each shape builds its own copy; cloneCommon
	 * fills in id and name.
	 */
	@Override
	public abstract ZoneDTO clone();
}

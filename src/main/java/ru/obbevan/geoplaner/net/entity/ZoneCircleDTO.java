/*
 * Circular zone given by a center and a radius; getType always reports CIRCLE.
 */
package ru.obbevan.geoplaner.net.entity;

public class ZoneCircleDTO extends ZoneDTO {
	
	private static final long serialVersionUID = -6334593318016909597L;

	private GPSLocation center;
	
	private Double radius;

	public GPSLocation getCenter() {
		return center;
	}

	public void setCenter(GPSLocation center) {
		this.center = center;
	}

	public Double getRadius() {
		return radius;
	}

	public void setRadius(Double radius) {
		this.radius = radius;
	}
	
	@Override
	public ZoneType getType() {
		return ZoneType.CIRCLE;
	}
	
	@Override
	public String toString() {
		return "ZoneCircleDTO [id=" + getId() +", center=" + center + ", radius=" + radius + "]";
	}

	/**
	 * Shared fields go through the inherited cloneCommon; the center is cloned when present, and
	 * radius is an immutable Double, so sharing it is fine.
	 */
	@Override
	public ZoneCircleDTO clone() {
		ZoneCircleDTO obj = new ZoneCircleDTO();
		cloneCommon(obj);
		obj.setCenter(this.center == null ? null : this.center.clone());
		obj.radius = this.radius;
		return obj;
	}

	/**
	 * Needs a center and a nonzero radius; 0.0 unboxes and returns false, but a negative radius
	 * still passes.
	 */
	@Override
	public boolean isDefined() {
		if (center == null)
			return false;
		
		if (radius == null || radius == 0)
			return false;
		
		return true;
	}
}

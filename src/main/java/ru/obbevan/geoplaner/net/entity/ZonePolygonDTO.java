/*
 * Polygon zone whose vertices are GPS points; getType always reports POLYGON.
 */
package ru.obbevan.geoplaner.net.entity;

import java.util.ArrayList;
import java.util.List;

public class ZonePolygonDTO extends ZoneDTO {

	private static final long serialVersionUID = -6334593318016909597L;

	private List<GPSLocation> vertexes = new ArrayList<GPSLocation>();

	public List<GPSLocation> getVertexes() {
		return vertexes;
	}

	public void setVertexes(List<GPSLocation> vertexes) {
		this.vertexes = vertexes;
	}
	
	@Override
	public ZoneType getType() {
		return ZoneType.POLYGON;
	}

	/**
	 * Each vertex is cloned, so editing the copy's points leaves this zone unchanged.
	 */
	@Override
	public ZonePolygonDTO clone() {
		ZonePolygonDTO obj = new ZonePolygonDTO();
		cloneCommon(obj);
		for (GPSLocation vertex : this.vertexes) {
			obj.vertexes.add(vertex.clone());
		}
		return obj;
	}

	@Override
	public String toString() {
		return "ZonePolygonDTO [vertexes=" + vertexes + "]";
	}
	
	/**
	 * Two vertices count as defined; a null list or fewer than two points do not.
	 */
	@Override
	public boolean isDefined() {
		if (vertexes == null)
			return false;
		
		if (vertexes.size()<2)
			return false;
		
		return true;
	}
}

/*
 * Names the two zone shapes that ZoneDTO subclasses return from getType().
 */
package ru.obbevan.geoplaner.net.entity;

public enum ZoneType {
	CIRCLE,
	POLYGON
}

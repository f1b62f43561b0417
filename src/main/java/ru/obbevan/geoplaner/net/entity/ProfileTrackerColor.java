/*
 * Fixed set of four colours held in each tracker's color field.
 */
package ru.obbevan.geoplaner.net.entity;

public enum ProfileTrackerColor {
	RED, GREEN, BLUE, PURPLE
}

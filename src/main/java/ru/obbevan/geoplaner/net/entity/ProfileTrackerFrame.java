/*
 * Fixed set of frame styles held in each tracker's frame field.
 */
package ru.obbevan.geoplaner.net.entity;

public enum ProfileTrackerFrame
{
	SIMPLE,

	CAT,
	CAT2,

	DOG,

	DEER,
	RABBIT,

	BEAR_SMALL,
	BEAR_BIG,

	BUG
}

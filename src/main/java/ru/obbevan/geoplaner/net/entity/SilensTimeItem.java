package ru.obbevan.geoplaner.net.entity;

import java.io.Serializable;

/**
 * A quiet-time period of a tracker. No field of it is read in the app; it only travels inside
 * ProfileTrackerDTO and is copied by its clone().
 */
public class SilensTimeItem implements Serializable {

	/**
	 * There is no state to copy, so a fresh empty item is a full clone.
	 */
	@Override
	public SilensTimeItem clone() {
		return new SilensTimeItem();
	}
}

package ru.obbevan.geoplaner.net.entity;

import java.util.List;

/**
 * A route template: the start step (start zone with route start and finish times) and the
 * check-point steps in order.
 */
public class CheckPointsRouteDTO {

	private CheckPointsRouteStepDTO start;
	/**
	 * Kept apart from start. List order is the order in which the check points follow.
	 */
	private List<CheckPointsRouteStepDTO> steps;

	public CheckPointsRouteStepDTO getStart() {
		return start;
	}
	public List<CheckPointsRouteStepDTO> getSteps() {
		return steps;
	}
}

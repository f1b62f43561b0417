/*
 * Turns a CheckPointsRouteDTO into a time-ordered list of steps: a start step ending at the route
 * start, one step per route checkpoint in the order getSteps gives, then a finish step. Both
 * padding steps use the start zone and add 15 minutes (60000*15 = 900000 ms) outside the route.
 * The overall window is kept in startTimestamp and finishTimestamp. currentStep begins at the
 * start step; nextStep and routeFinished are left for callers to advance through the setters.
 */
package ru.obbevan.geoplaner.net.entity;

import java.util.ArrayList;
import java.util.List;

public class TrackerRouteData {
	
	List<TrackerRouteDataStep> steps = new ArrayList<>();
	
	long startTimestamp;
	
	long finishTimestamp;
	
	boolean routeFinished = false;
	
	TrackerRouteDataStep nextStep;
	TrackerRouteDataStep currentStep;

	public TrackerRouteData(CheckPointsRouteDTO route) {
		TrackerRouteDataStep start = new TrackerRouteDataStep();
		// Start step opens 15 minutes early, e.g. a route starting 10:00 gives 09:45 to 10:00.
		start.setStartTime(route.getStart().getStartTime().getTimeInMillis() - 60000*15);
		start.setFinishTime(route.getStart().getStartTime().getTimeInMillis());
		start.setZoneId(route.getStart().getZone().getId());
		start.setZoneName(route.getStart().getZone().getName());
		start.setCurrent(true);
		start.setFirst(true);
		this.startTimestamp = start.getStartTime();
		steps.add(start);
		
		this.currentStep  = start;
		
		// Checkpoint steps copy times and zone only; none is marked current, first or last.
		for (CheckPointsRouteStepDTO route_step : route.getSteps()) {
			TrackerRouteDataStep step = new TrackerRouteDataStep();
			
			step.setStartTime(route_step.getStartTime().getTimeInMillis());
			step.setFinishTime(route_step.getFinishTime().getTimeInMillis());
			
			step.setZoneId(route_step.getZone().getId());
			step.setZoneName(route_step.getZone().getName());
			
			steps.add(step);
		}
		
		TrackerRouteDataStep finish = new TrackerRouteDataStep();
		// The finish step spans the start DTO's finish time plus 15 minutes, back in the start
		// zone.
		finish.setStartTime(route.getStart().getFinishTime().getTimeInMillis());
		finish.setFinishTime(route.getStart().getFinishTime().getTimeInMillis() + 60000*15);
		finish.setZoneId(route.getStart().getZone().getId());
		finish.setZoneName(route.getStart().getZone().getName());
		finish.setLast(true);
		this.finishTimestamp = finish.getFinishTime();
		steps.add(finish);
	}

	@Override
	public String toString() {
		return "TrackerRouteData [steps=" + steps + "]";
	}

	public boolean isRouteFinished() {
		return routeFinished;
	}

	public void setRouteFinished(boolean routeFinished) {
		this.routeFinished = routeFinished;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public long getFinishTimestamp() {
		return finishTimestamp;
	}

	public List<TrackerRouteDataStep> getSteps() {
		// Returns the live list, so changes made by callers affect this object.
		return steps;
	}

	public TrackerRouteDataStep getNextStep() {
		return nextStep;
	}

	public void setNextStep(TrackerRouteDataStep nextStep) {
		this.nextStep = nextStep;
	}

	public TrackerRouteDataStep getCurrentStep() {
		return currentStep;
	}

	public void setCurrentStep(TrackerRouteDataStep currentStep) {
		this.currentStep = currentStep;
	}

}

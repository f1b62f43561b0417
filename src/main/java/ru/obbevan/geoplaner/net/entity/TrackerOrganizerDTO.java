package ru.obbevan.geoplaner.net.entity;

/**
 * Parameter of IsppService.createOrEditOrganizer, which nothing calls. No field of it is used.
 */
public class TrackerOrganizerDTO {
}

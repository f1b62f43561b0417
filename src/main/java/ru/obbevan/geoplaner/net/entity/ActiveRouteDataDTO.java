package ru.obbevan.geoplaner.net.entity;

/**
 * Answer of ProfileService.getActiveRouteData, which nothing calls. No field of it is read.
 */
public class ActiveRouteDataDTO {
}

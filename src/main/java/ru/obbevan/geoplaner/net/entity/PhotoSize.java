package ru.obbevan.geoplaner.net.entity;

/**
 * Size parameter of ProfileService.getProfileTrackerPhoto, which nothing calls; no constant is
 * referenced in the app.
 */
public enum PhotoSize {
}

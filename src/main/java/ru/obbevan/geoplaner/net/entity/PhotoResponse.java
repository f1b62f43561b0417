package ru.obbevan.geoplaner.net.entity;

/**
 * Answer of the photo calls of ProfileService. No field of it is read in the app.
 */
public class PhotoResponse {
}

package ru.obbevan.geoplaner.net.entity;

/**
 * Element of ProfileDTO.addresses. No field of it is read in the app.
 */
public class AddressDTO {
}

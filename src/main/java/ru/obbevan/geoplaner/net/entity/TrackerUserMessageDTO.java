package ru.obbevan.geoplaner.net.entity;

/**
 * Element of the answer of ProfileService.getVoiceMessageById, which nothing calls. No field of
 * it is read.
 */
public class TrackerUserMessageDTO {
}

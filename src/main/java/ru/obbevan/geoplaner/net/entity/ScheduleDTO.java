/*
 * Empty abstract base type with no fields or methods, never instantiated directly.
 */
package ru.obbevan.geoplaner.net.entity;

public abstract class ScheduleDTO {

}

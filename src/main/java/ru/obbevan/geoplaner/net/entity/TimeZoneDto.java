/*
 * Serializable bean carrying a zone, a display name and an offset in milliseconds; id holds a
 * java.util.TimeZone object, not a string ID.
 */
package ru.obbevan.geoplaner.net.entity;

import java.io.Serializable;

public class TimeZoneDto implements Serializable {
    
    private java.util.TimeZone id;
    
    private String name;
    
    private Long offsetMs;

    public java.util.TimeZone getId() {
        return id;
    }

    public void setId(java.util.TimeZone id) {
        this.id = id;
    }

    public Long getOffsetMs() {
        return offsetMs;
    }

    public void setOffsetMs(Long offsetMs) {
        this.offsetMs = offsetMs;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
}
